/*
 * Any button on the setting-navigation error dialog reports result 0 to the host's outer listener,
 * if one is set. The which argument is ignored.
 */
package app.dialog;

import android.content.DialogInterface;
import android.util.Log;

import nas.settings.NasPreferenceFragment;

/**
 * 設定ナビ初期化エラー時のダイアログのボタン押下用
 */
public final class SettingNaviErrorListener implements DialogInterface.OnClickListener {
    public final SettingNaviInitOld.DialogHost _host;

    public SettingNaviErrorListener(SettingNaviInitOld.DialogHost host) {
        _host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Log.d("SettingNaviInitOldUI","setting navi error");
        NasProbe.Listener listener = _host.outer.listener;
        // The same cast as in CancelListener applies. Here 0 marks the error path, whereas -1 is
        // sent on cancel.
        if (listener != null) {
            // エラー時は 0 を通知
            ((NasPreferenceFragment.NaviSetupResultListener) listener).onResult(0);
        }
    }
}
