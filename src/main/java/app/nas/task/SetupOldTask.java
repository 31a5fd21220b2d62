package app.nas.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Semaphore;

import jp.co.belviren.NasNavigator.R;

import app.data.WebaxsWorker;
import app.dialog.NasSettings;
import app.dialog.RefreshRunnable;
import app.dialog.SetSettingNaviTask;
import app.dialog.SettingNaviController;
import app.dialog.ShowMessageRunnable;
import app.http2.OldUiWebaxsSettings;
import app.http2.PasswordSetTask;
import app.http2.SharedFolderTask;
import app.http2.WebaxsFolderTask;
import jp.co.belviren.NasNavigator.NasNavigatorActivity;

/**
 * Holds the older setup flow: name, folder, folder access and password, each with its own status
 * text read from resources when it is built.
 */
public final class SetupOldTask {
    /**
     * This permit is also taken and given back by AuthStepRunnable, so NewAuthTask runs share it
     * with this flow.
     */
    public static final Semaphore sLock = new Semaphore(1);

    /*
     * 非同期処理時の外部連携
     */
    public SetupOldCallback callback = null;
    public SetSettingNaviTask.SetSettingCallback nameCallback = null;

    //input data
    public final String nasName; // 設定する名前
    public final String folderName; // フォルダ名
    public final String accessName;

    public final NasSettings host; // ホスト

    public final String nameSetupOldMsg;           //名前設定のステータス表示用
    public final String folderMakeOldMsg;          //フォルダー作成のステータス表示用
    public final String folderAccessOldMsg;        //フォルダーへのアクセス設定のステータス表示用
    public final String passwordSetupOldMsg;       //ログインパスワード変更のステータス表示用

    public SetupOldTask(Activity host, String name, String folder, String access, NasSettings nasSetting)
    {
        nasName = name;
        folderName = folder;
        accessName = access;
        this.host = nasSetting;
        nameSetupOldMsg = host.getString(R.string.process_baffalo_setup_baffalonamesetup_old);
        folderMakeOldMsg = host.getString(R.string.process_baffalo_setup_foldermake_old);
        folderAccessOldMsg = host.getString(R.string.process_baffalo_setup_folderaccess_old);
        passwordSetupOldMsg = host.getString(R.string.process_baffalo_setup_passwordsetup_old);
    }

    public final class SetupOldPostRunnable implements Runnable{
        public final Handler handler = new Handler(Looper.getMainLooper());

        public final SetupOldTask owner = SetupOldTask.this;

        @Override
        public final void run() {
            handler.post(new SetupOldStartRunnable(this));
        }
    }

    /**
     * Main thread: tells the callback the setup starts, then runs the steps on a new thread.
     */
    public static final class SetupOldStartRunnable implements Runnable {
        public final SetupOldPostRunnable target;

        public SetupOldStartRunnable(SetupOldPostRunnable target) {
            this.target = target;
        }

        @Override
        public final void run() {
    SetupOldTask oldUiWizardTask = target.owner;
    try {
        if (!SetupOldTask.sLock.tryAcquire()) {
            if (oldUiWizardTask.callback != null) {
                oldUiWizardTask.callback.onWizardCancel();
            }
            oldUiWizardTask.callback = null;
            oldUiWizardTask.nameCallback = null;
            return;
        }
        SetupOldTask.SetupOldCallback setupOldCallback15 = oldUiWizardTask.callback;
        if (setupOldCallback15 != null) {
            setupOldCallback15.onWizardStart();
        }
    } catch (Exception e) {
        Log.e("SetNaviWizardOldUITask", "onPreExecute Error: ", e);
        oldUiWizardTask.callback.onWizardCancel();
        oldUiWizardTask.callback = null;
        oldUiWizardTask.nameCallback = null;
        SetupOldTask.sLock.release();
    }
    new Thread(new SetupOldWorkRunnable(target)).start();
        }
    }

    /**
     * Old-UI setup chain of four steps: set key, shared folder, web access folder, password. Each
     * step runs only if the one before returns status 1, and the first failure is reported through
     * both callbacks.
     */
    public static final class SetupOldWorkRunnable implements Runnable {
        public final SetupOldPostRunnable target;

        public SetupOldWorkRunnable(SetupOldPostRunnable target) {
            this.target = target;
        }

