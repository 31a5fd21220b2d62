package jp.co.belviren.NasNavigator;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.b1_2;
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
        // Added only on first creation. After recreation the fragment manager restores the
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = this.E();
            androidx.fragment.app.BackStackRecord ft = new androidx.fragment.app.BackStackRecord(fragmentManager);
            ft.d(R.id.settings, new SettingsFragment());
            ft.f();
        }
        actionbar.WizardHeader actionBar = H();
        if (actionBar != null) {
            actionBar.setTitle(R.string.setting_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean I() {
        if (this.E().R()) {
            return true;
        }
        return super.I();
    }

    public static String getVersionName() {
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
         * Throws if a0 is still null. A rootKey that names anything other than a PreferenceScreen
         * is rejected.
         */
        @Override
        public void W(String rootKey) {
            if (this.a0 == null) {
                throw new RuntimeException("This should be called after super.onCreate.");
            } else {
                PreferenceScreen preferenceScreen = this.a0.d(this.P(), R.xml.root_preferences, null);
                PreferenceScreen startPreferenceScreen = preferenceScreen;
                if (rootKey != null) {
                    Preference preference = preferenceScreen.G(rootKey);

                    if (preference instanceof PreferenceScreen) {
                        startPreferenceScreen = (PreferenceScreen)preference;
                    } else {
                        throw new IllegalArgumentException(b1_2.a("Preference object with key ", rootKey, " is not a PreferenceScreen"));
                    }
                }

                this.X(startPreferenceScreen);
                //set version strings
                Preference version = c("app_version");
                if (version != null) {
                    version.A("1.21\u20130.01");
                }
                // リスナー設定
                Preference version_choose = this.a0.g.G("preference");
                Preference online_help = this.a0.g.G("online_help");
                Preference privacy_policy = this.a0.g.G("privacy_policy");
                Preference list_oss = this.a0.g.G("oss_list");
                FragmentActivity activity = i();
                // Listeners are attached only when the activity and all four preferences exist. If
                // any one is missing, none is attached.
                if (activity != null && version_choose != null && online_help != null && privacy_policy != null && list_oss != null) {
                    version_choose.j = new listener.PreferenceClickAction(4, activity);
                    online_help.j = new HelpLicenseClickListener(this, activity, 0);
                    privacy_policy.j = new PrivacyPolicyClickListener(this, activity);
                    list_oss.j = new HelpLicenseClickListener(this, activity, 1);
                }
            }
        }
    }
}
