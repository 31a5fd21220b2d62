/*
 * Runs the initial setting-navigator check for a NAS in three stages. A main-thread start shows a
 * non-cancelable spinner dialog. A worker checks the password, reads web access status and probes
 * UPnP. A main-thread finish picks a dialog from the UPnP result. PostToMainRunnable posts
 * PreExecuteRunnable, which calls onPreExecute and starts WorkRunnable; WorkRunnable stores the
 * UPnP code in resultCode and posts PostExecuteRunnable with the local web access result. The
 * static sLock permit and the four static name lists are shared by all instances.
 */
package app.nas.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.concurrent.Semaphore;

import jp.co.belviren.NasNavigator.NasNavigatorActivity;
import jp.co.belviren.NasNavigator.R;

import app.data.WebaxsSetup;
import app.data.WebaxsWorker;
import app.dialog.CancelListener;
import app.dialog.CancelListener2;
import app.dialog.ConnectionErrorClickListener;
import app.dialog.NasProbe;
import app.dialog.NasSettings;
import app.dialog.SetSettingNaviTask;
import app.dialog.SettingNaviErrorListener;
import app.dialog.SettingNaviInitOld;
import app.dialog.UpnpOkListener;
import app.http2.OldUiWebaxsSettings;
import app.http2.PasswordConfirmTask;
import app.http2.SharedFolderTask;
import app.http2.WebaxsFolderTask;

import nas.settings.NasPreferenceFragment;

public final class SetNaviInitTask {

    /**
     * Single permit, taken in onPreExecute and released in onPostExecute or when onPreExecute
     * throws.
     */
    public static final Semaphore sLock = new Semaphore(1);

    /**
     * Filled from NasNavigatorActivity on first construction, or from resource arrays when that
     * copy is null or empty. Being static, the lists stay across instances.
     */
    public static String[] nasNameList1 = null;
    public static String[] nasNameList2 = null;
    public static String[] tsNameList1 = null;
    public static String[] tsNameList2 = null;

    /**
     * Written by the worker from checkUpnp. It is 1 when the probe passed, 0 when lastError is
     * upnp_NoGateway or upnp_ForwardFail, or the raw code when that is below -1.
     */
    public int resultCode;                     // UPNPポート開放結果

    /*
     * 非同期処理時の外部連携
     */
    public interface SetupCallback {}
    /**
     * onPreExecute casts this to SettingNaviInitOld.DialogHost as well, so any non-null value must
     * be that type.
     */
    public SetupCallback callback = null;

    public final NasSettings host;             // 接続先ホスト情報

    /**
     * Passed to WebaxsSetup by the worker when UPnP is not usable.
     */
    public final String portNumberLabel;

    public final void onPostExecute(Boolean useUpnpBool) {
        Log.d("SetNaviInitTaskNewUI", "onPostExecute");

        if (callback != null) {
            // The worker posts null whenever UPnP passed, and null counts as false here.
            boolean useUpnpNas = useUpnpBool != null ? useUpnpBool.booleanValue() : false;
            // callback must be a SettingNaviInitOld.DialogHost; any other SetupCallback fails
            // here with a ClassCastException.
            SettingNaviInitOld.DialogHost taskCallback = (SettingNaviInitOld.DialogHost) callback;
            int result = resultCode;
            SettingNaviInitOld settingNavi = taskCallback.outer;
            Context context = taskCallback.activity;
            MaterialAlertDialogBuilder builder;
            DialogInterface.OnCancelListener listener;
            // Example: resultCode 1 notifies the listener and closes the spinner; -3 shows the
            // timeout dialog; 0 shows the upnpNG or the general failure dialog depending on
            // useUpnpNas.
            if (result != -1 && result != 0) {
                if (result == 1) {
                    NasProbe.Listener resultListener = settingNavi.listener;
                    // The progress dialog is dismissed after the listener, if any, has been told.
                    if (resultListener != null) {
                        ((NasPreferenceFragment.NaviSetupResultListener) resultListener).onResult(1);
                    }
                    taskCallback.dialog.dismiss();
                } else {
                    // タイムアウト
                    taskCallback.dialog.dismiss();
                    builder = new MaterialAlertDialogBuilder(context);
                    String title = context.getString(R.string.text_setnavi_fail_title);
                    builder.setTitle(title);
                    builder.setMessage(context.getString(R.string.ipset_result_fail_timeout));
                    builder.setPositiveButton(context.getString(R.string.text_ok), new ConnectionErrorClickListener(taskCallback));
                    listener = new CancelListener2(taskCallback);
                    builder.setOnCancelListener(listener);
                    builder.create().show();
                }
            } else {
                taskCallback.dialog.dismiss();
                Log.d("SettingNaviInitOldUI", "unuse upnp");
                builder = new MaterialAlertDialogBuilder(context);
                // True only when the worker's setupLocalWebaxs returned true; that case uses
                // UpnpOkListener, the other SettingNaviErrorListener and CancelListener.
                if (useUpnpNas) {
                    builder.setTitle(context.getString(R.string.text_upnpNG_dialog_title));
                    builder.setMessage(context.getString(R.string.text_upnpNG_dialog_message));
                    builder.setPositiveButton(context.getString(R.string.text_ok), new UpnpOkListener(taskCallback));
                    listener = new CancelListener2(taskCallback);
                } else {
                    builder.setTitle(context.getString(R.string.text_setnavi_fail_title));
                    builder.setMessage(String.format(context.getString(R.string.text_setnavi_fail),
                            context.getString(R.string.menu_settingnavi)));
                    builder.setPositiveButton(context.getString(R.string.text_ok), new SettingNaviErrorListener(taskCallback));
                    listener = new CancelListener(taskCallback);
                }
                builder.setOnCancelListener(listener);
                builder.create().show();
            }
            // Reset on every branch once a callback exists, undoing the true set in onPreExecute.
            settingNavi.connected = false;
        }

        // The callback is dropped and the permit released even when callback was null.
        callback = null;
        sLock.release();
    }

