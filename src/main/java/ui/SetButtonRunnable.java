/*
 * Runs a background step picked by type. Type 3 fetches the NAS's web access settings for the
 * fragment's NAS, then moves to the UI thread and hands that result to a WebAccessCheckTask.
 */
package ui;

import android.app.Activity;

import java.util.HashMap;

import app.data.WebaxsSettings;
import nas.settings.NasPreferenceFragment;
import nas.settings.WebAccessCheckTask;

/**
 * Background step of the NAS menu's "open": type 3 fetches the NAS's web access settings, then
 * hands the result (null when the NAS did not answer) to WebAccessCheckTask on the UI thread.
 */
public final class SetButtonRunnable implements Runnable {
    public final Object owner;
    public final int type;
    public final Activity activity;

    public SetButtonRunnable(Object owner, int type, Activity activity) {
        this.owner = owner;
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (type) {
            case 3:
                NasPreferenceFragment fragment = (NasPreferenceFragment) owner;
                // fetchSettings runs on whichever thread calls run; only the handoff below moves
                // to the UI thread.
                HashMap result = new WebaxsSettings(fragment.nasInfo).fetchSettings();
                // runOnUiThread runs the task at once when already on the UI thread, otherwise it
                // queues it.
                activity.runOnUiThread(new WebAccessCheckTask(fragment, result, activity));
                return;
            // Any other type does nothing.
            default:
                return;
        }
    }
}
