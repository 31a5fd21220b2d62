/*
 * Runs a NAS password check behind a waiting spinner. The View_ID argument selects one of two
 * paths. From the main screen, the password comes from the NAS entry or from a stored per-device
 * preference file. Otherwise, the user, password and save and delete flags given to newInstance
 * are used. Either way, startAuthentication runs a PasswordAuthTask on a background thread with a
 * PasswordAuthCallback2, and sendAuthResult posts the outcome as an "AuthResult" fragment result.
 * openNasNavigator replaces this dialog with an AdminUserInputDialog carrying the same data.
 */
package app.dialog;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.belviren.NasNavigator.R;
import nas.settings.NasSettingsReader;
import nas.settings.PreferencesAccessor;
import app.nas.task.PasswordAuthTask;

public class PasswordAuthDialog extends androidx.fragment.app.DialogFragment {

    public static final int DEFAULT_FLAG = 0;
    /**
     * Set when an authentication starts and never cleared in this class, so each dialog instance
     * starts at most one task.
     */
    public boolean authenticating = false;
    public String mac;
    public NasSettings nasInfo;

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String password;

        var rv = inflater.inflate(R.layout.spinner_dialog, null);

        TextView message = rv.findViewById(R.id.wait_message_text);
        message.setText(R.string.progress_message_password_input);

        Bundle args = getArguments();
        // Without arguments, only the spinner is shown and no authentication is started.
        if (args == null) {
            Log.e("PasswordAuthenticationDialog", "args error");
            return rv;
        }

        // 呼び出し元画面による分岐
        if (args.getInt("View_ID") == R.layout.main) {
            mac = args.getString("MAC");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                nasInfo = args.getSerializable("NAS_INFO", NasSettings.class);
            } else {
                nasInfo = (NasSettings) args.getSerializable("NAS_INFO");
            }
            Log.d("PasswordAuthenticationDialog","----- start of password authentication activity -----");

            // パスワード未保存の場合、preference fileが存在すれば読み取る
            // パスワードが取得できない場合、初期パスワードでログイン
            if(nasInfo.nickname.length() == 0 ){
                password = null;
                // The file name is built from the MAC address with every colon removed, e.g. "aa:bb"
                // gives "nas_preferenceaabb.xml".
                String file_name = PreferencesAccessor.getPrefsDirectory(requireContext()) + "nas_preference" + nasInfo.macAddress.replaceAll(":","") + ".xml";
                File readWriteFile = new File(file_name);
                if(readWriteFile.exists()) {
                    requireContext();
                    NasSettingsReader.WebAccessSettings settings = NasSettingsReader.loadSettings(file_name);
                    // When the file yields settings, the stored password and login are copied into
                    // the entry's fields, so later steps and openNasNavigator see them.
                    if (settings != null) {
                        password = settings.password2;
                        String rwUserName = settings.login;
                        Log.d("PasswordAuthenticationDialog","file find! user:" + rwUserName);
                        nasInfo.nickname = password;
                        nasInfo.sid = password;
                        nasInfo.userName = rwUserName;
                        nasInfo.groupName = rwUserName;
                    }
                }
                // Reached when the file is missing or gives no settings.
                if (password == null) {
                    password = "password";
                }
            } else {
                // Otherwise the nickname field itself holds the password to try.
                password = nasInfo.nickname;
            }

