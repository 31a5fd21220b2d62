package app.dialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import jp.co.belviren.NasNavigator.NasNavigatorActivity;
import jp.co.belviren.NasNavigator.R;

public final class DirectIpErrorDialogRunnable implements Runnable {
    public final NasNavigatorActivity activity;

    public DirectIpErrorDialogRunnable(NasNavigatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // AlertDialog を生成
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        String errorMessage;
        // ipAddress must be non-null here, since equals is called on it.
        if (activity.ipAddress.equals("0.0.0.0")) {
            errorMessage = activity.getResources().getString(R.string.result_derect_not_ip);
        } else {
            errorMessage = activity.getResources().getString(R.string.result_derect_not_ip);
        }

        builder.setMessage(errorMessage); // メッセージを設定
        builder.setPositiveButton(activity.getResources().getString(R.string.text_ok), null);

        builder.create();
        builder.show();
    }
}
