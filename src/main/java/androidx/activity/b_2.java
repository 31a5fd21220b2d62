package androidx.activity;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.n1_2;
import androidx.preference.Preference;
import androidx.profileinstaller.ProfileInstaller;

import callbacks.Action;
import dispatch.ResultRunnable;
import endicons.ClearIconDelegate;
import endicons.DropdownIconDelegate;
import nas.settings.IpSettingFragment;
import nas.settings.NasPreferenceFragment;
import jp.co.belviren.NasNavigator.NasNavigatorActivity;
import jp.co.belviren.NasNavigator.R;
import jp.co.belviren.NasNavigator.SettingPreferenceActivity;
import app.data.WebaxsSettings;
import app.data.WebaxsWorker;
import app.dialog.AccountCheckTask;
import app.dialog.NasProbe;
import app.dialog.NasReplyHandler;
import navi.NasSearch;
import app.dialog.NasSettings;
import app.dialog.RefreshRunnable;
import app.dialog.SetSettingNaviTask;
import app.dialog.SettingNaviController;
import app.dialog.SettingNaviInitOld;
import navi.SettingNaviWizardController;
import app.dialog.ShowMessageRunnable;
import navi.WebAccessSetup;
import navi.WizardInternetFailRunnable;
import navi.WizardNameFailRunnable;
import app.dialog.WizardNextStepRunnable;
import navi.WizardSetupFailRunnable;
import navi.WizardSuccessRunnable;
import app.http2.OldUiWebaxsSettings;
import app.http2.PasswordSetTask;
import app.http2.SharedFolderTask;
import app.http2.WebaxsFolderTask;
import app.nas.task.AccountMakeTask;
import app.nas.task.LocalWebAccessTask;
import tasks.NasDetectDoneRunnable;
import app.nas.task.NasDetectTask;
import app.nas.task.NasSettingTask;
import tasks.NaviSetupTask;
import app.nas.task.PasswordAuthTask;
import tasks.PortalDoneRunnable;
import tasks.SetNaviInitNewUiTask;
import app.nas.task.SetNaviInitTask;
import tasks.WebAccessSetupTask;
import udp.CommandBytes;
import acp.protocol.DiscoverPacket;
import acp.protocol.ReplyReceiver;
import udp.UdpCommand;
import acp.protocol.UdpTransport;
import app.http.ApiVersionTask;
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

import java.io.File;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Runnable type that dispatches on the int tag in e and casts the object in f to the type that
 * tag expects. A tag paired with the wrong object fails with a ClassCastException at run time, not
 * at compile time. Tags 7 and 8 have no case here, so like every other unlisted tag they fall
 * through to b().
 */
public final class b_2 implements Runnable {

    /**
     * Selects the branch in run(). It is final and set only by the constructor, so a given
     * instance always does the same job.
     */
    public final int e;
    /**
     * Target of the selected branch. Each case casts it to a different type, so it has to match
     * the tag it was built with.
     */
    public final Object f;

