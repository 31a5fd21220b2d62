/*
 * Runs one of several small actions on a target object, chosen by the integer type code e, with
 * the target held in f. Most codes cast the target and make one or two calls on it, such as
 * invalidating the options menu, dispatching a back press, writing a profile or greying out a
 * button. Code 20 runs an account setup sequence, and code 21 runs a web access setup sequence
 * through a(). Both report progress through the owning task's step callback, hand outcomes to a
 * wizard controller through its Handler, and end by posting a ResultRunnable. Each branch casts f
 * without a check, so the caller must pair every type code with the matching target class.
 */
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
 * One Runnable class serves many jobs; the only state is the final pair of a type code and a
 * target, fixed at construction, so run() does the same work each time it is invoked.
 */
public final class b_2 implements Runnable {

    /**
     * Type code that selects the branch in run(); it is set once in the constructor.
     */
    public final int e;
    /**
     * Target of the selected branch, cast to a class that depends on e; a mismatched pair throws
     * ClassCastException only when run() executes.
     */
    public final Object f;

    @Override
    public final void run() {
        // Both fields are copied to locals once, and every branch reads only these copies.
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
                // Passing Runnable::run as the executor makes the profile write happen on whatever
                // thread runs this Runnable, with the empty diagnostics callback so nothing is
                // reported.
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
                // The popup state is read once and used for both the icon state and popupDirty, so
                // the two cannot disagree if the popup changes meanwhile.
                boolean popupShowing = dropdownDelegate.autoCompleteView.isPopupShowing();
                dropdownDelegate.setIconChecked(popupShowing);
                dropdownDelegate.popupDirty = popupShowing;
                break;
            }
            case 11: {
                Preference preference = (Preference) target;
                int mode = NasPreferenceFragment.mode;
                preference.v(true);
                break;
            }
            case 12: {
                SettingNaviWizardController.DisableButtonRunnable runnable = (SettingNaviWizardController.DisableButtonRunnable) target;
                // The button is disabled and then given the disabled colours; the colours come
                // from the owning controller's context because the runnable keeps no context of
                // its own.
                Button button = runnable.button;
                button.setEnabled(false);
                SettingNaviWizardController controller = runnable.owner;
                button.setBackgroundColor(controller.context.getColor(R.color.buttonBackground_disenable));
                button.setTextColor(controller.context.getColor(R.color.buttonText_disenable));
                break;
            }
            case 13: {
                SettingNaviController.PasswordLengthWatcher watcher = (SettingNaviController.PasswordLengthWatcher) target;
                // Same greying-out as the wizard case, but the button and context come from the
                // password watcher and its SettingNaviController owner.
                Button button2 = watcher.button;
                button2.setEnabled(false);
                SettingNaviController controller2 = watcher.owner;
                button2.setBackgroundColor(controller2.context.getColor(R.color.buttonBackground_disenable));
                button2.setTextColor(controller2.context.getColor(R.color.buttonText_disenable));
                break;
            }
            // case 14: moved to jp.co.belviren.NasNavigator.SettingPreferenceActivity.CheckStartedRunnable
            // case 15: moved to app.nas.task.NasDetectTask.DetectRunnable
            // case 16: moved to app.nas.task.PasswordAuthTask.AuthWorker.login()
            // case 17: moved to app.nas.task.NasSettingTask.SettingRunner.preExecute()
            // case 18: moved to app.nas.task.SetNaviInitNewUiTask.PostRunnable
            // case 19: moved to app.nas.task.SetNaviInitTask.PreExecuteRunnable
            case 20: {
                // Account step sequence: register the account and web access steps, check the
                // account and name, optionally apply account changes, then notify the wizard, with
                // progress reported to stepCallback throughout.
                AccountMakeTask.AccountMakePostRunnable runnable7 = (AccountMakeTask.AccountMakePostRunnable) target;
                AccountMakeTask task6 = runnable7.owner;
                // tabTitle labels the account step and subTitle the web access step; both are
                // added through addStep before either starts, so the callback knows every step up
                // front.
                String tabTitle = task6.accountStep;
                NaviSetupTask.SetupOldCallback callback3 = task6.stepCallback;
                // stepCallback is re-read and null-checked before each use; when it is null,
                // progress reporting is skipped and the setup logic still runs.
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

                // The account is checked first, with the trailing flag false; the name check uses
                // a WebAccessSetup built with a null name over the same settings.
                AccountCheckTask accountCheckTask = new AccountCheckTask(task6.settings, task6.userName, task6.password, task6.userComment, false);
                AccountCheckTask.AccountCheckResult accountCheckResult = accountCheckTask.check();
                NasSettings accountSettings = task6.settings;
                WebAccessSetup webAccessCheck = new WebAccessSetup(null, accountSettings);
                WebAccessSetup.NameCheckResult nameCheckResult = webAccessCheck.check(false);
                // Both checks must report status 1. For example, account status 1 with name status
                // -2 takes the else branch, which fails the account step.
                if (accountCheckResult.status == 1 && nameCheckResult.status == 1) {
                    NaviSetupTask.SetupOldCallback callback7 = task6.stepCallback;
                    if (callback7 != null) {
                        callback7.finishStep(tabTitle);
                    }

                    // The checked user name and account are stored on the task before the web
                    // access step starts.
                    task6.resultUserName = task6.userName;
                    task6.resultAccount = accountCheckResult.account;
                    NaviSetupTask.SetupOldCallback callback8 = task6.stepCallback;
                    if (callback8 != null) {
                        callback8.startStep(subTitle);
                    }

                    // When neither createUser nor changePassword is set, apply() is not called;
                    // the web access step finishes at once and isAdmin comes from the first check.
                    if (!task6.createUser && !task6.changePassword) {
                        NaviSetupTask.SetupOldCallback callback13 = task6.stepCallback;
                        if (callback13 != null) {
                            callback13.finishStep(subTitle);
                        }

                        AccountCheckTask.AccountTaskMarker marker3 = task6.callback;
                        if (marker3 != null) {
                            // task.callback is cast to the wizard's AccountCallback, so any other
                            // implementation throws ClassCastException here.
                            SettingNaviWizardController.AccountCallback callback14 = (SettingNaviWizardController.AccountCallback) marker3;
                            SettingNaviWizardController controller3 = callback14.owner;
                            controller3.isAdmin = accountCheckResult.isAdmin;
                            Handler handler3 = controller3.handler;
                            // Posting to the controller's Handler moves the next wizard step onto
                            // that Handler's thread instead of running it here.
                            handler3.post(new WizardNextStepRunnable(callback14));
                        }
                    } else {
                        // Account changes are applied, and the name is checked again with
                        // check(false); the result of that second check is not stored.
                        AccountCheckTask.AccountCheckResult checkResultB = accountCheckTask.apply();
                        webAccessCheck.check(false);
                        int status = checkResultB.status;
                        boolean isAdmin = checkResultB.isAdmin;
                        // A non-1 status from apply() fails the web access step and passes apply's
                        // isAdmin, message, code and detail to onAccountFailed.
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
                                // On success, isAdmin is taken from the apply() result rather than
                                // from the first check.
                                controller2.isAdmin = isAdmin;
                                Handler handler2 = controller2.handler;
                                handler2.post(new WizardNextStepRunnable(callback10));
                            }
                        }
                    }
                    // check(true) runs after both inner branches, including a failed apply(), but
                    // not when the first checks failed.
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
                        // When the first checks fail, onAccountFailed always receives true for the
                        // admin flag, whatever the check found.
                        callback16.onAccountFailed(true, accountCheckResult.message, detailD, detailE);
                    }
                }

                // A ResultRunnable with code 5 is posted to the runnable's own Handler on every
                // path, after success or failure.
                runnable7.handler.post(new ResultRunnable(runnable7, 5, null));
                break;
            }
            case 21:
                // Code 21 has its own method, a(), which reads its target from f.
                a();
                break;
            // case 22: moved to app.nas.task.LocalWebAccessTask.LocalWebAccessStartRunnable
            // default (b()): moved to app.nas.task.SetupOldTask.SetupOldWorkRunnable
        }
    }

    // b(): moved to app.nas.task.SetupOldTask.SetupOldWorkRunnable

    private final void a() {
        // Casts f to the web access setup post-runnable, so a() works only for the target that
        // type 21 expects.
        WebAccessSetupTask.SetupPostRunnable runnable = (WebAccessSetupTask.SetupPostRunnable) f;
        WebAccessSetupTask task = runnable.owner;
        // Three steps are registered in order: internet, name and setup. Only the internet step
        // starts before any work is done.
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
        // The name checker wraps the requested name and the task's settings; every later request
        // reads its settings back through nameChecker.settings.
        WebAccessSetup nameChecker = new WebAccessSetup(webAccessName, settings);
        NasSettings accountSettings = nameChecker.settings;
        new PasswordConfirmThread(accountSettings, accountSettings.userName, accountSettings.password, true).execute();
        CheckInternetTask internetTask = new CheckInternetTask(accountSettings);
        // Internet status 0 means usable; any other status becomes NameCheckResult(-1, status,
        // detail). For example, status 3 with detail 7 gives (-1, 3, 7), and the wizard receives
        // code 3.
        int internetStatus = internetTask.execute();
        String navLog = nameChecker.tag;
        WebAccessSetup.NameCheckResult nameCheckResult;
        if (internetStatus != 0) {
            Log.d(navLog, "fail on unusable internet : " + internetStatus + " _ " + internetTask.detail);
            nameCheckResult = new WebAccessSetup.NameCheckResult(-1, internetStatus, internetTask.detail);
        } else {
            nameCheckResult = new WebAccessSetup.NameCheckResult(1, 0, 0);
        }

        // Each failure leaves this labelled block with break setup, which skips the success
        // handling but still reaches the final ResultRunnable post.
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
                    // The internet failure is handed to the wizard's Handler along with the
                    // internet status, carried in nameCheckResult.code.
                    wizardCallback.owner.handler.post(new WizardInternetFailRunnable(wizardCallback, nameCheckResult.code));
                }
                break setup;
            }

            NaviSetupTask.SetupOldCallback callback6 = task.stepCallback;
            if (callback6 != null) {
                callback6.finishStep(tabTitle);
            }
            // equals is called on the requested name, so task.name must not be null. When it
            // equals the current settings.webAccessName, the name check and easy setup are skipped
            // and only the service is edited.
            boolean sameName = webAccessName.equals(settings.webAccessName);
            NaviSetupTask.SetupOldCallback callback7 = task.stepCallback;
            if (callback7 != null) {
                callback7.startStep(subTitle);
            }

            if (sameName) {
                // The JSON-RPC id is a random integer in the range 0 to 99,999,999.
                int requestId = new Random().nextInt(100000000);
                HttpPostClient client = HttpPostClient.INSTANCE;
                // Formatting with Locale.US keeps the %d digits in ASCII. The session id is
                // obtained from the client for the device's MAC address.
                String requestBody = String.format(Locale.US,
                        "{\"jsonrpc\":\"2.0\",\"method\":\"webaxs.edit_service\",\"params\":{\"enable_service\":1,\"use_ssl\":%d,\"use_buffalonas_com\":1,\"buffalonas_name\":\"%s\",\"buffalonas_key\":\"%s\",\"dns_hostname\":\"%s\",\"use_upnp\":1,\"external_port\":%s,\"exclusive_session\":%d,\"expiration_time\":%d,\"sid\":\"%s\"},\"id\":\"%d\"}",
                        accountSettings.useSsl, accountSettings.webAccessName, accountSettings.webAccessKey,
                        accountSettings.dnsHostname, accountSettings.externalPort, accountSettings.exclusiveSession,
                        accountSettings.expirationTime, client.sessionId(accountSettings.macAddress), requestId);
                Log.d("NewUi.SetupWebaxsService", "NewUi.SetupWebaxsService.execute() execute.");
                try {
                    // The edit_service reply, whether an error or an id, is only logged.
                    // JSONException and SocketException are caught and logged, so this path never
                    // fails the name step.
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

                // The name step is finished here even when the service edit returned an error.
                NaviSetupTask.SetupOldCallback callback8 = task.stepCallback;
                if (callback8 != null) {
                    callback8.finishStep(subTitle);
                }
            } else {
                // Different-name path: the name held by the checker is looked up remotely before
                // easy setup is attempted.
                String checkedName = nameChecker.name;
                Log.d("NewUi.CheckRemoteName", "NewUi.CheckRemoteName.execute() execute.");
                int checkStatus;
                int checkDetail;
                try {
                    // The status from h_2.c sets the detail: -2 gives -104, -3 gives -108 and any
                    // other value gives 0. A SocketException becomes status -3 with detail 0.
                    checkStatus = androidx.compose.ui.platform.h_2.c("https://remotenas.example/confirm.php?name=" + checkedName);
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
                // Only status 0 passes. Every other status gives NameCheckResult(-2, status,
                // detail), and the branches differ only in log text; for example, -2 gives (-2,
                // -2, -104).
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
                        // The wizard receives the detail, not the status. In the -2 example above
                        // it receives -104.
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

                // The shared client's timeout is raised to setupTimeout plus 40000 and cast to
                // int; for example, a setupTimeout of 20000 gives 60000. Any other request on the
                // singleton sees this value until the reset below.
                Log.d(navLog, "set timeout : " + (accountSettings.setupTimeout + 40000L));
                HttpPostClient client2 = HttpPostClient.INSTANCE;
                client2.timeout = (int) (accountSettings.setupTimeout + 40000L);

                int setupSeed = new Random().nextInt(100000000);
                Log.d("NewUi.SetupWebaxs", "NewUi.SetupWebaxs.execute() execute.");

                int setupStatus;
                int setupCode;
                try {
                    // checkedName and the session id are formatted into the easy_setup request,
                    // and the random seed is sent as the JSON-RPC id.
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

                    // Success requires no error object and a reply id equal to setupSeed. An error
                    // with code 5 gives status -1 and code 5, while an id mismatch gives status -1
                    // and code 0.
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
                // The timeout is restored to 30000 after the easy_setup call has either returned
                // or been caught.
                client4.timeout = 30000;

                WebAccessSetup.NameCheckResult setupResult;
                // A non-zero setupStatus becomes NameCheckResult(-3, setupStatus, setupCode); the
                // wizard then receives setupStatus as the code and setupCode as the detail.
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
            // Both outcomes of check(true) finish the setup step and use task.callback, so success
            // is reported either way. On the same-name path, the setup step is finished without
            // ever being started.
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
                // Success is handed to the wizard's Handler only when task.callback is set.
                wizardCallback.owner.handler.post(new WizardSuccessRunnable(wizardCallback));
            }
        }

        // This post sits outside the labelled block, so a ResultRunnable with code 6 is posted
        // after every success and every failure.
        runnable.handler.post(new ResultRunnable(runnable, 6, null));
    }

    /**
     * Stores the type code and target without validating them; a mismatch surfaces only as a
     * ClassCastException when run() executes.
     */
    public b_2(int type, Object target) {
        e = type;
        f = target;
    }
}
