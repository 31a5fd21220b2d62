/*
 * Holds the inputs for one account-making run (the NAS settings, user name, password, address, and
 * the secure and fallback flags) plus two progress labels read from string resources at
 * construction. The callback and authResult fields start null and are set by the caller. The inner
 * runnable hands its work to a main-looper Handler.
 */
package app.nas.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import jp.co.belviren.NasNavigator.R;

import app.dialog.AccountCheckTask;
import app.dialog.NasSettings;

public final class AccountMakeTask {

    public String accountName;  //アカウント名
    public String folderName;   //フォルダ名

    /*
     * 非同期処理時の外部連携
     */
    public SetupOldTask.SetupOldCallback callback = null;

    public AccountCheckTask.AccountTaskMarker authResult = null;

    public final NasSettings host; // ホスト
    public final String userName;   // ユーザー名
    public final String password;   // パスワード
    public final String nasAddress; // 接続先IP
    public final boolean useSecure; // SSL
    public final boolean useFallback; // フォールバック

    public final String accountMakeMsg;
    public final String folderMakeMsg;

    public AccountMakeTask(
            Activity activity,
            NasSettings host,
            String userName,
            String password,
            String nasAddress,
            boolean useSecure,
            boolean useFallback
    ) {
        this.host = host;
        this.userName = userName;
        this.password = password;
        this.nasAddress = nasAddress;
        this.useSecure = useSecure;
        this.useFallback = useFallback;
        // Both labels are resolved once here. The Activity is not stored, so it is only needed
        // during construction.
        accountMakeMsg = activity.getString(R.string.process_account_make_accountmake);
        folderMakeMsg = activity.getString(R.string.process_account_make_foldermake);

    }

    public final class AccountMakePostRunnable implements Runnable{
        /**
         * The handler is bound to the main looper, so whatever run() posts executes on the UI
         * thread whichever thread calls run().
         */
        public final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public final void run() {
            handler.post(new androidx.activity.g_2(14, this));
        }
    }
}
