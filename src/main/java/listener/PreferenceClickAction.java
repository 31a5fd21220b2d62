/*
 * Opens the settings-data update screen when its preference is clicked, starting it through the
 * application context.
 */
package listener;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import jp.co.belviren.NasNavigator.SettingPreferenceActivity;

/**
 * The "preference" item of the app settings: opens the settings-data update screen.
 */
public final class PreferenceClickAction implements Preference.OnPreferenceClickListener {
    public final int type;
    public final Activity activity;

    public PreferenceClickAction(int type, FragmentActivity activity) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // The type given at construction is not consulted; every click starts the same screen.
        Intent intent = new Intent(activity.getApplicationContext(), SettingPreferenceActivity.class);
        activity.startActivity(intent);
        // Returning true tells the preference framework the click was handled.
        return true;
    }
}
