/*
 * Handles replies from NAS detection and builds the activity's list of found devices. A reply
 * carrying an error state is matched to a listed device by MAC. Its error and warning entries are
 * decoded and appended to that device, the device is queued in pendingNasInfos, and a
 * NasDriveInfoLoader thread is started when none is alive. Any other reply is a scan result. A MAC
 * not yet listed is looked up in the product table and checked against the phone's Wi-Fi subnet.
 * It is then added to nasInfoList and sent an error-state request over UDP. hideStatusAndRefresh
 * ends detection and hides the status layout.
 */
package app.dialog;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.util.Pair;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import acp.protocol.ErrorMessageDecoder;
import acp.protocol.ErrorStateRequest;
import acp.protocol.ReplyReceiver;
import acp.protocol.UdpTransport;
import app.nas.task.NasDetectTask;
import jp.co.belviren.NasNavigator.NasNavigatorActivity;
import jp.co.belviren.NasNavigator.R;
import util.ByteReader;

public final class NasReplyHandler implements NasDetectTask.NasDetectCallback {
    private static final String TAG = "NasNavigatorActivity";

    public final AsyncStatusCallback activityCallback;

    public NasReplyHandler(AsyncStatusCallback activityCallback) {
        this.activityCallback = activityCallback;
    }

    /**
     * The phone's Wi-Fi IPv4 address, or null when Wi-Fi gives none.
     */
    public static Inet4Address getWifiAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Zero is treated like no connection, so callers get null instead of 0.0.0.0.
        if (wifiInfo == null || wifiInfo.getIpAddress() == 0) {
            return null;
        }
        // getIpAddress holds the first octet in the low byte.
        int addr = wifiInfo.getIpAddress();
        try {
            // E.g. 0x0101A8C0 gives the bytes C0 A8 01 01, that is 192.168.1.1.
            return (Inet4Address) InetAddress.getByAddress(new byte[]{(byte) addr, (byte) (addr >> 8), (byte) (addr >> 16), (byte) (addr >> 24)});
        } catch (UnknownHostException e) {
            return null;
        }
    }

    @Override
    public void hideStatusAndRefresh() {
        AsyncStatusCallback callback = activityCallback;
        // The flags are reset before the finishing check, so detection state clears even when the
        // view is left alone.
        callback.activity.isDetecting = false;
        callback.activity.stopLoader = true;
        if (callback.activity.isFinishing()) {
            Log.v(TAG, "onPostExecute : mActivity.isFinishing");
            return;
        }
        ConstraintLayout layout = callback.activity.findViewById(R.id.async_status);
        // 8 equals View.GONE; this change is made on the calling thread, not posted to
        // mainHandler.
        layout.setVisibility(8);
        callback.activity.viewController.setBusy(false);
    }

    @Override
    public void handleReply(ReplyReceiver.ReceiveResult reply) {
        Log.d(TAG, "onRecivedReply");
        ErrorMessageDecoder errorStateReply = reply.errorState;
        // A non-null errorState marks an error-state reply; otherwise the reply's scanResult is
        // handled as a newly detected device.
        if (errorStateReply != null) {
            Log.d(TAG, "======== reply.errorStateReply != null ========");
            NasSettings nasInfo = null;
            // The list is searched under its lock; a reply whose source MAC is not listed is
            // dropped.
            synchronized (activityCallback.activity.nasInfoList) {
                Iterator<NasSettings> iterator = activityCallback.activity.nasInfoList.iterator();
                while (iterator.hasNext()) {
                    NasSettings one = iterator.next();
                    // Exact string equality, so the decoded MAC text must match the stored form,
                    // case and separators included.
                    if (one.macAddress.equals(errorStateReply.reply.srcMacText)) {
                        nasInfo = one;
                        break;
                    }
                }
            }
            if (nasInfo != null) {
                ErrorMessageDecoder errorState = reply.errorState;
                NasNavigatorActivity activity = activityCallback.activity;
                // TRUE: errors, FALSE: warnings
                HashMap<Boolean, List<Pair<String, String>>> map = new HashMap<>();
                map.put(Boolean.TRUE, new ArrayList<>());
                map.put(Boolean.FALSE, new ArrayList<>());
                // Below PCB version 101, entries are decoded through the name tables, and from 101
                // up through the code tables. The code path passes true for the error list and
                // false for the warning list.
                if (errorState.pcbVersion < 101) {
                    Log.d("AcpProtocol.PacketErrorStateReply", "pcb version : " + errorState.pcbVersion + " use old");
                    map.put(Boolean.TRUE, errorState.buildListByName(activity, activity.errorCodeNames, activity.errorMessages));
                    map.put(Boolean.FALSE, errorState.buildListByName(activity, activity.errorIconNames, activity.errorIconMessages));
                } else {
                    Log.d("AcpProtocol.PacketErrorStateReply", "pcb version : " + errorState.pcbVersion + " use new");
                    map.put(Boolean.TRUE, errorState.buildListByCode(activity, activity.errorCodes, activity.errorMessages, true));
                    map.put(Boolean.FALSE, errorState.buildListByCode(activity, activity.errorIconCodes, activity.errorIconMessages, false));
                }
                List<Pair<String, String>> errorList = map.get(Boolean.TRUE);
                List<Pair<String, String>> warningList = map.get(Boolean.FALSE);

                // Message and time are appended in step, so index i of errorMessages pairs with
                // index i of errorTimes; they add to entries already on the device.
                for (int i = 0; i < errorList.size(); ++i) {
                    nasInfo.errorMessages.add(errorList.get(i).first);
                    nasInfo.errorTimes.add(errorList.get(i).second);
                }

                for (int i = 0; i < warningList.size(); ++i) {
                    nasInfo.infoMessages.add(warningList.get(i).first);
                    nasInfo.infoTimes.add(warningList.get(i).second);
                }

                Log.d(TAG, "add getNasDriveInfo() : " + nasInfo.hostName);
                // Queued before the alive check, so a running loader picks it up in its do-while.
                // A new thread starts only when none exists or the previous one has ended.
                activity.pendingNasInfos.add(nasInfo);
                Thread thread = activity.workerThread;
                if (thread == null || !thread.isAlive()) {
                    (activity.workerThread = new Thread(new NasDriveInfoLoader(activity))).start();
                }

                // The list view is refreshed so the new error and warning entries show.
                activityCallback.activity.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (activityCallback.activity.nasInfoList) {
                            activityCallback.activity.viewController.setNasInfoList(activityCallback.activity.nasInfoList);
                        }
                    }
                });
            }
        } else {
            NasSettings nasInfo = reply.scanResult;
            nasInfo.isNew = false;
            boolean isUnknown = true;
            // A MAC already listed ends handling here, so repeated detection replies from one
            // device add nothing.
            synchronized (activityCallback.activity.nasInfoList) {
                Iterator<NasSettings> iterator = activityCallback.activity.nasInfoList.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().macAddress.equals(nasInfo.macAddress)) {
                        isUnknown = false;
                        break;
                    }
                }
            }
            if (!isUnknown) {
                return;
            }

            boolean isUnknownProduct  = true;
            Log.d(TAG, "Find Nas : " + nasInfo.hostName);
            // Product lookup by productId. A WSS entry drops the device entirely, a match supplies
            // ipChangeTimeout, and no match falls back to 140000.
            Iterator<DeviceInfo> iterator = activityCallback.activity.nasList.iterator();
            while (iterator.hasNext()) {
                DeviceInfo entry = iterator.next();
                if (entry.productId == nasInfo.productId) {
                    if (entry.isWss) {
                        return;
                    }
                    nasInfo.timeout = entry.ipChangeTimeout;
                    isUnknownProduct = false;
                    break;
                }
            }
            if (isUnknownProduct) {
                Log.d(TAG, "this nas is unknown product id : " + nasInfo.productId);
                nasInfo.timeout = 140000L;
            }

            // 2: emergency mode
            if (nasInfo.startingMode == 2) {
                nasInfo.errorMessages.add(activityCallback.activity.getResources().getString(R.string.naserror_em_mode));
                nasInfo.errorTimes.add(NasNavigatorActivity.getLocaleTimeString(activityCallback.activity));
            }

            // Starts true, so it stays true when Wi-Fi has no address or interface listing throws.
            // Only a completed scan with no mismatch sets it false.
            boolean isDifferentSegment = true;
            String displayName = nasInfo.hostName;
            NasNavigatorActivity mActivity = activityCallback.activity;
            // The NAS network part is ipAddressBits AND subnetMaskBits, compared below with the
            // phone's network part.
            long ipAddress = nasInfo.ipAddressBits & nasInfo.subnetMaskBits;
            Inet4Address inet4Address = getWifiAddress(mActivity);
            if (!Objects.isNull(inet4Address)) {
                try {
                    Enumeration<NetworkInterface> nwInterfaces = NetworkInterface.getNetworkInterfaces();
                    boolean differentNetwork = false;
                    interfaceLoop:
                    while (nwInterfaces.hasMoreElements()) {
                        NetworkInterface mNetwork = nwInterfaces.nextElement();
                        // Among the other interfaces, only the address equal to the Wi-Fi address
                        // is used for the comparison.
                        if (mNetwork.isLoopback()) continue;
                        for (InterfaceAddress addressInterface : mNetwork.getInterfaceAddresses()) {
                            try {
                                // An IPv6 address fails this cast with ClassCastException, which
                                // is caught below, so IPv6 entries are skipped.
                                Inet4Address wifiAddress = (Inet4Address) addressInterface.getAddress();
                                if (wifiAddress.equals(inet4Address)) {
                                    byte[] addressBytes = wifiAddress.getAddress();
                                    // Address and mask bytes are reversed the same way before
                                    // readInt, so both values share one byte order.
                                    long inetAddress = ByteReader.readInt(new byte[]{addressBytes[3], addressBytes[2], addressBytes[1], addressBytes[0]}, 0);
                                    byte[] maskBytes = new byte[4];
                                    short mask = addressInterface.getNetworkPrefixLength();
                                    // Prefix length to mask bytes: each byte takes the bits left
                                    // after 8*i, clamped at 0, and 8 or more gives 255. E.g.
                                    // prefix 20 gives 255, 255, 240, 0.
                                    for (int i = 0; i < 4; ++i) {
                                        int calc = mask - 8 * i;
                                        if (calc < 0) {
                                            calc = 0;
                                        }
                                        switch (calc) {
                                            case 0:
                                                maskBytes[i] = 0;
                                                break;
                                            case 1:
                                                maskBytes[i] = (byte) 128;
                                                break;
                                            case 2:
                                                maskBytes[i] = (byte) 192;
                                                break;
                                            case 3:
                                                maskBytes[i] = (byte) 224;
                                                break;
                                            case 4:
                                                maskBytes[i] = (byte) 240;
                                                break;
                                            case 5:
                                                maskBytes[i] = (byte) 248;
                                                break;
                                            case 6:
                                                maskBytes[i] = (byte) 252;
                                                break;
                                            case 7:
                                                maskBytes[i] = (byte) 254;
                                                break;
                                            default:
                                                maskBytes[i] = (byte) 255;
                                                break;
                                        }
                                    }
                                    long mask2 = ByteReader.readInt(new byte[]{maskBytes[3], maskBytes[2], maskBytes[1], maskBytes[0]}, 0);
                                    // A mismatch on the Wi-Fi interface marks a different network
                                    // and leaves both loops at once.
                                    if ((mask2 & inetAddress) != ipAddress) {
                                        Log.d("NetworkUtil", "different Network " + displayName);
                                        differentNetwork = true;
                                        break interfaceLoop;
                                    }
                                }
                            } catch (ClassCastException ignored) {
                            }
                        }
                    }
                    // Also false when no interface carried the Wi-Fi address at all.
                    isDifferentSegment = differentNetwork;
                } catch (SocketException exception) {
                    exception.printStackTrace();
                }
            }

            boolean needsRefresh = false;
            if (isDifferentSegment) {
                // NasDriveInfoLoader later reads this flag to skip the API version and Webaxs
                // queries.
                nasInfo.isDifferentIPSegment = true;
                // The segment error is formatted with the host name and timestamped like the other
                // error entries.
                String message = String.format(activityCallback.activity.getString(R.string.naserror_different_segment), displayName);
                nasInfo.errorMessages.add(message);
                nasInfo.errorTimes.add(NasNavigatorActivity.getLocaleTimeString(activityCallback.activity));
                needsRefresh = true;
            }

            boolean errorNotify = false;
            Iterator<DeviceInfo> iterator2 = activityCallback.activity.nasList.iterator();
            while (true) {
                if (!iterator2.hasNext()) {
                    break;
                }
                DeviceInfo entry = iterator2.next();
                // functions must hold an errorNotify key for any product matching this productId,
                // since the Boolean is unboxed here.
                if (entry.productId == nasInfo.productId && entry.functions.get("errorNotify")) {
                    errorNotify = true;
                    break;
                }
            }

            // Devices whose product lacks errorNotify are refreshed now; the others rely on the
            // refresh posted by the error-state path.
            if (!errorNotify) {
                needsRefresh = true;
            }

            // Added only after the segment check, so the list entry already carries
            // isDifferentIPSegment and its error.
            synchronized (activityCallback.activity.nasInfoList) {
                activityCallback.activity.nasInfoList.add(nasInfo);
            }

            if (needsRefresh) {
                activityCallback.activity.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (activityCallback.activity.nasInfoList) {
                            activityCallback.activity.viewController.setNasInfoList(activityCallback.activity.nasInfoList);
                        }
                    }
                });
            }

            // The request is addressed from the phone's MAC to the device's MAC, each split into
            // its colon-separated parts.
            ErrorStateRequest errorStateRequest = new ErrorStateRequest(activityCallback.activity.macAddress.split(":"), nasInfo.macAddress.split(":"));
            Log.d("AcpProtocol.AcpErrorStateRequest", "AcpErrorStateRequest.sendCommand() execute.");
            UdpTransport.getInstance().sendPacket(errorStateRequest.packet).booleanValue();
        }
    }
}
