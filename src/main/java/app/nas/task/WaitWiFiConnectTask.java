/*
 * Waits up to about thirty seconds for the active network to be Wi-Fi, then starts NAS detection.
 * WifiWaitPostRunnable posts WifiWaitRunnable step 0 to the main looper; that step calls
 * showStatus to take the permit and show the status bar, then runs waitForWifi on a new thread.
 * waitForWifi polls once a second. On Wi-Fi it records the address data on the activity and
 * submits a NasDetectTask with a timeout chosen from retryCount; after 30 failed checks it hides
 * the status. It finishes by posting WifiWaitRunnable step 1, which acts only when cancelled is
 * set.
 */
package app.nas.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import jp.co.belviren.NasNavigator.MyApplication;
import jp.co.belviren.NasNavigator.NasNavigatorActivity;
import jp.co.belviren.NasNavigator.R;
import jp.co.belviren.NasNavigator.util.NetworkUtil;

import app.dialog.AsyncStatusCallback;
import app.dialog.HideAsyncStatusRunnable;
import app.dialog.NasReplyHandler;

public final class WaitWiFiConnectTask {

    /**
     * Single permit, taken in showStatus and released by WifiWaitRunnable on its error and cancel
     * paths.
     */
    public static final Semaphore sLock = new Semaphore(1);

    /**
     * Checked before each poll, so setting it stops the loop at the next check, up to a second
     * later.
     */
    public boolean cancelled;

    /*
     * 非同期処理時の外部連携
     */
    public interface WifiWaitCallback {
        void onAsyncComplete();
    }
    public WifiWaitCallback callback = null;

    public final void showStatus() {
        // The result is not checked; the status is shown either way.
        sLock.tryAcquire();

        if (callback != null)
        {
            // callback must be an AsyncStatusCallback, as it is cast here and in waitForWifi.
            NasNavigatorActivity nasNavigatorActivity = ((AsyncStatusCallback) callback).activity;
            Thread thread = nasNavigatorActivity.workerThread;
            // isActive (loading) is set only when there is no live worker thread, so a worker that is
            // running keeps its own loading state.
            if (thread == null || !thread.isAlive()) {
                nasNavigatorActivity.isActive = true;
            }

            ConstraintLayout constraintLayout = nasNavigatorActivity.findViewById(R.id.async_status);
            constraintLayout.setVisibility(View.VISIBLE);

            TextView textView = nasNavigatorActivity.findViewById(R.id.async_text_line);
            textView.setText(nasNavigatorActivity.getString(R.string.progress_message_nas_list));


            // This check comes after the status views are shown, so a finishing activity only
            // skips setting isWaitingForWifi.
            if (nasNavigatorActivity.isFinishing()) {
                Log.v("NasNavigatorActivity", "onPreExecute : mActivity.isFinishing");
                return;
            }

            nasNavigatorActivity.isWaitingForWifi = true;
        }
    }

