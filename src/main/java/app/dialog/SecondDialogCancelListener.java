/*
 * Reports a cancelled dialog to the owner's setup listener as result -1, the same as
 * DialogCancelListener. The listener is cast to the setup result type and skipped when null.
 */
package app.dialog;

import android.content.DialogInterface;

import nas.settings.NasPreferenceFragment;

/**
 * ダイアログをキャンセルした時のコールバック。
 */
public final class SecondDialogCancelListener implements DialogInterface.OnCancelListener {
    public final LocalNaviSetup.DialogOwner owner;

    public SecondDialogCancelListener(LocalNaviSetup.DialogOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (owner.setup.listener != null) {
            ((NasPreferenceFragment.NaviSetupResultListener) owner.setup.listener).onResult(-1);
        }
    }
}
