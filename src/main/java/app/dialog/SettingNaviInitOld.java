/*
 * A NasProbe that starts a SetNaviInitTask on a new single-thread executor, with a DialogHost as
 * its callback, and answers most queries with fixed values. setListener stores the result listener
 * that the dialog listeners read, and clearing it detaches the running task's callback.
 * getUpnpUsable reads the task's result code, so tryConnect must have created a task first.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.nas.task.SetNaviInitTask;
import nas.settings.NasPreferenceFragment;

import java.util.ArrayList;
import java.util.concurrent.Executors;

public final class SettingNaviInitOld extends NasProbe {
    public SetNaviInitTask task;

    @Override
    public final boolean tryConnect(FragmentActivity activity, NasSettings nasSettings) {
        try {
            // If the inherited connected flag is set, nothing starts and false is returned.
            if (this.connected) {
                Log.d("SettingNaviInitOldUI", "already Setting..");
            } else {
                SetNaviInitTask newTask = new SetNaviInitTask(activity, nasSettings);
                this.task = newTask;
                newTask.callback = new DialogHost(activity);
                // Each successful call makes a new executor, and true is returned once the
                // runnable is submitted, before the task has run.
                Executors.newSingleThreadExecutor().submit(newTask.new PostToMainRunnable());
                return true;
            }
        } catch (Exception e) {
            // Failures while creating or submitting the task are logged and reported as false.
            Log.e("SettingNaviInitOldUI", e.toString());
        }
        return false;
    }

    @Override
    public final void cancel() {
    }

    @Override
    public final boolean isNasInitialized() {
        return false;
    }

    @Override
    public final int getUpnpUsable() {
        return this.task.resultCode;
    }

    @Override
    public final void setListener(NasPreferenceFragment.NaviSetupResultListener naviSetupResultListener) {
        this.listener = naviSetupResultListener;
        if (naviSetupResultListener == null) {
            Log.d("SettingNaviInitOldUI", "listener == null");
            // Clearing the callback stops the running task from reporting to a dialog that has
            // gone.
            if (this.task != null) {
                this.task.callback = null;
            }
        }
    }

    @Override
    public final ArrayList<String> getShareList() {
        return null;
    }

    @Override
    public final ArrayList<String> getUserList() {
        return null;
    }

    public final class DialogHost implements SetNaviInitTask.SetupCallback {
        // Enclosing probe, read by the dialog listeners.
        public final SettingNaviInitOld outer = SettingNaviInitOld.this;
        public Dialog dialog;
        public final Activity activity;

        public DialogHost(FragmentActivity activity) {
            this.activity = activity;
        }
    }
}
