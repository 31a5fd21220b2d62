/*
 * Dialog click listener that does nothing, so pressing its button only closes the dialog.
 */
package jp.co.belviren.NasNavigator;

import android.content.DialogInterface;

public final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
