/*
 * Bridges the worker's finish to the main thread: run calls the owning task's onPostExecute with
 * the stored result.
 */
package app.nas.task;

/**
 * Main thread: hands the end of SetNaviInitNewUiTask's work to its onPostExecute.
 */
public final class PortalDoneRunnable implements Runnable {
    public final SetNaviInitNewUiTask.PostRunnable target;
    public final int result;

    public PortalDoneRunnable(SetNaviInitNewUiTask.PostRunnable target, int result) {
        this.target = target;
        this.result = result;
    }

    @Override
    public final void run() {
        // Reaches the task through the runnable's owner field.
        target.owner.onPostExecute(result);
    }
}
