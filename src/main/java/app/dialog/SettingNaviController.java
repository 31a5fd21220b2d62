/*
 * Drives the setup assistant's pages in one ViewFlipper: child 0 has the UPnP title, 1 is password
 * entry, 2 is the NAS name, 3 is the failure report and 4 is the finish page. init wires the views
 * and picks the first page. Next or Skip on the password page advances through showSetupResult,
 * which shows the explanation dialog keyed by the new child index. Next on the name page validates
 * the name, stores adminUser, password and nasName on the controller and runs SetupOldTask on a
 * background thread. The task's callbacks post back through handler to showSetupResult with a
 * result code, which fills in the failure page, returns to name entry or, on reaching child 4,
 * calls showFinish to write the stored credentials.
 */
package app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.nas.task.SetupOldTask;
import jp.co.belviren.NasNavigator.R;
import jp.co.belviren.NasNavigator.SettingNaviWizardActivity;
import jp.co.belviren.NasNavigator.SettingsActivity;
import nas.settings.NasPrefXmlWriter;
import nas.settings.NasSettingsReader;
import nas.settings.PreferencesAccessor;

/**
 * Controller class for Setting Assistant Screen
 */
public final class SettingNaviController {
    /**
     * Both fields hold the same activity; context is used mostly for resource lookups and dialog
     * builders.
     */
    public final Activity activity;
    public final Activity context;
    public final FrameLayout container;

    public ViewFlipper flipper;
    public ImageView passwordHelpIcon;
    public ImageView nasNameHelpIcon;
    public ImageView failHelpIcon;
    public ImageView finishHelpIcon;
    public ImageView upnpHelpIcon;

    /**
     * Supplies userName, nickname and macAddress to the setup; showFinish also overwrites its sid
     * and groupName.
     */
    public NasSettings state;
    /**
     * Keys are flipper child indices, because showSetupResult passes getDisplayedChild(); only
     * pages 1 and 2 have a title and message pair.
     */
    public final Hashtable<Integer, Pair<String, String>> dialogMessages = new Hashtable<>();
    /**
     * Background callbacks and the text watchers post their UI changes here; init assigns it
     * before anything posts.
     */
    public Handler handler = null;

    /**
     * Set when the setup task starts; while true, handleBack swallows back presses and the name
     * page will not start a second task.
     */
    public boolean setupRunning = false;
    public SetupOldTask setupTask = null;
    /**
     * Parallel lists: the code at index i in errorCodes is described by the text at index i in
     * errorMessages.
     */
    public List<String> errorCodes;
    public List<String> errorMessages;
    /**
     * adminUser, password and nasName are filled by the name page just before the setup task
     * starts, and showFinish reads adminUser and password.
     */
    public String adminUser;
    public String password;
    public String nasName;

    /**
     * SettingNaviController Constructor
     * 
     * @param activity Activity
     * @param container FrameLayout
     */
    public SettingNaviController(Activity activity, FrameLayout container) {
        this.activity = activity;
        this.context = activity;
        this.container = container;
    }