        @Override
        public final void run() {
        SetupOldTask.SetupOldPostRunnable runnable = target;
        SetupOldTask task = runnable.owner;
        String tabTitle = task.nameSetupOldMsg;
        SetupOldTask.SetupOldCallback callback = task.callback;
        if (callback != null) {
            callback.onAddProcessInfo(tabTitle);
        }
        SetupOldTask.SetupOldCallback callback2 = task.callback;
        String subTitle = task.folderMakeOldMsg;
        if (callback2 != null) {
            callback2.onAddProcessInfo(subTitle);
        }
        SetupOldTask.SetupOldCallback callback3 = task.callback;
        String tabAccess = task.folderAccessOldMsg;
        if (callback3 != null) {
            callback3.onAddProcessInfo(tabAccess);
        }
        SetupOldTask.SetupOldCallback callback4 = task.callback;
        String tabPassword = task.passwordSetupOldMsg;
        if (callback4 != null) {
            callback4.onAddProcessInfo(tabPassword);
        }
        SetupOldTask.SetupOldCallback callback5 = task.callback;
        if (callback5 != null) {
            callback5.onProcessInfoExecute(tabTitle);
        }

        String host = task.accessName;
        NasSettings settings = task.host;
        String nasId = task.nasName;
        String password = task.folderName;
        SetSettingNaviTask navTask = new SetSettingNaviTask(nasId, password, host, settings);
        NasSettings nasSettings = navTask.session;
        String nasName = nasSettings.userName;
        String navTag = nasSettings.nickname;
        String[] enableServices = NasNavigatorActivity.nasNameLs1;
        String[] httpFields = NasNavigatorActivity.nasNameLs2;
        String[] expirationFields = NasNavigatorActivity.nasNameTs1;
        String[] sharedFields = NasNavigatorActivity.nasNameTs2;
        // Logs in with the NAS settings' own user name and password. The result is ignored, and
        // the first step's own apply decides success.
        new WebaxsWorker(nasSettings, nasName, navTag, enableServices, httpFields, expirationFields, sharedFields).getStatus();

        OldUiWebaxsSettings webaxsSettings = new OldUiWebaxsSettings(nasSettings);
        String userPassword = navTask.nasName;
        boolean enabled = navTask.enableUpnp;
        SetSettingNaviTask.SetResult setKeyResult;
        if (!webaxsSettings.setWebaxs(userPassword, navTask.userName, enabled)) {
            String errorDetail = webaxsSettings.lastError;
            setKeyResult = new SetSettingNaviTask.SetResult(-1, errorDetail);
        } else {
            setKeyResult = new SetSettingNaviTask.SetResult(1, null);
        }

        if (setKeyResult.code == 1) {
            SetupOldTask.SetupOldCallback callback6 = task.callback;
            if (callback6 != null) {
                callback6.onProcessInfoSuccess(tabTitle);
            }
            SetupOldTask.SetupOldCallback callback7 = task.callback;
            if (callback7 != null) {
                callback7.onProcessInfoExecute(subTitle);
            }

            SharedFolderTask sharedFolderTask = new SharedFolderTask(nasSettings);
            SetSettingNaviTask.SetResult sharedResult;
            if (!sharedFolderTask.execute()) {
                String errorDetail = sharedFolderTask.errorMessage;
                sharedResult = new SetSettingNaviTask.SetResult(-2, errorDetail);
            } else {
                sharedResult = new SetSettingNaviTask.SetResult(1, null);
            }

            if (sharedResult.code == 1) {
                SetupOldTask.SetupOldCallback callback8 = task.callback;
                if (callback8 != null) {
                    callback8.onProcessInfoSuccess(subTitle);
                }
                SetupOldTask.SetupOldCallback callback9 = task.callback;
                if (callback9 != null) {
                    callback9.onProcessInfoExecute(tabAccess);
                }

                WebaxsFolderTask webaxsFolderTask = new WebaxsFolderTask(nasSettings, true);
                SetSettingNaviTask.SetResult webaxsResult;
                if (!webaxsFolderTask.execute()) {
                    String errorDetail = webaxsFolderTask.errorMessage;
                    webaxsResult = new SetSettingNaviTask.SetResult(-3, errorDetail);
                } else {
                    webaxsResult = new SetSettingNaviTask.SetResult(1, null);
                }

                if (webaxsResult.code == 1) {
                    SetupOldTask.SetupOldCallback callback10 = task.callback;
                    if (callback10 != null) {
                        callback10.onProcessInfoSuccess(tabAccess);
                    }
                    SetupOldTask.SetupOldCallback callback11 = task.callback;
                    if (callback11 != null) {
                        callback11.onProcessInfoExecute(tabPassword);
                    }

                    String passwordValue = navTask.password;
                    SetSettingNaviTask.SetResult passwordResult;
                    setPassword:
                    {
                        // An empty new password skips this step and counts as success.
                        if (passwordValue.length() == 0) {
                            Log.d(navTask.logTag, "password set skip");
                        } else {
                            String userName = navTask.host;
                            PasswordSetTask passwordTask = new PasswordSetTask(nasSettings, userName, passwordValue);
                            if (!passwordTask.execute()) {
                                String workerResult = passwordTask.errorMessage;
                                passwordResult = new SetSettingNaviTask.SetResult(-4, workerResult);
                                break setPassword;
                            }
                        }
                        passwordResult = new SetSettingNaviTask.SetResult(1, null);
                    }

                    if (passwordResult.code == 1) {
                        SetupOldTask.SetupOldCallback callback12 = task.callback;
                        if (callback12 != null) {
                            callback12.onProcessInfoSuccess(tabPassword);
                        }

                        SetSettingNaviTask.SetSettingCallback callback13 = task.nameCallback;
                        if (callback13 != null) {
                            SettingNaviController.SetupResultCallback callback14 = (SettingNaviController.SetupResultCallback) callback13;
                            Log.d("NASNavigatorA[SettingNaviViewController]", "setting navi success");
                            SettingNaviController controller = callback14.outer;
                            Handler handler = controller.handler;
                            RefreshRunnable refreshRunnable = new RefreshRunnable(callback14);
                            handler.post(refreshRunnable);
                        }
                    } else {
                        SetupOldTask.SetupOldCallback callback15 = task.callback;
                        if (callback15 != null) {
                            callback15.onProcessInfoFail(tabPassword);
                        }

                        SetSettingNaviTask.SetSettingCallback callback16 = task.nameCallback;
                        if (callback16 != null) {
                            SettingNaviController.SetupResultCallback callback17 = (SettingNaviController.SetupResultCallback) callback16;
                            String message = passwordResult.message;
                            callback17.reportPasswordError(message);
                        }
                    }
                } else {
                    SetupOldTask.SetupOldCallback callback18 = task.callback;
                    if (callback18 != null) {
                        callback18.onProcessInfoFail(tabAccess);
                    }

                    SetSettingNaviTask.SetSettingCallback callback19 = task.nameCallback;
                    if (callback19 != null) {
                        SettingNaviController.SetupResultCallback callback20 = (SettingNaviController.SetupResultCallback) callback19;
                        String message = webaxsResult.message;
                        Log.d("NASNavigatorA[SettingNaviViewController]", "setting navi failed : " + message);
                        SettingNaviController controller3 = callback20.outer;
                        controller3.handler.post(new ShowMessageRunnable(callback20, message));
                    }
                }
            } else {
                SetupOldTask.SetupOldCallback callback21 = task.callback;
                if (callback21 != null) {
                    callback21.onProcessInfoFail(subTitle);
                }

                SetSettingNaviTask.SetSettingCallback callback22 = task.nameCallback;
                if (callback22 != null) {
                    SettingNaviController.SetupResultCallback callback23 = (SettingNaviController.SetupResultCallback) callback22;
                    String message = sharedResult.message;
                    callback23.reportFolderError(message);
                }
            }
        } else {
            SetupOldTask.SetupOldCallback callback24 = task.callback;
            if (callback24 != null) {
                callback24.onProcessInfoFail(tabTitle);
            }

            SetSettingNaviTask.SetSettingCallback callback25 = task.nameCallback;
            if (callback25 != null) {
                SettingNaviController.SetupResultCallback callback26 = (SettingNaviController.SetupResultCallback) callback25;
                String message = setKeyResult.message;
                callback26.reportNameError(message);
            }
        }

        // Always posts completion, on success or on any failing step.
        runnable.handler.post(new SetupOldDoneRunnable(runnable, null));
        }
    }

    /**
     * Main thread, after the steps: reports the end, drops the callbacks and gives the permit back.
     */
    public static final class SetupOldDoneRunnable implements Runnable {
        public final SetupOldPostRunnable target;
        public final Integer result;

        public SetupOldDoneRunnable(SetupOldPostRunnable target, Integer result) {
            this.target = target;
            this.result = result;
        }

        @Override
        public final void run() {
            SetupOldTask task = target.owner;
            if (task.callback != null) {
                task.callback.onResult(result);
            }
            task.callback = null;
            task.nameCallback = null;
            sLock.release();
        }
    }

    /**
     * Progress and outcome hooks for the setup tasks (old SettingNaviWizardTaskListener). Start and
     * end come on the main thread, the step changes from the worker thread.
     */
    public interface SetupOldCallback {
        void onResult(Integer statusCode);

        void onWizardCancel();

        void onFinishActivity();

        void onProcessInfoSuccess(String message);

        void onProcessInfoExecute(String message);

        void onProcessInfoFail(String message);

        void onWizardStart();

        void onAddProcessInfo(String message);
    }

}
