/*
 * Runs the old-UI setup as four ordered steps: set the name and web access, create the shared
 * folder, grant web access to the folder, and set the login password. SetupOldPostRunnable posts
 * the start step to the main looper; that step takes the static permit, or cancels if it is busy,
 * then starts the worker. The worker registers all four labels, runs each step only if the
 * previous one succeeded, and reports progress through callback and the outcome through
 * nameCallback. It then posts the finish step, which calls onResult(null), clears both callbacks
 * and releases the permit.
 */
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

public final class SetupOldTask {
    /**
     * Single permit, also taken by LocalWebAccessTask and AuthStepRunnable. Only this class's
     * start step cancels when it is busy.
     */
    public static final Semaphore sLock = new Semaphore(1);

    /*
     * 非同期処理時の外部連携
     */
    public SetupOldCallback callback = null;
    /**
     * The worker casts this to SettingNaviController.SetupResultCallback, so any other
     * implementation fails there with a ClassCastException.
     */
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

    /**
     * The Activity argument only supplies the four labels; the stored host field is the
     * NasSettings.
     */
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

        /**
         * Lets the static runnables reach this task through target.owner.
         */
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
        // If another run holds the permit, the callback gets onWizardCancel, both callbacks are
        // cleared and no worker starts.
        if (!SetupOldTask.sLock.tryAcquire()) {
            if (oldUiWizardTask.callback != null) {
                oldUiWizardTask.callback.onWizardCancel();
            }
            oldUiWizardTask.callback = null;
            oldUiWizardTask.nameCallback = null;
            return;
        }
        SetupOldTask.SetupOldCallback callback = oldUiWizardTask.callback;
        if (callback != null) {
            callback.onWizardStart();
        }
    } catch (Exception e) {
        Log.e("SetNaviWizardOldUITask", "onPreExecute Error: ", e);
        oldUiWizardTask.callback.onWizardCancel();
        oldUiWizardTask.callback = null;
        oldUiWizardTask.nameCallback = null;
        // Frees the permit on the error path. Unlike the busy case there is no return, so the
        // worker below still starts.
        SetupOldTask.sLock.release();
    }
    new Thread(new SetupOldWorkRunnable(target)).start();
        }
    }

    public static final class SetupOldWorkRunnable implements Runnable {
        public final SetupOldPostRunnable target;

        public SetupOldWorkRunnable(SetupOldPostRunnable target) {
            this.target = target;
        }

        @Override
        public final void run() {
        SetupOldTask.SetupOldPostRunnable runnable = target;
        SetupOldTask task = runnable.owner;
        // All four labels are added before any step runs, so the whole plan shows as waiting
        // first.
        String tabTitle = task.nameSetupOldMsg;
        SetupOldTask.SetupOldCallback progress = task.callback;
        if (progress != null) {
            progress.onAddProcessInfo(tabTitle);
        }
        progress = task.callback;
        String subTitle = task.folderMakeOldMsg;
        if (progress != null) {
            progress.onAddProcessInfo(subTitle);
        }
        progress = task.callback;
        String tabAccess = task.folderAccessOldMsg;
        if (progress != null) {
            progress.onAddProcessInfo(tabAccess);
        }
        progress = task.callback;
        String tabPassword = task.passwordSetupOldMsg;
        if (progress != null) {
            progress.onAddProcessInfo(tabPassword);
        }
        progress = task.callback;
        if (progress != null) {
            progress.onProcessInfoExecute(tabTitle);
        }

        // The task's nasName, folderName and accessName go in as the first three arguments, then
        // the settings. The later steps read their values back from navTask's fields.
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
        // Status is read with NasNavigatorActivity's static name arrays before any change is made.
        new WebaxsWorker(nasSettings, nasName, navTag, enableServices, httpFields, expirationFields, sharedFields).getStatus();

        OldUiWebaxsSettings webaxsSettings = new OldUiWebaxsSettings(nasSettings);
        String userPassword = navTask.nasName;
        boolean enabled = navTask.enableUpnp;
        SetSettingNaviTask.SetResult setKeyResult;
        // Step 1 calls setWebaxs with navTask's nasName, userName and enableUpnp. On failure it
        // produces code -1 carrying lastError.
        if (!webaxsSettings.setWebaxs(userPassword, navTask.userName, enabled)) {
            String errorDetail = webaxsSettings.lastError;
            setKeyResult = new SetSettingNaviTask.SetResult(-1, errorDetail);
        } else {
            setKeyResult = new SetSettingNaviTask.SetResult(1, null);
        }

        // Success is code 1 at each step; the failure codes -1 to -4 mark the step, but only the
        // message is passed on.
        if (setKeyResult.code == 1) {
            progress = task.callback;
            if (progress != null) {
                progress.onProcessInfoSuccess(tabTitle);
            }
            progress = task.callback;
            if (progress != null) {
                progress.onProcessInfoExecute(subTitle);
            }

            // Step 2 makes the shared folder, with code -2 carrying errorMessage on failure.
            SharedFolderTask sharedFolderTask = new SharedFolderTask(nasSettings);
            SetSettingNaviTask.SetResult sharedResult;
            if (!sharedFolderTask.execute()) {
                String errorDetail = sharedFolderTask.errorMessage;
                sharedResult = new SetSettingNaviTask.SetResult(-2, errorDetail);
            } else {
                sharedResult = new SetSettingNaviTask.SetResult(1, null);
            }

            if (sharedResult.code == 1) {
                progress = task.callback;
                if (progress != null) {
                    progress.onProcessInfoSuccess(subTitle);
                }
                progress = task.callback;
                if (progress != null) {
                    progress.onProcessInfoExecute(tabAccess);
                }

                // Step 3 sets folder web access with the true flag, with code -3 on failure.
                WebaxsFolderTask webaxsFolderTask = new WebaxsFolderTask(nasSettings, true);
                SetSettingNaviTask.SetResult webaxsResult;
                if (!webaxsFolderTask.execute()) {
                    String errorDetail = webaxsFolderTask.errorMessage;
                    webaxsResult = new SetSettingNaviTask.SetResult(-3, errorDetail);
                } else {
                    webaxsResult = new SetSettingNaviTask.SetResult(1, null);
                }

                if (webaxsResult.code == 1) {
                    progress = task.callback;
                    if (progress != null) {
                        progress.onProcessInfoSuccess(tabAccess);
                    }
                    progress = task.callback;
                    if (progress != null) {
                        progress.onProcessInfoExecute(tabPassword);
                    }

                    String passwordValue = navTask.password;
                    SetSettingNaviTask.SetResult passwordResult;
                    setPassword:
                    {
                        // passwordValue must not be null, since length() is called on it. Example:
                        // "" logs the skip and counts as success; "abc" runs PasswordSetTask with
                        // navTask.host as the user name.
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
                        // Reached when the password was empty or PasswordSetTask succeeded; the
                        // labelled break skips it on failure.
                        passwordResult = new SetSettingNaviTask.SetResult(1, null);
                    }

                    if (passwordResult.code == 1) {
                        progress = task.callback;
                        if (progress != null) {
                            progress.onProcessInfoSuccess(tabPassword);
                        }

                        // On full success only the controller refresh is posted to the
                        // controller's handler.
                        SetSettingNaviTask.SetSettingCallback nameCallback = task.nameCallback;
                        if (nameCallback != null) {
                            SettingNaviController.SetupResultCallback resultCallback = (SettingNaviController.SetupResultCallback) nameCallback;
                            Log.d("NASNavigatorA[SettingNaviViewController]", "setting navi success");
                            SettingNaviController controller = resultCallback.outer;
                            Handler handler = controller.handler;
                            RefreshRunnable refreshRunnable = new RefreshRunnable(resultCallback);
                            handler.post(refreshRunnable);
                        }
                    } else {
                        progress = task.callback;
                        if (progress != null) {
                            progress.onProcessInfoFail(tabPassword);
                        }

                        SetSettingNaviTask.SetSettingCallback nameCallback = task.nameCallback;
                        if (nameCallback != null) {
                            SettingNaviController.SetupResultCallback resultCallback = (SettingNaviController.SetupResultCallback) nameCallback;
                            String message = passwordResult.message;
                            // Password, folder and name errors call the report methods directly
                            // from this worker thread. Only the web access error goes through the
                            // controller's handler.
                            resultCallback.reportPasswordError(message);
                        }
                    }
                } else {
                    progress = task.callback;
                    if (progress != null) {
                        progress.onProcessInfoFail(tabAccess);
                    }

                    SetSettingNaviTask.SetSettingCallback nameCallback = task.nameCallback;
                    if (nameCallback != null) {
                        SettingNaviController.SetupResultCallback resultCallback = (SettingNaviController.SetupResultCallback) nameCallback;
                        String message = webaxsResult.message;
                        Log.d("NASNavigatorA[SettingNaviViewController]", "setting navi failed : " + message);
                        SettingNaviController controller = resultCallback.outer;
                        controller.handler.post(new ShowMessageRunnable(resultCallback, message));
                    }
                }
            } else {
                progress = task.callback;
                if (progress != null) {
                    progress.onProcessInfoFail(subTitle);
                }

                SetSettingNaviTask.SetSettingCallback nameCallback = task.nameCallback;
                if (nameCallback != null) {
                    SettingNaviController.SetupResultCallback resultCallback = (SettingNaviController.SetupResultCallback) nameCallback;
                    String message = sharedResult.message;
                    resultCallback.reportFolderError(message);
                }
            }
        } else {
            progress = task.callback;
            if (progress != null) {
                progress.onProcessInfoFail(tabTitle);
            }

            SetSettingNaviTask.SetSettingCallback nameCallback = task.nameCallback;
            if (nameCallback != null) {
                SettingNaviController.SetupResultCallback resultCallback = (SettingNaviController.SetupResultCallback) nameCallback;
                String message = setKeyResult.message;
                resultCallback.reportNameError(message);
            }
        }

        // Posted after every branch completes, so each finished chain ends with the permit
        // released on the main thread.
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
            // The worker passes null, so onResult receives null here.
            if (task.callback != null) {
                task.callback.onResult(result);
            }
            task.callback = null;
            task.nameCallback = null;
            // Callbacks are cleared before release, so a run that takes the permit next starts
            // without this run's hooks.
            sLock.release();
        }
    }

    /**
     * Progress and outcome hooks for the setup tasks (old SettingNaviWizardTaskListener). Start and
     * end come on the main thread, the step changes from the worker thread.
     */
    public interface SetupOldCallback {
        /**
         * Called at the end of a run with its result, which may be null.
         */
        void onResult(Integer statusCode);

        /**
         * Called when the start step fails, or in SetupOldTask when the permit is already held.
         */
        void onWizardCancel();

        void onFinishActivity();

        /**
         * The message is a label passed earlier to onAddProcessInfo; onProcessInfoExecute and
         * onProcessInfoFail take the same labels.
         */
        void onProcessInfoSuccess(String message);

        void onProcessInfoExecute(String message);

        void onProcessInfoFail(String message);

        void onWizardStart();

        void onAddProcessInfo(String message);
    }

}
