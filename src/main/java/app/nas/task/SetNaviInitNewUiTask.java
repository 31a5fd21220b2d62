/*
 * Runs Setting Navi's first step in three stages that must come in this order. onPreExecute on the
 * main thread takes the shared permit and shows a progress dialog that cannot be cancelled.
 * PostRunnable.run then makes every network call on a worker thread and posts a
 * PortalDoneRunnable, which brings control back to onPostExecute on the main looper. The worker
 * talks to the NAS only through the shared HttpPostClient instance, building JSON-RPC 2.0 request
 * strings by hand and checking reply ids. Results travel through the fields continueSetup,
 * portalEnabled, upnpStatus, userNames and shareNames, not through return values.
 */
package app.nas.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Semaphore;

import app.dialog.ApplySettingsTask;
import app.dialog.ButtonListener;
import app.dialog.DialogCancelListener;
import app.dialog.LocalNaviSetup;
import app.dialog.NasSettings;
import app.dialog.SecondDialogCancelListener;
import app.http.CheckInternetTask;
import app.http.CreateShareTask;
import app.http.DeviceListApi;
import app.http.EditAfpTask;
import app.http.EditSmbTask;
import app.http.EditWebaxsTask;
import app.http.GlobalIpResult;
import app.http.HttpPostClient;
import app.http.PairFirstComparator;
import app.http.PasswordConfirmThread;
import app.http.PortalInfoThread;
import app.http.ShareListThread;
import app.http.UserListThread;
import jp.co.belviren.NasNavigator.R;
import nas.settings.NasPreferenceFragment;

/**
 * Setting Navi's first step for a NAS with the JSON-RPC interface: checks whether the NAS has
 * finished its initial setup, reads its user and share lists, checks UPnP and creates the webaxs
 * folder. LocalNaviSetup reads the results after the done runnable has run.
 */
public final class SetNaviInitNewUiTask {

    /**
     * One permit shared by every run; taken with tryAcquire in onPreExecute and given back in
     * onPostExecute.
     */
    public static final Semaphore sLock = new Semaphore(1);

    /**
     * The NAS connection details; the worker reads the user name, nickname and product id from it
     * and hands it to every request helper.
     */
    public final NasSettings settings;

    /**
     * The dialogs' owner; null once the listener is cleared, so a late result shows nothing.
     */
    public LocalNaviSetup.DialogOwner callback = null;

    /**
     * Starts as true and becomes false only on the paths that count as success (an uninitialised
     * NAS included), so an early end reports an error.
     */
    public boolean continueSetup = true;
    /**
     * Also forced true for one product id. When false after a reply, continueSetup is cleared and
     * the worker's block ends there.
     */
    public boolean portalEnabled = false;
    /**
     * Holds the IP/UPnP stage's code: 1 or 0 from a matched successful reply, 0 also when the
     * internet check fails, -1 for an id mismatch or error reply, -2 for a JSON error, -3 after
     * two socket errors. It keeps its default 0 if the worker ends before that stage.
     */
    public int upnpStatus;

    /**
     * Built from the first element of each user pair; stays null when the portal check or the user
     * list fails.
     */
    public ArrayList<String> userNames;
    /**
     * Built from the first element of each share pair; stays null when any earlier step or the
     * share list fails.
     */
    public ArrayList<String> shareNames;

    /**
     * Only stores the settings; callback must be assigned separately before onPreExecute for any
     * dialog to appear.
     */
    public SetNaviInitNewUiTask(NasSettings settings) {
        this.settings = settings;
    }

    /**
     * Must run on the main thread before the worker starts, because it builds and shows a Dialog.
     */
    public final void onPreExecute() {
        // The return value is not checked, so the run goes on whether or not the permit was free;
        // onPostExecute releases one permit in every case.
        sLock.tryAcquire();

        // With no owner nothing is shown here, and onPostExecute then skips all dialogs as well.
        if (callback != null) {
            // Marks the run as in progress. The progress dialog cannot be cancelled.
            callback.setup.connected = true;
            Activity activity = callback.activity;
            // Inflated with no parent view; the wait text is filled in before the dialog is shown.
            View contentView = activity.getLayoutInflater().inflate(R.layout.spinner_dialog, null);
            TextView waitMessage = (TextView) contentView.findViewById(R.id.wait_message_text);
            waitMessage.setText(activity.getString(R.string.progress_message_confirm));
            // Stored on the owner so that onPostExecute can dismiss this same dialog later.
            callback.dialog = new Dialog(activity, R.style.RoundedCornersDialog);
            callback.dialog.setContentView(contentView);
            callback.dialog.setCancelable(false);
            callback.dialog.show();
        }
    }

