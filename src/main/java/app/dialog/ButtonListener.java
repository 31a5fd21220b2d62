/*
 * Reports result 0 to the owner's setup listener when a dialog button is pressed, after casting it
 * to the setup result listener type; it does nothing when the listener is null.
 */
package app.dialog;

import android.content.DialogInterface;

import nas.settings.NasPreferenceFragment;

/**
 * ボタン押下時のリスナ。
 */
public final class ButtonListener implements DialogInterface.OnClickListener {
    public final LocalNaviSetup.DialogOwner owner;

    public ButtonListener(LocalNaviSetup.DialogOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (owner.setup.listener != null) {
            ((NasPreferenceFragment.NaviSetupResultListener) owner.setup.listener).onResult(0);
        }
    }
}
