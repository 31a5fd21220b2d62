/*
 * Handles the two main-thread ends of a NasDetectTask search. Step 0 takes the sLock permit, marks
 * the activity as detecting, shows the status bar with the NAS list message and sets the view
 * busy. Any other step hides the status and reports completion through onNasDetectFinished unless
 * the task was cancelled. It then drops the task callback and returns the permit. Both steps reach
 * the activity only through the task callback, so a null callback skips all UI work but not the
 * permit handling.
 */
package app.nas.task;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.dialog.NasReplyHandler;
import jp.co.belviren.NasNavigator.NasNavigatorActivity;
import jp.co.belviren.NasNavigator.R;

/**
 * Main-thread part of NasDetectTask: step 0 is the start step, any other step the done step.
 */
public final class NasDetectDoneRunnable implements Runnable {

    // 0: 開始処理, それ以外: 終了処理
    public final int step;
    public final NasDetectTask.DetectRunnable owner;

    public NasDetectDoneRunnable(NasDetectTask.DetectRunnable owner, int step) {
        this.step = step;
        this.owner = owner;
    }

    @Override
    public final void run() {
        NasDetectTask task = owner.owner;

        switch (step) {
            case 0:
                // tryAcquire does not block; the permit only records that a search is in flight
                // and goes back in the done step.
                NasDetectTask.sLock.tryAcquire();
                if (task.callback != null) {
                    // The callback is cast to NasReplyHandler, and its activity is the one whose
                    // views are changed.
                    NasNavigatorActivity activity = ((NasReplyHandler) task.callback).activityCallback.activity;
                    activity.isDetecting = true;
                    ConstraintLayout layout = activity.findViewById(R.id.async_status);
                    layout.setVisibility(View.VISIBLE);
                    TextView textView = activity.findViewById(R.id.async_text_line);
                    textView.setText(activity.getString(R.string.progress_message_nas_list));
                    activity.viewController.setBusy(true);
                }
                break;
            default:
                Log.d("NasDetectTask", "onPostExecute");
                if (task.callback != null) {
                    NasNavigatorActivity activity = ((NasReplyHandler) task.callback).activityCallback.activity;
                    task.callback.hideStatusAndRefresh();
                    // A cancelled search (Back, onStop, a tapped row) only stops; the old task
                    // reported it through onCancelled, not as a finished search.
                    if (!task.cancelled) {
                        NasNavigatorActivity.onNasDetectFinished(activity);
                    }
                }
                task.callback = null;
                // Released even when no callback was set, so the next search's tryAcquire can take
                // the permit again.
                NasDetectTask.sLock.release();
                break;
        }
    }
}
