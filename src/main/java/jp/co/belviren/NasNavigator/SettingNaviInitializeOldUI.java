/*
 * Runs the old-API NAS check through SettingNaviInitializeOldUITask, showing a spinner while it
 * runs and mapping the task's integer BackState to dialogs and RETURN_ codes. Its lifecycle
 * matches the new-UI variant: asyncStart builds and executes the task, the start callback sets
 * mIsNaviSetting, and the finish or cancel callback clears it. BackState 1 goes to the wizard. -1
 * and 0 show either a UPnP dialog leading to web access or a generic failure dialog. Any other
 * value shows a failure logged as a connection error. Only the UPnP value and account name come
 * from the task; the initialized flag and both lists are fixed.
 */
package jp.co.belviren.NasNavigator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.belviren.NasNavigator.util.SettingNaviInitializeOldUITask;

public class SettingNaviInitializeOldUI extends SettingNaviInitialize {
    private static final String TAG = "SettingNaviInitOldUI";

    private SettingNaviInitializeOldUITask mAsyncNaviSettingTask;

    @Override
    public boolean cancel() {
        // Returns false unless the task has signalled its start and not yet finished or been
        // cancelled.
        if(!mIsNaviSetting){
           return false;
        }else{
            mAsyncNaviSettingTask.cancel();
            return true;
        }
    }

    @Override
    public boolean asyncStart(final Activity activity, final NasInfo nas) {
        boolean result = true;
        try{
            // 初期化処理を実行(実行中は２回目以降は送信しない)
            if(!mIsNaviSetting) {
                // 初期化タスクを生成
                mAsyncNaviSettingTask = new SettingNaviInitializeOldUITask(activity,nas);
                // 通信終了後の処理を設定
                mAsyncNaviSettingTask.setListener(new onFinishInitializeNewUI(activity));

                //初期化処理送信
                mAsyncNaviSettingTask.execute();
                result = true;
            }else{
                result = false;
                Log.d(TAG, "already Setting..");
            }
        }catch (Exception ex) {
            // Exceptions while building or executing the task are logged and reported as false.
            result = false;
            Log.e(TAG,ex.toString());
        }
        return result;
    }

    @Override
    public void setOnReturnedListener(OnReturnedListener listener) {
        mOnReturnedListener = listener;
        if (listener == null) {
            Log.d(TAG, "listener == null");
            // Clearing the listener also removes the task's listener; this requires asyncStart to
            // have created the task.
            mAsyncNaviSettingTask.setListener(null);
        }
    }

    //getter
    @Override
    public int getUpnpUsable(){
        // Delegates to the task created by the latest asyncStart.
        return mAsyncNaviSettingTask.getUpnpUsable();
    }

    @Override
    public String getAccountName() {
        return mAsyncNaviSettingTask.getAccountName();
    }

    @Override
    public boolean getIsNasInitialized(){
        // The old-UI check gathers no initialization state, so the wizard always receives
        // INIT_FLAG false.
        return false;
    }

    @Override
    public ArrayList<String> getUserList(){
        // Both lists are null here; the activity puts them into the wizard intent as they are.
        return null;
    }

    @Override
    public ArrayList<String> getShareList(){
        return null;
    }

    private class onFinishInitializeNewUI implements SettingNaviInitializeOldUITask.SettingNaviInitializeOldUITaskListener{

        private final Activity mActivity;
        private Dialog mProgressDialog;

        onFinishInitializeNewUI(Activity activity){
            mActivity = activity;
        }

        @Override
        public void onSettingNaviInitializeOldUIStart() {
            // Set only when the task starts, which is what makes cancel() return true.
            mIsNaviSetting = true;
            LayoutInflater layoutInflater = ((Activity) mActivity).getLayoutInflater();
            View contentView = layoutInflater.inflate(R.layout.spinner_dialog, null);
            TextView waitMessage = (TextView) contentView.findViewById(R.id.wait_message_text);
            waitMessage.setText(mActivity.getString(R.string.progress_message_confirm));
            mProgressDialog = new Dialog(mActivity, R.style.Theme_SpinnerDialog);
            mProgressDialog.setContentView(contentView);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        public void onSettingNaviInitializeOldUIFinish(int BackState, boolean upnpNG) {
            mProgressDialog.dismiss();
            // -1 and 0 are handled alike; upnpNG then picks the dialog, so, for example, BackState
            // 0 with upnpNG true shows the UPnP dialog.
            if(BackState == -1 || BackState == 0) {
                Log.d(TAG, "unuse upnp");
                if (upnpNG) {
                    new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_DARK)
                            .setTitle(mActivity.getString(R.string.text_upnpNG_dialog_title))
                            .setMessage(mActivity.getString(R.string.text_upnpNG_dialog_message))
                            .setPositiveButton(mActivity.getString(R.string.text_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.d(TAG, "upnpNG WebAccess Open");
                                            // OK here leads to web access instead of finishing,
                                            // unlike the other failure dialogs.
                                            if(mOnReturnedListener != null) mOnReturnedListener.onReturned(SettingNaviInitialize.RETURN_OPEN_WEBACCESS);
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if(mOnReturnedListener != null) mOnReturnedListener.onReturned(SettingNaviInitialize.RETURN_CANCEL);
                                }
                            })
                            .create()
                            .show();
                } else {
                    new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_DARK)
                            .setTitle(mActivity.getString(R.string.text_setnavi_fail_title))
                            .setMessage(String.format(mActivity.getString(R.string.text_setnavi_fail), mActivity.getString(R.string.menu_settingnavi)))
                            .setPositiveButton(mActivity.getString(R.string.text_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.d(TAG,"setting navi error");
                                            if(mOnReturnedListener != null) mOnReturnedListener.onReturned(SettingNaviInitialize.RETURN_ERROR);
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if(mOnReturnedListener != null) mOnReturnedListener.onReturned(SettingNaviInitialize.RETURN_CANCEL);
                                }
                            })
                            .create()
                            .show();
                }
            }else if(BackState == 1){
                // BackState 1 is the only value that goes to the wizard, and it shows no dialog.
                if(mOnReturnedListener != null) mOnReturnedListener.onReturned(SettingNaviInitialize.RETURN_GOTO_SETTINGNAVI);
            }else{
                // Any other BackState, for example 2 or -2, ends up here.
                AlertDialog alert = new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_DARK)
                        .setTitle(mActivity.getString(R.string.text_setnavi_fail_title))
                        .setMessage(mActivity.getString(R.string.ipset_result_fail_timeout))
                        .setPositiveButton(mActivity.getString(R.string.text_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d(TAG,"connection error");
                                        if(mOnReturnedListener != null) mOnReturnedListener.onReturned(SettingNaviInitialize.RETURN_ERROR);
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if(mOnReturnedListener != null) mOnReturnedListener.onReturned(SettingNaviInitialize.RETURN_CANCEL);
                            }
                        })
                        .create();
                alert.show();
            }
            // Cleared once a dialog is shown, not when it is answered, so cancel() returns false
            // while a dialog is open.
            mIsNaviSetting = false;
        }

        @Override
        public void onSettingNaviInitializeOldUICancel() {
            mProgressDialog.dismiss();
            mIsNaviSetting = false;

            // Reports RETURN_CANCEL directly, with no dialog, and the activity finishes on it.
            mOnReturnedListener.onReturned(SettingNaviInitialize.RETURN_CANCEL);
        }
    }
}
