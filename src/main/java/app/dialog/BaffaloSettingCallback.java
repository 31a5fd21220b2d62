/*
 * Connects the Baffalo setting task to a step-list progress view owned by this callback, and
 * reports the task's end to the wizard controller. The constructor builds the TaskProcessView.
 * onWizardStart shows it, onAddProcessInfo adds a row per step key, and the mark hooks change a
 * row's state. onResult hides the view and clears baffaloSettingRunning without reading any task
 * data. onWizardCancel does the same and also calls the wizard's rollback when needsRollback is
 * set. onFinishActivity closes the activity.
 */
package app.dialog;

import android.app.Activity;
import android.util.Log;

import app.nas.task.SetupOldTask;
import app.nas.task.TaskProcessView;
import jp.co.belviren.NasNavigator.R;

public final class BaffaloSettingCallback implements SetupOldTask.SetupOldCallback {
    private static final String TAG = "SettingNaviWizardController";

    public final TaskProcessView progressDialog;
    public final SettingNaviWizardController wizard;

    public BaffaloSettingCallback(SettingNaviWizardController wizard) {
        this.wizard = wizard;
        Activity activity = wizard.activity;
        activity.getString(R.string.progress_message_set);
        // One view serves every hook of this callback, drawn into the wizard's container through
        // the wizard's handler.
        this.progressDialog = new TaskProcessView(activity, wizard.container, wizard.handler);
    }

    @Override
    public void onResult(Integer result) {
        // Unlike a cancel, a finished run triggers no rollback whatever the result value.
        progressDialog.hideView();
        wizard.baffaloSettingRunning = false;
        Log.d(TAG, "---------- BaffaloSettingTask end ----------");
    }

    @Override
    public void onWizardCancel() {
        progressDialog.hideView();
        SettingNaviWizardController wizard = this.wizard;
        wizard.baffaloSettingRunning = false;

        // Rollback runs only when the wizard has set needsRollback, and only after the running
        // flag is already cleared.
        if (wizard.needsRollback) {
            wizard.rollback();
        }

        Log.d(TAG, "---------- BaffaloSettingTask cancel ----------");
    }

    @Override
    public void onFinishActivity() {
        Log.v(TAG, "onSettingNaviWizardException");
        // Finishes the wizard's activity directly; no rollback or view hiding happens on this
        // path.
        wizard.activity.finish();
    }

    @Override
    public void onProcessInfoSuccess(String key) {
        Log.v(TAG, "changeProcessInfoSuccess");
        progressDialog.markSuccess(key);
    }

    /**
     * Each step hook marks the row of the same name: execute, success or fail.
     */
    @Override
    public void onProcessInfoExecute(String key) {
        Log.v(TAG, "changeProcessInfoExecute");
        progressDialog.markExecute(key);
    }

    @Override
    public void onProcessInfoFail(String key) {
        Log.v(TAG, "changeProcessInfoFail");
        progressDialog.markFail(key);
    }

    @Override
    public void onWizardStart() {
        Log.d(TAG, "---------- BaffaloSettingTask start ----------");
        progressDialog.showView();
    }

    @Override
    public void onAddProcessInfo(String key) {
        Log.v(TAG, "addProcessInfo");
        progressDialog.addProcess(key);
    }
}
