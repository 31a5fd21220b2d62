/*
 * Tests the Setting Navi wizard on a NAS with the JSON-RPC interface. NasHttpServer records the
 * users, shares and web access settings it receives, and a NameRegistry answers name checks over
 * TLS. setUp points the app at the registry through system properties and makes the JVM trust the
 * registry's certificate. tearDown closes both servers and clears the trust store properties, so
 * later tests in the same JVM do not inherit them. Tests either go through the NAS menu, which
 * runs the check and starts the wizard, or build the wizard directly with user and share lists
 * taken from the server. The page number is the displayed child of the wizard's ViewFlipper.
 */
package jp.co.belviren.NasNavigator;

import static jp.co.belviren.NasNavigator.AppRun.text;
import static jp.co.belviren.NasNavigator.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import app.data.WebaxsSettings;
import app.dialog.NasSettings;
import nas.image.ImageManager;
import nas.settings.NasPreferenceFragment;
import standin.nas.NasHttpServer;
import standin.nas.WizardApiHandler;
import standin.registry.NameRegistry;

/** Setting Navi for a NAS with the JSON-RPC interface: the check, the wizard steps and their branches. */
@RunWith(RobolectricTestRunner.class)
// The platform's own TLS (JSSE), so the phone's trust store setting below holds for the name check.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingNaviJsonWizardTest {
    /** The NAS's address: a loopback address of its own, so other test runs on this machine do not collide. */
    private static final String NAS_IP = "127.0.9.1";

    /**
     * Records users, shares, web access settings and the requests received. A new one is made for
     * every test.
     */
    private NasHttpServer server;
    /**
     * Records the names it was asked about, in order, and answers from its taken and invalid sets.
     */
    private NameRegistry registry;

    @Before
    public void setUp() throws Exception {
        server = new NasHttpServer(NAS_IP, true);
        registry = new NameRegistry();
        // Set before any activity is built, so the wizard's name check goes to this registry.
        System.setProperty("nasnavigator.nameRegistryUrl", registry.url());
        // The phone trusts the registry's certificate.
        System.setProperty("javax.net.ssl.trustStore", NameRegistry.trustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", NameRegistry.STORE_PASSWORD);
        // The store is read as PKCS12 with STORE_PASSWORD; all three trust store properties are
        // cleared again in tearDown.
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @After
    public void tearDown() {
        server.close();
        registry.close();
        AppRun.noTargets();
        // Without this, later tests in the same JVM would keep using the registry's trust store.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    @Test
    public void naviMakesAccountShareAndWebAccessName() {
        NasPreferenceFragment prefs = openMenu(jsonNas());
        // The fragment's activity is the menu, and its shadow records the wizard intent the check
        // starts.
        NasNavigatorPreferenceActivity menu = (NasNavigatorPreferenceActivity) prefs.getActivity();
        prefs.onPreferenceClick(prefs.findPreference("navi"));

        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = shadowOf(menu).getNextStartedActivity()) != null));
        assertEquals(SettingNaviWizardActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(started[0].getBooleanExtra("UPNP", false));
        // A webaxs share must exist on the server by the time the wizard intent appears.
        assertNotNull(server.wizardApi.shares.get("webaxs"));

        SettingNaviWizardActivity wizard = Robolectric.buildActivity(SettingNaviWizardActivity.class, started[0]).setup().get();
        enterAccount(wizard, "taro", "taropass1");
        // The account is created on the server in the background, so page 3, the name page, is
        // awaited rather than checked at once.
        assertTrue(waitFor(() -> page(wizard) == 3));
        enterName(wizard, "mynas");

        // Page 5 is the success page; it shows the name that was set.
        assertTrue(waitFor(() -> page(wizard) == 5));
        assertEquals("mynas", text(wizard, R.id.text_setnavi_buffaloname));
        WizardApiHandler.User taro = server.wizardApi.users.get("taro");
        assertEquals("taropass1", taro.password);
        WizardApiHandler.Share share = server.wizardApi.shares.get("taro");
        // The new share allows only the new user's uid, and its webaxsEnableType is 3.
        assertEquals(Arrays.asList(taro.uid), share.allowedUids);
        assertEquals(3, share.webaxsEnableType);
        // The web access service stored the chosen name and has enableService set to 1.
        assertEquals("mynas", server.webaxsService.buffalonasName);
        assertEquals(1, server.webaxsService.enableService);

        PhoneHost.installWebAccess(wizard, PhoneHost.supportedWebAccessVersion(wizard));
        wizard.findViewById(R.id.button_setnavi_finish_open).performClick();
        Intent webAccess = shadowOf(wizard).getNextStartedActivity();
        assertEquals("spnavigator", webAccess.getData().getScheme());
        // The started URI carries the new account's user and password as query parameters.
        assertEquals("taro", webAccess.getData().getQueryParameter("user"));
        assertEquals("taropass1", webAccess.getData().getQueryParameter("password"));
        assertEquals(111, shadowOf(wizard).getResultCode());
        assertTrue(wizard.isFinishing());

        // The menu opened again with the web access settings that login reads: the name, and Open enabled.
        NasSettings again = jsonNas();
        // Fetches the web access settings from the server and applies them to a new record, the
        // way login fills it, before the menu opens again.
        WebaxsSettings.applyWebaxsMap(again, new WebaxsSettings(again).fetchSettings());
        ImageManager icons = new ImageManager(wizard);
        icons.initialize();
        // An initialized ImageManager is set on MyApplication before the menu is built again.
        MyApplication.setImageManager(icons);
        NasPreferenceFragment menuAgain = openMenu(again);
        // The NAS info row now shows the name as its secondary text, and Open is enabled.
        assertEquals("mynas", ((NasInfoPreference) menuAgain.findPreference("nas_info")).secondaryText);
        assertTrue(menuAgain.findPreference("open").isEnabled());
    }

    @Test
    public void existingAccountNeedsItsPassword() {
        // hanako is a user with a password; jiro exists only as a share name, with no user.
        server.wizardApi.addUser("hanako", "secret1");
        server.wizardApi.addShare("jiro", "array1");
        SettingNaviWizardActivity wizard = startWizard();

        enterAccount(wizard, "jiro", "jiropass1");
        // A name that is already a share but not a user is refused with an alert right away,
        // without waitFor.
        assertEquals(wizard.getString(R.string.text_setnavi_account_alert_createuser_reserve), latestMessage());
        enterAccount(wizard, "hanako", "wrongpass");
        // A wrong password for an existing user is refused only after the server answers, so the
        // alert is polled. The wizard stays on page 0, and no share is made for the user.
        assertTrue(waitFor(() -> wizard.getString(R.string.text_setnavi_account2_about).equals(latestMessage())));
        assertEquals(0, page(wizard));
        assertNull(server.wizardApi.shares.get("hanako"));

        enterAccount(wizard, "hanako", "secret1");
        assertTrue(waitFor(() -> page(wizard) == 3));
        // The right password reuses the existing user: the user count stays 1, and the new share
        // allows that user's uid.
        assertEquals(1, server.wizardApi.users.size());
        int uid = server.wizardApi.users.get("hanako").uid;
        assertEquals(Arrays.asList(uid), server.wizardApi.shares.get("hanako").allowedUids);
    }

    @Test
    public void takenNameAsksForAnotherAndInvalidNameFails() {
        // A taken name and an invalid name lead to different branches in the test below.
        registry.taken.add("takenname");
        registry.invalid.add("badname");
        SettingNaviWizardActivity wizard = startWizard();
        enterAccount(wizard, "taro", "taropass1");
        assertTrue(waitFor(() -> page(wizard) == 3));

        enterName(wizard, "takenname");
        // A taken name raises the rekey alert and keeps the wizard on page 3 so another name can
        // be tried. Nothing is stored on the server.
        assertTrue(waitFor(() -> wizard.getString(R.string.text_setnavi_buffaloname_alert_rekey).equals(latestMessage())));
        assertEquals(3, page(wizard));
        assertEquals(wizard.getString(R.string.text_setnavi_fail_fail), text(wizard, R.id.text_setnavi_fail_checkbuffaloname));
        assertEquals("", server.webaxsService.buffalonasName);

        enterName(wizard, "badname");
        // An invalid name ends on page 6, the fail page. Its about text names the name check as
        // the failed step.
        assertTrue(waitFor(() -> page(wizard) == 6));
        assertEquals(String.format(wizard.getString(R.string.text_setnavi_fail), wizard.getString(R.string.text_setnavi_fail_checkbuffaloname)),
                text(wizard, R.id.text_setnavi_fail_about));
        assertEquals(wizard.getString(R.string.text_setnavi_buffaloname_alert_fail), text(wizard, R.id.text_setnavi_fail_message));
        // The registry was asked about both names, in the order they were entered.
        assertEquals(Arrays.asList("takenname", "badname"), registry.asked);
        assertEquals("", server.webaxsService.buffalonasName);

        wizard.findViewById(R.id.button_setnavi_fail_end).performClick();
        // Ending from the fail page sets the same result code as the success path, then finishes.
        assertEquals(111, shadowOf(wizard).getResultCode());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void withoutUpnpLocalWebAccessIsSetAndTheNameSkipped() {
        // With UPNP false the wizard goes from the account step straight to page 5. It shows the
        // UPnP warning and never asks the registry about a name.
        SettingNaviWizardActivity wizard = startWizard(false);
        enterAccount(wizard, "taro", "taropass1");

        assertTrue(waitFor(() -> page(wizard) == 5));
        assertEquals(android.view.View.VISIBLE, wizard.findViewById(R.id.text_setnavi_upnp_warning).getVisibility());
        assertEquals(1, server.webaxsService.enableService);
        // Web access is enabled with useUpnp and useBuffalonasCom both 0.
        assertEquals(0, server.webaxsService.useUpnp);
        assertEquals(0, server.webaxsService.useBuffalonasCom);
        assertTrue(registry.asked.isEmpty());
    }

    @Test
    public void naviForNasNotSetUpOffersWebSettings() {
        // A NAS whose initial setting is not completed makes navi show a dialog instead of
        // starting the wizard.
        server.wizardApi.initialSettingCompleted = 0;
        NasPreferenceFragment prefs = openMenu(jsonNas());
        NasNavigatorPreferenceActivity menu = (NasNavigatorPreferenceActivity) prefs.getActivity();
        prefs.onPreferenceClick(prefs.findPreference("navi"));

        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The negative button opens the NAS's web settings page: webset_url formatted with the
        // NAS's IP.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(menu).getNextStartedActivity();
        assertEquals(String.format(menu.getString(R.string.webset_url), NAS_IP), browser.getDataString());
        // The check stops before asking for the user list.
        assertFalse(server.requests.contains("user.get_list"));
    }

    /** The NAS menu as the list opens it for this NAS record. */
    private static NasPreferenceFragment openMenu(NasSettings nas) {
        NasNavigatorPreferenceActivity menu = Robolectric.buildActivity(NasNavigatorPreferenceActivity.class,
                new Intent().putExtra("NAS_INFO", nas)).setup().get();
        // Idling lets the menu attach its fragment, so the lookup below finds it.
        shadowOf(Looper.getMainLooper()).idle();
        return (NasPreferenceFragment) menu.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The NAS record after login on a NAS with the JSON-RPC interface (API version 1.10). */
    private static NasSettings jsonNas() {
        NasSettings nas = new NasSettings();
        nas.ipAddress = NAS_IP;
        nas.macAddress = "00:11:22:33:44:55";
        nas.userName = "admin";
        nas.nickname = "password";
        nas.apiVersion = 110;
        nas.modelName = "LS-X1";
        nas.hostName = "NAS01";
        nas.iconName = "ls-x1";
        return nas;
    }

    /** The wizard as NasPreferenceFragment starts it after the check, lists from the stand-in. */
    private SettingNaviWizardActivity startWizard() {
        return startWizard(true);
    }

    private SettingNaviWizardActivity startWizard(boolean upnp) {
        // The user list always starts with "admin", then adds the server's users. Both lists are
        // read at call time, so tests must add users or shares before calling startWizard.
        ArrayList<String> users = new ArrayList<>(Arrays.asList("admin"));
        users.addAll(server.wizardApi.users.keySet());
        ArrayList<String> shares = new ArrayList<>(server.wizardApi.shares.keySet());
        // INIT_FLAG is true here, and the user and share lists are passed so the account page can
        // check names against them.
        Intent intent = new Intent().putExtra("NAS_INFO", jsonNas()).putExtra("BUFFALO_NAS", true)
                .putExtra("UPNP", upnp).putExtra("INIT_FLAG", true).putExtra("ACCOUNT_NAME", "")
                .putStringArrayListExtra("USER_LIST", users).putStringArrayListExtra("SHARE_LIST", shares);
        return Robolectric.buildActivity(SettingNaviWizardActivity.class, intent).setup().get();
    }

    private static void enterAccount(SettingNaviWizardActivity wizard, String account, String password) {
        ((EditText) wizard.findViewById(R.id.edittext_setnavi_account)).setText(account);
        ((EditText) wizard.findViewById(R.id.edittext_setnavi_password)).setText(password);
        wizard.findViewById(R.id.button_setnavi_account_next).performClick();
        // Idling runs the click's queued work. Alerts that depend on a server answer still need
        // waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enterName(SettingNaviWizardActivity wizard, String name) {
        ((EditText) wizard.findViewById(R.id.edittext_setnavi_buffaloname)).setText(name);
        wizard.findViewById(R.id.button_setnavi_buffaloname_next).performClick();
        // Unlike the form test's applyName, this idles after the click, so an immediate alert is
        // shown before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int page(SettingNaviWizardActivity wizard) {
        // The JSON-RPC pages live in setnavi_viewsflipper, a different flipper from the form
        // wizard's.
        return ((ViewFlipper) wizard.findViewById(R.id.setnavi_viewsflipper)).getDisplayedChild();
    }

    private static String latestMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null instead of failing when no alert exists yet, so waitFor can poll it before
        // the first alert appears.
        return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
    }
}