    /**
     * @param wizardMode boolean
     * @param state NasSettings
     * @param nasName String
     * @param handler Handler
     */
    public final void init(NasSettings state, Handler handler, boolean wizardMode, String nasName) {
        // state and handler are assigned first because the posted updater and the watchers below
        // use them.
        this.state = state;
        this.handler = handler;

        flipper = activity.findViewById(R.id.setting_viewsflipper);
        // Both listeners register themselves on their buttons in their constructors, so the views
        // keep them alive and the instances need not be stored.
        new PasswordButtonListener();
        new NameButtonListener();

        ((Button) activity.findViewById(R.id.button_setting_finish_open)).setOnClickListener((View.OnClickListener) activity);
        ((Button) activity.findViewById(R.id.button_setting_fail_end)).setOnClickListener((View.OnClickListener) activity);

        passwordHelpIcon = activity.findViewById(R.id.image_setting_password_help);
        // Each icon gets its own HelpIconListener, which tells the icons apart by view id.
        passwordHelpIcon.setOnClickListener(new HelpIconListener());
        nasNameHelpIcon = activity.findViewById(R.id.image_setting_buffaloname_help);
        nasNameHelpIcon.setOnClickListener(new HelpIconListener());
        failHelpIcon = activity.findViewById(R.id.image_setting_fail_help);
        failHelpIcon.setOnClickListener(new HelpIconListener());
        finishHelpIcon = activity.findViewById(R.id.image_setting_finish_help);
        finishHelpIcon.setOnClickListener(new HelpIconListener());
        upnpHelpIcon = activity.findViewById(R.id.image_setting_upnp_help);
        upnpHelpIcon.setOnClickListener(new HelpIconListener());

        Button nameNextButton = activity.findViewById(R.id.button_setting_buffaloname_next);
        // The name Next button starts out disabled (ButtonStateUpdater) and is later enabled or
        // disabled by the length watcher on the name field.
        handler.post(new ButtonStateUpdater(new PasswordLengthWatcher(null, nameNextButton), 0));

        // Entry 1 explains the password page and entry 2 the name page, matching their flipper
        // child indices.
        dialogMessages.put(1, new Pair<>(context.getResources().getString(R.string.text_setting_password_title), context.getResources().getString(R.string.text_setting_password_about)));
        dialogMessages.put(2, new Pair<>(context.getResources().getString(R.string.text_setting_buffaloname_title), context.getResources().getString(R.string.text_setting_buffaloname_about)));
        // Wizard mode opens on the password page and pops its explanation at once; otherwise the
        // flipper starts on child 0 under the UPnP title with no dialog.
        if (wizardMode) {
            flipper.setDisplayedChild(1);
            this.setHeader(activity.getString(R.string.title_setnavi), true);
            showDialogMessage(1);
        } else {
            flipper.setDisplayedChild(0);
            this.setHeader(activity.getResources().getString(R.string.text_setting_upnp_title), true);
        }

        final EditText nameEdit = activity.findViewById(R.id.edittext_setting_buffaloname);
        // The initial name is set before the watcher is attached, so setting it does not fire the
        // watcher.
        nameEdit.setText(nasName);
        nameEdit.setFilters(new InputFilter[]{new NameInputFilter()});
        final TextInputLayout nameLayout = activity.findViewById(R.id.textfield_buffalonas_name);
        // The name field reuses the length watcher with the Next button attached, so Next is
        // enabled only while the length is in range.
        nameEdit.addTextChangedListener(new PasswordLengthWatcher(nameLayout, nameNextButton));

        // The filter keeps no state, so both password fields share one instance.
        final InputFilter passFilter = new PasswordInputFilter();

        EditText passEdit =  activity.findViewById(R.id.edittext_setting_password1);
        passEdit.setFilters(new InputFilter[]{passFilter});
        final TextInputLayout passLayout= activity.findViewById(R.id.textfield_password1);
        // No button is passed, so the password watchers only show or clear error text.
        passEdit.addTextChangedListener(new PasswordLengthWatcher(passLayout, null));

        passEdit = activity.findViewById(R.id.edittext_setting_password2);
        passEdit.setFilters(new InputFilter[]{passFilter});
        final TextInputLayout passLayout2 = activity.findViewById(R.id.textfield_password2);
        passEdit.addTextChangedListener(new PasswordLengthWatcher(passLayout2, null));

        this.errorCodes = Arrays.asList(activity.getResources().getStringArray(R.array.http_emes));
        this.errorMessages = Arrays.asList(activity.getResources().getStringArray(R.array.http_emes_text));
    }

