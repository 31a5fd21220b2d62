/*
 * Runs one NAS setup screen. onCreate reads a NasSettings object and several flags from the
 * launching intent, inflates one of two layouts into a bare FrameLayout, and hands the screen to
 * the page controller that apiVersion selects. Button clicks, the back key, the home button and
 * onDestroy all go to whichever controller was built. The finish button passes the host, user and
 * password to WebAccessLauncher. If the launch succeeds, the screen closes with result 111;
 * otherwise an update dialog is shown. A touch outside the focused field hides the soft keyboard.
 */
package jp.co.belviren.NasNavigator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import app.dialog.GooglePlayDialogClickListener;
import app.dialog.NasSettings;
import app.dialog.SettingNaviController;
import app.dialog.WebAccessLauncher;
import app.dialog.WizardFinishClickListener;

/**
 * Hosts one NAS setup flow. With a positive nasInfo.apiVersion it uses a SettingNaviWizardController,
 * and otherwise a SettingNaviController. Once onCreate completes, exactly one of wizardPage and
 * legacyPage is non-null. The handlers below branch on legacyPage being null.
 */
public class SettingNaviWizardActivity extends AppCompatActivity implements View.OnClickListener {

    public final String logTag = "SettingNaviWizardActivity";

    /*
     * set "true" when UPnP
     */
    public boolean isUpnp;

    /**
     * frame layout
     *
     */
    public FrameLayout container;

    /**
     * Main-looper handler passed into either page controller's init, so work the controller posts
     * to it runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set in onCreate only when apiVersion is positive; the handlers take a null legacyPage to
     * mean this one is present.
     */
    public SettingNaviWizardController wizardPage;

    public SettingNaviController legacyPage;

    /**
     * Assigned only after onCreate finds a non-null NAS_INFO extra; onDestroy tests it for null to
     * tell that onCreate returned early.
     */
    public NasSettings nasInfo;

    /**
     * Filled from the system service in onCreate and used by dispatchTouchEvent; while it is null
     * the keyboard is never hidden.
     */
    public InputMethodManager inputMethodManager = null;

