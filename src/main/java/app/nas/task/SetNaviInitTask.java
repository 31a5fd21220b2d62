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

import androidx.appcompat.app.AlertController;

import java.util.concurrent.Semaphore;

import jp.co.belviren.NasNavigator.NasNavigatorActivity;
import jp.co.belviren.NasNavigator.R;

import app.dialog.ConnectionErrorCancelListener;
import app.dialog.ConnectionErrorClickListener;
import app.dialog.NasSettings;
import app.dialog.SettingNaviErrorCancelListener;
import app.dialog.SettingNaviErrorListener;
import app.dialog.SettingNaviInitOld;
import app.dialog.SettingNaviInitRunner;
import app.dialog.UpnpCancelListener;
import app.dialog.UpnpOkListener;

import s3.AlertDialogBuilder;
import nas.settings.NasPreferenceFragment;

/**
 * Holds what the settings-navigation setup needs on both ends of its run: onPreExecute shows a
 * non-cancelable progress dialog and onPostExecute turns resultCode into a result callback or one
 * of several error dialogs.
 */
public final class SetNaviInitTask {

    /**
     * One permit shared by every instance; taken with tryAcquire in onPreExecute and given back in
     * onPostExecute, so a run never blocks waiting on it.
     */
    public static final Semaphore sLock = new Semaphore(1);

    /**
     * Static and filled once by the first constructor call; later instances reuse these arrays
     * instead of reading them again.
     */
    public static String[] nasNameList1 = null;
    public static String[] nasNameList2 = null;
    public static String[] tsNameList1 = null;
    public static String[] tsNameList2 = null;

    public int resultCode;                     // UPNPポート開放結果

    /*
     * 非同期処理時の外部連携
     */
    public interface SetupCallback {}
    public SetupCallback callback = null;

    public final NasSettings host;             // 接続先ホスト情報

    public final String portNumberLabel;

    /**
     * Runs on the main thread after the work ends. resultCode 1 is success, -1 and 0 mean UPnP
     * could not be used, and any other value is treated as a timeout.
     */
    public final void onPostExecute(Boolean useUpnpBool) {
        Log.d("SetNaviInitTaskNewUI", "onPostExecute");

        if (callback != null) {
            // A null result is read as false, so it gets the generic failure dialog, not the UPnP
            // one.
            boolean useUpnpNas = useUpnpBool != null ? useUpnpBool.booleanValue() : false;
            // callback must be a SettingNaviInitRunner.TaskCallback; any other SetupCallback fails
            // here with a ClassCastException.
            SettingNaviInitRunner.TaskCallback taskCallback = (SettingNaviInitRunner.TaskCallback) callback;
            int result = resultCode;
            SettingNaviInitOld settingNavi = taskCallback.settingNavi;
            Context context = taskCallback.activity;
            AlertDialogBuilder builder;
            DialogInterface.OnCancelListener listener;
            if (result != -1 && result != 0) {
                if (result == 1) {
                    SettingNaviInitOld.ResultListener resultListener = settingNavi.resultListener;
                    // With no result listener the progress dialog is left showing; it is dismissed
                    // only after the listener has been told.
                    if (resultListener != null) {
                        ((NasPreferenceFragment.SettingNaviResultListener) resultListener).onResult(1);
                        taskCallback.dialog.dismiss();
                    }
                } else {
                    // タイムアウト
                    taskCallback.dialog.dismiss();
                    builder = new AlertDialogBuilder(context);
                    String title = context.getString(R.string.text_setnavi_fail_title);
                    AlertController.AlertParams params = builder.params;
                    params.mTitle = title;
                    params.mMessage = context.getString(R.string.ipset_result_fail_timeout);
                    builder.setPositiveButton(context.getString(R.string.text_ok), new ConnectionErrorClickListener(taskCallback));
                    listener = new ConnectionErrorCancelListener(taskCallback);
                    builder.params.mOnCancelListener = listener;
                    builder.create().show();
                }
            } else {
                taskCallback.dialog.dismiss();
                Log.d("SettingNaviInitOldUI", "unuse upnp");
                builder = new AlertDialogBuilder(context);
                AlertController.AlertParams params = builder.params;
                if (useUpnpNas) {
                    params.mTitle = context.getString(R.string.text_upnpNG_dialog_title);
                    params.mMessage = context.getString(R.string.text_upnpNG_dialog_message);
                    builder.setPositiveButton(context.getString(R.string.text_ok), new UpnpOkListener(taskCallback));
                    listener = new UpnpCancelListener(taskCallback);
                } else {
                    params.mTitle = context.getString(R.string.text_setnavi_fail_title);
                    params.mMessage = String.format(context.getString(R.string.text_setnavi_fail),
                            context.getString(R.string.menu_settingnavi));
                    builder.setPositiveButton(context.getString(R.string.text_ok), new SettingNaviErrorListener(taskCallback));
                    listener = new SettingNaviErrorCancelListener(taskCallback);
                }
                builder.params.mOnCancelListener = listener;
                builder.create().show();
            }
            // Cleared on every path through the callback branch, so the runner can start again
            // whatever the result was.
            settingNavi.isRunning = false;
        }

        // Clearing the callback before releasing the permit stops a second onPostExecute from
        // showing dialogs again; release still happens when callback was already null.
        callback = null;
        sLock.release();
    }

    public final void onPreExecute() {
        // tryAcquire does not block; if the permit is already taken this run goes on anyway, and
        // the matching release can raise the permit count above one.
        sLock.tryAcquire();

        SetupCallback setupCallback = callback;
        if (setupCallback != null) {
            SettingNaviInitRunner.TaskCallback taskCallback = (SettingNaviInitRunner.TaskCallback) setupCallback;
            taskCallback.settingNavi.isRunning = true;
            Activity activity = taskCallback.activity;
            View view = activity.getLayoutInflater().inflate(R.layout.spinner_dialog, null);
            ((TextView) view.findViewById(R.id.wait_message_text))
                    .setText(activity.getString(R.string.progress_message_confirm));
            (taskCallback.dialog = new Dialog(activity, R.style.RoundedCornersDialog)).setContentView(view);
            // Not cancelable, so the progress dialog can only close through the dismiss calls in
            // onPostExecute.
            taskCallback.dialog.setCancelable(false);
            taskCallback.dialog.show();
        }
    }

    //コンストラクタ
    public SetNaviInitTask(androidx.fragment.app.u_2 asyncParWiFi, NasSettings host) {

        this.host = host;

        portNumberLabel = asyncParWiFi.getString(R.string.preference_useDNS_port_number);

        // Only the first instance copies the activity's lists; when the first list is null or
        // empty, the bundled string arrays below are used instead.
        if (nasNameList1 == null) {
            nasNameList1 = NasNavigatorActivity.nasNameLs1;
            nasNameList2 = NasNavigatorActivity.nasNameLs2;
            tsNameList1 = NasNavigatorActivity.nasNameTs1;
            tsNameList2 = NasNavigatorActivity.nasNameTs2;
        }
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

        @Override
        public final void run() {
            // Posts to the main looper, so whatever the posted work does runs on the UI thread
            // even when run() is called from a worker.
            handler.post(new androidx.activity.b_2(19, this));
        }
    }
}
