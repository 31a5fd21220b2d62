/*
 * When the dialog is cancelled, reports -1 through the enclosing probe's listener, cast to
 * NaviSetupResultListener. The listener is read at cancel time, so one cleared meanwhile is not
 * called.
 */
package app.dialog;

import android.content.DialogInterface;

import nas.settings.NasPreferenceFragment;

public final class CancelListener2 implements DialogInterface.OnCancelListener {
    public final SettingNaviInitOld.DialogHost owner;

    public CancelListener2(SettingNaviInitOld.DialogHost dialogHost) {
        this.owner = dialogHost;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        NasProbe.Listener listener = this.owner.outer.listener;
        if (listener != null) {
            ((NasPreferenceFragment.NaviSetupResultListener) listener).onResult(-1);
        }
    }
}