    /**
     * Dispatches on view id: either finish-open button launches web access, either fail-end button
     * closes the screen, and any other view routed here asks for confirmation first.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_setnavi_finish_open|| v.getId() == R.id.button_setting_finish_open) {
            Log.d(logTag, "open webaccess");
            // All four values start empty, so any that the branch below leaves unset reach the
            // launcher as empty strings.
            String host = "";
            String user = "";
            String pass = "";
            String param = "";

            // The legacy page supplies the host from its name field on screen and the credentials
            // from its own fields.
            if (legacyPage != null) {
                EditText editText = legacyPage.activity.findViewById(R.id.edittext_setting_buffaloname);
                host = editText.getText().toString();
                user = legacyPage.adminUser;
                pass = legacyPage.password;
            } else {
                user = wizardPage.getInputUser();
                pass = wizardPage.getInputPass();
                // With UPnP the typed name becomes the host and param stays empty; without it the
                // host stays empty and nasInfo's DNS hostname goes in param.
                if (isUpnp) {
                    host = wizardPage.getInputBuffaloName();
                } else {
                    param = nasInfo.dnsHostname;
                }
            }

            // try to launch web access
            boolean result = WebAccessLauncher.launchWebAccess(this, nasInfo.hostName, host, nasInfo.iconName, param, user, pass);
            // Result 111 is set only on a successful launch; otherwise the activity stays open and
            // shows the update dialog with its two click listeners.
            if (result) {
                this.setResult(111);
                finish();
            } else {
                // show alert
                WebAccessLauncher.showWebAccessUpdateDialog(this,
                        new GooglePlayDialogClickListener(this),
                        new WizardFinishClickListener(this), null);
            }
        } else if (v.getId() == R.id.button_setnavi_fail_end || v.getId() == R.id.button_setting_fail_end) {
            // endボタン押下
            if (legacyPage != null) {
                // The legacy branch finishes through the controller's activity reference and the
                // wizard branch finishes this activity directly; both set result 111.
                legacyPage.activity.setResult(111);
                legacyPage.activity.finish();
            } else {
                setResult(111);
                finish();
            }
        } else {
            // otherwise
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            // Built anew on each such click; OK goes to DialogClickHandler with code 4 and this
            // activity, Cancel to NoOpDialogClickListener.
            builder.setTitle(getText(R.string.text_setting_stop_title));
            builder.setMessage(getText(R.string.text_setting_stop));
            builder.setPositiveButton(getText(R.string.text_ok), new app.dialog.DialogClickHandler(4, this));
            builder.setNegativeButton(getText(R.string.text_cancel), new NoOpDialogClickListener());
            builder.create().show();
        }
    }

    /**
     * Custom handling runs only on ACTION_UP while a view has focus. The event is first dispatched
     * normally. The keyboard is then hidden unless the touch fell inside the previously focused
     * view or focus moved to another EditText. In every case the normal dispatch result is
     * returned.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            View view = getCurrentFocus();
            if (view != null) {
                // EditTextのフォーカスを制御
                boolean result = super.dispatchTouchEvent(event);
                // Focus is read again after dispatch because the touch may have moved or cleared
                // it; null focus counts as unchanged.
                View focusView = getCurrentFocus();
                if (focusView == null)
                    focusView = view;

                if (focusView.equals(view)) {
                    // Bounds of the focused view on screen: a view at (40, 300) sized 200x60 gives
                    // 40,300 to 240,360, so a touch at (100, 320) keeps the keyboard up.
                    Rect rect = new Rect();
                    int coordinates[] = new int[2];
                    view.getLocationOnScreen(coordinates);
                    rect.set(coordinates[0], coordinates[1], coordinates[0] + view.getWidth(), coordinates[1] + view.getHeight());
                    if (rect.contains((int) event.getX(), (int) event.getY())) {
                        return result;
                    }
                } else if (focusView instanceof EditText) {
                    return result;
                }

                // Reached for a touch outside the unchanged focused view, or when focus moved to a
                // view that is not an EditText; the now-focused view's window token is used.
                if (inputMethodManager != null) {
                    Log.d(logTag, "hide keyboard");
                    inputMethodManager.hideSoftInputFromWindow(
                            focusView.getWindowToken(), 0);
                }
                return result;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * A missing NAS_INFO extra makes this finish at once with the RESULT_CANCELED set below,
     * leaving both pages and the nasInfo field null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        // requestWindowFeature has to come before setContentView; the framework rejects it once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(container);

        WeakReference<Activity> mActivity = new WeakReference<>(this);

        // set default result
        setResult(Activity.RESULT_CANCELED);

        NasSettings nasInfo;
        final Intent intent = getIntent();
        // API 33 and later use the typed getSerializableExtra overload; older versions use the
        // untyped one with a cast.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            nasInfo = intent.getSerializableExtra("NAS_INFO", NasSettings.class);
        }else{
            nasInfo = (NasSettings)intent.getSerializableExtra("NAS_INFO");
            }

        if (Objects.isNull(nasInfo)) {// NAS情報未設定
            Log.e(logTag, "getSerializableExtra NullPointerException");
            finish();
            return;
        } else { // NAS情報設定済
            this.nasInfo = nasInfo;
        }

        // get intent info
        boolean isLegacy = intent.getBooleanExtra("BUFFALO_NAS", true);
        // UPNP defaults to false; INIT_FLAG, read next, and BUFFALO_NAS above both default to true
        // when absent.
        isUpnp = intent.getBooleanExtra("UPNP", false);
        boolean isSetup = intent.getBooleanExtra("INIT_FLAG", true);
        // Either list is null if the intent lacks it; only the wizard controller receives them.
        ArrayList<String> userList = intent.getStringArrayListExtra("USER_LIST");
        ArrayList<String> shareList = intent.getStringArrayListExtra("SHARE_LIST");


        int layoutId;

        // Kept for dispatchTouchEvent, which hides the keyboard through it.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        LayoutInflater inflater = getLayoutInflater();
        // A positive apiVersion selects the newer layout and SettingNaviWizardController. Zero or
        // negative selects the old layout and SettingNaviController.
        if (nasInfo.apiVersion > 0) {
            layoutId = R.layout.activity_setting_navi;

            // inflate view
            View inner = inflater.inflate(layoutId, null);
            // set finish message
            TextView finish2Message = inner.findViewById(R.id.finish2_message);
            // Both layouts fill their finish text by putting the web-access string into the
            // finish2 format string.
            finish2Message.setText(String.format(this.getString(R.string.text_setnavi_finish2), this.getString(R.string.text_finish_webaccess)));
            container.addView(inner);

            // create wizard manager
            wizardPage = new SettingNaviWizardController(this, container);
            // ACCOUNT_NAME may be absent, which gives a null nickname.
            String sambaNickName = intent.getStringExtra("ACCOUNT_NAME");
            // The wizard controller takes a NasInfo filled through setDiscoverReply, while the
            // legacy controller takes the NasSettings directly.
            NasInfo nas = new NasInfo();
            nas.setDiscoverReply(nasInfo);
            // isSetup and isLegacy are forwarded only on this path, and the sixth argument is the
            // literal false.
            wizardPage.init(nas, handler, isUpnp, isSetup, isLegacy, false, sambaNickName, userList, shareList);
            // Leaving legacyPage null sends every later handler down its wizard branch.
            legacyPage = null;
        } else {
            layoutId = R.layout.activity_setting_navi_old;

            // inflate view
            View inner = inflater.inflate(layoutId, null);
            // set finish message
            TextView description = inner.findViewById(R.id.textview_description_open_webaxs);
            description.setText(String.format(this.getString(R.string.text_setnavi_finish2), this.getString(R.string.text_finish_webaccess)));
            container.addView(inner);

            // create legacy manager
            legacyPage = new SettingNaviController(this, container);
            String sambaNickName = intent.getStringExtra("ACCOUNT_NAME");
            legacyPage.init(nasInfo, handler, isUpnp, sambaNickName);
        }
    }

    /**
     * Drops the callbacks held by the page's tasks, so a task that finishes after destroy has
     * nothing to call. The apiVersion test matches onCreate, so the page used in each branch is the
     * one that was built.
     */
    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");

