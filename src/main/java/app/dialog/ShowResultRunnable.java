/*
 * Shows an alert with the holder's title and message and a plain OK button. Then, when an activity
 * and its wizard header exist, it resets the header title and enables the home button.
 */
package app.dialog;


import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import jp.co.belviren.NasNavigator.R;
import jp.co.belviren.NasNavigator.SettingNaviWizardActivity;

/**
 * 結果ダイアログを表示し、タイトルを設定する。
 */
public final class ShowResultRunnable implements Runnable {
    public final SettingNaviWizardController.DialogInfo holder;

    public ShowResultRunnable(SettingNaviWizardController.DialogInfo holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        var result = new MaterialAlertDialogBuilder(holder.controller.context);
        result.setTitle(holder.title);
        result.setMessage(holder.message);
        var ok = holder.controller.context.getResources().getString(R.string.text_ok);
        result.setPositiveButton(ok, null);
        result.create().show();

        // The alert is already showing by this point, so a missing activity or header skips only
        // the header update.
        if (holder.controller.activity == null) {
            return;
        }

        // タイトルの設定
        var wizardActivity = (SettingNaviWizardActivity) holder.controller.activity;

        var header = wizardActivity.getWizardHeader();
        if (header == null) {
            return;
        }

        header.setTitle(holder.controller.activity.getString(R.string.title_setnavi));
        header.setHomeButtonEnabled(true);
    }
}
