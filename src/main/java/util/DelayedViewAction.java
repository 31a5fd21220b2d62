/*
 * Re-enables the view given at construction when run, undoing a disable done at tap time.
 */
package util;

import android.content.Context;
import android.view.View;

/**
 * Posted with a delay after a tap: enables the tapped view again.
 */
public final class DelayedViewAction implements Runnable {
    public final Context context;
    public final int type;
    public final View view;

    public DelayedViewAction(Context context, int type, View view) {
        this.context = context;
        this.type = type;
        this.view = view;
    }

    @Override
    public final void run() {
        view.setEnabled(true);
    }
}