    /**
     * Returns true when the back press was handled here and false to leave it to the activity.
     * During setup it is always consumed. On pages 0 and 1 it is passed on. On the failure or
     * finish page the activity ends with result 111. On any other page, in practice the name page,
     * the flipper steps back one page and the wizard title is restored.
     */
    public final boolean handleBack() {
        boolean result = false;
        if (setupRunning) {
            Log.d("NASNavigatorA[SettingNaviViewController]", "async task running");
            result = true;
        } else {
            switch (flipper.getDisplayedChild()) {
                case 1 : {
                    result = false;
                    break;
                }
                case 0 : {
                    result = false;
                    break;
                }
                case 3 : {
                    activity.setResult(111);
                    activity.finish();
                    result = true;
                    break;
                }
                case 4 : {
                    activity.setResult(111);
                    activity.finish();
                    result = true;
                    break;
                }
                default : {
                    Log.d("NASNavigatorA[SettingNaviViewController]", "show previous view");
                    flipper.showPrevious();
                    this.setHeader(activity.getString(R.string.title_setnavi), true);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Indices with no entry, such as 0, 3 or 4, show nothing; the OK button has no listener, so it
     * only closes the dialog.
     */
    public final void showDialogMessage(int index) {
        if (dialogMessages.containsKey(index)) {
            Pair<String, String> messages = dialogMessages.get(index);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setTitle(messages.first);
            builder.setMessage(messages.second);
            builder.setPositiveButton(context.getResources().getString(R.string.text_ok), null);
            builder.create().show();
        }
    }

    /**
     * Switches to the finish page showing the entered name, hides the back arrow, then saves the
     * credentials to the per-NAS preference file.
     */
    public final void showFinish() {
        final TextView oldName = activity.findViewById(R.id.text_setnavi_buffaloname_old);
        final String forcusName = ((EditText) activity.findViewById(R.id.edittext_setting_buffaloname)).getText().toString();
        oldName.setText(forcusName);
        this.setHeader(activity.getResources().getString(R.string.title_finish), false);
        Log.d("NASNavigatorA[SettingNaviViewController]", "buff name : " + forcusName);
        flipper.setDisplayedChild(4);
        Log.d("NASNavigatorA[SettingNaviViewController]", "save to LocalWebAccessFile");
        // The MAC address is stripped of colons, so "00:11:22:33:44:55" gives
        // "nas_preference001122334455.xml" in the prefs directory.
        final String filePath =
                PreferencesAccessor.getPrefsDirectory(activity) + "nas_preference" + this.state.macAddress.replaceAll(":", "") + ".xml";
        String errlog = "not save to admin file";
        // Nothing is written unless that file already exists; otherwise only the log line records
        // it.
        if(new File(filePath).exists()) {
            final String adminUser = this.adminUser;
            final String password = this.password;
            final String nameText = ((EditText) activity.findViewById(R.id.edittext_setting_buffaloname)).getText().toString();
            Log.d("NASNavigatorA[SettingNaviViewController]", "file path : " + filePath);
            final NasSettingsReader.WebAccessSettings settings = new NasSettingsReader.WebAccessSettings();
            settings.password2 = password;
            settings.login = adminUser;
            // These copy values within the shared state object: sid takes the nickname and
            // groupName takes the user name.
            this.state.sid = this.state.nickname;
            this.state.groupName = this.state.userName;

            // The written settings carry the admin user as login and the stored password as
            // password2.
            NasPrefXmlWriter.saveToFile(filePath, settings);
            errlog = "save to admin file";
        }
        Log.d("NASNavigatorA[SettingNaviViewController]", errlog);
    }

    /**
     * Requires the activity to be a SettingNaviWizardActivity; with no activity or no action bar
     * it silently does nothing.
     */
    public final void setHeader(String title, boolean backbutton) {
        if (activity == null) {
            return;
        }

        final ActionBar header = ((SettingNaviWizardActivity) activity).getWizardHeader();
        if(header == null) {
            return;
        }

        header.setTitle(title);
        header.setDisplayHomeAsUpEnabled(backbutton);
    }

    /**
     * Static helper that shows a one-button alert under the standard setting-alert title.
     */
    public static void showAlert(SettingNaviController controller, String message) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(controller.context);
        builder.setTitle(controller.context.getResources().getString(R.string.text_setting_alert));
        builder.setMessage(message);
        builder.setPositiveButton(controller.context.getResources().getString(R.string.text_ok), null);
        builder.create().show();
    }

    /**
     * Always steps one page forward first and branches on where that lands. From the password page
     * (1) this reaches the name page (2) and takes the last branch, which shows dialog 2. From the
     * name page a failure report lands on page 3. resultCode 0 with an empty errorCode is how
     * plain page advances call it.
     */
    public static void showSetupResult(SettingNaviController controller, int resultCode, String errorCode) {
        Log.d("NASNavigatorA[SettingNaviViewController]", "show next view");
        controller.flipper.showNext();
        int displayedChild = controller.flipper.getDisplayedChild();
        // child 4 is the finish view, child 3 the failure view
        if (displayedChild == 4) {
            controller.showFinish();
        } else if (displayedChild == 3) {
            controller.setHeader(controller.context.getResources().getString(R.string.text_setting_fail_title), false);
            boolean nameFailed = false;
            final TextView aboutMessage = controller.activity.findViewById(R.id.text_setting_fail_about);
            final TextView passMessage = controller.activity.findViewById(R.id.text_setting_fail_password);
            // All three status lines start as undefined, and the switch then marks the steps that
            // succeeded or failed.
            passMessage.setText(controller.context.getResources().getString(R.string.text_setting_fail_undef));
            final TextView nameMessage = controller.activity.findViewById(R.id.text_setting_fail_buffaloname);
            nameMessage.setText(controller.context.getResources().getString(R.string.text_setting_fail_undef));
            final TextView folderMessage = controller.activity.findViewById(R.id.text_setting_fail_sharedfolder);
            folderMessage.setText(controller.context.getResources().getString(R.string.text_setting_fail_undef));
            final String failText = controller.context.getResources().getString(R.string.text_setting_fail);
            // 1 means the name failed; 2 means the name succeeded and the shared folder failed; 3
            // means both succeeded and the password failed; any other code leaves all three
            // undefined.
            switch (resultCode) {
                case 1 : {
                    nameMessage.setText(controller.context.getResources().getString(R.string.text_setting_fail_fail));
                    aboutMessage.setText(String.format(failText, controller.context.getResources().getString(R.string.text_setting_fail_buffaloname)));
                    // only this error code sends the user back to re-enter the name
                    nameFailed = errorCode.equals(controller.context.getResources().getString(R.string.http_emes_webaxs_err6));
                    Log.d("NASNavigatorA[SettingNaviViewController]", "buffalo name set error");
                    break;
                }
                case 2 : {
                    nameMessage.setText(controller.context.getResources().getString(R.string.text_setting_fail_success));
                    folderMessage.setText(controller.context.getResources().getString(R.string.text_setting_fail_fail));
                    aboutMessage.setText(String.format(failText, controller.context.getResources().getString(R.string.text_setting_fail_sharedfolder)));
                    Log.d("NASNavigatorA[SettingNaviViewController]", "shared folder set error");
                    break;
                }
                case 3 : {
                    nameMessage.setText(controller.context.getResources().getString(R.string.text_setting_fail_success));
                    folderMessage.setText(controller.context.getResources().getString(R.string.text_setting_fail_success));
                    passMessage.setText(controller.context.getResources().getString(R.string.text_setting_fail_fail));
                    aboutMessage.setText(String.format(failText, controller.context.getResources().getString(R.string.text_setting_fail_password)));
                    Log.d("NASNavigatorA[SettingNaviViewController]", "pass set error");
                    break;
                }
                default : {
                    Log.d("NASNavigatorA[SettingNaviViewController]", "unknown error");
                }
            }

            // An empty code means the NAS could not be reached. A code found in errorCodes, say at
            // index 2, shows errorMessages entry 2. Any other code is inserted into the
            // unknown-error text.
            int emesIdx = controller.errorCodes.indexOf(errorCode);
            final String error;
            if (errorCode.length() == 0) {
                error = controller.context.getResources().getString(R.string.http_emes_connect_err_text);
            } else {
                if (errorCode.length() > 0 && emesIdx != -1) {
                    error = controller.errorMessages.get(emesIdx);
                } else {
                    error = String.format(controller.context.getResources().getString(R.string.http_emes_unknown_text), errorCode);
                }
            }
            final TextView errorMsg = controller.activity.findViewById(R.id.text_setting_fail_message);
            errorMsg.setText(error);
            // A name error with the re-enter code jumps back to the name page with an alert; every
            // other failure stays on the failure page.
            if (nameFailed) {
                controller.flipper.setDisplayedChild(2);
                controller.setHeader(controller.context.getResources().getString(R.string.text_setting_buffaloname_title), true);
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(controller.activity);
                builder.setTitle(controller.context.getResources().getString(R.string.text_setnavi_alert_error));
                builder.setMessage(controller.context.getResources().getString(R.string.text_setnavi_buffaloname_alert_rekey));
                builder.setPositiveButton(controller.context.getResources().getString(R.string.text_ok), null);
                builder.create().show();
            } else {
                controller.flipper.setDisplayedChild(3);
            }
        } else {
            // A plain advance, for example password page to name page, restores the wizard title
            // and shows that page's explanation if it has one.
            controller.setHeader(controller.activity.getString(R.string.title_setnavi), true);
            controller.showDialogMessage(controller.flipper.getDisplayedChild());
        }
    }

    /**
     * Shown when a help link cannot be opened, with a button that only closes the dialog.
     */
    public static void showBrowserError(final SettingNaviController controller) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(controller.context);
        builder.setTitle(controller.context.getResources().getString(R.string.dialog_title_need_app));
        builder.setMessage(controller.context.getResources().getString(R.string.dialog_message_browser_not_found));
        builder.setPositiveButton(controller.context.getResources().getString(R.string.dialog_positive_button_browser_not_found), null);
        builder.create().show();
    }

    /**
     * Opens the help page that matches the tapped icon in a viewer app; each URL is formatted with
     * the argument from SettingsActivity.getHelpUrlArgument().
     */
    public final class HelpIconListener implements View.OnClickListener {
        @Override
        public final void onClick(View buttonView) {
            int viewId = buttonView.getId();
            Intent helpIntent = null;
            if (viewId == passwordHelpIcon.getId()) {
                Log.d("NASNavigatorA[SettingNaviViewController]", "click help icon");
                final Uri uri1 = Uri.parse(context.getResources().getString(R.string.help_setting_pass_url, SettingsActivity.getHelpUrlArgument()));
                helpIntent = new Intent(Intent.ACTION_VIEW, uri1);
            } else {
                if (buttonView.getId() == nasNameHelpIcon.getId()) {
                    Log.d("NASNavigatorA[SettingNaviViewController]", "click help icon");
                    final Uri uri2 = Uri.parse(context.getResources().getString(R.string.help_setting_buffaloname_url, SettingsActivity.getHelpUrlArgument()));
                    helpIntent = new Intent(Intent.ACTION_VIEW, uri2);
                } else {
                    if (buttonView.getId() == failHelpIcon.getId()) {
                        Log.d("NASNavigatorA[SettingNaviViewController]", "click help icon");
                        final Uri uri3 = Uri.parse(context.getResources().getString(R.string.help_setting_fail_url, SettingsActivity.getHelpUrlArgument()));
                        helpIntent = new Intent(Intent.ACTION_VIEW, uri3);
                    } else {
                        if (buttonView.getId() == finishHelpIcon.getId()) {
                            Log.d("NASNavigatorA[SettingNaviViewController]", "click help icon");
                            final Uri uri4 = Uri.parse(context.getResources().getString(R.string.help_setting_finish_url, SettingsActivity.getHelpUrlArgument()));
                            helpIntent = new Intent(Intent.ACTION_VIEW, uri4);
                        } else {
                            if (buttonView.getId() == upnpHelpIcon.getId()) {
                                Log.d("NASNavigatorA[SettingNaviViewController]", "click help icon");
                                final Uri uri5 = Uri.parse(context.getResources().getString(R.string.help_setting_upnp_url, SettingsActivity.getHelpUrlArgument()));
                                helpIntent = new Intent(Intent.ACTION_VIEW, uri5);
                            }
                        }
                    }
                }
            }
            // An unrecognised view id leaves the intent null, so nothing happens.
            if (helpIntent != null) {
                try {
                    activity.startActivity(helpIntent);
                } catch (Exception e) {
                    // Any failure to start the viewer, such as no app able to handle the link,
                    // shows the browser error dialog.
                    showBrowserError(SettingNaviController.this);
                }
            }
        }
    }

    /**
     * Handles Next and Skip on the password page; both end by advancing to the name page.
     */
    public final class PasswordButtonListener implements View.OnClickListener {
        public PasswordButtonListener() {
            activity.findViewById(R.id.button_setting_password_next).setOnClickListener(this);
            activity.findViewById(R.id.button_setting_password_skip).setOnClickListener(this);
        }

        @Override
        public final void onClick(View buttonView) {
            int viewId = buttonView.getId();
            if (viewId == R.id.button_setting_password_next) {
                final EditText pass1 = activity.findViewById(R.id.edittext_setting_password1);
                final String pass1Str = pass1.getText().toString();
                EditText pass2 = activity.findViewById(R.id.edittext_setting_password2);
                final String pass2Str = pass2.getText().toString();
                // Next requires both fields to be non-empty and identical; otherwise it alerts and
                // stays on the page.
                if (pass1Str.length() == 0 || pass2Str.length() == 0) {
                    showAlert(SettingNaviController.this, activity.getResources().getString(R.string.text_setting_password_alert_blank));
                    return;
                }
                if (!pass1Str.equals(pass2Str)) {
                    Log.d("NASNavigatorA[SettingNaviViewController]", "unmatch");
                    showAlert(SettingNaviController.this, activity.getResources().getString(R.string.text_setting_password_alert_unmatch));
                    return;
                }
                Log.d("NASNavigatorA[SettingNaviViewController]", "match");
            } else if (buttonView.getId() == R.id.button_setting_password_skip) {
                EditText passtext = activity.findViewById(R.id.edittext_setting_password1);
                passtext.setText((CharSequence) "");
                passtext = activity.findViewById(R.id.edittext_setting_password2);
                passtext.setText((CharSequence) "");
            } else {
                return;
            }
            // Result code 0 with no error code means a plain page advance.
            showSetupResult(SettingNaviController.this, 0, "");
        }
    }

    /**
     * Validates the NAS name and, if it is acceptable, starts the setup task; the Stop button is
     * routed to the activity instead.
     */
    public final class NameButtonListener implements View.OnClickListener {
        public NameButtonListener() {
            activity.findViewById(R.id.button_setting_buffaloname_next).setOnClickListener(this);
            activity.findViewById(R.id.button_setting_buffaloname_stop).setOnClickListener((View.OnClickListener) activity);
        }

        @Override
        public final void onClick(View view) {
            final String nameStr = ((EditText) activity.findViewById(R.id.edittext_setting_buffaloname)).getText().toString();
            // matches() tests the whole string, so the lazy quantifier has no effect: "nas-01"
            // passes, while "my nas" fails.
            final Matcher matcher = Pattern.compile("[a-zA-Z0-9_\\-]+?").matcher(nameStr);
            if (nameStr.length() == 0) {
                showAlert(SettingNaviController.this, activity.getResources().getString(R.string.text_setting_buffaloname_alert_blank));
            } else if (matcher.matches() && nameStr.length() >= 3 && nameStr.length() <= 20) {
                final String passText = ((EditText) activity.findViewById(R.id.edittext_setting_password1)).getText().toString();
                // An empty first password field, as left by Skip, makes the state's nickname the
                // password.
                final String password = (passText.length() == 0) ? state.nickname : passText;
                adminUser = state.userName;
                SettingNaviController.this.password = password;
                SettingNaviController.this.nasName = nameStr;
                // setupRunning is checked before the header changes and again before the task is
                // built; once set, it keeps a second tap from starting another task.
                if (!setupRunning) {
                    SettingNaviController.this.setHeader(activity.getString(R.string.progress_message_set), false);
                    try {
                        if (!setupRunning) {
                            setupRunning = true;
                            setupTask = new SetupOldTask(SettingNaviController.this.activity, adminUser, SettingNaviController.this.password, SettingNaviController.this.nasName, state);
                            // Both callbacks are attached before submission, so the task has them
                            // once it starts running.
                            setupTask.callback = new SettingNaviWizardCallback(SettingNaviController.this);
                            setupTask.nameCallback = new SetupResultCallback();
                            // A new single-thread executor runs the task off the UI thread, and
                            // results come back through SetupResultCallback.
                            Executors.newSingleThreadExecutor().submit(setupTask.new SetupOldPostRunnable());
                        } else {
                            Log.d("NASNavigatorA[SettingNaviViewController]", "already setting..");
                        }
                    } catch (Exception e) {
                        // Any exception while building or submitting the task is only logged;
                        // setupRunning may already be set at that point.
                        Log.e("NASNavigatorA[SettingNaviViewController]", e.toString());
                    }
                }
            } else {
                showAlert(SettingNaviController.this, activity.getResources().getString(R.string.text_setting_buffaloname_alert_fail));
            }
        }
    }

    /**
     * Receives setup results on the task's thread and posts them through handler as
     * showSetupResult codes: name 1, folder 2, password 3.
     */
    public final class SetupResultCallback implements SetSettingNaviTask.SetSettingCallback {
        public final SettingNaviController outer = SettingNaviController.this;

        @Override
        public final void reportNameError(final String errorCode) {
            Log.d("NASNavigatorA[SettingNaviViewController]", "setting navi failed : " + errorCode);
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    showSetupResult(SettingNaviController.this, 1, errorCode);
                }
            });
        }

