package app.nas.task;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.concurrent.Semaphore;

import jp.co.belviren.NasNavigator.NasNavigatorActivity;
import jp.co.belviren.NasNavigator.R;

import app.dialog.AsyncStatusCallback;

/**
 * Shows the status bar that waits for Wi-Fi on NasNavigatorActivity; it shares one lock across all
 * instances.
 */
public final class WaitWiFiConnectTask {

    public static final Semaphore sLock = new Semaphore(1);

    public boolean cancelled;

    /*
     * 非同期処理時の外部連携
     */
    public interface WifiWaitCallback {}
    public WifiWaitCallback callback = null;

    public final void showStatus() {
        // tryAcquire does not block; the permit goes back on cancel or on a failed start.
        sLock.tryAcquire();

        if (callback != null)
        {
            NasNavigatorActivity nasNavigatorActivity = ((AsyncStatusCallback) callback).activity;
            Thread thread = nasNavigatorActivity.workerThread;
            // isLoading is set only when there is no live worker thread, so a worker that is
            // running keeps its own loading state.
            if (thread == null || !thread.isAlive()) {
                nasNavigatorActivity.isLoading = true;
            }

            ConstraintLayout constraintLayout = nasNavigatorActivity.findViewById(R.id.async_status);
            constraintLayout.setVisibility(View.VISIBLE);

            TextView textView = nasNavigatorActivity.findViewById(R.id.async_text_line);
            textView.setText(nasNavigatorActivity.getString(R.string.progress_message_nas_list));


            // The status view is already visible when this check runs; a finishing activity only
            // skips isWaitingForWifi.
            if (nasNavigatorActivity.isFinishing()) {
                Log.v("NasNavigatorActivity", "onPreExecute : mActivity.isFinishing");
                return;
            }

            nasNavigatorActivity.isWaitingForWifi = true;
        }
    }

    public final class WifiWaitPostRunnable implements Runnable{
        public final Handler handler = new Handler(Looper.getMainLooper());

        WaitWiFiConnectTask getTask() {
            return WaitWiFiConnectTask.this;
        }

        @Override
        public final void run() {
            handler.post(new WifiWaitRunnable(this, 0));
        }
    }
}
