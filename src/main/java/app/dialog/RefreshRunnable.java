package app.dialog;

/**
 * Shows the finish page of the controller that owns the callback.
 */
public final class RefreshRunnable implements Runnable {
    public final SettingNaviController.SetupResultCallback owner;

    public RefreshRunnable(SettingNaviController.SetupResultCallback setupResultCallback) {
        this.owner = setupResultCallback;
    }

    @Override
    public final void run() {
        this.owner.outer.showFinish();
    }
}
