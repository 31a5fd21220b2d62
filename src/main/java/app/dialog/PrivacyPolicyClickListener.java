/*
 * Preference click handler that opens the privacy policy page from the privacy_url resource in a
 * browser. When starting the view intent throws, for instance because no app can handle it, it
 * shows a dialog saying a browser is needed and reports the click as not handled.
 */
package app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import jp.co.belviren.NasNavigator.R;
import jp.co.belviren.NasNavigator.SettingsActivity;

public final class PrivacyPolicyClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.SettingsFragment fragment;
    public final Activity activity;

    public PrivacyPolicyClickListener(SettingsActivity.SettingsFragment settingsFragment, FragmentActivity activity) {
        fragment = settingsFragment;
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Uri parse = Uri.parse(fragment.getResources().getString(R.string.privacy_url));
        Log.d("SettingsActivity", "help url : " + parse);
        Intent intent = new Intent("android.intent.action.VIEW", parse);
        // opened is cleared only in the catch block, so the method returns true exactly when
        // startActivity returned normally.
        boolean opened = true;
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            String string = fragment.getResources().getString(R.string.dialog_title_need_app);
            builder.setTitle(string);
            String string2 = fragment.getResources().getString(R.string.dialog_message_browser_not_found);
            builder.setMessage(string2);
            // The button has no listener, so pressing it only dismisses the dialog.
            builder.setPositiveButton(fragment.getResources().getString(R.string.dialog_positive_button_browser_not_found), null);
            builder.create().show();
            opened = false;
        }
        return opened;
    }
}