    public final void waitForWifi(final WifiWaitPostRunnable WRes) {
        WaitWiFiConnectTask waitWiFiConnectTask = WRes.getTask();
        ConnectivityManager connectivityManager = (ConnectivityManager) MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the loop is skipped and only the final post runs.
        if (connectivityManager != null) {
            // Polls once a second, up to 30 times, until the active network is Wi-Fi
            for (int attempt = 0; attempt < 30 && !waitWiFiConnectTask.cancelled; attempt++) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                // Example: if Wi-Fi is active on attempt 2, two one-second sleeps have passed, so
                // detection starts after about two seconds.
                if (networkCapabilities != null && networkCapabilities.hasTransport(1)) {
                    Log.d("WaitWiFiConnectTask", "Network uses a Wi-Fi transport");
                    WaitWiFiConnectTask.WifiWaitCallback wifiWaitCallback = waitWiFiConnectTask.callback;
                    if (wifiWaitCallback != null) {
                        AsyncStatusCallback asyncStatusCallback = (AsyncStatusCallback) wifiWaitCallback;
                        NasNavigatorActivity nasNavigatorActivity = asyncStatusCallback.activity;
                        // The IP and MAC entries are cast to String; a missing key stores null on
                        // the activity.
                        HashMap networkInfo = (HashMap) NetworkUtil.getNetworkInformation(nasNavigatorActivity);
                        nasNavigatorActivity.ipAddress = (String) networkInfo.get("IP");
                        nasNavigatorActivity.macAddress = (String) networkInfo.get("MAC");
                        nasNavigatorActivity.isWaitingForWifi = false;
                        nasNavigatorActivity.wifiConnected = true;
                        int timeout;
                        // The timeout grows with retryCount: 0 or 1 give 3000, 2 gives 5000, 3
                        // gives 8000, 4 gives 15000, and any other value, such as 7 or -1, gives
                        // 30000.
                        switch (nasNavigatorActivity.retryCount) {
                            case 0:
                            case 1:
                                timeout = 3000;
                                break;
                            case 2:
                                timeout = 5000;
                                break;
                            case 3:
                                timeout = 8000;
                                break;
                            case 4:
                                timeout = 15000;
                                break;
                            default:
                                timeout = 30000;
                                break;
                        }
                        Log.d("NasNavigatorActivity", "detect timeout: " + timeout);
                        NasDetectTask nasDetectTask = new NasDetectTask(timeout, nasNavigatorActivity.macAddress);
                        nasNavigatorActivity.nasDetectTask = nasDetectTask;
                        nasDetectTask.callback = new NasReplyHandler(asyncStatusCallback);
                        // A new single-thread executor runs the DetectRunnable. The break below
                        // ends the loop even when there is no callback.
                        Executors.newSingleThreadExecutor().submit(nasDetectTask.new DetectRunnable());
                    }
                    break;
                }
                // Tested after the Wi-Fi check, so attempt 29 gives up without sleeping, after 29
                // one-second waits in total.
                if (attempt >= 29) {
                    Log.v("WaitWiFiConnectTask", "not wifi connected");
                    WaitWiFiConnectTask.WifiWaitCallback wifiWaitCallback3 = waitWiFiConnectTask.callback;
                    if (wifiWaitCallback3 != null) {
                        AsyncStatusCallback asyncStatusCallback2 = (AsyncStatusCallback) wifiWaitCallback3;
                        NasNavigatorActivity nasNavigatorActivity2 = asyncStatusCallback2.activity;
                        nasNavigatorActivity2.isWaitingForWifi = false;
                        if (nasNavigatorActivity2.isFinishing()) {
                            Log.v("NasNavigatorActivity", "onPostExecute : mActivity.isFinishing");
                            // A finishing activity skips hiding the status and the detect-finished
                            // notice.
                            break;
                        }
                        // The hide is posted to the activity's main handler, while
                        // onNasDetectFinished runs directly on this worker thread.
                        nasNavigatorActivity2.mainHandler.post(new HideAsyncStatusRunnable(asyncStatusCallback2));
                        NasNavigatorActivity.onNasDetectFinished(nasNavigatorActivity2);
                    }
                    break;
                }
                Log.v("WaitWiFiConnectTask", "wait to wifi connect");
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // An interrupt only cuts that wait short; the loop carries on with the next
                    // attempt.
                    Log.e("WaitWiFiConnectTask", e.toString());
                }
            }
        }
        // Posted after every exit from the loop. WifiWaitRunnable acts on step 1 only when
        // cancelled is true, so a normal finish does not release the permit here.
        WRes.handler.post(new WifiWaitRunnable(WRes, 1));
    }

    public final class WifiWaitPostRunnable implements Runnable{
        public final Handler handler = new Handler(Looper.getMainLooper());

        /**
         * Package-private so WifiWaitRunnable and waitForWifi can reach the enclosing task from
         * this runnable.
         */
        WaitWiFiConnectTask getTask() {
            return WaitWiFiConnectTask.this;
        }

        @Override
        public final void run() {
            handler.post(new WifiWaitRunnable(this, 0));
        }
    }
}
