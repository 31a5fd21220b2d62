/*
 * Handles a dialog button click in one of two ways, chosen by the type fixed at construction. Type
 * 0 copies the text field into a preference's summary. Any other type stores the text as the
 * nickname in an IpSettingFragment's NAS settings, then asks that fragment to validate and save.
 */
package nas.settings;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.preference.Preference;

import com.google.android.material.textfield.TextInputEditText;

import app.dialog.NasSettings;

public final class NasDialogClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final Object target;
    public final EditText editText;

    public NasDialogClickListener(Object obj, EditText editText, int i) {
        this.type = i;
        this.target = obj;
        this.editText = editText;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int type = this.type;
        EditText editText = this.editText;
        Object obj = this.target;
        // The target and field must suit the type: type 0 needs a Preference and a
        // TextInputEditText, and other types need an IpSettingFragment, or the casts throw
        // ClassCastException.
        switch (type) {
            case 0:
                ((Preference) obj).setSummary(((TextInputEditText) editText).getText().toString());
                return;
            default:
                IpSettingFragment ipSettingFragment = (IpSettingFragment) obj;
                NasSettings nasSettings = ipSettingFragment._nasInfo;
                nasSettings.userName = "admin";
                nasSettings.nickname = editText.getText().toString();
                ipSettingFragment.validateAndSave();
                return;
        }
    }
}
