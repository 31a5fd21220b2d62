package app.nas.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import jp.co.belviren.NasNavigator.R;

import app.dialog.NasSettings;

/**
 * Inputs for turning local WebAccess on or off; enabled is the state asked for.
 */
public final class LocalWebAccessTask {

    /*
     * 非同期処理時の外部連携
     */
    public SetupOldTask.SetupOldCallback callback = null;

    public final NasSettings host;           // 接続先ホスト情報
    public final String portNumberLabel;
    public final boolean enabled;            // WebAccess
    public final String localWebAccessMsg; //ローカルWebAccess設定のステータス表示用

    public LocalWebAccessTask(
            Activity host,
            NasSettings nasSetting,
            boolean serviceIsEnabled)
    {
        this.host = nasSetting;
        // The port label is read from the same resource that SetNaviInitTask uses.
        portNumberLabel = host.getString(R.string.preference_useDNS_port_number);
        enabled = serviceIsEnabled;
        localWebAccessMsg = host.getString(R.string.process_local_webaccess_setup);
    }

    public final class LocalWebAccessPostRunnable implements Runnable{
        public final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public final void run() {
            // Posts to the main looper so the target runs on the UI thread.
            handler.post(new androidx.activity.b_2(22, this));
        }
    }
}
