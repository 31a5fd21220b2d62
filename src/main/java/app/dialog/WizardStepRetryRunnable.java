/*
 * Takes retry info, but when run it only calls showNextStep on the holder's controller, the same
 * as WizardNextStepRunnable.
 */
package app.dialog;

/**
 * ウィザードの次のステップへ進めるためのコールバック。
 */
public final class WizardStepRetryRunnable implements Runnable {
    public final SettingNaviWizardController.RetryInfo holder;

    public WizardStepRetryRunnable(SettingNaviWizardController.RetryInfo holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.controller.showNextStep();
    }
}