    public final void onPreExecute() {
        // The permit result is ignored; the spinner is shown either way.
        sLock.tryAcquire();

        SetupCallback setupCallback = callback;
        if (setupCallback != null) {
            SettingNaviInitOld.DialogHost taskCallback = (SettingNaviInitOld.DialogHost) setupCallback;
            // Stays true until onPostExecute, or the error path in PreExecuteRunnable, sets it
            // back to false.
            taskCallback.outer.connected = true;
            Activity activity = taskCallback.activity;
            View view = activity.getLayoutInflater().inflate(R.layout.spinner_dialog, null);
            ((TextView) view.findViewById(R.id.wait_message_text))
                    .setText(activity.getString(R.string.progress_message_confirm));
            (taskCallback.dialog = new Dialog(activity, R.style.RoundedCornersDialog)).setContentView(view);
            // Not cancelable by the user; each branch of onPostExecute dismisses it.
            taskCallback.dialog.setCancelable(false);
            taskCallback.dialog.show();
        }
    }

    //コンストラクタ
    public SetNaviInitTask(androidx.fragment.app.FragmentActivity asyncParWiFi, NasSettings host) {

        this.host = host;

        portNumberLabel = asyncParWiFi.getString(R.string.preference_useDNS_port_number);

        // Copies only while the static list is still null, so later constructions keep the first
        // copy.
        if (nasNameList1 == null) {
            nasNameList1 = NasNavigatorActivity.nasNameLs1;
            nasNameList2 = NasNavigatorActivity.nasNameLs2;
            tsNameList1 = NasNavigatorActivity.nasNameTs1;
            tsNameList2 = NasNavigatorActivity.nasNameTs2;
        }
        // Falls back to bundled resource arrays when the activity's list is null or has no
        // entries.
        if ((nasNameList1 == null) || (nasNameList1.length == 0)) {
            Log.e("SetNaviInitTaskNewUI", "NasNavigatorActivity list is empty");
            nasNameList1 = asyncParWiFi.getResources().getStringArray(R.array.nasname_ls_list1);
            nasNameList2 = asyncParWiFi.getResources().getStringArray(R.array.nasname_ls_list2);
            tsNameList1 = asyncParWiFi.getResources().getStringArray(R.array.nasname_ts_list1);
            tsNameList2 = asyncParWiFi.getResources().getStringArray(R.array.nasname_ts_list2);
        }
    }

    public final class PostToMainRunnable implements Runnable {
        public final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Lets the static runnables reach this task through target.owner.
         */
        public final SetNaviInitTask owner = SetNaviInitTask.this;

        @Override
        public final void run() {
            handler.post(new PreExecuteRunnable(this));
        }
    }

    /**
     * Main thread: onPreExecute, then the work on a new thread.
     */
    public static final class PreExecuteRunnable implements Runnable {
        public final PostToMainRunnable target;

