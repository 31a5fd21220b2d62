package app.dialog;

import android.widget.EditText;
import android.widget.TextView;

import jp.co.belviren.NasNavigator.R;

/**
 * 入力されたアカウント名を表示に反映する。
 */
public final class AccountNameUpdater implements Runnable {
    public final SettingNaviWizardController.DialogInfo holder;

    public AccountNameUpdater(SettingNaviWizardController.DialogInfo holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        var edittext_setnavi_account = (EditText) holder.controller.activity.findViewById(R.id.edittext_setnavi_account);
        var accountName = edittext_setnavi_account.getText().toString();

        TextView accountView = holder.controller.activity.findViewById(R.id.text_setnavi_account2);
        var format = (String) accountView.getTag(R.id.text_setnavi_account2);
        if (format == null) {
            format = accountView.getText().toString();
            accountView.setTag(R.id.text_setnavi_account2, format);
        }
        // Uses the view's original text, kept on the view, as the format so that running this
        // again fills in the new account name.
        var message = String.format(format, accountName);
        accountView.setText(message);

        // Moves the wizard on only after the label has been updated.
        holder.controller.showNextStep();
    }
}
