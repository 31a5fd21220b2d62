/*
 * Reports result 3 to the setup listener reached through the dialog host when the UPnP warning is
 * confirmed.
 */
package app.dialog;

import android.content.DialogInterface;
import android.util.Log;

import nas.settings.NasPreferenceFragment;

/**
 * Confirming the "UPnP not usable" dialog reports 3 (open Web Access) to the fragment listener,
 * if one is set.
 */
public final class UpnpOkListener implements DialogInterface.OnClickListener {
    public final SettingNaviInitOld.DialogHost owner;

    public UpnpOkListener(SettingNaviInitOld.DialogHost dialogHost) {
        this.owner = dialogHost;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Log.d("SettingNaviInitOldUI", "upnpNG WebAccess Open");
        NasProbe.Listener listener = this.owner.outer.listener;
        // The listener is read at click time, and when it is null the click only logs.
        if (listener != null) {
            ((NasPreferenceFragment.NaviSetupResultListener) listener).onResult(3);
        }
    }
}
