/*
 * Carries the two main-thread phases of a WaitWiFiConnectTask run. Step 0 shows the status through
 * showStatus and starts waitForWifi on a new thread. Any other step, when the task was cancelled,
 * calls onAsyncComplete, drops the callback and releases the permit; if the task was not
 * cancelled, that step does nothing.
 */
package app.nas.task;

import android.util.Log;

import app.dialog.AsyncStatusCallback;

public final class WifiWaitRunnable implements Runnable {

    // 0: 開始処理, それ以外: キャンセル処理
    public final int step;
    public final WaitWiFiConnectTask.WifiWaitPostRunnable owner;

    public WifiWaitRunnable(WaitWiFiConnectTask.WifiWaitPostRunnable owner, int step) {
        super();
        this.step = step;
        this.owner = owner;
    }

    @Override
    public final void run() {
        WaitWiFiConnectTask task = owner.getTask();

        switch (step) {
            case 0:
                try {
                    task.showStatus();
                } catch (Exception e) {
                    Log.e("WaitWiFiConnectTask", "onPreExecute Error: ", e);
                    ((AsyncStatusCallback) task.callback).onAsyncComplete();
                    task.callback = null;
                    WaitWiFiConnectTask.sLock.release();
                }
                // Started after the catch, so the wait runs even when showStatus threw and the
                // permit was already released.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        task.waitForWifi(owner);
                    }
                });
                thread.start();
                break;
            default:
                // waitForWifi posts step 1 when its loop ends; without cancelled set this step
                // leaves the callback and the permit untouched.
                if (task.cancelled) {
                    try {
                        Log.d("WaitWiFiConnectTask", "onCancelled");
                        if (task.callback != null) {
                            ((AsyncStatusCallback) task.callback).onAsyncComplete();
                        }
                        task.callback = null;
                        WaitWiFiConnectTask.sLock.release();
                    } catch (Exception e) {
                        Log.e("WaitWiFiConnectTask", "onCancelled Error: ", e);
                        ((AsyncStatusCallback) task.callback).onAsyncComplete();
                        task.callback = null;
                        WaitWiFiConnectTask.sLock.release();
                    }
                }
                break;
        }
    }
}
