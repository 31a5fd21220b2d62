/*
 * Changes a NAS's network settings in three stages that hand off between threads.
 * SettingRunner.run posts preExecute to the main looper. preExecute takes the static ipLock, flags
 * the IpSettingFragment behind callback as busy and starts a plain thread for changeIp. changeIp
 * drives a fixed sequence of UDP exchanges through the UdpTransport singleton, adjusting its
 * shared timeoutMs per step, and folds the outcome into one ChangeResult of status, reply result
 * and step number. That result is posted back to the main looper, where postExecute shows a
 * dialog, drops callback and releases ipLock.
 */
package app.nas.task;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Semaphore;

import acp.protocol.ChangeIpPacket;
import acp.protocol.DiscoverPacket;
import acp.protocol.ProtocolException;
import acp.protocol.ReplyHeader;
import acp.protocol.UdpTransport;
import app.dialog.NasIpChangeThread;
import app.dialog.NasSettings;
import jp.co.belviren.NasNavigator.R;
import nas.settings.IpSettingFragment;
import udp.CommandBytes;
import udp.UdpCommand;

/**
 * Changes the IP address of a NAS: the pre-step on the main thread shows the progress dialog, the
 * UDP steps run on their own thread, and the result step shows the outcome (old SettingIPTask).
 */
public final class NasSettingTask {

    /** One permit shared by every instance; held from the pre-step until the result step. */
    public static final Semaphore ipLock = new Semaphore(1);

    /**
     * Read through NasIpChangeThread: its macAddress, nickname and timeout go to that constructor,
     * and its isDifferentIPSegment flag decides whether a timed-out enable or confirm step aborts
     * or is skipped.
     */
    public final NasSettings settings;
    /**
     * Local MAC as colon-separated text; every packet built in changeIp splits it on ':' into
     * parts, so "00:11:22:33:44:55" gives six strings.
     */
    public final String macAddress;
    public final String oldAddress;     // ip
    public final String newAddress;     // subnet mask
    public final String newMask;        // gateway
    public final boolean applied;       // DHCP
    /**
     * Set by the caller before run when a screen should be told. When non-null it must be an
     * IpSettingFragment.ConnectFailListener, because both main-thread steps cast it to reach the
     * fragment. postExecute sets it back to null.
     */
    public ConnectCallback callback = null;

    /**
     * Parameters land in fields whose names differ from them: ip goes to oldAddress, mask to
     * newAddress, gateway to newMask and dhcp to applied. changeIp copies them in that order onto
     * NasIpChangeThread and then into ChangeIpPacket, so the order, not the names, must stay
     * aligned.
     */
    public NasSettingTask(NasSettings settings, String localMac, String ip, String mask, String gateway, boolean dhcp) {
        this.settings = settings;
        this.macAddress = localMac;
        this.oldAddress = ip;
        this.newAddress = mask;
        this.newMask = gateway;
        this.applied = dhcp;
    }

    /**
     * onConnectFailed is called by postExecute for status -2 and by preExecute when its setup
     * throws.
     */
    public interface ConnectCallback {
        void onConnectFailed();
    }

    /**
     * Each runner belongs to the NasSettingTask that made it (owner), so all three steps read the
     * same fields and callback.
     */
    public final class SettingRunner implements Runnable {
        /**
         * Bound to the main looper, so preExecute and postExecute run on the main thread whichever
         * thread calls run or changeIp.
         */
        public final Handler handler = new Handler(Looper.getMainLooper());
        public final NasSettingTask owner = NasSettingTask.this;

        @Override
        public final void run() {
            // Posts the pre-step to the main looper; it starts the UDP steps on a new thread.
            handler.post(this::preExecute);
        }

