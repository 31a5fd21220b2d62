/*
 * Hosts the settings screen. On first creation, onCreate places a SettingsFragment in the settings
 * container and sets the action bar title and up arrow. The fragment inflates the preference tree
 * from root_preferences, optionally starting at a nested screen. It then shows the version text
 * and attaches click listeners to the update-setting, help, privacy and open-source entries. Up
 * navigation pops the fragment back stack when it can, and the home menu item finishes the
 * activity.
 */
package jp.co.belviren.NasNavigator;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.dialog.HelpLicenseClickListener;
import app.dialog.PrivacyPolicyClickListener;

public class SettingsActivity extends AppCompatActivity {

    public static final int RESULT_NONE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // When the activity is recreated, the fragment manager restores the fragment itself, so
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.settings, new SettingsFragment());
            ft.commit();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.setting_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // popBackStackImmediate is true only when an entry was popped; otherwise the default up
        // handling runs.
        if (this.getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }
        return super.onSupportNavigateUp();
    }

    /**
     * Splits the version text at the en dash and keeps the first part, so "1.21–0.01" gives
     * "1.21".
     */
    public static String getHelpUrlArgument() {
        return "1.21\u20130.01".split("\u2013")[0];
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends androidx.preference.PreferenceFragmentCompat {
        public static final int DEFAULT_ORDER = 0;

        /**
         * Throws if the preference manager is still null. A rootKey that names anything other than
         * a PreferenceScreen is rejected.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            if (this.getPreferenceManager() == null) {
                throw new RuntimeException("This should be called after super.onCreate.");
            } else {
                // The whole tree is inflated on every call. With a rootKey, the nested screen
                // matching it becomes the shown root instead of the top screen.
                PreferenceScreen preferenceScreen = this.getPreferenceManager().inflateFromResource(this.requireContext(), R.xml.root_preferences, null);
                PreferenceScreen startPreferenceScreen = preferenceScreen;
                if (rootKey != null) {
                    Preference preference = preferenceScreen.findPreference(rootKey);

                    if (preference instanceof PreferenceScreen) {
                        startPreferenceScreen = (PreferenceScreen)preference;
                    } else {
                        throw new IllegalArgumentException("Preference object with key " + rootKey + " is not a PreferenceScreen");
                    }
                }

                this.setPreferenceScreen(startPreferenceScreen);
                //set version strings
                Preference version = findPreference("app_version");
                if (version != null) {
                    version.setSummary("1.21\u20130.01");
                }
                // リスナー設定
                Preference version_choose = this.getPreferenceScreen().findPreference("preference");
                Preference online_help = this.getPreferenceScreen().findPreference("online_help");
                Preference privacy_policy = this.getPreferenceScreen().findPreference("privacy_policy");
                Preference list_oss = this.getPreferenceScreen().findPreference("oss_list");
                FragmentActivity activity = getActivity();
                // Listeners are attached only if the fragment has an activity and all four entries
                // exist; if any one is missing, none of them gets a listener.
                if (activity != null && version_choose != null && online_help != null && privacy_policy != null && list_oss != null) {
                    version_choose.setOnPreferenceClickListener(new listener.PreferenceClickAction(4, activity));
                    // The help and open-source entries share HelpLicenseClickListener, told apart
                    // by the last argument, 0 or 1.
                    online_help.setOnPreferenceClickListener(new HelpLicenseClickListener(this, activity, 0));
                    privacy_policy.setOnPreferenceClickListener(new PrivacyPolicyClickListener(this, activity));
                    list_oss.setOnPreferenceClickListener(new HelpLicenseClickListener(this, activity, 1));
                }
            }
        }
    }
}
