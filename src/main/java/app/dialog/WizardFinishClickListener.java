/*
 * Dialog button handler that ends the setup wizard: for any button it sets result code 111 on the
 * wizard activity and finishes it, the same code openGooglePlay sets after opening the store.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import jp.co.belviren.NasNavigator.SettingNaviWizardActivity;

public final class WizardFinishClickListener implements DialogInterface.OnClickListener {
    public final SettingNaviWizardActivity wizardActivity;

    public WizardFinishClickListener(SettingNaviWizardActivity settingNaviWizardActivity) {
        wizardActivity = settingNaviWizardActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Activity activity = wizardActivity;
        activity.setResult(111);
        activity.finish();
    }
}