        @Override
        public final void reportPasswordError(final String errorCode) {
            Log.d("NASNavigatorA[SettingNaviViewController]", "setting navi failed : " + errorCode);
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    showSetupResult(SettingNaviController.this, 3, errorCode);
                }
            });
        }

        @Override
        public final void reportFolderError(final String errorCode) {
            Log.d("NASNavigatorA[SettingNaviViewController]", "setting navi failed : " + errorCode);
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    showSetupResult(SettingNaviController.this, 2, errorCode);
                }
            });
        }

        @Override
        public final void reportSuccess() {
            Log.d("NASNavigatorA[SettingNaviViewController]", "setting navi success");
            // Success is passed on as a RefreshRunnable posted to the handler.
            handler.post(new RefreshRunnable(this));
        }
    }

    /**
     * Keeps a field's length between 3 and its layout's counter maximum, showing error text and,
     * when a button is given, toggling it.
     */
    public final class PasswordLengthWatcher implements TextWatcher {
        public final SettingNaviController outer = SettingNaviController.this;
        public final TextInputLayout inputLayout;
        public final Button button;

        public PasswordLengthWatcher(TextInputLayout layout, Button button) {
            this.inputLayout = layout;
            this.button = button;
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public final void afterTextChanged(Editable s) {
            // With a counter maximum of 20, length 2 shows the too-short error, 21 the too-long
            // error, and 3 to 20 clears the error.
            int length = s.length();

            if (length < 3) {
                inputLayout.setError(activity.getString(R.string.text_password_least_charactor_require));
                // Removing the error icon leaves only the text under the field.
                inputLayout.setErrorIconDrawable(null);
                if (Objects.nonNull(button)) {
                    // Button state changes are posted through handler, not set directly.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            button.setEnabled(false);
                        }
                    });
                }
            } else if (s.length() > inputLayout.getCounterMaxLength()) {
                inputLayout.setError(activity.getString(R.string.text_password_over));
                inputLayout.setErrorIconDrawable(null);
                if (Objects.nonNull(button)) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            button.setEnabled(false);
                        }
                    });
                }
            } else {
                // Clearing the error and enabling the button only happen when the length is in
                // range.
                inputLayout.setError(null);
                if (Objects.nonNull(button)) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            button.setEnabled(true);
                        }
                    });
                }
            }
        }
    }
    
}