        // nasInfo is null only when onCreate returned early, and then neither page exists.
        if(Objects.isNull(this.nasInfo)) {
            super.onDestroy();
            return;
        }
        if (this.nasInfo.apiVersion > 0) {
            this.wizardPage.onDestroy();
        } else {
            // setupTask may not exist yet; both callbacks are cleared only when it does.
            if (this.legacyPage.setupTask != null) {
                this.legacyPage.setupTask.callback = null;
                this.legacyPage.setupTask.nameCallback = null;
            }
        }
        super.onDestroy();
    }

    /**
     * The wizard's header is the action bar.
     */
    public ActionBar getWizardHeader() {
        return getSupportActionBar();
    }

    /**
     * Back asks the active page to handle it. When the page returns false, the activity finishes
     * and returns true. When the page returns true, this method returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (legacyPage != null) {
                if (! legacyPage.handleBack()) {
                    finish();
                    return true;
                }
            } else {
                if (! wizardPage.onBackKeyDown()) {
                    finish();
                    return true;
                }
            }
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The home button follows the same rules as the back key above.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {

            if (legacyPage != null) {
                if (! legacyPage.handleBack()) {
                    finish();
                    return true;
                }
            } else {
                if (! wizardPage.onBackKeyDown()) {
                    finish();
                    return true;
                }
            }
            return false;
        }

        return super.onOptionsItemSelected(item);
    }
}
