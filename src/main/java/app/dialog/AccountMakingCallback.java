/*
 * Relays progress events from the account-making setup task to a step-list progress view, and
 * hands the task's results back to the wizard controller. The constructor builds one
 * TaskProcessView on the wizard's container and handler. onWizardStart shows it, onAddProcessInfo
 * adds a row per step key, and the mark hooks change that row's state. onResult copies accountName
 * and folderName from the wizard's accountMakeTask and clears accountMakingRunning. onWizardCancel
 * only hides the view and clears the flag, and onFinishActivity closes the wizard's activity.
 */
package app.dialog;

import android.app.Activity;
import android.util.Log;

import app.nas.task.AccountMakeTask;
import app.nas.task.SetupOldTask;
import app.nas.task.TaskProcessView;
import jp.co.belviren.NasNavigator.R;

public final class AccountMakingCallback implements SetupOldTask.SetupOldCallback {
    private static final String TAG = "SettingNaviWizardController";

    public final TaskProcessView progressDialog;
    public final SettingNaviWizardController wizard;

    public AccountMakingCallback(SettingNaviWizardController wizard) {
        this.wizard = wizard;
        Activity activity = wizard.activity;
        activity.getString(R.string.progress_message_set);
        // Built once and shared by every hook below, so the wizard's activity, container and
        // handler must already be set when this callback is created.
        this.progressDialog = new TaskProcessView(activity, wizard.container, wizard.handler);
    }

    @Override
    public void onResult(Integer result) {
        // The view is hidden before the wizard fields change, so it closes even if reading the
        // task fails.
        progressDialog.hideView();
        SettingNaviWizardController wizard = this.wizard;
        // The names come from the task object the wizard holds; the result argument is not read
        // here.
        AccountMakeTask task = wizard.accountMakeTask;
        wizard.accountName = task.accountName;
        wizard.folderName = task.folderName;
        // Clearing the flag is the last step, after both names are in place on the wizard.
        wizard.accountMakingRunning = false;
        Log.d(TAG, "---------- AccountMakingTaskRun end ----------");
    }

    @Override
    public void onWizardCancel() {
        progressDialog.hideView();
        // A cancelled run leaves accountName and folderName on the wizard as they were.
        wizard.accountMakingRunning = false;
        Log.d(TAG, "---------- AccountMakingTaskRun cancel ----------");
    }

    @Override
    public void onFinishActivity() {
        Log.v(TAG, "onSettingNaviWizardException");
        // Closes the whole wizard activity; the progress view is not hidden first.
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
        Log.d(TAG, "---------- AccountMakingTaskRun start ----------");
        progressDialog.showView();
    }

    @Override
    public void onAddProcessInfo(String key) {
        Log.v(TAG, "addProcessInfo");
        progressDialog.addProcess(key);
    }
}
