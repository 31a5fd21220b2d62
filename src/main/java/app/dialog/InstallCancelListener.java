/*
 * Cancel handler for the WebAccess install dialog: when that dialog is dismissed without a button
 * press, it logs the cancel and makes the dialog's activity run its Wi-Fi check and detection
 * again.
 */
package app.dialog;

import android.content.DialogInterface;
import android.util.Log;

public final class InstallCancelListener implements DialogInterface.OnCancelListener {
    public InstallCancelListener(WebAccessInstallDialog webAccessInstallDialog) {
        installDialog = webAccessInstallDialog;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        WebAccessInstallDialog webAccessInstallDialog = installDialog;
        Log.d("NasNavigatorActivity", "Install cancel");
        webAccessInstallDialog.activity.checkWifiAndDetect();
    }

    public final WebAccessInstallDialog installDialog;
}
