/*
 * Shows the setup result with code 2 and the given message on the controller that owns the
 * callback, on whichever thread runs it.
 */
package app.dialog;

public final class ShowMessageRunnable implements Runnable {
    public final String message;
    public final SettingNaviController.SetupResultCallback owner;

    public ShowMessageRunnable(SettingNaviController.SetupResultCallback setupResultCallback, String str) {
        this.owner = setupResultCallback;
        this.message = str;
    }

    @Override
    public final void run() {
        SettingNaviController.showSetupResult(this.owner.outer, 2, this.message);
    }
}
