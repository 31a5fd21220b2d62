package app.dialog;

import android.app.Activity;
import android.util.Log;

import app.nas.task.BaffaloSetupOldTask;
import app.nas.task.TaskProcessView;
import jp.co.belviren.NasNavigator.R;

/**
 * Shows setup progress and rolls back partial changes when setup fails.
 */
public final class BaffaloSettingCallback implements BaffaloSetupOldTask.SetupOldCallback {
    private static final String TAG = "SettingNaviWizardController";

    public final TaskProcessView progressDialog;
    public final SettingNaviWizardController wizard;

    public BaffaloSettingCallback(SettingNaviWizardController wizard) {
        this.wizard = wizard;
        Activity activity = wizard.activity;
        activity.getString(R.string.progress_message_set);
        this.progressDialog = new TaskProcessView(activity, wizard.container, wizard.handler);
    }

    @Override
    public void onResult(Integer result) {
        progressDialog.hideView();
        wizard.baffaloSettingRunning = false;
        Log.d(TAG, "---------- BaffaloSettingTask end ----------");
    }

    @Override
    public void onError() {
        progressDialog.hideView();
        SettingNaviWizardController wizard = this.wizard;
        wizard.baffaloSettingRunning = false;

        // Rollback happens only on error and only when the wizard asks for it; cancel finishes the
        // activity without one.
        if (wizard.needsRollback) {
            wizard.rollback();
        }

        Log.d(TAG, "---------- BaffaloSettingTask cancel ----------");
    }

    @Override
    public void onCancel() {
        Log.v(TAG, "onSettingNaviWizardException");
        wizard.activity.finish();
    }

    @Override
    public void onStep(String key) {
        Log.v(TAG, "changeProcessInfoSuccess");
        progressDialog.markSuccess(key);
    }

    /**
     * onFailure marks execute and onSuccess marks fail, the same pairing as the other callbacks.
     */
    @Override
    public void onFailure(String key) {
        Log.v(TAG, "changeProcessInfoExecute");
        progressDialog.markExecute(key);
    }

    @Override
    public void onSuccess(String key) {
        Log.v(TAG, "changeProcessInfoFail");
        progressDialog.markFail(key);
    }

    @Override
    public void onStart() {
        Log.d(TAG, "---------- BaffaloSettingTask start ----------");
        progressDialog.showView();
    }

    @Override
    public void onStatus(String key) {
        Log.v(TAG, "addProcessInfo");
        progressDialog.addProcess(key);
    }
}