        /** Pre-step (main thread): take the lock, mark the screen busy and show the progress dialog. */
        public final void preExecute() {
            NasSettingTask task = owner;
            try {
                // When the semaphore is already held, this change is not started. The catch
                // releases the permit taken here.
                if (!NasSettingTask.ipLock.tryAcquire()) {
                    return;
                }

                NasSettingTask.ConnectCallback callback = task.callback;
                if (callback != null) {
                    // A callback of any other ConnectCallback type throws ClassCastException here,
                    // which sends control to the catch below.
                    IpSettingFragment fragment = ((IpSettingFragment.ConnectFailListener) callback).owner;
                    fragment.isSetting = true;
                    IpSettingFragment.IpSettingListener listener2 = fragment._listener;
                    if (listener2 != null) {
                        // The progress_message_confirm text reaches the listener through
                        // onIpSetError; postExecute undoes it with onIpSetCancel.
                        listener2.onIpSetError(fragment.getString(R.string.progress_message_confirm));
                    }
                }
            } catch (Exception ex) {
                Log.e("SettingIPTask", "onPreExecute Error: ", ex);
                ((IpSettingFragment.ConnectFailListener) task.callback).onConnectFailed();
                task.callback = null;
                NasSettingTask.ipLock.release();
            }

            // Once the lock is taken, the network work starts on a new thread, even after the
            // failure path above.
            new Thread(this::changeIp).start();
        }

