package app.nas.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Semaphore;

import jp.co.belviren.NasNavigator.R;

import app.dialog.NasSettings;
import app.dialog.SetSettingNaviTask;

/**
 * Holds the older setup flow: name, folder, folder access and password, each with its own status
 * text read from resources when it is built.
 */
public final class SetupOldTask {
    /**
     * This permit is also taken and given back by AuthStepRunnable, so NewAuthTask runs share it
     * with this flow.
     */
    public static final Semaphore sLock = new Semaphore(1);

    /*
     * 非同期処理時の外部連携
     */
    public SetupOldCallback callback = null;
    public SetSettingNaviTask.SetSettingCallback nameCallback = null;

    //input data
    public final String nasName; // 設定する名前
    public final String folderName; // フォルダ名
    public final String accessName;

    public final NasSettings host; // ホスト

    public final String nameSetupOldMsg;           //名前設定のステータス表示用
    public final String folderMakeOldMsg;          //フォルダー作成のステータス表示用
    public final String folderAccessOldMsg;        //フォルダーへのアクセス設定のステータス表示用
    public final String passwordSetupOldMsg;       //ログインパスワード変更のステータス表示用

    public SetupOldTask(Activity host, String name, String folder, String access, NasSettings nasSetting)
    {
        nasName = name;
        folderName = folder;
        accessName = access;
        this.host = nasSetting;
        nameSetupOldMsg = host.getString(R.string.process_baffalo_setup_baffalonamesetup_old);
        folderMakeOldMsg = host.getString(R.string.process_baffalo_setup_foldermake_old);
        folderAccessOldMsg = host.getString(R.string.process_baffalo_setup_folderaccess_old);
        passwordSetupOldMsg = host.getString(R.string.process_baffalo_setup_passwordsetup_old);
    }

    public final class SetupOldPostRunnable implements Runnable{
        public final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public final void run() {
            handler.post(new androidx.activity.g_2(18, this));
        }
    }

    /**
     * Progress and outcome hooks for the setup tasks. The task code shown calls onStart and
     * onResult with null from the main thread, and calls onError when start or end fails.
     */
    public interface SetupOldCallback {
        void onResult(Integer statusCode);

        void onProgress(String message);

        void onError();

        void onCancel();

        void onFailure(String failureMessage);

        void onSuccess(String successMessage);

        void onStart();

        void onStep(String message);
    }

}
