/*
 * Runnable that shows a dialog prompting the user to install WebAccess over the held activity. The
 * install button gets a DialogClickHandler of type 1 with the activity, the other button gets type
 * 2 with this object, and cancelling runs InstallCancelListener, which restarts the Wi-Fi check
 * and detection.
 */
package app.dialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import jp.co.belviren.NasNavigator.NasNavigatorActivity;
import jp.co.belviren.NasNavigator.R;

/**
 * WebAccessのインストールを促すダイアログを表示する
 *
 */
public final class WebAccessInstallDialog implements Runnable {
    public final NasNavigatorActivity activity;

    @Override
    public final void run() {
        // The builder is tied to the activity, so run() has to execute on that activity's UI
        // thread.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setMessage(activity.getResources()
                .getString(R.string.text_install_dialog_webaxs));
        // The install button opens the store page, as the update dialog's button does.
        builder.setPositiveButton(activity.getResources()
                        .getString(R.string.dialog_positive_button_install_webaxs),
                new DialogClickHandler(1, activity));
        builder.setNegativeButton(activity.getResources()
                        .getString(R.string.dialog_negative_button_install_webaxs),
                new DialogClickHandler(2, this));
        builder.setOnCancelListener(new InstallCancelListener(this));
        builder.create();
        builder.show();
    }

    public WebAccessInstallDialog(NasNavigatorActivity nasNavigatorActivity) {
        this.activity = nasNavigatorActivity;
    }

}
