/*
 * Connects the password-authentication setup task to a step-list progress view, and passes the
 * task's outcome to the wizard controller. A TaskProcessView is built in the constructor.
 * onWizardStart shows it, onAddProcessInfo adds a row per step key, and the three mark hooks
 * update rows. onResult copies the task's nasName into the wizard's accountName and its folderPath
 * into folderName, then clears passwordAuthRunning. onWizardCancel hides the view and clears the
 * flag without copying data. onFinishActivity closes the wizard's activity.
 */
package app.dialog;

import android.app.Activity;
import android.util.Log;

import app.nas.task.SetupOldTask;
import app.nas.task.NewAuthTask;
import app.nas.task.TaskProcessView;
import jp.co.belviren.NasNavigator.R;

public final class PasswordAuthCallback implements SetupOldTask.SetupOldCallback {
    private static final String TAG = "SettingNaviWizardController";

    public final TaskProcessView progressDialog;
    public final SettingNaviWizardController wizard;

    public PasswordAuthCallback(SettingNaviWizardController wizard) {
        this.wizard = wizard;
        Activity activity = wizard.activity;
        activity.getString(R.string.progress_message_set);
        // The view is created once per callback from the wizard's activity, container and handler,
        // which must be set before construction.
        this.progressDialog = new TaskProcessView(activity, wizard.container, wizard.handler);
    }

    @Override
    public void onResult(Integer result) {
        // Hidden first, so the view closes before the wizard's fields are touched.
        progressDialog.hideView();

        SettingNaviWizardController wizard = this.wizard;
        // Results are read from the task held in passwordAuthTask; the result argument is not
        // used.
        NewAuthTask task = wizard.passwordAuthTask;
        // The task's nasName lands in accountName and its folderPath in folderName, reusing the
        // same wizard fields the account-making path fills.
        wizard.accountName = task.nasName;
        wizard.folderName = task.folderPath;
        wizard.passwordAuthRunning = false;
        Log.d(TAG, "---------- PasswordAuthenticatingTask end ----------");
    }

    @Override
    public void onWizardCancel() {
        progressDialog.hideView();
        wizard.passwordAuthRunning = false;
        // Cancellation leaves any earlier accountName and folderName on the wizard unchanged.
        Log.d(TAG, "---------- PasswordAuthenticatingTask cancel ----------");
    }

    @Override
    public void onFinishActivity() {
        Log.v(TAG, "onSettingNaviWizardException");
        // Closes the activity without hiding the progress view or clearing passwordAuthRunning.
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
        Log.d(TAG, "---------- PasswordAuthenticatingTask start ----------");
        progressDialog.showView();
    }

    @Override
    public void onAddProcessInfo(String key) {
        Log.v(TAG, "addProcessInfo");
        progressDialog.addProcess(key);
    }
}
