/*
 * Holds the inputs for setting the NAS name: the settings, the new name, and three progress labels
 * (internet check, name check, name setup) read from resources at construction. A SetupOldCallback
 * and an ApplySettingsTask.ApplyCallback start null and are set by the caller. The inner runnable
 * posts its work through a main-looper Handler.
 */
package app.nas.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import jp.co.belviren.NasNavigator.R;

import app.dialog.ApplySettingsTask;
import app.dialog.NasSettings;

public final class NameSetupTask {

    /*
     * 非同期処理時の外部連携
     */
    public SetupOldTask.SetupOldCallback callback = null;
    public ApplySettingsTask.ApplyCallback nameCallback = null;

    public final NasSettings host; // ホスト
    public final String nasName; // 設定する名前

    public final String internetCheckMsg;   //インターネット接続性チェックのステータス表示用
    public final String nameCheckMsg;       //名前チェックのステータス表示用
    public final String nameSetupMsg;        //名前設定のステータス表示用

    public NameSetupTask(
            Activity host,
            NasSettings nas,
            String nasName
    ) {
        this.host = nas;
        this.nasName = nasName;
        internetCheckMsg = host.getString(R.string.process_baffalo_setup_internetcheck);
        nameCheckMsg = host.getString(R.string.process_baffalo_setup_baffalonamecheck);
        nameSetupMsg = host.getString(R.string.process_baffalo_setup_baffalonamesetup);
    }

    public final class NameSetupPostRunnable implements Runnable{
        public final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public final void run() {
            // Because the handler is tied to the main looper, the posted work runs on the UI
            // thread regardless of the caller's thread.
            handler.post(new androidx.activity.g_2(16, this));
        }
    }
}
