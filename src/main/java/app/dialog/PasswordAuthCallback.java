package app.dialog;

import android.app.Activity;
import android.util.Log;

import app.nas.task.BaffaloSetupOldTask;
import app.nas.task.NewAuthTask;
import app.nas.task.TaskProcessView;
import jp.co.belviren.NasNavigator.R;

/**
 * Shows password authentication progress and stores the task's NAS name and folder path in the
 * wizard.
 */
public final class PasswordAuthCallback implements BaffaloSetupOldTask.SetupOldCallback {
    private static final String TAG = "SettingNaviWizardController";

    public final TaskProcessView progressDialog;
    public final SettingNaviWizardController wizard;

    public PasswordAuthCallback(SettingNaviWizardController wizard) {
        this.wizard = wizard;
        Activity activity = wizard.activity;
        activity.getString(R.string.progress_message_set);
        this.progressDialog = new TaskProcessView(activity, wizard.container, wizard.handler);
    }

    @Override
    public void onResult(Integer result) {
        progressDialog.hideView();

        SettingNaviWizardController wizard = this.wizard;
        NewAuthTask task = wizard.passwordAuthTask;
        // The task's nasName goes into accountName and folderPath into folderName.
        wizard.accountName = task.nasName;
        wizard.folderName = task.folderPath;
        wizard.passwordAuthRunning = false;
        Log.d(TAG, "---------- PasswordAuthenticatingTask end ----------");
    }

    @Override
    public void onError() {
        progressDialog.hideView();
        wizard.passwordAuthRunning = false;
        Log.d(TAG, "---------- PasswordAuthenticatingTask cancel ----------");
    }

    /**
     * Cancelling finishes the whole activity.
     */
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
     * As in the other callbacks, onFailure marks execute and onSuccess marks fail; the pairing is
     * intentional at the call site.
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
        Log.d(TAG, "---------- PasswordAuthenticatingTask start ----------");
        progressDialog.showView();
    }

    @Override
    public void onStatus(String key) {
        Log.v(TAG, "addProcessInfo");
        progressDialog.addProcess(key);
    }
}