    /**
     * Main thread, after the work: an error shows the timeout dialog (OK reports 0, cancel -1), an
     * uninitialised NAS the init-flag dialog (its button reports 2, opening the web settings),
     * otherwise 1 starts the wizard.
     */
    public final void onPostExecute(Integer result) {
        Log.d("SetNaviInitTaskNewUI", "onPostExecute");
        // Read once into a final local so the anonymous click listener below keeps this owner
        // after callback is cleared at the end.
        final LocalNaviSetup.DialogOwner owner = callback;
        if (owner != null) {
            final Activity activity = owner.activity;
            // The progress dialog is dismissed first on every path so the result dialogs are not
            // shown on top of it.
            owner.dialog.dismiss();
            // Still true means the worker stopped early: no matching portal reply, a failed user
            // or share list, or a JSON or socket error in the UPnP query.
            if (continueSetup) {
                MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
                alert.setTitle(activity.getString(R.string.text_setnavi_fail_title));
                alert.setMessage(activity.getString(R.string.ipset_result_fail_timeout));
                alert.setPositiveButton(activity.getString(R.string.text_ok), new ButtonListener(owner));
                alert.setOnCancelListener(new DialogCancelListener(owner));
                alert.create().show();
            } else {
                // portalEnabled false means the NAS's first-time setup is unfinished. The dialog
                // cannot be cancelled, so its button always leads to the web settings page.
                if (portalEnabled) {
                    // Result 1 is reported only when the portal is set up and the worker reached
                    // its last step. The listener is cast to the fragment's result listener type
                    // and skipped when null.
                    if (owner.setup.listener != null) ((NasPreferenceFragment.NaviSetupResultListener) owner.setup.listener).onResult(1);
                } else {
                    // 初期設定未完了の場合
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated with no parent; nothing in the layout is filled in here.
                    View dialogView = inflater.inflate(R.layout.dialog_init_flag, null);

                    MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
                    alert.setView(dialogView);
                    alert.setCancelable(false);
                    alert.setNegativeButton(activity.getString(R.string.text_init_flag_dialog_OK),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The listener is looked up at click time, so one cleared in
                                    // the meantime receives no call.
                                    if (owner.setup.listener != null) ((NasPreferenceFragment.NaviSetupResultListener) owner.setup.listener).onResult(2);
                                }
                            });
                    alert.setOnCancelListener(new SecondDialogCancelListener(owner));
                    alert.create().show();
                }
            }

