/*
 * Drives the Setting Navi wizard against a local NasHttpServer that speaks the form interface,
 * then checks both the pages the wizard shows and the settings that server recorded. Each test
 * gets a new server on its own loopback address in setUp, and tearDown closes it, so recorded
 * names, shares and passwords never carry over between tests. One test enters through the NAS
 * menu, so the check runs before the wizard starts; the others build the wizard directly with the
 * extras that menu passes. The helpers fill fields, press a button and run the main looper, and
 * they read the ViewFlipper's displayed child as the page number.
 */
package jp.co.belviren.NasNavigator;

import static jp.co.belviren.NasNavigator.AppRun.text;
import static jp.co.belviren.NasNavigator.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.dialog.NasSettings;
import nas.settings.NasPreferenceFragment;
import standin.nas.NasHttpServer;

/** Setting Navi for a NAS with the form interface: the check, the wizard steps and their rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingNaviFormWizardTest {
    /** A loopback address of its own, so test runs of other areas on this machine do not answer. */
    private static final String NAS_IP = "127.0.8.1";

    /**
     * Records what the wizard sent: formSettings (name, shares, taken names) and password. A new
     * one is made before every test.
     */
    private NasHttpServer server;

    @Before
    public void setUp() throws Exception {
        // The second argument, false, selects the form interface; the JSON-RPC test class passes
        // true.
        server = new NasHttpServer(NAS_IP, false);
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when a test fails, so the server is closed after every test.
        server.close();
    }

    @Test
    public void naviFromNasMenuSetsNameSharesAndPassword() {
        // The menu gets the NAS record under the NAS_INFO key, the same key the wizard intents use
        // below.
        Intent menuIntent = new Intent().putExtra("NAS_INFO", formNas());
        NasNavigatorPreferenceActivity menu = Robolectric.buildActivity(NasNavigatorPreferenceActivity.class, menuIntent).setup().get();
        // Running the queued main-looper work lets the menu attach its preference fragment before
        // the lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = menu.getSupportFragmentManager().findFragmentById(android.R.id.content);
        NasPreferenceFragment prefs = (NasPreferenceFragment) fragment;
        // Clicking the "navi" item starts the check against the server. The wizard intent arrives
        // later, so the next step polls for it with waitFor.
        prefs.onPreferenceClick(prefs.findPreference("navi"));

        // A one-element array lets the lambda store the started intent, because a lambda can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = shadowOf(menu).getNextStartedActivity()) != null));
        assertEquals(SettingNaviWizardActivity.class.getName(), started[0].getComponent().getClassName());
        // The wizard must be started with UPNP set to true for the name step that follows.
        assertTrue(started[0].getBooleanExtra("UPNP", false));

        SettingNaviWizardActivity wizard = Robolectric.buildActivity(SettingNaviWizardActivity.class, started[0]).setup().get();
        enterPasswords(wizard, "newpass1", "newpass1");
        // applyName presses Next without running the looper afterwards, so the outcome is awaited
        // with waitFor.
        applyName(wizard, "mynas");

        // Page 4 is the page whose old-name text is checked next; the assertions after it read
        // what the server stored for the name, both shares and the password.
        assertTrue(waitFor(() -> page(wizard) == 4));
        assertEquals("mynas", ((TextView) wizard.findViewById(R.id.text_setnavi_buffaloname_old)).getText().toString());
        assertEquals("mynas", server.formSettings.webaxsName);
        assertEquals("all", server.formSettings.shares.get("webaxs"));
        assertEquals("off", server.formSettings.shares.get("share"));
        assertEquals("newpass1", server.password);

        // Installs a web access app version the app supports, so the finish button has an app to
        // open.
        PhoneHost.installWebAccess(wizard, PhoneHost.supportedWebAccessVersion(wizard));
        wizard.findViewById(R.id.button_setting_finish_open).performClick();
        Intent webAccess = shadowOf(wizard).getNextStartedActivity();
        assertEquals("spnavigator", webAccess.getData().getScheme());
        // The result code is set before finishing, and the caller reads it.
        assertEquals(111, shadowOf(wizard).getResultCode());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void takenNameEndsOnFailPageNamingTheNameStep() {
        // The server refuses any name in takenNames, which sends the wizard to its fail page.
        server.formSettings.takenNames.add("takenname");
        SettingNaviWizardActivity wizard = startWizard();
        enterPasswords(wizard, "newpass1", "newpass1");
        applyName(wizard, "takenname");

        assertTrue(waitFor(() -> page(wizard) == 3));
        // The about text is the fail template formatted with the label of the name step, so it
        // names the step that failed.
        assertEquals(String.format(wizard.getString(R.string.text_setting_fail), wizard.getString(R.string.text_setting_fail_buffaloname)),
                text(wizard, R.id.text_setting_fail_about));
        assertEquals(wizard.getString(R.string.text_setting_fail_fail), text(wizard, R.id.text_setting_fail_buffaloname));
        // The message shown is the first entry of http_emes_text.
        assertEquals(wizard.getResources().getStringArray(R.array.http_emes_text)[0], text(wizard, R.id.text_setting_fail_message));
        // No share was set, and the password keeps the server's starting value, so the password
        // from the first page is not applied when the name is refused.
        assertTrue(server.formSettings.shares.isEmpty());
        assertEquals("password", server.password);
    }

    @Test
    public void passwordRules() {
        SettingNaviWizardActivity wizard = startWizard();
        EditText pass1 = wizard.findViewById(R.id.edittext_setting_password1);

        // Input with a space and "!" leaves the field empty, so the whole entry is dropped, not
        // just the characters that are refused.
        pass1.setText("pass word!");
        assertEquals("", pass1.getText().toString());
        // Two characters are too few; the error appears on the TextInputLayout that wraps the
        // field, not on the EditText.
        pass1.setText("ab");
        assertEquals(wizard.getString(R.string.text_password_least_charactor_require),
                ((com.google.android.material.textfield.TextInputLayout) wizard.findViewById(R.id.textfield_password1)).getError().toString());

        // Blank and mismatched entries each raise an alert and keep the flipper on page 1. A
        // matching pair moves it to page 2.
        enterPasswords(wizard, "", "");
        assertEquals(wizard.getString(R.string.text_setting_password_alert_blank), latestMessage());
        enterPasswords(wizard, "newpass1", "newpass2");
        assertEquals(wizard.getString(R.string.text_setting_password_alert_unmatch), latestMessage());
        assertEquals(1, page(wizard));

        enterPasswords(wizard, "newpass1", "newpass1");
        assertEquals(2, page(wizard));
    }

    @Test
    public void stopAsksToConfirm() {
        SettingNaviWizardActivity wizard = startWizard();
        enterPasswords(wizard, "newpass1", "newpass1");
        // Stop on the name page does not finish at once; it shows a confirmation, and only its
        // positive button finishes the wizard.
        wizard.findViewById(R.id.button_setting_buffaloname_stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(wizard.getString(R.string.text_setting_stop), latestMessage());
        assertTrue(!wizard.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wizard.isFinishing());
    }

    /**
     * The NAS record used by both paths. apiVersion is left at its default, whereas the JSON-RPC
     * test sets it.
     */
    private static NasSettings formNas() {
        NasSettings nas = new NasSettings();
        nas.ipAddress = NAS_IP;
        nas.macAddress = "00:11:22:33:44:55";
        nas.userName = "admin";
        nas.nickname = "password";
        nas.modelName = "LS-X1";
        nas.hostName = "NAS01";
        nas.iconName = "ls-x1";
        return nas;
    }

    /** The wizard as NasPreferenceFragment starts it after a check with UPnP. */
    private static SettingNaviWizardActivity startWizard() {
        // INIT_FLAG is false and no user or share lists are passed, unlike the JSON-RPC wizard's
        // intent.
        Intent intent = new Intent().putExtra("NAS_INFO", formNas()).putExtra("BUFFALO_NAS", true)
                .putExtra("UPNP", true).putExtra("INIT_FLAG", false).putExtra("ACCOUNT_NAME", "");
        return Robolectric.buildActivity(SettingNaviWizardActivity.class, intent).setup().get();
    }

    private static void enterPasswords(SettingNaviWizardActivity wizard, String first, String second) {
        ((EditText) wizard.findViewById(R.id.edittext_setting_password1)).setText(first);
        ((EditText) wizard.findViewById(R.id.edittext_setting_password2)).setText(second);
        // The button click's work is queued on the main looper, so idling lets any alert or page
        // change appear before the caller checks it.
        wizard.findViewById(R.id.button_setting_password_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void applyName(SettingNaviWizardActivity wizard, String name) {
        ((EditText) wizard.findViewById(R.id.edittext_setting_buffaloname)).setText(name);
        // Idling after setText and before the click lets work queued by the text change finish
        // before Next is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        wizard.findViewById(R.id.button_setting_buffaloname_next).performClick();
    }

    private static int page(SettingNaviWizardActivity wizard) {
        // The index of the shown child is the page number the tests compare against.
        return ((ViewFlipper) wizard.findViewById(R.id.setting_viewsflipper)).getDisplayedChild();
    }

    private static String latestMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Asserting here makes a missing alert fail with a clear message instead of a
        // NullPointerException.
        assertNotNull(alert);
        return shadowOf(alert).getMessage().toString();
    }
}