        public PreExecuteRunnable(PostToMainRunnable target) {
            this.target = target;
        }

        @Override
        public final void run() {
                SetNaviInitTask task = target.owner;
                try {
                    task.onPreExecute();
                } catch (Exception ex) {
                    Log.e("SetNaviInitTaskNewUI", "onPreExecute Error: ", ex);
                    // The error path casts callback to DialogHost and its listener to
                    // NaviSetupResultListener, reports 0, then drops the callback and frees the
                    // permit.
                    NasProbe probe = ((SettingNaviInitOld.DialogHost) task.callback).outer;
                    probe.connected = false;
                    ((NasPreferenceFragment.NaviSetupResultListener) probe.listener).onResult(0);
                    task.callback = null;
                    SetNaviInitTask.sLock.release();
                }

                // Started after the catch too, so the worker runs even when onPreExecute failed.
                new Thread(new WorkRunnable(target)).start();
        }
    }

    /**
     * Worker thread: the password check, the UPnP probe and, without UPnP, the local web access.
     */
    public static final class WorkRunnable implements Runnable {
        public final PostToMainRunnable target;

        public WorkRunnable(PostToMainRunnable target) {
            this.target = target;
        }

        @Override
        public final void run() {
    SetNaviInitTask setNaviInitTask = target.owner;
    NasSettings host = setNaviInitTask.host;
    // Uses the static name lists, which the constructor has filled.
    new PasswordConfirmTask(host, host.userName, host.nickname, SetNaviInitTask.nasNameList1, SetNaviInitTask.nasNameList2, SetNaviInitTask.tsNameList1, SetNaviInitTask.tsNameList2).checkPassword();
    SetSettingNaviTask setSettingNaviTask = new SetSettingNaviTask(host);
    NasSettings naviSettings = setSettingNaviTask.session;
    // WebaxsWorker gets NasNavigatorActivity's arrays directly, not the copies or resource
    // fallbacks held in this class.
    new WebaxsWorker(naviSettings, naviSettings.userName, naviSettings.nickname, NasNavigatorActivity.nasNameLs1, NasNavigatorActivity.nasNameLs2, NasNavigatorActivity.nasNameTs1, NasNavigatorActivity.nasNameTs2).getStatus();
    OldUiWebaxsSettings upnpCheckTask = new OldUiWebaxsSettings(naviSettings);
    int upnpCode = upnpCheckTask.checkUpnp();
    int upnpResult = 1;
    // lastError is dereferenced here, so it must be non-null after checkUpnp. Example: code 0 with
    // upnp_NoGateway gives 0; code 0 with any other error text gives 1; code -2 is kept as -2.
    if (upnpCode >= -1) {
        if (upnpCheckTask.lastError.equals("upnp_NoGateway") || upnpCheckTask.lastError.equals("upnp_ForwardFail")) {
            upnpResult = 0;
        }
    } else {
        upnpResult = upnpCode;
    }
    // Set before the finish step is posted, since onPostExecute reads it.
    setNaviInitTask.resultCode = upnpResult;
    Object setupResult = null;
    // Only when UPnP is not usable: the shared folder is made, web access is enabled on it if that
    // worked, and the local web access setup's boolean becomes the result.
    if (upnpResult == 0 || upnpResult == -1) {
        Log.d("SetNaviInitTaskNewUI", "unuse upnp");
        boolean sharedFolderResult = new SharedFolderTask(host).execute();
        Log.d("SetNaviInitTaskNewUI", "sharedFolder result: " + sharedFolderResult);
        if (sharedFolderResult) {
            Log.d("SetNaviInitTaskNewUI", "sharedFolder webaxs result: " + new WebaxsFolderTask(host, false).execute());
        }
        // Uses the settings' ipAddress as the address argument.
        setupResult = new WebaxsSetup(host, setNaviInitTask.portNumberLabel, host.ipAddress).setupLocalWebaxs();
    }
    target.handler.post(new PostExecuteRunnable(target, setupResult));
    return;
        }
    }

    /**
     * Main thread: hands the work's result to onPostExecute.
     */
    public static final class PostExecuteRunnable implements Runnable {
        public final PostToMainRunnable target;
        public final Object result;

        public PostExecuteRunnable(PostToMainRunnable target, Object result) {
            this.target = target;
            this.result = result;
        }

        @Override
        public final void run() {
            // A null result stays a null Boolean through the cast, and onPostExecute treats it as
            // false.
            target.owner.onPostExecute((Boolean) result);
        }
    }
}
