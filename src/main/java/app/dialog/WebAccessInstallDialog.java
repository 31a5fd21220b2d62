package app.dialog;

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
        s3.b_2 builder = new s3.b_2(activity);
        // The dialog has no title, only the install message.
        builder.a.f = activity.getResources()
                .getString(R.string.text_install_dialog_webaxs);
        builder.g(activity.getResources()
                        .getString(R.string.dialog_positive_button_install_webaxs),
                new InstallClickHandler(2, this));
        builder.f(activity.getResources()
                        .getString(R.string.dialog_negative_button_install_webaxs),
                new DialogClickHandler(2, this));
        // A back or outside cancel goes to InstallCancelListener, which restarts detection.
        builder.a.l = new InstallCancelListener(this);
        builder.a();
        builder.e();
    }

    public WebAccessInstallDialog(NasNavigatorActivity nasNavigatorActivity) {
        this.activity = nasNavigatorActivity;
    }

}
