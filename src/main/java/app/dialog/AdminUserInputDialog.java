/*
 * Shows an admin login dialog pre-filled from its arguments Bundle, which carries the user name,
 * password, save flag, MAC address and a serialized NasSettings. When OK is pressed, it either
 * asks whether to register the password or closes itself and hands the entered values to
 * PasswordAuthDialog. onCreateView copies the arguments into macAddress and nasInfo, which
 * PasswordSubmitListener reads later; if the Bundle is missing, both stay null and OK still uses
 * them. onStart and onConfigurationChanged both size the window to 90% of the screen width. The
 * help icon opens a help URL and falls back to an alert when it cannot be opened.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import jp.co.belviren.NasNavigator.R;
import jp.co.belviren.NasNavigator.SettingsActivity;

/**
 * 管理者ログイン
 */
public class AdminUserInputDialog extends androidx.fragment.app.DialogFragment {

    /** DEFAULT_INDEX デフォルトインデックス */
    public static final int DEFAULT_INDEX;

    /**
     * Set from the "MAC" argument in onCreateView; it stays null when there are no arguments.
     * Passed unchanged to PasswordAuthDialog.
     */
    public String macAddress;

    /**
     * Read from the "NAS_INFO" argument; null when there are no arguments or the key is absent.
     */
    public NasSettings nasInfo;

    /**
     * One listener instance lives as long as the fragment; it keeps the last entered user name,
     * password and checkbox in its own fields between clicks.
     */
    public final PasswordSubmitListener submitListener = new PasswordSubmitListener();

    static {
        // DEFAULT_INDEX is assigned here, and its value 0 is what the password filter below
        // receives.
        DEFAULT_INDEX = 0;
    }