            // Cleared after the result dialog has been shown.
            owner.setup.connected = false;
        }
        // Cleared and the permit released even when no owner was set, so every run ends by giving
        // its permit back.
        callback = null;
        sLock.release();
    }

    /**
     * Worker thread: the portal, user, share, global IP / UPnP checks and the webaxs folder, then
     * the done runnable on the main thread.
     */
    public final class PostRunnable implements Runnable {
        /**
         * Bound to the main looper, so the done runnable runs on the UI thread whichever thread
         * executes run.
         */
        public final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * The explicit link to the outer task, which PortalDoneRunnable follows to reach
         * onPostExecute.
         */
        public final SetNaviInitNewUiTask owner = SetNaviInitNewUiTask.this;

        @Override
        public final void run() {
                // Every step below blocks on network calls, so run must be executed off the main
                // thread.
                SetNaviInitNewUiTask task = owner;
                NasSettings settings = task.settings;

                // This call is made for its side effect on the device session before the JSON-RPC
                // calls below. Its result is not checked.
                new PasswordConfirmThread(settings, settings.userName, settings.nickname, true).execute();
                // Only its request id and host are used; the request itself is posted directly
                // below.
                PortalInfoThread portalInfoThread = new PortalInfoThread(settings);
                Log.d("SetNaviInitTaskNewUI", "-----GetPortalInfo.execute");
                int portalRequestId = portalInfoThread.requestId;
                String url = portalInfoThread.host;
                Log.d("NewUi.GetPortalInfo", "NewUi.GetPortalInfo.execute() execute.");
                PortalInfoThread.PortalInfoResult info;
                try {
                    // Locale.US keeps the numeric id in ASCII digits whatever the device locale
                    // is.
                    String request = String.format(Locale.US, "{\"jsonrpc\":\"2.0\",\"method\":\"get_portal_info\",\"id\":\"%d\"}", Integer.valueOf(portalRequestId));
                    Log.v("NewUi.GetPortalInfo", "-----Execute" + url + request + "get_portal_info");
                    // Any exception here or while parsing is caught below and treated as no reply.
                    JSONObject portalResponse = HttpPostClient.instance.postJson(url, request, "get_portal_info");
                    Log.v("NewUi.GetPortalInfo", "-----Execute" + url + request + "get_portal_info return");
                    // Built as an inner object of this PortalInfoThread instance.
                    info = portalInfoThread.new PortalInfoResult(portalResponse);
                    Log.v("NewUi.GetPortalInfo", "-----GetPortalInfoResponse" + info);
                    // A response whose id differs from the request id is treated as no response.
                    if (info.id != portalRequestId) {
                        info = null;
                    }
                } catch (Exception ex) {
                    info = null;
                }

                // Each break leaves this block early. The done runnable below is posted in every
                // case, and continueSetup is left as it was unless a branch sets it.
                portal:
                {
                    // No usable portal reply leaves continueSetup true, which onPostExecute shows
                    // as the timeout error.
                    if (info == null) {
                        break portal;
                    }

                    // Example: isInitialSetupCompleted 0 gives false; any other value gives true.
                    task.portalEnabled = info.isInitialSetupCompleted != 0;
                    // This product id is always treated as portal-enabled, whatever the device
                    // reports.
                    if (settings.productId == 8215L) {
                        task.portalEnabled = true;
                    }

                    // An unfinished NAS is a handled outcome, not an error: continueSetup false
                    // with portalEnabled false leads to the init-flag dialog and its result 2.
                    if (!task.portalEnabled) {
                        task.continueSetup = false;
                        break portal;
                    }

                    // A null list ends the run as an error before any share or web access work.
                    ArrayList users = new UserListThread(settings).getUserList();
                    if (users == null) {
                        break portal;
                    }

                    task.userNames = new ArrayList<>();
                    // The raw list is cast to pairs, and only each pair's first element, the name,
                    // is kept.
                    for (Pair pair : (ArrayList<Pair>) users) {
                        task.userNames.add((String) pair.first);
                    }

                    // As with users, a null share list ends the block with continueSetup still
                    // true.
                    ShareListThread.ShareListResult shareResult = new ShareListThread(settings).getShareList();
                    if (shareResult == null) {
                        break portal;
                    }

                    task.shareNames = new ArrayList<>();
                    for (Pair pair : (ArrayList<Pair>) shareResult.shares) {
                        task.shareNames.add((String) pair.first);
                    }

                    // Only this object's session settings and log tag are used: the MAC address
                    // keys the session id and the IP address is the post target.
                    ApplySettingsTask webAccessSetup = new ApplySettingsTask(settings);
                    NasSettings nasSettings = webAccessSetup.session;
                    // Random ids in 0..99999999 let a stale or foreign reply be told apart by
                    // comparing ids.
                    int requestId = new Random().nextInt(100000000);
                    Log.d("NewUi.GetGlobalIpAddress", "NewUi.GetGlobalIpAddress.execute() execute.");
                    // Counts socket failures across loop passes; the same requestId is sent again
                    // on a retry.
                    int retries = 0;
                    int resultCode;

                    // Each pass sends one request; every outcome except a first socket error
                    // reaches the break below.
                    while (true) {
                        try {
                            HttpPostClient client = HttpPostClient.instance;
                            String message = String.format(Locale.US, "{\"jsonrpc\":\"2.0\",\"method\":\"webaxs.get_global_ipaddress\",\"params\":{\"sid\":\"%s\"},\"id\":\"%d\"}", client.getSession(nasSettings.macAddress), requestId);
                            // The shared client's timeout is raised to 60 s for this call and
                            // reset to 30 s after it. An exception skips the reset and leaves 60 s
                            // in place.
                            client.mConnectionTimeout = 60000;
                            JSONObject response = client.postJson(nasSettings.ipAddress, message, "webaxs.get_global_ipaddress");
                            Log.d(HttpPostClient.logTag, "resetTimeout");
                            client.mConnectionTimeout = 30000;
                            // Both an id match and success are required. Example: a successful
                            // reply with id 12345 to request 67890 gives -1.
                            GlobalIpResult result = new GlobalIpResult(response);
                            if (result.id == requestId && result.success) {
                                resultCode = result.isValidGlobalIp ? 1 : 0;
                            } else {
                                resultCode = -1;
                            }
                        } catch (JSONException ex) {
                            Log.d("NewUi.GetGlobalIpAddress", "response error");
                            // A JSON error is never retried.
                            resultCode = -2;
                        } catch (SocketException ex) {
                            Log.d("NewUi.GetGlobalIpAddress", ex.toString());
                            // A socket error is retried once. A second failure gives -3. JSON
                            // errors give -2 with no retry.
                            if (++retries <= 1) {
                                continue;
                            }
                            resultCode = -3;
                        }
                        // Leaves the retry loop once a code is set.
                        break;
                    }

                    // Kept in ipStatus because the UPnP stage below may overwrite it.
                    int ipStatus = resultCode;
                    String logTag = webAccessSetup.logTag;
                    Log.d(logTag, "GetGlobalIpAddress() result=" + ipStatus);

                    // The block acts only when ipStatus is non-zero, that is 1, -1, -2 or -3; a 0
                    // skips the internet and UPnP checks and is stored as it is. Every global IP
                    // error code is replaced here, either by the UPnP result or by 0, so only UPnP
                    // errors can leave upnpStatus below -1.
                    upnp:
                    {
                        // When the global IP is not usable, reachability is checked and then UPnP
                        // is queried. Only a non-zero IP status with working internet reaches the
                        // UPnP result. An internet failure forces 0.
                        if (ipStatus != 0) {
                            // A return of 0 counts as reachable and leads to the UPnP query.
                            if (new CheckInternetTask(nasSettings).execute() == 0) {
                                // A separate random id, so each of the two replies is matched
                                // against its own request.
                                int upnpRequestId = new Random().nextInt(100000000);
                                Log.d("NewUi.CheckUpnp", "NewUi.CheckUpnp.execute() execute.");
                                int upnpRetries = 0;

                                // The same retry pattern as the global IP loop: one repeat on a
                                // socket error, with the same request id.
                                while (true) {
                                    try {
                                        HttpPostClient client = HttpPostClient.instance;
                                        String message = String.format(Locale.US, "{\"jsonrpc\":\"2.0\",\"method\":\"webaxs.is_upnp_available\",\"params\":{\"sid\":\"%s\"},\"id\":\"%d\"}", client.getSession(nasSettings.macAddress), upnpRequestId);
                                        // The same raise to 60 s and reset to 30 s as in the
                                        // global IP call.
                                        client.mConnectionTimeout = 60000;
                                        JSONObject response = client.postJson(nasSettings.ipAddress, message, "webaxs.is_upnp_available");
                                        Log.d(HttpPostClient.logTag, "resetTimeout");
                                        client.mConnectionTimeout = 30000;
                                        ArrayList results = new ArrayList<>();
                                        String logLine;
                                        int resultId;
                                        boolean succeeded;
                                        boolean isAvailable;
                                        // An error object sets resultId 0 and succeeded false,
                                        // which the check below turns into -1.
                                        if (response.has("error")) {
                                            JSONObject error1 = response.getJSONObject("error");
                                            results.add(error1.getString("message"));
                                            Log.d("NewUi.CheckUpnp", "success : " + false);
                                            logLine = "message : " + error1.getString("message");
                                            resultId = 0;
                                            succeeded = false;
                                            isAvailable = false;
                                        } else {
                                            // Any is_available value other than the string "0"
                                            // counts as available; a missing key throws
                                            // JSONException and gives -2.
                                            isAvailable = !response.getJSONObject("result").getString("is_available").equals("0");
                                            // A missing or non-numeric id throws JSONException,
                                            // which ends in -2.
                                            resultId = response.getInt("id");
                                            logLine = "id : " + resultId;
                                            succeeded = true;
                                        }
                                        Log.d("NewUi.CheckUpnp", logLine);
                                        // Example: a matching id with is_available "1" gives 1; a
                                        // matching id with "0" gives 0.
                                        if (resultId == upnpRequestId && succeeded) {
                                            ipStatus = isAvailable ? 1 : 0;
                                        } else {
                                            ipStatus = -1;
                                        }
                                    } catch (JSONException ex) {
                                        Log.d("NewUi.CheckUpnp", "response error");
                                        ipStatus = -2;
                                    } catch (SocketException ex) {
                                        Log.d("NewUi.CheckUpnp", ex.toString());
                                        if (++upnpRetries <= 1) {
                                            continue;
                                        }
                                        ipStatus = -3;
                                    }
                                    Log.d(logTag, "CheckUpnp() result=" + ipStatus);
                                    // Leaving the labelled block skips the reset to 0 below, so
                                    // the UPnP result is what reaches upnpStatus.
                                    break upnp;
                                }
                            }
                            // Reached only when the internet check fails. Status 0 then stands for
                            // not reachable.
                            ipStatus = 0;
                        }
                    }
                    // A status below -1, meaning a JSON or socket error, ends the portal block
                    // before continueSetup is cleared.
                    task.upnpStatus = ipStatus;

                    Log.d("NewUiCreateWebaxsFolder", "NewUi.CreareShareFolder.execute() execute.");
                    // A fresh share list is read for the webaxs lookup. Failures from here through
                    // the edits are only logged and never end the block.
                    ShareListThread.ShareListResult shareList = new ShareListThread(settings).getShareList();
                    if (shareList == null) {
                        Log.d("NewUiCreateWebaxsFolder", "onFailGetShareList");
                    } else {
                        ArrayList shares = shareList.shares;
                        // The device list supplies the targets for share creation.
                        DeviceListApi.DeviceListResult deviceList = new DeviceListApi(settings).getDeviceList();
                        if (deviceList == null) {
                            Log.d("NewUiCreateWebaxsFolder", "onFailGetDeviceList");
                        } else {
                            ArrayList devices = deviceList.devices;
                            // An empty device list skips the lookup, the creation and all edits.
                            if (devices.size() != 0) {
                                // Devices are sorted by their first element, so folder creation
                                // tries them in a fixed order.
                                Collections.sort(devices, new PairFirstComparator());
                                Log.d("NewUiCreateWebaxsFolder", "NewUi.CreareShareFolder.createFolder() execute.");
                                // -1 marks not found; it stays -1 when no share is named webaxs
                                // and every creation fails.
                                int folderId = -1;
                                Iterator iterator = shares.iterator();
                                while (iterator.hasNext()) {
                                    Pair pair = (Pair) iterator.next();
                                    if (((String) pair.first).equals("webaxs")) {
                                        // The share pair's second element is taken as its Integer
                                        // id, and the search stops at the first match.
                                        folderId = (Integer) pair.second;
                                        break;
                                    }
                                }

                                // The share named webaxs is reused if it exists. Otherwise it is
                                // created on each device in turn until one creation returns an id
                                // other than -1.
                                if (folderId == -1) {
                                    // Example: with sorted devices A and B, A returning -1 and B
                                    // returning 7 leaves folderId 7, and the loop stops after B.
                                    for (int index = 0; index < devices.size(); index++) {
                                        // Passes the device pair's second element, cast to String,
                                        // as the target.
                                        folderId = new CreateShareTask(settings, (String) ((Pair) devices.get(index)).second).execute();
                                        if (folderId != -1) {
                                            Log.d("NewUiCreateWebaxsFolder", "success create folder[webaxs] : " + folderId);
                                            break;
                                        }
                                        Log.d("NewUiCreateWebaxsFolder", "fail create folder [webaxs] : " + folderId);
                                    }
                                }

                                // The edits run even when folderId is still -1. Each outcome is
                                // only logged and never changes the flow.
                                Log.d("NewUiCreateWebaxsFolder", (new EditSmbTask(settings, folderId).execute() != 0 ? "fail smb edit folder[" : "success smb edit folder[") + "webaxs] : " + folderId);
                                // Runs after the SMB edit with the same folderId; a non-zero
                                // return is logged as a failure.
                                Log.d("NewUiCreateWebaxsFolder", (new EditAfpTask(settings, folderId).execute() != 0 ? "fail afp edit folder[" : "success afp edit folder[") + "webaxs] : " + folderId);
                                // The third argument is passed unchanged; a return of 0 is logged
                                // as success.
                                Log.d("NewUiCreateWebaxsFolder", (new EditWebaxsTask(settings, folderId, 3).execute() != 0 ? "fail webaxs edit folder[webaxs] : " : "success webaxs edit folder[webaxs] : ") + folderId);
                            } else {
                                Log.d("NewUiCreateWebaxsFolder", "onFailGetDeviceList not found device");
                            }
                        }
                    }

                    // upnpStatus -1 still counts as success here. A -2 or -3 from the UPnP query
                    // shows the timeout dialog, even though the folder work above has already run.
                    if (task.upnpStatus < -1) {
                        break portal;
                    }
                    // Reached only with the portal enabled and both lists read; onPostExecute then
                    // reports result 1.
                    task.continueSetup = false;
                }

                // Posted outside the labelled block, so every path, error or not, ends in
                // onPostExecute. The outcome is read from the task's fields, not from this 1.
                handler.post(new PortalDoneRunnable(this, 1));
        }
    }
}
