/*
 * Connects the setup task's callbacks to the wizard screen. Progress events are forwarded to a
 * TaskProcessView built on the controller's container and handler, and the outcome decides whether
 * the wizard moves on. A result of 1 hides the progress, clears the controller's running flag and
 * advances one step. Any other result, including null, shows a failure alert whose OK button goes
 * to a DialogClickHandler. A cancel also hides the progress and clears running.
 */
package app.dialog;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import jp.co.belviren.NasNavigator.R;
import app.nas.task.SetupOldTask;
import app.nas.task.TaskProcessView;

public final class SettingNaviTaskListener implements SetupOldTask.SetupOldCallback {
    public final TaskProcessView progressView;
    public final SettingNaviWizardController controller;

    public SettingNaviTaskListener(SettingNaviWizardController controller) {
        this.controller = controller;
        controller.activity.getString(R.string.progress_message_confirm);
        // The progress view is created once per listener and reused for every show, hide and step
        // mark below.
        progressView = new TaskProcessView(controller.activity, controller.container, controller.handler);
    }

    @Override
    public void onWizardStart() {
        Log.d("SettingNaviWizardController", "---------- LocalWebaxsSettingTask start ----------");
        progressView.showView();
    }

    @Override
    public void onResult(Integer result) {
        // Null is checked first so unboxing cannot throw; both 0 and null take the failure branch.
        boolean success = (result != null && result == 1);
        if (success) {
            // setupSuccess is posted to the controller's handler rather than called inline, so it
            // runs on that handler's thread.
            controller.handler.post(new Runnable() {
                @Override
                public void run() {
                    setupSuccess();
                }
            });
            progressView.hideView();
            controller.running = false;
            controller.showNextStep();
            Log.d("SettingNaviWizardController", "--------- LocalWebaxsSettingTask end ---------");
        } else {
            var alert = new MaterialAlertDialogBuilder(controller.context);
            alert.setTitle(controller.activity.getString(R.string.text_setnavi_fail_title));
            alert.setMessage(String.format(controller.activity.getResources().getString(R.string.text_setnavi_fail), controller.activity.getResources().getString(R.string.menu_settingnavi)));
            var ok = controller.context.getResources().getString(R.string.text_ok);
            // On failure, running stays set and no step is taken; what OK does is left to
            // DialogClickHandler with code 5.
            alert.setPositiveButton(ok, new DialogClickHandler(5, this));
            alert.create().show();
        }
    }

    /**
     * Reveals the UPnP warning text and hides the name section; both views are looked up in the
     * activity's current layout.
     */
    private void setupSuccess() {
        TextView upnpHelp = controller.activity.findViewById(R.id.text_setnavi_upnp_warning);
        upnpHelp.setVisibility(View.VISIBLE);
        ConstraintLayout layout = controller.activity.findViewById(R.id.constraintlayout_buffaloname);
        layout.setVisibility(View.GONE);
    }

    @Override
    public void onFinishActivity() {
        Log.v("SettingNaviWizardController", "onSettingNaviWizardException");
        controller.activity.finish();
    }

    @Override
    public void onWizardCancel() {
        // Unlike the success path, a cancel does not advance the wizard; it only hides the
        // progress and clears the running flag.
        progressView.hideView();
        controller.running = false;
        Log.d("SettingNaviWizardController", "--------- LocalWebaxsSettingTask cancel ---------");
    }

    @Override
    public void onAddProcessInfo(String message) {
        Log.v("SettingNaviWizardController", "addProcessInfo");
        progressView.addProcess(message);
    }

    @Override
    public void onProcessInfoFail(String message) {
        Log.v("SettingNaviWizardController", "changeProcessInfoFail");
        progressView.markFail(message);
    }

    @Override
    public void onProcessInfoExecute(String message) {
        Log.v("SettingNaviWizardController", "changeProcessInfoExecute");
        progressView.markExecute(message);
    }

    @Override
    public void onProcessInfoSuccess(String message) {
        Log.v("SettingNaviWizardController", "changeProcessInfoSuccess");
        progressView.markSuccess(message);
    }

}
