package app.dialog;

import android.content.DialogInterface;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import jp.co.belviren.NasNavigator.R;
import app.nas.task.PasswordAuthTask;

/**
 * パスワード認証失敗時のコールバック。
 */
public final class PasswordAuthCallback2 implements PasswordAuthTask.Callback {
    /**
     * On failure, closes the progress dialog, then shows an error alert whose OK button reports
     * the failure.
     */
    public final NasSettings nasInfo;
    public final PasswordAuthDialog dialog;

    public PasswordAuthCallback2(PasswordAuthDialog dialog, NasSettings nasInfo) {
        this.dialog = dialog;
        this.nasInfo = nasInfo;
    }

    @Override
    public void onAuthFailed() {
        // The dialog stays until the alert's OK sends the result (a removed dialog has no
        // activity to send it through); with no activity, no alert is shown and no result is sent.
        var activity = dialog.getActivity();
        if (activity == null) {
            return;
        }

        var alert = new MaterialAlertDialogBuilder(activity);
        alert.setTitle(activity.getResources().getString(R.string.text_error));

        alert.setMessage(activity.getResources().getString(R.string.text_password_alert_response));
        var ok = activity.getResources().getString(R.string.text_ok);
        var listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 失敗コールバック呼び出し
                PasswordAuthDialog.sendAuthResult(PasswordAuthCallback2.this.dialog, false, nasInfo);
                PasswordAuthCallback2.this.dialog.dismiss();
            }
        };
        alert.setPositiveButton(ok, listener);

        alert.create().show();
    }
}
