/*
 * Routes both the cancel and the button click of the update dialog to the activity's
 * checkWifiAndDetect, so the app moves on to NAS detection either way.
 */
package app.dialog;

import android.content.DialogInterface;
import android.util.Log;

import jp.co.belviren.NasNavigator.NasNavigatorActivity;

/**
 * The web access update dialog's "Later" button (kind 1) and its cancel (kind 0): like the install
 * dialog's, both go on to the Wi-Fi check and NAS detection.
 */
public final class UpdateDialogCancelListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
    public final int kind;
    public final NasNavigatorActivity activity;

    public UpdateDialogCancelListener(int kind, NasNavigatorActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        Log.d("NasNavigatorActivity", "Update cancel");
        activity.checkWifiAndDetect();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is not read, so every button using this listener continues the same way.
        Log.d("NasNavigatorActivity", "Update later");
        activity.checkWifiAndDetect();
    }
}
