package app.dialog;

/**
 * Runs refresh on the controller that owns the callback.
 */
public final class RefreshRunnable implements Runnable {
    public final NasNaviController.SetupResultCallback owner;

    public RefreshRunnable(NasNaviController.SetupResultCallback setupResultCallback) {
        this.owner = setupResultCallback;
    }

    @Override
    public final void run() {
        this.owner.outer.refresh();
    }
}
