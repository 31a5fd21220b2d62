/*
 * Ends the Wi-Fi wait on the activity. It clears isWaitingForWifi and sets stopLoader, and then,
 * unless the activity is finishing, posts a task to the main handler that hides the async_status
 * layout and clears the view controller's busy state.
 */
package app.dialog;

import android.view.View;
import android.util.Log;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.nas.task.WaitWiFiConnectTask;
import jp.co.belviren.NasNavigator.NasNavigatorActivity;
import jp.co.belviren.NasNavigator.R;

public final class AsyncStatusCallback implements WaitWiFiConnectTask.WifiWaitCallback {
    private static final String TAG = "NasNavigatorActivity";

    public final NasNavigatorActivity activity;

    public AsyncStatusCallback(NasNavigatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAsyncComplete() {
        activity.isWaitingForWifi = false;
        activity.stopLoader = true;

        // The flags are reset before this check, so wait state is cleared even for an activity
        // that is closing.
        if (activity.isFinishing()) {
            Log.v(TAG, "onPostExecute : mActivity.isFinishing");
            return;
        }

        // Posting to mainHandler runs the view changes on that handler's thread rather than on the
        // caller's.
        activity.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ConstraintLayout layout = activity.findViewById(R.id.async_status);
                layout.setVisibility(View.GONE);
                activity.viewController.setBusy(false);
            }
        });
    }
}
