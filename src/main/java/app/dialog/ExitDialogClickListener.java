/*
 * Dialog button handler that, whichever button was pressed, asks the held NasNavigatorActivity to
 * start detection through startDetectIfIdle.
 */
package app.dialog;

import android.content.DialogInterface;

import jp.co.belviren.NasNavigator.NasNavigatorActivity;

public final class ExitDialogClickListener implements DialogInterface.OnClickListener {
    public final NasNavigatorActivity activity;

    public ExitDialogClickListener(NasNavigatorActivity nasNavigatorActivity) {
        activity = nasNavigatorActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        activity.startDetectIfIdle();
    }
}