        /**
         * UDP steps (own thread): discover the peer for a session key, enable one-line commands,
         * confirm the password, send the change packet, then disable one-line commands. The
         * ChangeResult is always posted to the handler, whether or not a step failed.
         */
        public final void changeIp() {
            NasSettingTask nasSettingTask = owner;
            NasSettings taskSettings = nasSettingTask.settings;
            // The task's fields are copied onto a NasIpChangeThread object, which the later steps
            // and sendChangeCommand read from; this method never starts it.
            NasIpChangeThread nasIpChangeThread = new NasIpChangeThread(nasSettingTask.macAddress, taskSettings.macAddress, taskSettings.nickname, taskSettings.timeout, taskSettings);
            nasIpChangeThread.oldAddress = nasSettingTask.oldAddress;
            nasIpChangeThread.newAddress = nasSettingTask.newAddress;
            nasIpChangeThread.newMask = nasSettingTask.newMask;
            nasIpChangeThread.applied = nasSettingTask.applied;
            String localMac = nasIpChangeThread.macAddress;
            DiscoverPacket discoverPacket = new DiscoverPacket(localMac.split(":"));
            String peerMac = nasIpChangeThread.peerMacAddress;
            // discover is given the peer MAC text. A session key of 0 counts as no NAS answering
            // and ends with status -2 at step 0, before any command is sent or the timeout is
            // touched.
            long sessionKey = discoverPacket.discover(peerMac).sessionKey;
            String tag = nasIpChangeThread.tag;
            NasIpChangeThread.ChangeResult changeResult;
            change:
            {
                if (sessionKey == 0L) {
                    Log.d(tag, "fail on discover");
                    changeResult = new NasIpChangeThread.ChangeResult(-2, 0L, 0);
                } else {
                    // Only the low 32 bits of the key are kept as commandMode, which goes into
                    // every later payload; a key of 0xFFFFFFFF becomes -1 here.
                    nasIpChangeThread.commandMode = (int) sessionKey;
                    // timeoutMs lives on the shared UdpTransport singleton and is set per step:
                    // 5000 ms to enable, 10000 ms to confirm, waitMillis for the change and 5000
                    // ms to disable. Every exit after this line sets it back to defaultTimeoutMs
                    // before building the result, so later sends start from the default.
                    UdpTransport.getInstance().timeoutMs = 5000;
                    Log.d(tag, "enable 1line command");
                    UdpCommand enableSession = new UdpCommand(localMac.split(":"), peerMac.split(":"), (byte) 13, 0);
                    enableSession.setPayload(CommandBytes.defaultBytes(), nasIpChangeThread.commandMode);
                    ReplyHeader enableReply = enableSession.send();
                    boolean enableTimedOut = enableReply.timedOut;
                    NasSettings settings = nasIpChangeThread.settings;
                    // Timeouts abort with -3 unless isDifferentIPSegment is set, in which case the step is logged and
                    // skipped. A non-zero reply result from the enable step is only logged.
                    if (enableTimedOut) {
                        UdpTransport.getInstance().timeoutMs = UdpTransport.defaultTimeoutMs;
                        if (!settings.isDifferentIPSegment) {
                            changeResult = new NasIpChangeThread.ChangeResult(-3, 0L, 1);
                            break change;
                        }
                        Log.d(tag, "command timeout. continue");
                    } else if (enableReply.result != 0L) {
                        Log.d(tag, "enable1LineCommand fail !");
                    }
                    String password = nasIpChangeThread.password;
                    Log.d(tag, "passwor confirm pass length : " + password.length());
                    UdpCommand confirmSession = new UdpCommand(localMac.split(":"), peerMac.split(":"), (byte) 12, 0);
                    // setPayload returns bytes built from the password and commandMode. The first
                    // buffer.length of them are copied into the holder's buffer, which later
                    // travels inside ChangeIpPacket. A returned array shorter than buffer makes
                    // arraycopy throw ArrayIndexOutOfBoundsException.
                    byte[] encryptPayload = confirmSession.setPayload(password.getBytes(), nasIpChangeThread.commandMode);
                    byte[] buffer = nasIpChangeThread.buffer;
                    System.arraycopy(encryptPayload, 0, buffer, 0, buffer.length);
                    UdpTransport.getInstance().timeoutMs = 10000;
                    ReplyHeader confirmReply = confirmSession.send();
                    if (confirmReply.timedOut) {
                        UdpTransport.getInstance().timeoutMs = UdpTransport.defaultTimeoutMs;
                        if (!settings.isDifferentIPSegment) {
                            changeResult = new NasIpChangeThread.ChangeResult(-3, 0L, 2);
                            break change;
                        }
                        Log.d(tag, "confirm timeout. continue");
                    } else if (confirmReply.result != 0L) {
                        Log.d(tag, "passwordconfirm fail !");
                        // A refused password still gets sendChangeCommand, the call the success
                        // path uses to turn one-line commands back off, before reporting -1 with
                        // the NAS's result at step 2.
                        nasIpChangeThread.sendChangeCommand();
                        UdpTransport.getInstance().timeoutMs = UdpTransport.defaultTimeoutMs;
                        changeResult = new NasIpChangeThread.ChangeResult(-1, confirmReply.result, 2);
                        break change;
                    }
                    long count = nasIpChangeThread.waitMillis;
                    Log.d(tag, "set timeout : " + count);
                    // waitMillis is a long narrowed to int, so values above Integer.MAX_VALUE
                    // wrap. This is the timeout in force while the change reply is awaited.
                    UdpTransport.getInstance().timeoutMs = (int) count;
                    Log.d(tag, "ip change");
                    ChangeIpPacket changeIpPacket = new ChangeIpPacket(localMac.split(":"), peerMac.split(":"), nasIpChangeThread.oldAddress, nasIpChangeThread.newAddress, nasIpChangeThread.newMask, nasIpChangeThread.applied, nasIpChangeThread.buffer);
                    ReplyHeader parseReply = new ReplyHeader();
                    UdpTransport transport = UdpTransport.getInstance();
                    sendChange:
                    {
                        String errorMessage;
                        // Only a parsed reply or a receive timeout leaves the block by break
                        // sendChange. A failed send and any other IOException fall through to the
                        // error log and force result -1.
                        if (transport.sendPacket(changeIpPacket.packet)) {
                            // A reply that cannot be parsed is dropped and the next one is read
                            while (true) {
                                try {
                                    parseReply = ChangeIpPacket.parseReply(transport.receivePacket());
                                    long replyResult = parseReply.result;
                                    if (replyResult == 0L) {
                                        Log.d("AcpProtocol.AcpChangeIp", "doCommand ok");
                                    } else if (replyResult == -1L) {
                                        Log.d("AcpProtocol.AcpChangeIp", "doCommand failure");
                                    }
                                    break sendChange;
                                } catch (ProtocolException e) {
                                    Log.e("AcpProtocol.AcpChangeIp", "result change ACP_STATE_FAILURE " + e.toString());
                                    parseReply.result = -1L;
                                } catch (SocketTimeoutException e) {
                                    Log.e("AcpProtocol.AcpChangeIp", "result change ACP_STATE_FAILURE timeout : " + e.toString());
                                    parseReply.result = -1L;
                                    parseReply.timedOut = true;
                                    break sendChange;
                                } catch (IOException e) {
                                    errorMessage = "result change ACP_STATE_FAILURE " + e.toString();
                                    // This break leaves only the while loop, not sendChange, so
                                    // the message is logged below.
                                    break;
                                }
                            }
                        } else {
                            errorMessage = "udp send fail";
                        }
                        Log.e("AcpProtocol.AcpChangeIp", errorMessage);
                        parseReply.result = -1L;
                    }
                    // timedOut is tested first because a timeout also sets result to -1. In the
                    // other order a timeout would be reported as status -1 and would trigger
                    // sendChangeCommand.
                    if (parseReply.timedOut) {
                        UdpTransport.getInstance().timeoutMs = UdpTransport.defaultTimeoutMs;
                        changeResult = new NasIpChangeThread.ChangeResult(-3, 0L, 3);
                    } else if (parseReply.result != 0L) {
                        nasIpChangeThread.sendChangeCommand();
                        UdpTransport.getInstance().timeoutMs = UdpTransport.defaultTimeoutMs;
                        changeResult = new NasIpChangeThread.ChangeResult(-1, parseReply.result, 3);
                    } else {
                        UdpTransport.getInstance().timeoutMs = 5000;
                        // After a successful change the one-line commands are turned off. A
                        // timeout or non-zero result here is only logged, and the status stays 1.
                        ReplyHeader sendChangeCommand = nasIpChangeThread.sendChangeCommand();
                        if (sendChangeCommand.timedOut) {
                            Log.d(tag, "disenable1LineCommand timeout !");
                        } else if (sendChangeCommand.result != 0L) {
                            Log.d(tag, "disenable1LineCommand fail !");
                        }
                        UdpTransport.getInstance().timeoutMs = UdpTransport.defaultTimeoutMs;
                        changeResult = new NasIpChangeThread.ChangeResult(1, 0L, 0);
                    }
                }
            }
            final NasIpChangeThread.ChangeResult result = changeResult;
            // postExecute then runs on the main looper's thread with this result.
            handler.post(() -> postExecute(result));
        }

