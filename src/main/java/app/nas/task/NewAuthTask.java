/*
 * Holds the inputs for a password-authentication run (NAS settings, user name, password) and two
 * progress labels read at construction. NewAuthPostRunnable posts AuthStepRunnable step 0 to the
 * main looper, which starts the background work. AuthStepRunnable reaches this task's callback and
 * authResult through getTask(). nasName and folderPath are mutable fields with no initial value.
 */
package app.nas.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import jp.co.belviren.NasNavigator.R;

import app.dialog.AccountCheckTask;
import app.dialog.NasSettings;

public final class NewAuthTask {

    public String nasName;
    public String folderPath;

    /*
     * 非同期処理時の外部連携
     */
    public SetupOldTask.SetupOldCallback callback = null;

    public AccountCheckTask.AccountTaskMarker authResult = null;

    public final NasSettings host; // ホスト
    public final String userName;   // ユーザー名
    public final String password;   // パスワード

    public final String accountMakeMsg;     //アカウント作成待機のステータス表示用
    public final String folderMakeMsg;      //フォルダ作成待機のステータス表示用

    public NewAuthTask(
            Activity host,
            NasSettings nasSetting,
            String userName,
            String password)
    {
        this.host = nasSetting;
        this.userName = userName;
        this.password = password;
        accountMakeMsg = host.getString(R.string.process_password_authenticate_accountmake);
        folderMakeMsg = host.getString(R.string.process_password_authenticate_foldermake);

    }

    public final class NewAuthPostRunnable implements Runnable{
        public final Handler handler = new Handler(Looper.getMainLooper());

        /**
         * Package-private so AuthStepRunnable, given only this runnable, can reach the enclosing
         * task.
         */
        NewAuthTask getTask() {
            return NewAuthTask.this;
        }

        @Override
        public final void run() {
            handler.post(new AuthStepRunnable(this, 0));
        }
    }
}
