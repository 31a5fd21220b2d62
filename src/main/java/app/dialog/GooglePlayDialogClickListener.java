/*
 * Wizard dialog button handler that hands the wizard activity to WebAccessLauncher.openGooglePlay,
 * which opens the store page and finishes the wizard with result 111, or shows an error dialog
 * when starting the store intent fails.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import jp.co.belviren.NasNavigator.SettingNaviWizardActivity;

public final class GooglePlayDialogClickListener implements DialogInterface.OnClickListener {
    public final SettingNaviWizardActivity wizardActivity;

    public GooglePlayDialogClickListener(SettingNaviWizardActivity settingNaviWizardActivity) {
        wizardActivity = settingNaviWizardActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Activity activity = this.wizardActivity;
        WebAccessLauncher.openGooglePlay(activity);
    }
}
