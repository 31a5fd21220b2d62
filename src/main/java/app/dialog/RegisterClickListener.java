/*
 * Handles the register button of the save-password prompt. It closes the admin input dialog and
 * opens a PasswordAuthDialog with the MAC address and NAS info of that dialog and the name and
 * password the listener holds.
 */
package app.dialog;

import android.content.DialogInterface;
import android.util.Log;

/**
 * [登録する] in the register prompt: ticks "save password", then logs in again with the typed
 * values (save on, delete off).
 */
public final class RegisterClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final AdminUserInputDialog.PasswordSubmitListener listener;

    public RegisterClickListener(int kind, AdminUserInputDialog.PasswordSubmitListener listener) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Log.d("AdminUserInputDialog", "check");
        // Ticking the box first makes the two isChecked reads below give save true and delete
        // false.
        listener.saveCheckBox.setChecked(true);
        AdminUserInputDialog outer = listener.outer;
        outer.dismiss();
        PasswordAuthDialog.newInstance(outer.macAddress, outer.nasInfo, listener.userName, listener.password, listener.saveCheckBox.isChecked(), !listener.saveCheckBox.isChecked()).show(outer.getParentFragmentManager(), "NasNavigatorActivity");
    }
}
