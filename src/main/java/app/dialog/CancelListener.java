/*
 * Reports a cancelled setting-navigation init dialog as result -1 to the host's outer listener, if
 * one is set.
 */
package app.dialog;

import android.content.DialogInterface;

import nas.settings.NasPreferenceFragment;

/**
 * 設定ナビ初期化時のダイアログがキャンセルされた時の処理用
 */
public final class CancelListener implements DialogInterface.OnCancelListener {
    public final SettingNaviInitOld.DialogHost _host;

    public CancelListener(SettingNaviInitOld.DialogHost host) {
        _host = host;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        NasProbe.Listener listener = _host.outer.listener;
        // The listener is cast to NaviSetupResultListener, so any other Listener implementation
        // here throws ClassCastException.
        if (listener != null) {
            // キャンセル時は -1 を通知
            ((NasPreferenceFragment.NaviSetupResultListener) listener).onResult(-1);
        }
    }
}
