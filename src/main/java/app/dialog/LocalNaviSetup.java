/*
 * Runs the first Setting Navi step for a JSON-RPC NAS by handing the settings to a
 * SetNaviInitNewUiTask and exposing its results. tryConnect builds the task and gives it a
 * DialogOwner for the activity. It then calls onPreExecute on the calling thread and starts the
 * task's PostRunnable on a new thread. The getters read the task's upnpStatus, portalEnabled,
 * userNames and shareNames. setListener(null) also clears the task's callback, so its dialogs and
 * results no longer reach the fragment.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import app.nas.task.SetNaviInitNewUiTask;
import nas.settings.NasPreferenceFragment;

/**
 * Setting Navi's first step for a NAS with the JSON-RPC interface: runs SetNaviInitNewUiTask behind
 * a spinner and reports 1 (start the wizard), 2 (open the web settings), 0 (error) or -1 (cancel)
 * to the listener.
 */
public final class LocalNaviSetup extends NasProbe {
    private static final String TAG = "SettingNaviInitNewUi";

    /**
     * Created by tryConnect. The getters dereference it, so they must not be called before
     * tryConnect.
     */
    public SetNaviInitNewUiTask task;

    @Override
    public final boolean tryConnect(FragmentActivity activity, NasSettings nasSettings) {
        // Returns true once the worker has started, and false when connected is already set or
        // construction throws; nothing in this class sets connected.
        boolean result = true;
        try {
            // 初期化処理を実行(実行中は２回目以降は送信しない)
            if (!this.connected) {
                SetNaviInitNewUiTask newTask = new SetNaviInitNewUiTask(nasSettings);
                this.task = newTask;
                // The callback is set before onPreExecute and before the thread starts, so both
                // see the same DialogOwner.
                newTask.callback = new DialogOwner(activity);
                newTask.onPreExecute();
                // PostRunnable is an inner class of the task, so the thread works on this exact
                // task object.
                new Thread(newTask.new PostRunnable()).start();
                result = true;
            } else {
                result = false;
                Log.d(TAG, "already Setting..");
            }
        } catch (Exception ex) {
            result = false;
            Log.e(TAG, ex.toString());
        }
        return result;
    }

    /**
     * The worker has no point to stop at (the fragment calls this only once the result is in);
     * setListener(null) is what keeps a late result from showing anything.
     */
    @Override
    public final void cancel() {
    }

    @Override
    public final void setListener(NasPreferenceFragment.NaviSetupResultListener naviSetupResultListener) {
        this.listener = naviSetupResultListener;
        if (naviSetupResultListener == null) {
            Log.d(TAG, "listener == null");
            // Detaches the task's dialogs too, so a result that arrives later shows nothing.
            if (this.task != null) {
                this.task.callback = null;
            }
        }
    }

    //getter
    @Override
    public final int getUpnpUsable() {
        return this.task.upnpStatus;
    }

    @Override
    public final boolean isNasInitialized() {
        return this.task.portalEnabled;
    }

    @Override
    public final ArrayList<String> getUserList() {
        return this.task.userNames;
    }

    @Override
    public final ArrayList<String> getShareList() {
        return this.task.shareNames;
    }

    /**
     * The activity the dialogs show on and the progress dialog; the dialog listeners report
     * through setup.listener.
     */
    public final class DialogOwner {
        /**
         * Gives the task's dialog listeners a path back to this setup and its current listener.
         */
        public final LocalNaviSetup setup = LocalNaviSetup.this;
        public final Activity activity;
        public Dialog dialog;

        public DialogOwner(FragmentActivity activity) {
            this.activity = activity;
        }
    }
}
