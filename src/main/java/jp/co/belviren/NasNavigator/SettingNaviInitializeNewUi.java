/*
 * Runs the new-API NAS check through SettingNaviInitializeNewUiTask and turns the task's callbacks
 * into dialogs and RETURN_ codes. asyncStart builds the task, attaches an onSettingInitializeNewUI
 * listener and executes it. The start callback sets mIsNaviSetting and shows a spinner; the finish
 * or cancel callback dismisses the spinner and clears the flag. On finish, an error shows a
 * failure dialog, an initialized NAS goes straight to RETURN_GOTO_SETTINGNAVI, and an
 * uninitialized one shows a dialog leading to RETURN_OPEN_WEBSETTING. The getters and
 * setOnReturnedListener(null) use the task, so asyncStart must run first.
 */
package jp.co.belviren.NasNavigator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.belviren.NasNavigator.util.SettingNaviInitializeNewUiTask;

public class SettingNaviInitializeNewUi extends SettingNaviInitialize {
    private static final String TAG = "SettingNaviInitNewUi";

    private SettingNaviInitializeNewUiTask mAsyncNaviSettingTask ;

    public boolean isRunning() {
        // Counts the task's own RUNNING status as well as mIsNaviSetting, so this can be true
        // while the flag is not yet set.
        if(mAsyncNaviSettingTask != null && mAsyncNaviSettingTask.getStatus() == AsyncTask.Status.RUNNING) {
            return true;
        }
        return mIsNaviSetting;
    }

    @Override
    public boolean cancel() {
        // mIsNaviSetting is true only between the task's start callback and its finish or cancel
        // callback. Outside that window cancel does nothing and returns false.
        if(mIsNaviSetting){
            mAsyncNaviSettingTask.cancel();
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean asyncStart(final Activity activity, final NasInfo nas) {
        boolean result = true;
        try{
            // 初期化処理を実行(実行中は２回目以降は送信しない)
            if(!mIsNaviSetting) {
                // 初期化タスクを生成
                mAsyncNaviSettingTask = new SettingNaviInitializeNewUiTask(activity,nas);
                // 通信終了後の処理を設定
                mAsyncNaviSettingTask.setListener(new onSettingInitializeNewUI(activity));

                //初期化処理送信
                mAsyncNaviSettingTask.execute();
                result = true;
            }else{
                result = false;
                Log.d(TAG, "already Setting..");
            }
        }catch (Exception ex) {
            // Any exception while building or executing the task is logged and reported as false
            // instead of being thrown.
            result = false;
            Log.e(TAG,ex.toString());
        }

        return result;
    }

    @Override
    public void setOnReturnedListener(OnReturnedListener listener) {
        mOnReturnedListener = listener;
        // Clearing the listener also removes the task's listener, so no spinner change or dialog
        // follows.
        if (listener == null) {
            Log.d(TAG, "listener == null");
            mAsyncNaviSettingTask.setListener(null);
        }
    }

    //getter
    @Override
    public int getUpnpUsable(){
        // Each getter reads from the most recently created task.
        return mAsyncNaviSettingTask.getUpnpUsable();
    }

    @Override
    public String getAccountName() {
        return mAsyncNaviSettingTask.getaccountName();
    }

    @Override
    public boolean getIsNasInitialized() {
        return mAsyncNaviSettingTask.getIsNasInitialized();
    }

    @Override
    public ArrayList<String> getUserList() {
        return mAsyncNaviSettingTask.getUserList();
    }

    @Override
    public ArrayList<String> getShareList() {
        return mAsyncNaviSettingTask.getShareList();
    }

    private class onSettingInitializeNewUI implements SettingNaviInitializeNewUiTask.SettingNaviInitializeNewUITaskListener{

        private final Activity mActivity;
        private Dialog mProgressDialog;

        onSettingInitializeNewUI(Activity activity){
            mActivity = activity;
        }

        @Override
        public void onSettingNaviInitializeNewUIStart() {
            // The flag is set here, not in asyncStart, so cancel() only takes effect once the task
            // has signalled its start.
            mIsNaviSetting = true;
            LayoutInflater layoutInflater = ((Activity) mActivity).getLayoutInflater();
            View contentView = layoutInflater.inflate(R.layout.spinner_dialog, null);
            TextView waitMessage = (TextView) contentView.findViewById(R.id.wait_message_text);
            waitMessage.setText(mActivity.getString(R.string.progress_message_confirm));
            mProgressDialog = new Dialog(mActivity, R.style.Theme_SpinnerDialog);
            mProgressDialog.setContentView(contentView);
            // Not cancellable, so the user cannot dismiss the spinner while the check runs.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        public void onSettingNaviInitializeNewUIFinish(boolean error, boolean initialize) {
            mProgressDialog.dismiss();
            // The error flag wins over initialize; for example, error true with initialize true
            // still shows the failure dialog.
            if(error){
                AlertDialog alert = new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_DARK)
                        .setTitle(mActivity.getString(R.string.text_setnavi_fail_title))
                        .setMessage(mActivity.getString(R.string.ipset_result_fail_timeout))
                        .setPositiveButton(mActivity.getString(R.string.text_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK reports RETURN_ERROR and dismissing the dialog
                                        // reports RETURN_CANCEL; the activity finishes on either.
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
            }else{
                // An initialized NAS goes to the wizard with no dialog.
                if(initialize){
                    if(mOnReturnedListener != null) mOnReturnedListener.onReturned(SettingNaviInitialize.RETURN_GOTO_SETTINGNAVI);
                }else{
                    // 初期設定未完了の場合
                    View dialogView;

                    LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    dialogView = inflater.inflate(R.layout.dialog_init_flag, null);

                    // The dialog's button reports RETURN_OPEN_WEBSETTING, which makes the activity
                    // open the NAS's web settings and finish with result 114.
                    AlertDialog alert = new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_DARK)
                            .setView(dialogView)
                            .setCancelable(false)
                            .setNegativeButton(mActivity.getString(R.string.text_init_flag_dialog_OK),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if(mOnReturnedListener != null) mOnReturnedListener.onReturned(SettingNaviInitialize.RETURN_OPEN_WEBSETTING);
                                        }
                                    })			.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if(mOnReturnedListener != null) mOnReturnedListener.onReturned(SettingNaviInitialize.RETURN_CANCEL);
                        }
                    })
                            .create();
                    alert.show();
                }
            }

            // Cleared as soon as a dialog is shown, not when it is answered, so cancel() returns
            // false while a result dialog is up.
            mIsNaviSetting = false;
        }

        @Override
        public void onSettingNaviInitializeNewUICancel() {
            mProgressDialog.dismiss();
            mIsNaviSetting = false;

            // Reports RETURN_CANCEL directly, with no dialog.
            mOnReturnedListener.onReturned(SettingNaviInitialize.RETURN_CANCEL);
        }
    }
}
