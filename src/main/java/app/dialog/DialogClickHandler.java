/*
 * Routes clicks from several unrelated dialogs through one listener class. The kind value picks
 * the action, and target is the object that action works on. Each branch casts target to the type
 * it expects, so a kind paired with the wrong target type throws ClassCastException when clicked.
 * The pressed button is never checked, so a listener does the same thing for whichever dialog
 * button it is attached to.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import jp.co.belviren.NasNavigator.NasNavigatorActivity;
import jp.co.belviren.NasNavigator.R;
import jp.co.belviren.NasNavigator.SettingNaviWizardActivity;
import nas.settings.NasPreferenceFragment;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    /**
     * Selects the switch branch in onClick; 0 to 4 have actions, and any other value does nothing.
     */
    public final int kind;
    /**
     * Each kind casts this to a different type: 0 a PasswordSubmitListener, 1 a Context, 2 a
     * WebAccessInstallDialog, 3 a NasPreferenceFragment, 4 a SettingNaviWizardActivity.
     */
    public final Object target;

    public DialogClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                AdminUserInputDialog.PasswordSubmitListener listener = (AdminUserInputDialog.PasswordSubmitListener) target;
                Log.d("AdminUserInputDialog", "uncheck");
                listener.saveCheckBox.setChecked(false);
                AdminUserInputDialog outer = listener.outer;
                outer.dismiss();
                // The box was just unchecked, so the last two arguments are always false and true.
                PasswordAuthDialog.newInstance( outer.macAddress,  outer.nasInfo, listener.userName, listener.password, listener.saveCheckBox.isChecked(), !listener.saveCheckBox.isChecked()).show( outer.getParentFragmentManager(), "NasNavigatorActivity");
                break;
            case 1:
                String[] nasNameLs1 = NasNavigatorActivity.nasNameLs1;
                Context context = (Context) target;
                Log.d("NasNavigatorActivity", "Transition to Google Play Store");
                Log.d("NasNavigatorActivity", "go to GooglePlay");
                final Uri uri = Uri.parse(context.getResources().getString(R.string.android_market_url));
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    // Any failure to start the store activity, such as no app able to open the
                    // link, shows the need-app dialog instead.
                    NasNavigatorActivity.showNeedAppDialog(context);
                }
                break;
            case 2:
                WebAccessInstallDialog dialog2 = (WebAccessInstallDialog) target;
                Log.d("NasNavigatorActivity", "Install cancel");
                String[] nasNameLs2 = NasNavigatorActivity.nasNameLs1;
                // Cancelling the install resumes Wi-Fi checking and NAS detection on the dialog's
                // activity.
                dialog2.activity.checkWifiAndDetect();
                break;
            case 3:
                ((NasPreferenceFragment) target).dialogShown = false;
                break;
            case 4:
                SettingNaviWizardActivity activity = (SettingNaviWizardActivity) target;
                Log.d(activity.logTag, "setting navi stop");
                activity.finish();
                break;
            // Kind 5 came from SettingNaviTaskListener, which stays out of the build with the
            // JSON-RPC wizard's unbuilt pieces (the old SettingNaviWizardController runs instead).
            default:
                break;
        }
    }
}
