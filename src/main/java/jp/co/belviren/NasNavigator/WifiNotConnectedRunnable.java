/*
 * Shows the "not connected to Wi-Fi" notice on the given activity when run; it builds a Material
 * dialog with one OK button and shows it right away.
 */
package jp.co.belviren.NasNavigator;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Posted when reload is asked for without Wi-Fi: a notice that only its OK button closes.
 */
public final class WifiNotConnectedRunnable implements Runnable {
    public final NasNavigatorActivity target;

    public WifiNotConnectedRunnable(NasNavigatorActivity activity) {
        this.target = activity;
    }

    @Override
    public final void run() {
        NasNavigatorActivity activity = this.target;
        // Builds and shows a dialog, so run must execute on the main thread.
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity);
        String string = activity.getResources().getString(R.string.result_not_connect_wifi);
        dialogBuilder.setMessage(string);
        // A null listener gives an OK button that only dismisses the dialog.
        dialogBuilder.setPositiveButton(activity.getResources().getString(R.string.text_ok), null);
        // The dialog cannot be cancelled, so it can be dismissed only through its OK button.
        dialogBuilder.setCancelable(false);
        dialogBuilder.create().show();
        return;
    }
}