        /**
         * Result step (main thread): hide the progress dialog, clear the busy flag, show the result
         * and release the lock. Status 1 success (OK returns 111), -1 failed (wrong password or the
         * NAS refused), -2 no NAS found, -3 timeout.
         */
        public final void postExecute(NasIpChangeThread.ChangeResult result) {
            Log.d("SettingIPTask", "onPostExecute");
            ConnectCallback callback = owner.callback;
            if (callback != null) {
                IpSettingFragment fragment = ((IpSettingFragment.ConnectFailListener) callback).owner;
                IpSettingFragment.IpSettingListener listener = fragment._listener;
                if (listener != null) {
                    listener.onIpSetCancel();
                }
                fragment.isSetting = false;
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.requireActivity());
                // Statuses other than 1, -1, -2 and -3 show nothing. For -2 the builder is left
                // unused and the callback's own failure handling runs instead.
                switch (result.status) {
                    case 1:
                        Log.d("SettingIPTask", "on success");
                        builder.setTitle(fragment.getString(R.string.ipset_result_success_title));
                        builder.setMessage(fragment.getString(R.string.ipset_result_success));
                        builder.setPositiveButton(fragment.getString(R.string.text_ok), (dialog, which) -> {
                            // The result code 111 goes to the host activity, which finishes.
                            if (listener != null) {
                                listener.onIpSetSuccess();
                            }
                        });
                        builder.setCancelable(false);
                        builder.create().show();
                        break;
                    case -1:
                        // result.result is printed as hex of the long, so a reply result of -1
                        // logs as ffffffffffffffff.
                        Log.d("SettingIPTask", "fail on " + result.step + " result : " + String.format("%x", result.result));
                        builder.setTitle(fragment.getString(R.string.ipset_result_fail_title));
                        builder.setMessage(fragment.getString(R.string.ipset_result_fail));
                        builder.setPositiveButton(fragment.getString(R.string.text_ok), null);
                        builder.create().show();
                        break;
                    case -2:
                        callback.onConnectFailed();
                        break;
                    case -3:
                        Log.d("SettingIPTask", "timeout at step " + result.step);
                        builder.setTitle(fragment.getString(R.string.ipset_result_fail_title));
                        builder.setMessage(fragment.getString(R.string.ipset_result_fail_timeout));
                        builder.setPositiveButton(fragment.getString(R.string.text_ok), null);
                        builder.create().show();
                        break;
                    default:
                        break;
                }
            }
            // A finished task no longer holds the screen that started it.
            owner.callback = null;
            // Released even when callback is null, so the next task's tryAcquire can succeed.
            NasSettingTask.ipLock.release();
        }
    }
}
