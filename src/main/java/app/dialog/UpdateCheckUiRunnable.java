/*
 * Applies an update check outcome to the settings screen: re-enables the update button in the
 * theme's primary color, hides the progress indicator and sets the result message. It touches
 * views, so it must run on the main thread.
 */
package app.dialog;

import android.widget.TextView;

import jp.co.belviren.NasNavigator.R;
import jp.co.belviren.NasNavigator.SettingPreferenceActivity;
import nas.settings.NasDriveConfigReader;

public final class UpdateCheckUiRunnable implements Runnable {
    public final SettingPreferenceActivity activity;
    public final boolean checkFailed;
    public final NasDriveConfigReader updateInfo;

    public UpdateCheckUiRunnable(SettingPreferenceActivity settingPreferenceActivity, boolean failed, NasDriveConfigReader nasDriveConfigReader) {
        this.activity = settingPreferenceActivity;
        this.checkFailed = failed;
        this.updateInfo = nasDriveConfigReader;
    }

    @Override
    public final void run() {
        SettingPreferenceActivity settingPreferenceActivity = this.activity;
        settingPreferenceActivity.updateNowButton.setEnabled(true);
        settingPreferenceActivity.updateNowButton.setTextColor(settingPreferenceActivity.getColor(R.color.md_theme_primary));
        // 8 is View.GONE, so the indicator also stops taking up space.
        settingPreferenceActivity.progressIndicator.setVisibility(8);
        TextView messageView = settingPreferenceActivity.resultView;
        // A failure wins over any update info. Otherwise non-null info means the update completed
        // and the versions are shown, and null means no update was needed.
        if (this.checkFailed) {
            messageView.setText(R.string.preference_update_message_check_failed);
        } else if (this.updateInfo != null) {
            messageView.setText(R.string.preference_update_message_update_completed);
            settingPreferenceActivity.showVersions();
        } else {
            messageView.setText(R.string.preference_update_message_not_need_update);
        }
    }
}
