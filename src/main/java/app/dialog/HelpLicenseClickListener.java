/*
 * Settings preference click handler with two modes chosen by type: 0 opens the help page in a
 * browser, and any other value opens the open-source license list. The help mode returns false
 * when starting the browser throws, after showing a dialog saying a browser is needed; the license
 * mode always returns true.
 */
package app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import jp.co.belviren.NasNavigator.R;
import jp.co.belviren.NasNavigator.SettingsActivity;

public final class HelpLicenseClickListener implements Preference.OnPreferenceClickListener {
    public final int type;
    public final SettingsActivity.SettingsFragment fragment;
    public final Activity activity;

    /**
     * The activity launches the intents and hosts the fallback dialog, while the fragment supplies
     * the strings.
     */
    public HelpLicenseClickListener(SettingsActivity.SettingsFragment settingsFragment, FragmentActivity activity, int type) {
        this.type = type;
        this.fragment = settingsFragment;
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (type) {
            case 0:
                // The help_url resource is formatted with SettingsActivity.getHelpUrlArgument() as
                // its argument before parsing.
                Uri parse = Uri.parse(fragment.getResources().getString(R.string.help_url, SettingsActivity.getHelpUrlArgument()));
                Intent intent = new Intent("android.intent.action.VIEW", parse);
                Log.d("SettingsActivity", "help url : " + parse);
                try {
                    activity.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    String string = fragment.getResources().getString(R.string.dialog_title_need_app);
                    builder.setTitle(string);
                    String string2 = fragment.getResources().getString(R.string.dialog_message_browser_not_found);
                    builder.setMessage(string2);
                    builder.setPositiveButton(fragment.getResources().getString(R.string.dialog_positive_button_browser_not_found), null);
                    builder.create().show();
                    return false;
                }
            default:
                // The title is set after startActivity is called. It therefore relies on the
                // activity reading it later, when it is created.
                activity.startActivity(new Intent(activity.getApplicationContext(), OssLicensesMenuActivity.class));
                String string3 = fragment.getString(R.string.settings_oss_list_title);
                OssLicensesMenuActivity.setActivityTitle(string3);
                return true;
        }
    }
}
