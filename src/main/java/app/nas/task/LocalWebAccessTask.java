/*
 * Sets up local web access on the NAS in three stages: a main-thread start step, a worker-thread
 * setup, and a main-thread finish. LocalWebAccessPostRunnable owns a main-looper Handler and posts
 * the start step. The start step takes the SetupOldTask permit, signals onWizardStart and launches
 * the worker. The worker posts the finish step, which reports onResult and releases the permit.
 * Each stage reads the task's callback, which may be null, and all progress hooks use the single
 * localWebAccessMsg label.
 */
package app.nas.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import jp.co.belviren.NasNavigator.R;

import app.data.WebaxsSetup;
import app.dialog.ApplySettingsTask;
import app.dialog.NasSettings;

public final class LocalWebAccessTask {

    /*
     * 非同期処理時の外部連携
     */
    public SetupOldTask.SetupOldCallback callback = null;

    /**
     * Kept for the worker, which passes it to WebaxsSetup and ApplySettingsTask.
     */
    public final NasSettings host;           // 接続先ホスト情報
    public final String portNumberLabel;
    public final boolean enabled;            // WebAccess
    public final String localWebAccessMsg; //ローカルWebAccess設定のステータス表示用

    public LocalWebAccessTask(
            Activity host,
            NasSettings nasSetting,
            boolean serviceIsEnabled)
    {
        this.host = nasSetting;
        // Read from the preference_useDNS_port_number string and handed to WebaxsSetup by the
        // worker.
        portNumberLabel = host.getString(R.string.preference_useDNS_port_number);
        enabled = serviceIsEnabled;
        localWebAccessMsg = host.getString(R.string.process_local_webaccess_setup);
    }

    public final class LocalWebAccessPostRunnable implements Runnable{
        public final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public final void run() {
            handler.post(new LocalWebAccessStartRunnable(this));
        }

        /**
         * Captures the enclosing task so the static runnables can reach it through target.owner.
         */
        public final LocalWebAccessTask owner = LocalWebAccessTask.this;
    }

    /**
     * Main thread: tells the callback the step starts, then runs it on a new thread.
     */
    public static final class LocalWebAccessStartRunnable implements Runnable {
        public final LocalWebAccessPostRunnable target;

        public LocalWebAccessStartRunnable(LocalWebAccessPostRunnable target) {
            this.target = target;
        }

        @Override
        public final void run() {
                LocalWebAccessTask.LocalWebAccessPostRunnable runnable8 = (LocalWebAccessTask.LocalWebAccessPostRunnable) target;
                LocalWebAccessTask task7 = runnable8.owner;
                try {
                    // Uses the same semaphore as SetupOldTask. The boolean result is not checked,
                    // so the run continues whether or not the permit was free.
                    SetupOldTask.sLock.tryAcquire();
                    SetupOldTask.SetupOldCallback callback17 = task7.callback;
                    if (callback17 != null) {
                        callback17.onWizardStart();
                    }
                } catch (Exception ex) {
                    Log.e("SetNaviWizNewLocalWA", "onPreExecute Error: ", ex);
                    task7.callback.onWizardCancel();
                }

                // Started after the try/catch, so the worker runs even when onWizardStart threw
                // and onWizardCancel was called.
                new Thread(new LocalWebAccessWorkRunnable(runnable8)).start();
        }
    }

    /**
     * Worker thread: sets up local web access when the service is off.
     */
    public static final class LocalWebAccessWorkRunnable implements Runnable {
        public final LocalWebAccessPostRunnable target;

        public LocalWebAccessWorkRunnable(LocalWebAccessPostRunnable target) {
            this.target = target;
        }

        @Override
        public final void run() {
    final LocalWebAccessTask.LocalWebAccessPostRunnable LRes = (LocalWebAccessTask.LocalWebAccessPostRunnable) this.target;
    LocalWebAccessTask localWebAccessTask = LRes.owner;
    SetupOldTask.SetupOldCallback setupOldCallback11 = localWebAccessTask.callback;
    final String LWAccess;
    LWAccess = localWebAccessTask.localWebAccessMsg;
    // The label is added first so it is in the list before onProcessInfoExecute marks it running.
    if (setupOldCallback11 != null) {
        setupOldCallback11.onAddProcessInfo(LWAccess);
    }
    // Stays null when the service is already enabled, becomes 0 on setup failure and 1 on success.
    // For example, enabled=true skips every step and the finish step reports onResult(null).
    Integer setupResult = null;
    if (!localWebAccessTask.enabled) {
        Log.d("SetNaviWizNewLocalWA", "unused upnp");
        SetupOldTask.SetupOldCallback setupOldCallback12 = localWebAccessTask.callback;
        if (setupOldCallback12 != null) {
            setupOldCallback12.onProcessInfoExecute(LWAccess);
        }
        NasSettings nasSettings3 = localWebAccessTask.host;
        // The NAS settings' own host field is passed as the address argument.
        boolean setupStatus = new WebaxsSetup(nasSettings3, localWebAccessTask.portNumberLabel, nasSettings3.host).setupLocalWebaxs();
        setupResult = 0;
        if (setupStatus) {
            Log.d("SetNaviWizNewLocalWA", "apply settings");
            // Settings are applied only after setupLocalWebaxs returns true; the null first
            // argument is passed as it stands.
            new ApplySettingsTask(null, nasSettings3).applySettings(true);
            setupResult = 1;
            SetupOldTask.SetupOldCallback setupOldCallback13 = localWebAccessTask.callback;
            if (setupOldCallback13 != null) {
                setupOldCallback13.onProcessInfoSuccess(LWAccess);
            }
        } else {
            SetupOldTask.SetupOldCallback setupOldCallback14 = localWebAccessTask.callback;
            if (setupOldCallback14 != null) {
                setupOldCallback14.onProcessInfoFail(LWAccess);
            }
        }
    }
    // The result returns through the main-looper handler so onResult runs on the UI thread.
    LRes.handler.post(new LocalWebAccessDoneRunnable(LRes, setupResult));
        }
    }

    /**
     * Main thread, after the work: reports the result and gives the permit back.
     */
    public static final class LocalWebAccessDoneRunnable implements Runnable {
        public final LocalWebAccessPostRunnable target;
        public final Integer result;

        public LocalWebAccessDoneRunnable(LocalWebAccessPostRunnable target, Integer result) {
            this.target = target;
            this.result = result;
        }

        @Override
        public final void run() {
            SetupOldTask.SetupOldCallback callback = target.owner.callback;
            if (callback != null) {
                callback.onResult(result);
            }
            // Released whatever the result, including null, after the callback has been told.
            SetupOldTask.sLock.release();
        }
    }
}
