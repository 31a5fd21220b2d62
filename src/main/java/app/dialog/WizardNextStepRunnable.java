/*
 * When run, advances the wizard by calling showNextStep on the holder's controller, so the step
 * change can be passed wherever a Runnable is expected.
 */
package app.dialog;

/**
 * ウィザードの次のステップへ進めるためのコールバック。
 */
public final class WizardNextStepRunnable implements Runnable {
    public final SettingNaviWizardController.DialogInfo holder;

    public WizardNextStepRunnable(SettingNaviWizardController.DialogInfo holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.controller.showNextStep();
    }
}
