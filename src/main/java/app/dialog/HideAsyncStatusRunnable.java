/*
 * Runnable that hides the async_status layout and clears the view controller's busy state. It
 * reaches the activity through the AsyncStatusCallback it was built with, doing the same view work
 * as that callback's posted task.
 */
package app.dialog;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.belviren.NasNavigator.R;

public final class HideAsyncStatusRunnable implements Runnable {
    public final AsyncStatusCallback owner;

    public HideAsyncStatusRunnable(AsyncStatusCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Must run on the thread that owns the activity's views, as findViewById and setVisibility
        // touch them.
        ConstraintLayout layout = owner.activity.findViewById(R.id.async_status);
        layout.setVisibility(View.GONE);
        owner.activity.viewController.setBusy(false);
    }
}
