/*
 * On a click in the connection error dialog, logs the event and reports 0 through the enclosing
 * probe's listener, cast to NaviSetupResultListener.
 */
package app.dialog;

import android.content.DialogInterface;
import android.util.Log;

import nas.settings.NasPreferenceFragment;

public final class ConnectionErrorClickListener implements DialogInterface.OnClickListener {
    public final SettingNaviInitOld.DialogHost owner;

    public ConnectionErrorClickListener(SettingNaviInitOld.DialogHost dialogHost) {
        this.owner = dialogHost;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Log.d("SettingNaviInitOldUI", "connection error");
        // The listener is read at click time, so if setListener cleared it, nothing is reported.
        NasProbe.Listener listener = this.owner.outer.listener;
        if (listener != null) {
            ((NasPreferenceFragment.NaviSetupResultListener) listener).onResult(0);
        }
    }
}