    @Override
    public final void run() {
        // Every case below this point needs the object in f to be the exact type its cast names.
        int type = this.e;
        Object target = this.f;
        switch (type) {
            case 0: {
                ComponentActivity activity = (ComponentActivity) target;
                activity.invalidateOptionsMenu();
                break;
            }
            case 1: {
                OnBackPressedDispatcher dispatcher = (OnBackPressedDispatcher) target;
                dispatcher.onBackPressed();
                break;
            }
            case 2: {
                Toolbar toolbar = (Toolbar) target;
                toolbar.showOverflowMenu();
                break;
            }
            case 3: {
                n1_2 toolbarMenu = (n1_2) target;
                // Passes false to the toolbar helper's c method; the flag's meaning is defined
                // there.
                toolbarMenu.c(false);
                break;
            }
            case 4: {
                Action action = (Action) target;
                action.invoke();
                break;
            }
            case 5: {
                androidx.emoji2.text.l_2.b_2 loader = (androidx.emoji2.text.l_2.b_2) target;
                loader.c();
                break;
            }
            case 6: {
                Context context = (Context) target;
                // Runnable::run is used as the executor, so the profile write and its callbacks
                // run on the calling thread with no hand-off to another thread.
                ProfileInstaller.writeProfile(context, Runnable::run, ProfileInstaller.EMPTY_DIAGNOSTICS, false);
                break;
            }
            case 9: {
                ClearIconDelegate clearDelegate = (ClearIconDelegate) target;
                clearDelegate.animateIcon(true);
                break;
            }
            case 10: {
                DropdownIconDelegate dropdownDelegate = (DropdownIconDelegate) target;
                // The popup state is read at the moment this runs, so the icon and the dirty flag
                // both show the state after whatever event posted this runnable.
                boolean popupShowing = dropdownDelegate.autoCompleteView.isPopupShowing();
                dropdownDelegate.setIconChecked(popupShowing);
                dropdownDelegate.popupDirty = popupShowing;
                break;
            }
            case 11: {
                Preference preference = (Preference) target;
                // The mode value is read but never used; only the call below has any effect.
                int mode = NasPreferenceFragment.mode;
                preference.v(true);
                break;
            }
            case 12: {
                SettingNaviWizardController.DisableButtonRunnable runnable = (SettingNaviWizardController.DisableButtonRunnable) target;
                Button button = runnable.button;
                button.setEnabled(false);
                SettingNaviWizardController controller = runnable.owner;
                // Colours are resolved through the owning controller's context, so that context
                // must still be valid when this runs.
                button.setBackgroundColor(controller.context.getColor(R.color.buttonBackground_disenable));
                button.setTextColor(controller.context.getColor(R.color.buttonText_disenable));
                break;
            }
            case 13: {
                SettingNaviController.PasswordLengthWatcher watcher = (SettingNaviController.PasswordLengthWatcher) target;
                Button button2 = watcher.button;
                button2.setEnabled(false);
                SettingNaviController controller2 = watcher.owner;
                button2.setBackgroundColor(controller2.context.getColor(R.color.buttonBackground_disenable));
                button2.setTextColor(controller2.context.getColor(R.color.buttonText_disenable));
                break;
            }
            case 14: {
                SettingPreferenceActivity activity2 = (SettingPreferenceActivity) target;
                // 0 is View.VISIBLE. The progress bar is shown and the update button is disabled
                // while the update check runs.
                activity2.progressBar.setVisibility(0);
                activity2.messageText.setText(R.string.preference_update_message_checking);
                activity2.updateButton.setEnabled(false);
                break;
            }
            case 15: {
                NasDetectTask.NasDetectPostRunnable runnable2 = (NasDetectTask.NasDetectPostRunnable) target;
                NasDetectTask task = runnable2.owner;
                // Integer division. For example, a 4500 ms timeout gives 4 attempts, so any
                // remainder below a full second is dropped. A timeout under 1000 ms gives 0
                // attempts, which means the search times out before a single packet is sent.
                int timeoutSeconds = task.timeoutMs / 1000;
                // The broadcast addresses are held as one colon-separated string and split here
                // into one target per entry.
                DiscoverPacket discover = new DiscoverPacket(task.broadcastAddresses.split(":"));
                // The multicast lock may be null. Every acquire and release below is guarded by a
                // null check, so the search still runs without a lock.
                WifiManager.MulticastLock lock = UdpTransport.getMulticastLock();
                boolean timedOut = false;

                // The finally block releases the lock on every exit: a normal timeout, a cancel, a
                // lost callback, or an unexpected exception.
                try {
                    if (lock != null) {
                        lock.acquire();
                    }

                    // Each receive call below blocks for at most this timeout. One attempt is one
                    // expired receive timeout, not one second of wall time.
                    UdpTransport.getInstance().timeout = UdpTransport.DEFAULT_TIMEOUT;
                    int attempt = 0;

                    search:
                    while (true) {
                        // This is the only exit that counts as a timeout. A cancel or a missing
                        // callback leaves the search with timedOut still false.
                        if (attempt >= timeoutSeconds) {
                            timedOut = true;
                            break;
                        }

                        // the discover packet is sent again every ten receive timeouts
                        if (attempt % 10 == 0) {
                            // A failed send is only logged. The loop still waits for replies,
                            // because an earlier broadcast may already have reached devices.
                            if (!UdpTransport.getInstance().send(discover.packet)) {
                                Log.e("NasDetectTask", "discover.sendCommand() error.");
                            } else {
                                Log.d("NasDetectTask", "send discover packet");
                            }
                        }

                        try {
                            // Replies are read until a receive times out. A reply resets nothing,
                            // so a device that keeps answering can hold the search in this inner
                            // loop for longer than timeoutSeconds.
                            while (true) {
                                ReplyReceiver.Reply receiveResult = ReplyReceiver.receive();
                                // Cancellation is checked only after a receive returns, either
                                // with a reply or with null. It can therefore lag by up to one
                                // receive timeout.
                                if (task.cancelled) {
                                    break search;
                                }

                                // A reply with neither info nor an address is dropped silently.
                                // The loop then keeps reading.
                                if (receiveResult != null && (receiveResult.info != null || receiveResult.address != null)) {
                                    NasDetectTask.NasDetectCallback replyCallback = task.callback;
                                    // A null callback means the listener has detached. The search
                                    // stops at once instead of reading further replies.
                                    if (replyCallback != null) {
                                        ((NasReplyHandler) replyCallback).onReply(receiveResult);
                                        continue;
                                    }

                                    Log.d("NasDetectTask", "activity is finish");
                                    break search;
                                }
                            }
                        } catch (SocketTimeoutException timeout) {
                            Log.v("NasDetectTask", "timeout");
                            ++attempt;
                        }
                    }
                } finally {
                    if (lock != null) {
                        lock.release();
                    }
                }

                // After a timeout, this worker waits for the NAS info thread to finish so that the
                // done callback sees the complete found list. A cancelled search skips this wait.
                if (timedOut) {
                    NasDetectTask.NasDetectCallback callback = task.callback;
                    if (callback != null) {
                        NasSearch search = ((NasReplyHandler) callback).search;
                        Log.d("NasNavigatorActivity", "detect timeout. find NAS: " + search.activity.foundNasList.size());

                        // The thread is polled once a second. An interrupt is only logged and does
                        // not end the wait, so this loop runs until that thread dies.
                        while (true) {
                            Thread thread = search.activity.nasInfoThread;
                            if (thread == null || !thread.isAlive()) {
                                break;
                            }

                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException interrupted) {
                                Log.d("NasNavigatorActivity", "get nas info thread interrupted");
                            }
                        }
                    }
                }

                // The done runnable is posted on every exit path, including cancel, so the UI side
                // always gets closure.
                runnable2.handler.post(new NasDetectDoneRunnable(runnable2, 1));
                break;
            }
            case 16: {
                PasswordAuthTask.AuthPostRunnable runnable3 = (PasswordAuthTask.AuthPostRunnable) target;
                PasswordAuthTask authTask = runnable3.owner;
                NasSettings nasSettings = authTask.settings;

                // A negative API version means it has not been fetched yet. It is fetched once
                // here and cached in the settings.
                if (nasSettings.apiVersion < 0) {
                    Log.d("PassAuthTask", "get api version");
                    nasSettings.apiVersion = new ApiVersionTask(nasSettings).execute();
                }

                // -2 from the version query marks the JSON API as unavailable, and later calls
                // branch on that flag.
                if (nasSettings.apiVersion == -2) {
                    nasSettings.jsonApiAvailable = false;
                }

                String savedName = authTask.userName;
                String password = authTask.password;
                WebaxsWorker worker = new WebaxsWorker(authTask.settings, savedName, password, PasswordAuthTask.enableServices, PasswordAuthTask.httpFields, PasswordAuthTask.expirationFields, PasswordAuthTask.sharedFields);
                int workerResult = worker.login();
                // The file name is built from the MAC address with its colons removed. For
                // example, 00:11:22:33:44:55 gives nas_preference001122334455.xml under filesDir.
                String settingFile = authTask.filesDir + "nas_preference" + nasSettings.macAddress.replaceAll(":", "") + ".xml";
                boolean saveSetting = authTask.remember;
                Integer loginAuthorityResult;
                // 1 is a TCP login. 129 is a wrong password over TCP. 130 and 131 fall back to a
                // UDP password check. 132 maps to result 4. Any other value posts a null result.
                switch (workerResult) {
                    case 1: {
                        boolean isAdmin;
                        // On the JSON API, admin status is inferred from the fault code of the
                        // privileged call: 707, 52 or 998 count as admin. The legacy path uses
                        // status 0 instead.
                        if (nasSettings.apiVersion > 0) {
                            int faultCode = worker.rpcResult.error.code;
                            isAdmin = faultCode == 707 || faultCode == 52 || faultCode == 998;
                        } else {
                            isAdmin = worker.legacyResult.status == 0;
                        }
                        nasSettings.isAdmin = isAdmin;

                        nasSettings.password = password;
                        nasSettings.userName = savedName;
                        nasSettings.loggedInOverTcp = true;

                        if (saveSetting) {
                            authTask.save(settingFile);
                        }

                        // Forget runs after any save, so when both remember and forget are set,
                        // the freshly saved file is deleted again and the saved credentials are
                        // reset.
                        if (authTask.forget) {
                            File file = new File(settingFile);
                            if (file.exists() && file.delete()) {
                                Log.d("PassAuthTask", "saved file is deleted");
                            }

                            nasSettings.savedPassword = "";
                            nasSettings.savedUserName = "admin";
                        }

                        loginAuthorityResult = 1;
                        // Web access info is fetched only when no name is cached. A null fetch
                        // turns an otherwise successful login into result 4.
                        if (nasSettings.webAccessName.length() == 0) {
                            HashMap webaxsInfo = new WebaxsSettings(nasSettings).fetch();
                            WebaxsSettings.apply(nasSettings, webaxsInfo);
                            if (Objects.isNull(webaxsInfo)) {
                                loginAuthorityResult = 4;
                            } else if (webaxsInfo.size() > 0 && "on".equals(webaxsInfo.get("service"))) {
                                Log.d("PassAuthTask", "get remotenas name");
                            }
                        }
                        break;
                    }
                    case 129:
                        Log.d("PassAuthTask", "password confirm failed on tcp: ");
                        loginAuthorityResult = 2;
                        break;
                    case 130:
                    case 131: {
                        Log.d("PassAuthTask", "start udb password confirm");
                        String macAddress = nasSettings.macAddress;
                        // Only the first 8 bytes returned by setPayload for the confirm command
                        // are kept in this buffer.
                        byte[] confirmBytes = new byte[8];
                        String broadcast = authTask.broadcastAddresses;
                        long key = new DiscoverPacket(broadcast.split(":")).discover(macAddress).key;
                        int result;
                        // A discover key of 0 means the device did not answer the discover. The
                        // whole UDP exchange is skipped and the result is -1, which maps to result
                        // 3, a connection failure.
                        if (key == 0L) {
                            Log.d("UdpPasswordConfirm", "fail on discover");
                            result = -1;
                        } else {
                            // The 64-bit key is narrowed to an int. Only its low 32 bits reach the
                            // command payloads.
                            int commandKey = (int) key;
                            Log.d("UdpPasswordConfirm", "enable 1line command");
                            // Command 13 with argument 0 enables the one-line command mode, and 13
                            // with argument 1 below disables it again. The password confirm,
                            // command 12, is sent in between.
                            UdpCommand enableCommand = new UdpCommand(broadcast.split(":"), macAddress.split(":"), (byte) 13, 0);
                            enableCommand.setPayload(CommandBytes.defaultBytes(), commandKey);
                            long enableStatus = enableCommand.send().errorCode;
                            // A failed enable is only logged. The confirm is still attempted.
                            if (enableStatus != 0L) {
                                Log.d("UdpPasswordConfirm", "fail on enable1LineCommand : " + String.format("%x", Long.valueOf(enableStatus)));
                            }

                            Log.d("UdpPasswordConfirm", "password confirm");
                            UdpCommand confirmCommand = new UdpCommand(broadcast.split(":"), macAddress.split(":"), (byte) 12, 0);
                            System.arraycopy(confirmCommand.setPayload(password.getBytes(), commandKey), 0, confirmBytes, 0, 8);
                            long confirmStatus = confirmCommand.send().errorCode;

                            Log.d("UdpPasswordConfirm", "disenable 1line command");
                            // Disable is sent whatever the confirm status was, so the device is
                            // not left in one-line mode. Its own result is ignored.
                            UdpCommand disableCommand = new UdpCommand(broadcast.split(":"), macAddress.split(":"), (byte) 13, 1);
                            disableCommand.setPayload(CommandBytes.defaultBytes(), commandKey);
                            disableCommand.send();

                            if (confirmStatus != 0L) {
                                Log.d("UdpPasswordConfirm", "fail on passwordConfirm : " + String.format("%x", Long.valueOf(confirmStatus)));
                                result = 1;
                            } else {
                                result = 0;
                            }
                        }

                        if (result != -1) {
                            if (result == 0) {
                                // After a UDP success, the version is queried again unless the
                                // JSON API is already known to be missing. A -2 here is taken to
                                // mean the device changed IP address: the login is reported as
                                // success with addressChanged set, and the password is not stored.
                                if (nasSettings.apiVersion != -2) {
                                    Log.d("PassAuthTask", "get api version");
                                    if (new ApiVersionTask(nasSettings).execute() == -2) {
                                        Log.d("PassAuthTask", "IP address may have changed");
                                        loginAuthorityResult = 1;
                                        nasSettings.addressChanged = true;
                                        break;
                                    }
                                }

                                Log.d("PassAuthTask", "password confirm on udp : success");
                                nasSettings.password = password;
                                // The UDP path marks the login as not made over TCP, so later
                                // steps can tell the two paths apart.
                                nasSettings.loggedInOverTcp = false;
                                if (saveSetting) {
                                    authTask.save(settingFile);
                                }
                                loginAuthorityResult = 1;
                            } else {
                                Log.d("PassAuthTask", "password confirm on udp : fail");
                                loginAuthorityResult = 2;
                            }
                        } else {
                            Log.d("PassAuthTask", "password confirm on udp : fail connect");
                            loginAuthorityResult = 3;
                        }
                        break;
                    }
                    case 132:
                        loginAuthorityResult = 4;
                        break;
                    default:
                        loginAuthorityResult = null;
                        break;
                }

                // Posts the login outcome back through the runnable's handler: 1 ok, 2 wrong
                // password, 3 unreachable, 4 web access info failed, null unknown.
                runnable3.handler.post(new ResultRunnable(runnable3, 4, loginAuthorityResult));
                break;
            }
            case 17: {
                NasSettingTask.SettingIpPostRunnable runnable4 = (NasSettingTask.SettingIpPostRunnable) target;
                NasSettingTask task2 = runnable4.owner;
                try {
                    // The result of tryAcquire is ignored, so the work below runs whether or not
                    // the semaphore was taken. The catch releases it even when this call did not
                    // acquire it.
                    NasSettingTask.ipLock.tryAcquire();

                    NasSettingTask.ConnectCallback callback = task2.callback;
                    if (callback != null) {
                        IpSettingFragment fragment = ((IpSettingFragment.ConnectFailListener) callback).owner;
                        fragment.busy = true;
                        IpSettingFragment.IpSettingListener listener2 = fragment.progressListener;
                        if (listener2 != null) {
                            listener2.showProgress(fragment.getString(R.string.progress_message_confirm));
                        }
                    }
                } catch (Exception ex) {
                    Log.e("SettingIPTask", "onPreExecute Error: ", ex);
                    ((IpSettingFragment.ConnectFailListener) task2.callback).onConnectFailed();
                    task2.callback = null;
                    NasSettingTask.ipLock.release();
                }

                // The network work always starts on a new thread, even after the failure path
                // above.
                new Thread(new g_2(12, runnable4)).start();
                break;
            }
            case 18: {
                SetNaviInitNewUiTask.PostRunnable runnable5 = (SetNaviInitNewUiTask.PostRunnable) target;
                SetNaviInitNewUiTask task3 = runnable5.owner;
                NasSettings settings = task3.settings;

                // This call is made for its side effect on the device session before the JSON-RPC
                // calls below. Its result is not checked.
                new PasswordConfirmThread(settings, settings.userName, settings.password, true).execute();
                PortalInfoThread portalInfoThread = new PortalInfoThread(settings);
                Log.d("SetNaviInitTaskNewUI", "-----GetPortalInfo.execute");
                int portalRequestId = portalInfoThread.requestId;
                String url = portalInfoThread.url;
                Log.d("NewUi.GetPortalInfo", "NewUi.GetPortalInfo.execute() execute.");
                PortalInfoThread.PortalInfoResult info;
                try {
                    // Locale.US keeps the numeric id in ASCII digits whatever the device locale
                    // is.
                    String request = String.format(Locale.US, "{\"jsonrpc\":\"2.0\",\"method\":\"get_portal_info\",\"id\":\"%d\"}", Integer.valueOf(portalRequestId));
                    Log.v("NewUi.GetPortalInfo", "-----Execute" + url + request + "get_portal_info");
                    JSONObject portalResponse = HttpPostClient.INSTANCE.post(url, request, "get_portal_info");
                    Log.v("NewUi.GetPortalInfo", "-----Execute" + url + request + "get_portal_info return");
                    info = new PortalInfoThread.PortalInfoResult(portalResponse);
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
                    if (info == null) {
                        break portal;
                    }

                    task3.portalEnabled = info.enabled != 0;
                    // This product id is always treated as portal-enabled, whatever the device
                    // reports.
                    if (settings.productId == 8215L) {
                        task3.portalEnabled = true;
                    }

                    if (!task3.portalEnabled) {
                        task3.continueSetup = false;
                        break portal;
                    }

                    ArrayList users = new UserListThread(settings).execute();
                    if (users == null) {
                        break portal;
                    }

                    task3.userNames = new ArrayList<>();
                    for (Pair pair : (ArrayList<Pair>) users) {
                        task3.userNames.add((String) pair.first);
                    }

                    ShareListThread.ShareListResult result7 = new ShareListThread(settings).execute();
                    if (result7 == null) {
                        break portal;
                    }

                    task3.shareNames = new ArrayList<>();
                    for (Pair pair : (ArrayList<Pair>) result7.shares) {
                        task3.shareNames.add((String) pair.first);
                    }

                    WebAccessSetup webAccessSetup = new WebAccessSetup(settings);
                    NasSettings nasSettings = webAccessSetup.settings;
                    // Random ids in 0..99999999 let a stale or foreign reply be told apart by
                    // comparing ids.
                    int requestId = new Random().nextInt(100000000);
                    Log.d("NewUi.GetGlobalIpAddress", "NewUi.GetGlobalIpAddress.execute() execute.");
                    int retries = 0;
                    int resultCode;

                    while (true) {
                        try {
                            HttpPostClient client = HttpPostClient.INSTANCE;
                            String message = String.format(Locale.US, "{\"jsonrpc\":\"2.0\",\"method\":\"webaxs.get_global_ipaddress\",\"params\":{\"sid\":\"%s\"},\"id\":\"%d\"}", client.sessionId(nasSettings.macAddress), requestId);
                            // The shared client's timeout is raised to 60 s for this call and
                            // reset to 30 s after it. An exception skips the reset and leaves 60 s
                            // in place.
                            client.timeout = 60000;
                            JSONObject response = client.post(nasSettings.apiUrl, message, "webaxs.get_global_ipaddress");
                            Log.d(HttpPostClient.TAG, "resetTimeout");
                            client.timeout = 30000;
                            GlobalIpResult result = new GlobalIpResult(response);
                            if (result.id == requestId && result.success) {
                                resultCode = result.available ? 1 : 0;
                            } else {
                                resultCode = -1;
                            }
                        } catch (JSONException ex) {
                            Log.d("NewUi.GetGlobalIpAddress", "response error");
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
                        break;
                    }

                    int ipStatus = resultCode;
                    String logTag = webAccessSetup.tag;
                    Log.d(logTag, "GetGlobalIpAddress() result=" + ipStatus);

                    upnp:
                    {
                        // When the global IP is not usable, reachability is checked and then UPnP
                        // is queried. Only a non-zero IP status with working internet reaches the
                        // UPnP result. An internet failure forces 0.
                        if (ipStatus != 0) {
                            if (new CheckInternetTask(nasSettings).execute() == 0) {
                                int upnpRequestId = new Random().nextInt(100000000);
                                Log.d("NewUi.CheckUpnp", "NewUi.CheckUpnp.execute() execute.");
                                int upnpRetries = 0;

                                while (true) {
                                    try {
                                        HttpPostClient client = HttpPostClient.INSTANCE;
                                        String message = String.format(Locale.US, "{\"jsonrpc\":\"2.0\",\"method\":\"webaxs.is_upnp_available\",\"params\":{\"sid\":\"%s\"},\"id\":\"%d\"}", client.sessionId(nasSettings.macAddress), upnpRequestId);
                                        client.timeout = 60000;
                                        JSONObject response = client.post(nasSettings.apiUrl, message, "webaxs.is_upnp_available");
                                        Log.d(HttpPostClient.TAG, "resetTimeout");
                                        client.timeout = 30000;
                                        ArrayList results = new ArrayList<>();
                                        String logLine;
                                        int resultId;
                                        boolean succeeded;
                                        boolean isAvailable;
                                        if (response.has("error")) {
                                            JSONObject error1 = response.getJSONObject("error");
                                            results.add(error1.getString("message"));
                                            Log.d("NewUi.CheckUpnp", "success : " + false);
                                            logLine = "message : " + error1.getString("message");
                                            resultId = 0;
                                            succeeded = false;
                                            isAvailable = false;
                                        } else {
                                            isAvailable = !response.getJSONObject("result").getString("is_available").equals("0");
                                            resultId = response.getInt("id");
                                            logLine = "id : " + resultId;
                                            succeeded = true;
                                        }
                                        Log.d("NewUi.CheckUpnp", logLine);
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
                    task3.upnpStatus = ipStatus;

                    Log.d("NewUiCreateWebaxsFolder", "NewUi.CreareShareFolder.execute() execute.");
                    ShareListThread.ShareListResult shareList = new ShareListThread(settings).execute();
                    if (shareList == null) {
                        Log.d("NewUiCreateWebaxsFolder", "onFailGetShareList");
                    } else {
                        ArrayList shares = shareList.shares;
                        DeviceListApi.DeviceListResult deviceList = new DeviceListApi(settings).execute();
                        if (deviceList == null) {
                            Log.d("NewUiCreateWebaxsFolder", "onFailGetDeviceList");
                        } else {
                            ArrayList devices = deviceList.devices;
                            if (devices.size() != 0) {
                                // Devices are sorted by their first element, so folder creation
                                // tries them in a fixed order.
                                Collections.sort(devices, new PairFirstComparator());
                                Log.d("NewUiCreateWebaxsFolder", "NewUi.CreareShareFolder.createFolder() execute.");
                                int folderId = -1;
                                Iterator iterator = shares.iterator();
                                while (iterator.hasNext()) {
                                    Pair pair = (Pair) iterator.next();
                                    if (((String) pair.first).equals("webaxs")) {
                                        folderId = (Integer) pair.second;
                                        break;
                                    }
                                }

                                // The share named webaxs is reused if it exists. Otherwise it is
                                // created on each device in turn until one creation returns an id
                                // other than -1.
                                if (folderId == -1) {
                                    for (int index = 0; index < devices.size(); index++) {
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
                                Log.d("NewUiCreateWebaxsFolder", (new EditAfpTask(settings, folderId).execute() != 0 ? "fail afp edit folder[" : "success afp edit folder[") + "webaxs] : " + folderId);
                                Log.d("NewUiCreateWebaxsFolder", (new EditWebaxsTask(settings, folderId, 3).execute() != 0 ? "fail webaxs edit folder[webaxs] : " : "success webaxs edit folder[webaxs] : ") + folderId);
                            } else {
                                Log.d("NewUiCreateWebaxsFolder", "onFailGetDeviceList not found device");
                            }
                        }
                    }

                    if (task3.upnpStatus < -1) {
                        break portal;
                    }
                    task3.continueSetup = false;
                }

                runnable5.handler.post(new PortalDoneRunnable(runnable5, 1));
                break;
            }
            case 19: {
                SetNaviInitTask.PostToMainRunnable runnable6 = (SetNaviInitTask.PostToMainRunnable) target;
                SetNaviInitTask task4 = runnable6.owner;
                try {
                    // If preparation throws, the listener gets result 0, the callback is detached
                    // and the lock is released. The worker thread below still starts.
                    task4.onPreExecute();
                } catch (Exception ex) {
                    Log.e("SetNaviInitTaskNewUI", "onPreExecute Error: ", ex);
                    NasProbe probe = ((SettingNaviInitOld.DialogHost) task4.callback).owner;
                    probe.busy = false;
                    ((NasPreferenceFragment.NaviSetupResultListener) probe.resultListener).onResult(0);
                    task4.callback = null;
                    SetNaviInitTask.sLock.release();
                }

                new Thread(new g_2(13, runnable6)).start();
                break;
            }
            case 20: {
                AccountMakeTask.AccountMakePostRunnable runnable7 = (AccountMakeTask.AccountMakePostRunnable) target;
                AccountMakeTask task6 = runnable7.owner;
                // The two step titles are registered first, then the first is started, so the step
                // UI lists both before any progress is shown.
                String tabTitle = task6.accountStep;
                NaviSetupTask.SetupOldCallback callback3 = task6.stepCallback;
                if (callback3 != null) {
                    callback3.addStep(tabTitle);
                }

                NaviSetupTask.SetupOldCallback callback4 = task6.stepCallback;
                String subTitle = task6.webAccessStep;
                if (callback4 != null) {
                    callback4.addStep(subTitle);
                }

                NaviSetupTask.SetupOldCallback callback6 = task6.stepCallback;
                if (callback6 != null) {
                    callback6.startStep(tabTitle);
                }

                AccountCheckTask accountCheckTask = new AccountCheckTask(task6.settings, task6.userName, task6.password, task6.userComment, false);
                AccountCheckTask.AccountCheckResult accountCheckResult = accountCheckTask.check();
                NasSettings accountSettings = task6.settings;
                WebAccessSetup webAccessCheck = new WebAccessSetup(null, accountSettings);
                WebAccessSetup.NameCheckResult nameCheckResult = webAccessCheck.check(false);
                // Both the account check and the web access name check must return status 1 before
                // any change is applied.
                if (accountCheckResult.status == 1 && nameCheckResult.status == 1) {
                    NaviSetupTask.SetupOldCallback callback7 = task6.stepCallback;
                    if (callback7 != null) {
                        callback7.finishStep(tabTitle);
                    }

                    task6.resultUserName = task6.userName;
                    task6.resultAccount = accountCheckResult.account;
                    NaviSetupTask.SetupOldCallback callback8 = task6.stepCallback;
                    if (callback8 != null) {
                        callback8.startStep(subTitle);
                    }

                    // When no user is created and no password is changed, the second step finishes
                    // at once with no apply.
                    if (!task6.createUser && !task6.changePassword) {
                        NaviSetupTask.SetupOldCallback callback13 = task6.stepCallback;
                        if (callback13 != null) {
                            callback13.finishStep(subTitle);
                        }

                        AccountCheckTask.AccountTaskMarker marker3 = task6.callback;
                        if (marker3 != null) {
                            SettingNaviWizardController.AccountCallback callback14 = (SettingNaviWizardController.AccountCallback) marker3;
                            SettingNaviWizardController controller3 = callback14.owner;
                            controller3.isAdmin = accountCheckResult.isAdmin;
                            Handler handler3 = controller3.handler;
                            handler3.post(new WizardNextStepRunnable(callback14));
                        }
                    } else {
                        AccountCheckTask.AccountCheckResult checkResultB = accountCheckTask.apply();
                        // The name check is repeated after applying. Its result is discarded.
                        webAccessCheck.check(false);
                        int status = checkResultB.status;
                        boolean isAdmin = checkResultB.isAdmin;
                        if (status != 1) {
                            NaviSetupTask.SetupOldCallback callback11 = task6.stepCallback;
                            if (callback11 != null) {
                                callback11.failStep(subTitle);
                            }

                            AccountCheckTask.AccountTaskMarker marker2 = task6.callback;
                            if (marker2 != null) {
                                SettingNaviWizardController.AccountCallback callback12 = (SettingNaviWizardController.AccountCallback) marker2;
                                int result1 = checkResultB.code;
                                int result2 = checkResultB.detail;
                                callback12.onAccountFailed(isAdmin, checkResultB.message, result1, result2);
                            }
                        } else {
                            NaviSetupTask.SetupOldCallback callback9 = task6.stepCallback;
                            if (callback9 != null) {
                                callback9.finishStep(subTitle);
                            }

                            AccountCheckTask.AccountTaskMarker marker = task6.callback;
                            if (marker != null) {
                                SettingNaviWizardController.AccountCallback callback10 = (SettingNaviWizardController.AccountCallback) marker;
                                SettingNaviWizardController controller2 = callback10.owner;
                                controller2.isAdmin = isAdmin;
                                Handler handler2 = controller2.handler;
                                handler2.post(new WizardNextStepRunnable(callback10));
                            }
                        }
                    }
                    // Re-runs the name check with true after either outcome of the apply. Its
                    // result is not read.
                    new WebAccessSetup(null, accountSettings).check(true);
                } else {
                    NaviSetupTask.SetupOldCallback callback15 = task6.stepCallback;
                    if (callback15 != null) {
                        callback15.failStep(tabTitle);
                    }

                    AccountCheckTask.AccountTaskMarker marker4 = task6.callback;
                    if (marker4 != null) {
                        SettingNaviWizardController.AccountCallback callback16 = (SettingNaviWizardController.AccountCallback) marker4;
                        int detailD = accountCheckResult.code;
                        int detailE = accountCheckResult.detail;
                        // An account check failure always reports admin as true.
                        callback16.onAccountFailed(true, accountCheckResult.message, detailD, detailE);
                    }
                }

                // The completion runnable is posted whatever the outcome.
                runnable7.handler.post(new ResultRunnable(runnable7, 5, null));
                break;
            }
            case 21:
                a();
                break;
            case 22: {
                LocalWebAccessTask.LocalWebAccessPostRunnable runnable8 = (LocalWebAccessTask.LocalWebAccessPostRunnable) target;
                LocalWebAccessTask task7 = runnable8.owner;
                try {
                    // The result of tryAcquire is ignored. A preparation failure calls onError on
                    // stepCallback without a null check.
                    NaviSetupTask.LOCK.tryAcquire();
                    NaviSetupTask.SetupOldCallback callback17 = task7.stepCallback;
                    if (callback17 != null) {
                        callback17.onStart();
                    }
                } catch (Exception ex) {
                    Log.e("SetNaviWizNewLocalWA", "onPreExecute Error: ", ex);
                    task7.stepCallback.onError();
                }

                new Thread(new g_2(17, runnable8)).start();
                break;
            }
            default:
                b();
                break;
        }
    }

    /**
     * Old-UI setup chain of four steps: set key, shared folder, web access folder, password. Each
     * step runs only if the one before returns status 1, and the first failure is reported through
     * both callbacks.
     */
    private final void b() {
        NaviSetupTask.SetupPostRunnable runnable = (NaviSetupTask.SetupPostRunnable) f;
        NaviSetupTask task = runnable.owner;
        String tabTitle = task.keyStep;
        NaviSetupTask.SetupOldCallback callback = task.stepCallback;
        if (callback != null) {
            callback.addStep(tabTitle);
        }
        NaviSetupTask.SetupOldCallback callback2 = task.stepCallback;
        String subTitle = task.sharedFolderStep;
        if (callback2 != null) {
            callback2.addStep(subTitle);
        }
        NaviSetupTask.SetupOldCallback callback3 = task.stepCallback;
        String tabAccess = task.webAccessStep;
        if (callback3 != null) {
            callback3.addStep(tabAccess);
        }
        NaviSetupTask.SetupOldCallback callback4 = task.stepCallback;
        String tabPassword = task.passwordStep;
        if (callback4 != null) {
            callback4.addStep(tabPassword);
        }
        NaviSetupTask.SetupOldCallback callback5 = task.stepCallback;
        if (callback5 != null) {
            callback5.startStep(tabTitle);
        }

        String host = task.host;
        NasSettings settings = task.settings;
        String nasId = task.nasId;
        String password = task.password;
        SetSettingNaviTask navTask = new SetSettingNaviTask(nasId, password, host, settings);
        NasSettings nasSettings = navTask.settings;
        String nasName = nasSettings.userName;
        String navTag = nasSettings.password;
        String[] enableServices = NasNavigatorActivity.enableServices;
        String[] httpFields = NasNavigatorActivity.httpFields;
        String[] expirationFields = NasNavigatorActivity.expirationFields;
        String[] sharedFields = NasNavigatorActivity.sharedFields;
        // Logs in with the NAS settings' own user name and password. The result is ignored, and
        // the first step's own apply decides success.
        new WebaxsWorker(nasSettings, nasName, navTag, enableServices, httpFields, expirationFields, sharedFields).login();

        OldUiWebaxsSettings webaxsSettings = new OldUiWebaxsSettings(nasSettings);
        String userPassword = navTask.userPassword;
        boolean enabled = navTask.enabled;
        SetSettingNaviTask.SetResult setKeyResult;
        if (!webaxsSettings.apply(userPassword, navTask.preserve, enabled)) {
            String errorDetail = webaxsSettings.error;
            setKeyResult = new SetSettingNaviTask.SetResult(-1, errorDetail);
        } else {
            setKeyResult = new SetSettingNaviTask.SetResult(1, null);
        }

        if (setKeyResult.status == 1) {
            NaviSetupTask.SetupOldCallback callback6 = task.stepCallback;
            if (callback6 != null) {
                callback6.finishStep(tabTitle);
            }
            NaviSetupTask.SetupOldCallback callback7 = task.stepCallback;
            if (callback7 != null) {
                callback7.startStep(subTitle);
            }

            SharedFolderTask sharedFolderTask = new SharedFolderTask(nasSettings);
            SetSettingNaviTask.SetResult sharedResult;
            if (!sharedFolderTask.execute()) {
                String errorDetail = sharedFolderTask.error;
                sharedResult = new SetSettingNaviTask.SetResult(-2, errorDetail);
            } else {
                sharedResult = new SetSettingNaviTask.SetResult(1, null);
            }

            if (sharedResult.status == 1) {
                NaviSetupTask.SetupOldCallback callback8 = task.stepCallback;
                if (callback8 != null) {
                    callback8.finishStep(subTitle);
                }
                NaviSetupTask.SetupOldCallback callback9 = task.stepCallback;
                if (callback9 != null) {
                    callback9.startStep(tabAccess);
                }

                WebaxsFolderTask webaxsFolderTask = new WebaxsFolderTask(nasSettings, true);
                SetSettingNaviTask.SetResult webaxsResult;
                if (!webaxsFolderTask.execute()) {
                    String errorDetail = webaxsFolderTask.error;
                    webaxsResult = new SetSettingNaviTask.SetResult(-3, errorDetail);
                } else {
                    webaxsResult = new SetSettingNaviTask.SetResult(1, null);
                }

                if (webaxsResult.status == 1) {
                    NaviSetupTask.SetupOldCallback callback10 = task.stepCallback;
                    if (callback10 != null) {
                        callback10.finishStep(tabAccess);
                    }
                    NaviSetupTask.SetupOldCallback callback11 = task.stepCallback;
                    if (callback11 != null) {
                        callback11.startStep(tabPassword);
                    }

                    String passwordValue = navTask.newPassword;
                    SetSettingNaviTask.SetResult passwordResult;
                    setPassword:
                    {
                        // An empty new password skips this step and counts as success.
                        if (passwordValue.length() == 0) {
                            Log.d(navTask.tag, "password set skip");
                        } else {
                            String userName = navTask.userName;
                            PasswordSetTask passwordTask = new PasswordSetTask(nasSettings, userName, passwordValue);
                            if (!passwordTask.execute()) {
                                String errorDetail = passwordTask.error;
                                ((SettingNaviController.SetupResultCallback) navTask.callback).onPasswordFailed(errorDetail);
                                String workerResult = passwordTask.error;
                                passwordResult = new SetSettingNaviTask.SetResult(-4, workerResult);
                                break setPassword;
                            }
                        }
                        passwordResult = new SetSettingNaviTask.SetResult(1, null);
                    }

                    if (passwordResult.status == 1) {
                        NaviSetupTask.SetupOldCallback callback12 = task.stepCallback;
                        if (callback12 != null) {
                            callback12.finishStep(tabPassword);
                        }

                        SetSettingNaviTask.SetSettingCallback callback13 = task.resultCallback;
                        if (callback13 != null) {
                            SettingNaviController.SetupResultCallback callback14 = (SettingNaviController.SetupResultCallback) callback13;
                            Log.d("NASNavigatorA[SettingNaviViewController]", "setting navi success");
                            SettingNaviController controller = callback14.owner;
                            Handler handler = controller.handler;
                            RefreshRunnable refreshRunnable = new RefreshRunnable(callback14);
                            handler.post(refreshRunnable);
                        }
                    } else {
                        NaviSetupTask.SetupOldCallback callback15 = task.stepCallback;
                        if (callback15 != null) {
                            callback15.failStep(tabPassword);
                        }

                        SetSettingNaviTask.SetSettingCallback callback16 = task.resultCallback;
                        if (callback16 != null) {
                            SettingNaviController.SetupResultCallback callback17 = (SettingNaviController.SetupResultCallback) callback16;
                            String message = passwordResult.message;
                            callback17.onPasswordFailed(message);
                        }
                    }
                } else {
                    NaviSetupTask.SetupOldCallback callback18 = task.stepCallback;
                    if (callback18 != null) {
                        callback18.failStep(tabAccess);
                    }

                    SetSettingNaviTask.SetSettingCallback callback19 = task.resultCallback;
                    if (callback19 != null) {
                        SettingNaviController.SetupResultCallback callback20 = (SettingNaviController.SetupResultCallback) callback19;
                        String message = webaxsResult.message;
                        Log.d("NASNavigatorA[SettingNaviViewController]", "setting navi failed : " + message);
                        SettingNaviController controller3 = callback20.owner;
                        controller3.handler.post(new ShowMessageRunnable(callback20, message));
                    }
                }
            } else {
                NaviSetupTask.SetupOldCallback callback21 = task.stepCallback;
                if (callback21 != null) {
                    callback21.failStep(subTitle);
                }

                SetSettingNaviTask.SetSettingCallback callback22 = task.resultCallback;
                if (callback22 != null) {
                    SettingNaviController.SetupResultCallback callback23 = (SettingNaviController.SetupResultCallback) callback22;
                    String message = sharedResult.message;
                    callback23.onSharedFolderFailed(message);
                }
            }
        } else {
            NaviSetupTask.SetupOldCallback callback24 = task.stepCallback;
            if (callback24 != null) {
                callback24.failStep(tabTitle);
            }

            SetSettingNaviTask.SetSettingCallback callback25 = task.resultCallback;
            if (callback25 != null) {
                SettingNaviController.SetupResultCallback callback26 = (SettingNaviController.SetupResultCallback) callback25;
                String message = setKeyResult.message;
                callback26.onSettingFailed(message);
            }
        }

        // Always posts completion, on success or on any failing step.
        runnable.handler.post(new ResultRunnable(runnable, 7, null));
    }

    /**
     * Web access wizard in three steps: internet check, name check or service update, and setup.
     * Any failure reports once and jumps to the final completion post.
     */
    private final void a() {
        WebAccessSetupTask.SetupPostRunnable runnable = (WebAccessSetupTask.SetupPostRunnable) f;
        WebAccessSetupTask task = runnable.owner;
        String tabTitle = task.internetStep;
        NaviSetupTask.SetupOldCallback callback = task.stepCallback;
        if (callback != null) {
            callback.addStep(tabTitle);
        }
        NaviSetupTask.SetupOldCallback callback2 = task.stepCallback;
        String subTitle = task.nameStep;
        if (callback2 != null) {
            callback2.addStep(subTitle);
        }
        NaviSetupTask.SetupOldCallback callback3 = task.stepCallback;
        String tabAccess = task.setupStep;
        if (callback3 != null) {
            callback3.addStep(tabAccess);
        }
        NaviSetupTask.SetupOldCallback callback4 = task.stepCallback;
        if (callback4 != null) {
            callback4.startStep(tabTitle);
        }

        String webAccessName = task.name;
        NasSettings settings = task.settings;
        WebAccessSetup nameChecker = new WebAccessSetup(webAccessName, settings);
        NasSettings accountSettings = nameChecker.settings;
        // Confirms the password first to refresh the session. Its result is not checked.
        new PasswordConfirmThread(accountSettings, accountSettings.userName, accountSettings.password, true).execute();
        CheckInternetTask internetTask = new CheckInternetTask(accountSettings);
        int internetStatus = internetTask.execute();
        String navLog = nameChecker.tag;
        WebAccessSetup.NameCheckResult nameCheckResult;
        if (internetStatus != 0) {
            Log.d(navLog, "fail on unusable internet : " + internetStatus + " _ " + internetTask.detail);
            nameCheckResult = new WebAccessSetup.NameCheckResult(-1, internetStatus, internetTask.detail);
        } else {
            nameCheckResult = new WebAccessSetup.NameCheckResult(1, 0, 0);
        }

        setup:
        {
            if (nameCheckResult.status != 1) {
                NaviSetupTask.SetupOldCallback callback5 = task.stepCallback;
                if (callback5 != null) {
                    callback5.failStep(tabTitle);
                }

                WebAccessSetup.SetupCallback nameCallback = task.callback;
                if (nameCallback != null) {
                    SettingNaviWizardController.WizardCallback wizardCallback = (SettingNaviWizardController.WizardCallback) nameCallback;
                    Log.d("SettingNaviWizardController", "setnavi onFailUseInternet");
                    wizardCallback.owner.handler.post(new WizardInternetFailRunnable(wizardCallback, nameCheckResult.code));
                }
                break setup;
            }

            NaviSetupTask.SetupOldCallback callback6 = task.stepCallback;
            if (callback6 != null) {
                callback6.finishStep(tabTitle);
            }
            // If the requested name equals the current one, the service settings are rewritten and
            // the name availability check is skipped.
            boolean sameName = webAccessName.equals(settings.webAccessName);
            NaviSetupTask.SetupOldCallback callback7 = task.stepCallback;
            if (callback7 != null) {
                callback7.startStep(subTitle);
            }

            if (sameName) {
                int requestId = new Random().nextInt(100000000);
                HttpPostClient client = HttpPostClient.INSTANCE;
                String requestBody = String.format(Locale.US,
                        "{\"jsonrpc\":\"2.0\",\"method\":\"webaxs.edit_service\",\"params\":{\"enable_service\":1,\"use_ssl\":%d,\"use_buffalonas_com\":1,\"buffalonas_name\":\"%s\",\"buffalonas_key\":\"%s\",\"dns_hostname\":\"%s\",\"use_upnp\":1,\"external_port\":%s,\"exclusive_session\":%d,\"expiration_time\":%d,\"sid\":\"%s\"},\"id\":\"%d\"}",
                        accountSettings.useSsl, accountSettings.webAccessName, accountSettings.webAccessKey,
                        accountSettings.dnsHostname, accountSettings.externalPort, accountSettings.exclusiveSession,
                        accountSettings.expirationTime, client.sessionId(accountSettings.macAddress), requestId);
                Log.d("NewUi.SetupWebaxsService", "NewUi.SetupWebaxsService.execute() execute.");
                try {
                    // A failure of this edit is only logged. The step finishes as a success
                    // regardless.
                    JSONObject serviceResponse = client.post(accountSettings.apiUrl, requestBody, "webaxs.edit_service");
                    ArrayList serviceMessages = new ArrayList<>();
                    if (serviceResponse.has("error")) {
                        JSONObject errorObj = serviceResponse.getJSONObject("error");
                        serviceMessages.add(errorObj.getString("message"));
                        Log.d("NewUi.SetupWebaxsService", "success : false");
                        Log.d("NewUi.SetupWebaxsService", "message : " + errorObj.getString("message"));
                        Log.d("NewUi.SetupWebaxsService", "code : " + errorObj.getInt("code"));
                    } else {
                        Log.d("NewUi.SetupWebaxsService", "id : " + serviceResponse.getInt("id"));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Log.e("NewUi.SetupWebaxsService", "JSONException" + ex.toString());
                } catch (SocketException ex) {
                    ex.printStackTrace();
                    Log.d("NewUi.SetupWebaxsService", "SocketException" + ex.toString());
                }

                NaviSetupTask.SetupOldCallback callback8 = task.stepCallback;
                if (callback8 != null) {
                    callback8.finishStep(subTitle);
                }
            } else {
                String checkedName = nameChecker.name;
                Log.d("NewUi.CheckRemoteName", "NewUi.CheckRemoteName.execute() execute.");
                int checkStatus;
                int checkDetail;
                try {
                    checkStatus = androidx.compose.ui.platform.h_2.c("https://remotenas.example/confirm.php?name=" + checkedName);
                    // Status -2 maps to detail -104 and -3 to detail -108. Only status 0 accepts
                    // the name.
                    if (checkStatus == -2) {
                        checkDetail = -104;
                    } else if (checkStatus == -3) {
                        checkDetail = -108;
                    } else {
                        checkDetail = 0;
                    }
                } catch (SocketException ex) {
                    ex.printStackTrace();
                    Log.d("NewUi.CheckRemoteName", "SocketException" + ex.toString());
                    checkStatus = -3;
                    checkDetail = 0;
                }

                WebAccessSetup.NameCheckResult nameResult;
                if (checkStatus == 0) {
                    nameResult = new WebAccessSetup.NameCheckResult(1, checkStatus, 0);
                } else if (checkStatus != -1 && checkStatus != -2) {
                    if (checkStatus == -3) {
                        Log.d(navLog, "fail on remotename databace access : " + checkDetail);
                        nameResult = new WebAccessSetup.NameCheckResult(-2, checkStatus, checkDetail);
                    } else {
                        Log.d(navLog, "fail on remotename unusable : " + checkDetail);
                        nameResult = new WebAccessSetup.NameCheckResult(-2, checkStatus, checkDetail);
                    }
                } else {
                    Log.d(navLog, "fail on remotename unusable : " + checkDetail);
                    nameResult = new WebAccessSetup.NameCheckResult(-2, checkStatus, checkDetail);
                }

                if (nameResult.status != 1) {
                    NaviSetupTask.SetupOldCallback callback9 = task.stepCallback;
                    if (callback9 != null) {
                        callback9.failStep(subTitle);
                    }

                    WebAccessSetup.SetupCallback nameCallback = task.callback;
                    if (nameCallback != null) {
                        SettingNaviWizardController.WizardCallback wizardCallback = (SettingNaviWizardController.WizardCallback) nameCallback;
                        int nameFailCode = nameResult.detail;
                        Log.d("SettingNaviWizardController", "setnavi onFailUseRemoteNasName : " + nameFailCode);
                        wizardCallback.owner.handler.post(new WizardNameFailRunnable(wizardCallback, nameFailCode));
                    }
                    break setup;
                }

                NaviSetupTask.SetupOldCallback callback10 = task.stepCallback;
                if (callback10 != null) {
                    callback10.finishStep(subTitle);
                }
                NaviSetupTask.SetupOldCallback callback11 = task.stepCallback;
                if (callback11 != null) {
                    callback11.startStep(tabAccess);
                }

                Log.d(navLog, "set timeout : " + (accountSettings.setupTimeout + 40000L));
                HttpPostClient client2 = HttpPostClient.INSTANCE;
                // The setup call may take long, so the timeout is set to the device's setup time
                // plus 40 s. For example, 20000 ms gives 60000. It is reset to 30 s after the
                // call.
                client2.timeout = (int) (accountSettings.setupTimeout + 40000L);

                int setupSeed = new Random().nextInt(100000000);
                Log.d("NewUi.SetupWebaxs", "NewUi.SetupWebaxs.execute() execute.");

                int setupStatus;
                int setupCode;
                try {
                    String requestBody2 = String.format(Locale.US, "{\"jsonrpc\":\"2.0\",\"method\":\"webaxs.easy_setup\",\"params\":{\"buffalonas_name\":\"%s\",\"enable_service\":1,\"sid\":\"%s\"},\"id\":\"%d\"}", checkedName, client2.sessionId(accountSettings.macAddress), Integer.valueOf(setupSeed));
                    JSONObject setupResponse = client2.post(accountSettings.apiUrl, requestBody2, "webaxs.easy_setup");
                    ArrayList setupMessages = new ArrayList<>();
                    boolean succeeded;
                    int responseId;
                    if (setupResponse.has("error")) {
                        JSONObject errorObj = setupResponse.getJSONObject("error");
                        setupMessages.add(errorObj.getString("message"));
                        Log.d("NewUi.SetupWebaxs", "success : false");
                        Log.d("NewUi.SetupWebaxs", "message : " + errorObj.getString("message"));
                        int errorCode = errorObj.getInt("code");
                        Log.d("NewUi.SetupWebaxs", "code : " + errorCode);
                        setupCode = errorCode;
                        succeeded = false;
                        responseId = 0;
                    } else {
                        responseId = setupResponse.getInt("id");
                        Log.d("NewUi.SetupWebaxs", "id : " + responseId);
                        succeeded = true;
                        setupCode = 0;
                    }

                    // Success needs both a non-error reply and an id that matches the request.
                    if (responseId != setupSeed || !succeeded) {
                        setupStatus = -1;
                    } else {
                        setupStatus = 0;
                        setupCode = 0;
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Log.d("NewUi.SetupWebaxs", "JSONException" + ex.toString());
                    setupStatus = -2;
                    setupCode = 0;
                } catch (SocketException ex) {
                    ex.printStackTrace();
                    Log.d("NewUi.SetupWebaxs", "SocketException" + ex.toString());
                    setupStatus = -3;
                    setupCode = 0;
                }

                HttpPostClient client4 = HttpPostClient.INSTANCE;
                Log.d(HttpPostClient.TAG, "resetTimeout");
                client4.timeout = 30000;

                WebAccessSetup.NameCheckResult setupResult;
                if (setupStatus != 0) {
                    Log.d(navLog, "fail on setup : " + setupStatus + " (" + setupCode + ")");
                    setupResult = new WebAccessSetup.NameCheckResult(-3, setupStatus, setupCode);
                } else {
                    setupResult = new WebAccessSetup.NameCheckResult(1, 0, 0);
                }

                if (setupResult.status != 1) {
                    NaviSetupTask.SetupOldCallback callback12 = task.stepCallback;
                    if (callback12 != null) {
                        callback12.failStep(tabAccess);
                    }

                    WebAccessSetup.SetupCallback setupCallback = task.callback;
                    if (setupCallback != null) {
                        SettingNaviWizardController.WizardCallback wizardCallback = (SettingNaviWizardController.WizardCallback) setupCallback;
                        int setupFailCode = setupResult.detail;
                        Log.d("SettingNaviWizardController", "setnavi onFailSetupWebAxs : " + setupFailCode);
                        wizardCallback.owner.handler.post(new WizardSetupFailRunnable(wizardCallback, setupResult.code, setupFailCode));
                    }
                    break setup;
                }
            }

            WebAccessSetup.SetupCallback doneCallback;
            // Both branches finish the step and report success. The check's result changes
            // nothing.
            if (nameChecker.check(true).status == 1) {
                NaviSetupTask.SetupOldCallback callback13 = task.stepCallback;
                if (callback13 != null) {
                    callback13.finishStep(tabAccess);
                }
                doneCallback = task.callback;
            } else {
                NaviSetupTask.SetupOldCallback callback14 = task.stepCallback;
                if (callback14 != null) {
                    callback14.finishStep(tabAccess);
                }
                doneCallback = task.callback;
            }

            if (doneCallback != null) {
                SettingNaviWizardController.WizardCallback wizardCallback = (SettingNaviWizardController.WizardCallback) doneCallback;
                Log.d("SettingNaviWizardController", "setnavi navi success");
                wizardCallback.owner.handler.post(new WizardSuccessRunnable(wizardCallback));
            }
        }

        runnable.handler.post(new ResultRunnable(runnable, 6, null));
    }

    public b_2(int type, Object target) {
        e = type;
        f = target;
    }
}