            InputMethodManager imm = (InputMethodManager)requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            startAuthentication(nasInfo,nasInfo.userName,password,false,false);
        } else {
            mac = args.getString("MAC");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                nasInfo = args.getSerializable("NAS_INFO", NasSettings.class);
            } else {
                nasInfo = (NasSettings) args.getSerializable("NAS_INFO");
            }
            InputMethodManager imm = (InputMethodManager)requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The reinput path passes on exactly what newInstance stored, including the save and
            // delete flags.
            startAuthentication(nasInfo,args.getString("User"),args.getString("Password"),args.getBoolean("Save"),args.getBoolean("Delete"));
        }

        return rv;
    }

    /**
     * パスワード認証処理
     */
    public void startAuthentication(NasSettings nasInfo, String accountName, String password, boolean enableSave, boolean enableDelete) {
        // A second call returns at once, so a repeated onCreateView cannot start a second task.
        if (authenticating) {
            return;
        }
        try {
            if (authenticating) {
                Log.d("PasswordAuthenticationDialog","already Authenticating..");
                return;
            }
            authenticating = true;

            // 認証タスクの実行
            PasswordAuthTask authenticate = new PasswordAuthTask(this.requireActivity(), nasInfo, mac, accountName, password, enableSave, enableDelete);
            authenticate.callback = new PasswordAuthCallback2(this, nasInfo);

            ExecutorService executor = Executors.newSingleThreadExecutor();
            // AuthWorker is an inner class of the task, so it is created from the task instance;
            // it runs on a new single-thread executor.
            executor.submit(authenticate.new AuthWorker());

        } catch (Exception e) {
            Log.e("PasswordAuthenticationDialog",e.toString());
        }
    }

    public void openNasNavigator() {
        String accountName;

        Bundle args = getArguments();
        if (args == null) {
            Log.e("PasswordAuthenticationDialog", "args error");
            return;
        }

        // Without a view, the dialog is either gone or not yet shown, so nothing is opened.
        if (getView() == null) {
            return;
        }

        // An absent or empty user falls back to the entry's groupName, which the main path may
        // have filled from the preference file.
        accountName = args.getString("User");
        if(accountName == null || accountName.length() == 0)
            accountName = nasInfo.groupName;

        // Both branches dismiss this dialog first. The main branch passes on the resolved name.
        // The other passes the original user, password and flags unchanged, so the groupName
        // fallback is not used there.
        if (args.getInt("View_ID") == R.layout.main) {
            dismiss();
            var dialog = new AdminUserInputDialog();
            var bundle = new Bundle();
            bundle.putString("MAC", mac);
            bundle.putSerializable("NAS_INFO", nasInfo);
            bundle.putString("User", accountName);
            bundle.putInt("View_ID", args.getInt("View_ID"));
            dialog.setArguments(bundle);
            dialog.show(getParentFragmentManager(), "NasNavigatorActivity");
        } else {
            dismiss();
            var dialog = new AdminUserInputDialog();
            var bundle = new Bundle();
            bundle.putString("MAC", mac);
            bundle.putSerializable("NAS_INFO", nasInfo);
            bundle.putString("User", args.getString("User"));
            bundle.putString("Password", args.getString("Password"));
            bundle.putBoolean("Save", args.getBoolean("Save"));
            bundle.putBoolean("Delete", args.getBoolean("Delete"));
            bundle.putInt("View_ID", args.getInt("View_ID"));
            dialog.setArguments(bundle);
            dialog.show(getParentFragmentManager(), "NasNavigatorActivity");
        }
    }

    /**
     * Puts "loginsucess" or "loginfailed" with the entry into the result and sets it under
     * "AuthResult" on the activity's fragment manager. The dialog is dismissed even when there is
     * no activity to send through.
     */
    public static void sendAuthResult(PasswordAuthDialog dialog, boolean authResult, NasSettings nasInfo) {
        Log.d("PasswordAuthenticationDialog", "----- end of password authentication activity -----");

        var result = new Bundle();
        result.putString("result", authResult ? "loginsucess" : "loginfailed");
        result.putSerializable("NAS_INFO", nasInfo);

        var activity = dialog.getActivity();
        if (activity != null) {
            // The result is delivered now if the listener is at least STARTED; otherwise it is
            // stored to be delivered later.
            activity.getSupportFragmentManager().setFragmentResult("AuthResult", result);
        }
        dialog.dismiss();
    }

    /**
     * Builds a dialog for the reinput path. View_ID is fixed to auth_page_reinput, so onCreateView
     * uses the given credentials instead of looking up a password.
     */
    public static PasswordAuthDialog newInstance(String macAddress, NasSettings nasInfo, String accountName, String password, boolean enableSave, boolean enableDelete) {
        var rv = new PasswordAuthDialog();
        var args = new Bundle();
        args.putString("MAC", macAddress);
        args.putSerializable("NAS_INFO", nasInfo);
        args.putString("User", accountName);
        args.putString("Password", password);
        args.putBoolean("Save", enableSave);
        args.putBoolean("Delete", enableDelete);
        args.putInt("View_ID", R.layout.auth_page_reinput);

        rv.setArguments(args);

        return rv;
    }

    @Override
    public int getTheme() {
        return R.style.RoundedCornersDialog;
    }
}
