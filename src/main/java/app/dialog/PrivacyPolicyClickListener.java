package app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertController;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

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
        // On success this returns true. If no browser is found, a dialog is shown and it returns
        // false.
        Uri parse = Uri.parse(fragment.o().getString(R.string.privacy_url));
        Log.d("SettingsActivity", "help url : " + parse);
        Intent intent = new Intent("android.intent.action.VIEW", parse);
        boolean opened = true;
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            s3.b_2 builder = new s3.b_2(activity);
            String string = fragment.o().getString(R.string.dialog_title_need_app);
            AlertController.AlertParams params = builder.a;
            params.d = string;
            String string2 = fragment.o().getString(R.string.dialog_message_browser_not_found);
            params.f = string2;
            builder.g(fragment.o().getString(R.string.dialog_positive_button_browser_not_found), null);
            builder.a().show();
            opened = false;
        }
        return opened;
    }
}