    /**
     * ビューを生成する
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // UI初期化
        View view = inflater.inflate(R.layout.auth_page_reinput, null);

        // ヘルプアイコンを設定
        ImageView helpIcon = (ImageView) view.findViewById(R.id.image_repass_help);
        helpIcon.setOnClickListener(new HelpIconListener());

        // [OK]にイベントを設定
        Button loginButton = (Button) view.findViewById(R.id.button_password_reinput);
        // The OK listener is attached before the argument check, so the button stays clickable
        // even when the early return leaves the fields unfilled.
        loginButton.setOnClickListener(submitListener);

        // 選択されたNAS情報
        Bundle bundle = getArguments();
        // Without arguments the view is returned as inflated: the checkbox, both text fields,
        // macAddress and nasInfo keep their defaults.
        if (bundle == null) {
            Log.e("AdminUserInputDialog", "args error");
            return view;
        }

        // 保存フラグ - チェックが入っている 場合 : 初期値=チェックあり
        if (bundle.getBoolean("Save")) {
            // Both branches look up the same checkbox; the "Save" flag decides its initial state,
            // and getBoolean yields false when the key is absent.
            CheckBox saveCheckBox = (CheckBox) view.findViewById(R.id.checkbox_password_reinput);
            saveCheckBox.setChecked(true);

        // 保存フラグ - チェックが外れている 場合 : 初期値=チェックなし
        } else {
            CheckBox saveCheckBox = (CheckBox) view.findViewById(R.id.checkbox_password_reinput);
            saveCheckBox.setChecked(false);
        }

        // ログイン - エディットボックスにユーザー名 設定
        String userName = bundle.getString("User");
        EditText userNameEdit = (EditText) view.findViewById(R.id.edittext_password_reinput_name);
        userNameEdit.setText(userName);

        // ユーザー名の入力補助フィルタを設定
        InputFilter[] userNameFilters = new InputFilter[1];
        userNameFilters[0] = new UserNameFilter();
        // setFilters replaces the whole filter array, so any filter already on the field is
        // dropped in favour of UserNameFilter alone.
        userNameEdit.setFilters(userNameFilters);

        // ログイン - エディットボックスにパスワード 設定
        String password = bundle.getString("Password");
        EditText passwordEdit = (EditText) view.findViewById(R.id.edittext_password_reinput_pass);
        passwordEdit.setText(password);

        // パスワードの入力補助フィルタを設定
        InputFilter[] passwordFilters = new InputFilter[1];
        // The password field's only filter is a MaxLengthFilter built with DEFAULT_INDEX, that is
        // 0.
        passwordFilters[0] = new MaxLengthFilter(DEFAULT_INDEX);
        passwordEdit.setFilters(passwordFilters);

        // MACアドレス
        macAddress = getArguments().getString("MAC");

        // 選択されたNAS情報
        nasInfo = (NasSettings) (Build.VERSION.SDK_INT >= 33
                ? bundle.getSerializable("NAS_INFO", NasSettings.class)
                : bundle.getSerializable("NAS_INFO"));

        // 入力メソッドマネージャを取得
        InputMethodManager inputMethod = (InputMethodManager)requireContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        return view;
    }

    /**
     * 開始時にダイアログの幅を画面幅の90%に設定する
     */
    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is not shown as a dialog, and the width is then
        // left alone.
        if (dialog == null) {
            return;
        }
        double percent = 0.9;

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // The cast truncates. For example, a 1080-pixel-wide display gives (int)(1080 * 0.9) = 972
        // pixels.
        int size=(int)(getResources().getDisplayMetrics().widthPixels * percent);
        params.width = size;
        getDialog().getWindow().setAttributes(params);
    }

    /**
     * 画面回転時の処理
     * @param newConfig Configuration
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {

        // 親にconfigurationを通知
        super.onConfigurationChanged(newConfig);

        // 画面回転時のダイアログリサイズ
        double percent = 0.9;

        // The same width rule as onStart is recomputed because widthPixels changes with rotation.
        // For example, 2400 pixels in landscape gives 2160.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        int size=(int)(getResources().getDisplayMetrics().widthPixels * percent);
        params.width = size;
        getDialog().getWindow().setAttributes(params);
    }

    /**
     * ダイアログの全体のテーマ
     */
    @Override
    public final int getTheme() {
        // Style applied to the dialog window that DialogFragment creates.
        return R.style.RoundedCornersDialog;
    }

    /**
     * ダイアログの [OK] に設定するリスナー
     */
    public final class PasswordSubmitListener implements View.OnClickListener {
        /**
         * Explicit handle to the enclosing dialog; onClick also calls its getView, getResources
         * and dismiss directly.
         */
        public final AdminUserInputDialog outer = AdminUserInputDialog.this;
        /**
         * These three fields are refreshed on every click, so the confirmation handlers that
         * receive this listener can read the latest input.
         */
        public CheckBox saveCheckBox;
        public String password;
        public String userName;

        @Override
        public final void onClick(View v) {

            // ViewやActivity破棄時の対策
            if (getView() == null) {
                // A click that arrives after the view is destroyed has nothing to read, so it is
                // ignored.
                return;
            }

            // 入力されたパスワードを取得
            EditText repassEdit = (EditText) getView()
                    .findViewById(R.id.edittext_password_reinput_pass);
            // Values are read at click time rather than from the Bundle, so edits made by the user
            // replace the prefilled arguments.
            password = repassEdit.getText().toString();

            // 入力されたユーザ名を取得
            EditText userNameEdit = (EditText) getView()
                    .findViewById(R.id.edittext_password_reinput_name);
            userName = userNameEdit.getText().toString();

            // 保存フラグ
            saveCheckBox = (CheckBox) getView().findViewById(R.id.checkbox_password_reinput);

            // 保存チェックなしの場合、パスワードを登録するか確認する
            if (saveCheckBox.isChecked() == false) {

                // With save unchecked, this dialog stays open while a confirmation asks whether to
                // register. Both buttons get a handler built with 0 and this listener.
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
                String title = getResources().getString(R.string.text_password_dialog_title);
                builder.setTitle(title);
                builder.setMessage(getResources().getString(R.string.text_password_dialog));
                builder.setPositiveButton(getResources().getString(R.string.text_password_dialog_regist), new RegisterClickListener(0, this));
                builder.setNegativeButton(getResources().getString(R.string.text_password_dialog_no_regist), new DialogClickHandler(0, this));
                builder.create().show();

            // 保存チェックありの場合
            } else {

                // ダイアログを閉じて、パスワード認証
                dismiss();

                // With save checked, the dialog is dismissed and the auth dialog receives the
                // stored MAC address and NAS settings plus the typed values. The checkbox is
                // checked on this path, so the first flag is true and the second is false.
                PasswordAuthDialog dialog = PasswordAuthDialog.newInstance(
                        macAddress,
                        nasInfo,
                        userName,
                        password,
                        saveCheckBox.isChecked(),
                        !saveCheckBox.isChecked());
                // The entered values go to PasswordAuthDialog. The code above already called
                // dismiss() on this dialog before it is shown.
                dialog.show(getParentFragmentManager(), "NasNavigatorActivity");
            }
        }
    }

    /**
     * ヘルプアイコンを押下された時の設定
     */
    public final class HelpIconListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            Log.d("AdminUserInputDialog", "click help icon");

            // The outer fragment supplies the resources, startActivity and the host activity used
            // for the fallback alert.
            androidx.fragment.app.Fragment ownerDailog = AdminUserInputDialog.this;

            // ヘルプリンクを作成
            String helpUrlBase = ownerDailog.getResources().getString(R.string.help_url,
                    SettingsActivity.getHelpUrlArgument());
            // The URL is the help_url string resource formatted with
            // SettingsActivity.getHelpUrlArgument().
            Log.d("AdminUserInputDialog", "help url : " + helpUrlBase);
            // Uri.parse does not validate the string, so a bad URL only surfaces when
            // startActivity fails.
            Uri uri = Uri.parse(helpUrlBase);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // startActivity throws ActivityNotFoundException when no app handles ACTION_VIEW for
            // the URI. Any exception is caught here and shown as an alert instead.
            try {
                // ヘルプを開く
                ownerDailog.startActivity(intent);
            } catch (Exception e) {
                // ブラウザがないなどでエラーとなった場合の設定
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ownerDailog.requireActivity());
                String title = ownerDailog.getResources().getString(R.string.dialog_title_need_app);
                builder.setTitle(title);
                builder.setMessage(ownerDailog.getResources()
                        .getString(R.string.dialog_message_browser_not_found));
                // A null listener makes the only button simply close the alert.
                builder.setPositiveButton(ownerDailog.getResources().getString(R.string.dialog_positive_button_browser_not_found), null);
                builder.create().show();
            }
        }
    }
}
