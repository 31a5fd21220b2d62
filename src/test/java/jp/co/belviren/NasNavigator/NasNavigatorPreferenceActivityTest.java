/*
 * End-to-end Robolectric tests of the per-NAS menu. setUp points the app at this class's own
 * loopback subnet through AppRun.targets and puts the phone on Wi-Fi with the web access app
 * installed. Each test starts a NasStandIn plus a NasHttpServer for the first device, and openMenu
 * drives the list to detect, taps a row, captures the intent the list started and builds the menu
 * from it. Helpers find menu items by preference key rather than by row index, and tearDown ends
 * detection and stops the servers so the next test starts without them.
 */
package jp.co.belviren.NasNavigator;

import static jp.co.belviren.NasNavigator.AppRun.clearTargets;
import static jp.co.belviren.NasNavigator.AppRun.endDetection;
import static jp.co.belviren.NasNavigator.AppRun.targets;
import static jp.co.belviren.NasNavigator.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.Preference;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import nas.settings.NasPreferenceFragment;
import standin.nas.NasDevice;
import standin.nas.NasHttpServer;
import standin.nas.NasStandIn;
import standin.update.UpdateServer;

/**
 * The NAS menu as the program opens it: the list detects the NAS stand-in, a row tap logs in, and
 * the intent the list starts opens the menu. One test per item's job, then the enabling rules.
 */
@RunWith(RobolectricTestRunner.class)
public class NasNavigatorPreferenceActivityTest {
    /**
     * Device MAC; without its colons it is 02000000000a, which names the saved preference file in
     * the logout test and equals the key set on the HTTP server.
     */
    private static final String MAC = "02:00:00:00:00:0a";
    // This class's own loopback subnet, so that other stand-ins on this machine do not answer.
    private static final String STAND_IN = "127.0.5.1";
    /**
     * Address of the device under test, inside the 127.0.5.x range and also the host the web
     * setting page must open.
     */
    private static final String NAS_IP = "127.0.5.11";

    private Context context;
    private UpdateServer update;
    private NasStandIn nas;
    private NasHttpServer http;
    /**
     * Built on the first openMenu call and reused by later ones; tearDown uses it to end
     * detection.
     */
    private ActivityController<NasNavigatorActivity> listController;
    /**
     * The detected list activity; rows are read from it and the intents it starts are taken from
     * its shadow.
     */
    private NasNavigatorActivity list;
    /**
     * The last intent the list started, kept so the logout test can hand the menu's result back to
     * the list for the same intent.
     */
    private Intent menuIntent;

    @Before
    public void setUp() throws Exception {
        // Keeps what targets returns so that tearDown can pass it to clearTargets.
        update = targets(STAND_IN);
        context = RuntimeEnvironment.getApplication();
        PhoneHost.phoneOnWifi("127.0.5.2");
    }

    @After
    public void tearDown() {
        // Null when a test never opened a menu; detection is ended before the servers below are
        // stopped.
        if (listController != null) {
            endDetection(listController);
        }
        if (nas != null) {
            nas.stop();
        }
        if (http != null) {
            http.close();
        }
        clearTargets(update);
    }

    /** The NAS stand-in (UDP) with the given devices, and the web interface of the first one. */
    private void nasStandIn(boolean jsonApi, NasDevice... devices) throws Exception {
        nas = new NasStandIn(STAND_IN, devices);
        nas.start();
        // Only devices[0] gets a web server; an empty array would throw here after the UDP side
        // had already started, which tearDown still stops because nas is set.
        http = new NasHttpServer(devices[0].ip, jsonApi);
    }

    /** From the start: the list detects, the row of the named NAS is tapped, the menu opens. */
    private NasNavigatorPreferenceActivity openMenu(String name) throws Exception {
        // Detection runs only on the first call; later calls reuse the same rows, which is how one
        // test opens two different menus.
        if (listController == null) {
            listController = Robolectric.buildActivity(NasNavigatorActivity.class);
            list = NasDetectTest.detect(listController);
        }
        ListView rows = list.findViewById(R.id.listview_nas_list);
        int position = -1;
        // The loop does not break, so if two rows carry the same name the last one wins.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            TextView host = NasDetectTest.row(list, i).findViewById(R.id.host_name_textview);
            if (host.getText().toString().equals(name)) {
                position = i;
            }
        }
        // Fails with the missing name when detection produced no such row.
        assertTrue("no row for " + name, position >= 0);
        // Clicks the row view at its position; the id argument is the position as well.
        rows.performItemClick(NasDetectTest.row(list, position), position, position);
        // The row tap logs in before the menu starts, so the started intent is polled for up to 30
        // s instead of being checked at once.
        assertTrue(waitFor(() -> shadowOf(list).peekNextStartedActivity() != null, 30000));
        // Unlike the peek above, getNextStartedActivity removes the intent, so later checks on the
        // list do not see it again.
        menuIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(NasNavigatorPreferenceActivity.class.getName(), menuIntent.getComponent().getClassName());
        // Building the menu from the very intent the list started gives it the same extras it gets
        // in the app.
        NasNavigatorPreferenceActivity menu =
                Robolectric.buildActivity(NasNavigatorPreferenceActivity.class, menuIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    private static ListView items(NasNavigatorPreferenceActivity menu) {
        return menu.findViewById(android.R.id.list);
    }

    /**
     * Returns the row of the item with this preference key; rows whose key is null are skipped
     * because key.equals(null) is false, and no match throws an AssertionError naming the key.
     */
    private static int position(NasNavigatorPreferenceActivity menu, String key) {
        ListAdapter adapter = items(menu).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                return i;
            }
        }
        throw new AssertionError("no item " + key);
    }

    private static List<String> enabledItems(NasNavigatorPreferenceActivity menu) {
        List<String> keys = new ArrayList<>();
        // A fixed order, so callers compare against expected lists in this order; nas_info is
        // never among them.
        for (String key : Arrays.asList("open", "navi", "websetting", "ip", "logout")) {
            if (items(menu).getAdapter().isEnabled(position(menu, key))) {
                keys.add(key);
            }
        }
        return keys;
    }

    private static void tap(NasNavigatorPreferenceActivity menu, String key) {
        ListView listView = items(menu);
        int position = position(menu, key);
        // Builds the row view with getView and clicks it at the key's position, then idles the
        // main looper so posted work such as dialogs, started activities or finish has run.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A NAS on the JSON-RPC interface whose web access service is on with a name. */
    private NasDevice jsonNasWithWebAccess() throws Exception {
        // The server's web access fields are set before any menu opens, so the login reads them.
        NasDevice device = new NasDevice(MAC, NAS_IP, "NAS01");
        nasStandIn(true, device);
        // Service on plus a name is the case that leaves all five items enabled in
        // menuShowsTheNasAndItsItems.
        http.webaxsService.enableService = 1;
        http.webaxsService.buffalonasName = "mynas";
        http.webaxsService.buffalonasKey = "02000000000a";
        return device;
    }

    /** A NAS on the form interface whose web access service is on with a name. */
    private NasDevice formNasWithWebAccess() throws Exception {
        NasDevice device = new NasDevice(MAC, NAS_IP, "NAS01");
        nasStandIn(false, device);
        // A non-empty webaxsName is what counts as the service being on;
        // openWithTheServiceTurnedOffShowsTheEnableAlert empties it after the login to switch it
        // off.
        http.formSettings.webaxsName = "mynas";
        http.formSettings.webaxsKey = "02000000000a";
        return device;
    }

    @Test
    public void menuShowsTheNasAndItsItems() throws Exception {
        jsonNasWithWebAccess();
        NasNavigatorPreferenceActivity menu = openMenu("NAS01");

        // The action bar title is the device name.
        assertEquals("NAS01", menu.getSupportActionBar().getTitle().toString());
        TextView header = items(menu).getAdapter().getView(position(menu, "nas_info"), null, items(menu))
                .findViewById(R.id.pref_nas_text);
        // The header joins the device name and the web access name with a newline: NAS01, then
        // mynas.
        assertEquals("NAS01\nmynas", header.getText().toString());
        // With the service on and a name, every checked item is enabled.
        assertEquals(Arrays.asList("open", "navi", "websetting", "ip", "logout"), enabledItems(menu));
    }

    @Test
    public void webSettingOpensTheNasPageInABrowser() throws Exception {
        formNasWithWebAccess();
        NasNavigatorPreferenceActivity menu = openMenu("NAS01");

        tap(menu, "websetting");

        // No wait is needed here: the browser intent is already started once tap has idled the
        // looper.
        Intent browser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://" + NAS_IP + "/", browser.getDataString());
        // Starting the browser also sets result 114 on the menu and finishes it.
        assertEquals(114, shadowOf(menu).getResultCode());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void openLaunchesWebAccessWithTheNasLogin() throws Exception {
        jsonNasWithWebAccess();
        NasNavigatorPreferenceActivity menu = openMenu("NAS01");

        tap(menu, "open");

        // Unlike websetting, open asks the NAS first, so the launch is polled for up to 30 s.
        assertTrue(waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null, 30000));
        Intent launch = shadowOf(menu).getNextStartedActivity();
        Uri uri = launch.getData();
        // The launch is a spnavigator URI aimed at the web access package, with name, nas_name,
        // user, password and auto_login as query parameters.
        assertEquals("spnavigator", uri.getScheme());
        assertEquals(context.getString(R.string.webaccess_packeage), launch.getPackage());
        assertEquals("NAS01", uri.getQueryParameter("name"));
        assertEquals("mynas", uri.getQueryParameter("nas_name"));
        assertEquals("admin", uri.getQueryParameter("user"));
        assertEquals("password", uri.getQueryParameter("password"));
        assertEquals("1", uri.getQueryParameter("auto_login"));
        // Shows that the server was asked for webaxs.detail_service on the way to the launch.
        assertTrue(http.requests.contains("webaxs.detail_service"));
    }

    @Test
    public void openWithTheServiceTurnedOffShowsTheEnableAlert() throws Exception {
        formNasWithWebAccess();
        NasNavigatorPreferenceActivity menu = openMenu("NAS01");
        // The service is switched off on the NAS after the login read it.
        http.formSettings.webaxsName = "";

        tap(menu, "open");

        // Waits up to 30 s for a dialog with the enable-web-access title; a missing dialog or one
        // with another title keeps the wait going.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && context.getString(R.string.anable_webAccess_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 30000));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Null means nothing was launched while the alert is up.
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void openWithoutTheAppOffersTheInstall() throws Exception {
        formNasWithWebAccess();
        NasNavigatorPreferenceActivity menu = openMenu("NAS01");
        // Removed only after the menu opened, so the login path ran with the app present and only
        // the open tap finds it missing.
        shadowOf(context.getPackageManager()).removePackage(context.getString(R.string.webaccess_packeage));

        tap(menu, "open");

        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && context.getString(R.string.text_export_dialog_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 30000));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the offer starts the store URL from the resources, sets result 111 and
        // finishes the menu.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(menu).getNextStartedActivity();
        assertEquals(context.getString(R.string.android_market_url), store.getDataString());
        assertEquals(111, shadowOf(menu).getResultCode());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void logoutResetsTheSavedLoginAndTheListDetectsAgain() throws Exception {
        formNasWithWebAccess();
        // A login other than admin/password, mirrored in the saved file below, so the reset after
        // logout is visible.
        http.user = "taro";
        http.password = "secret";
        // The prefs folder next to the directory getDir creates, where the per-NAS file is
        // expected to live.
        File prefs = new File(context.getDir("temp", 0).getParent() + "/prefs/");
        prefs.mkdirs();
        // The name is nas_preference plus the MAC without colons, here
        // nas_preference02000000000a.xml.
        File saved = new File(prefs, "nas_preference" + MAC.replaceAll(":", "") + ".xml");
        // Written in shared-preferences XML with login taro and password secret before the menu
        // opens.
        Files.write(saved.toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "<string name=\"login\">taro</string>\n<string name=\"password\">secret</string>\n</map>\n")
                .getBytes(StandardCharsets.UTF_8));
        NasNavigatorPreferenceActivity menu = openMenu("NAS01");

        tap(menu, "logout");
        // Logout asks for confirmation first, and that dialog must carry the logout title.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.dialog_title_logout), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The same file is read back, so the reset must already be on disk once the looper is
        // idle.
        String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("<string name=\"login\">admin</string>"));
        assertTrue(text, text.contains("<string name=\"password\">password</string>"));
        // After confirming, the menu's result is 113 and it finishes.
        assertEquals(113, shadowOf(menu).getResultCode());
        assertTrue(menu.isFinishing());

        // Back on the (idle) list the result starts a new detection.
        assertTrue(waitFor(() -> !list.isDetecting, 30000));
        // Once the first detection is over, this counts the 0x8020 commands the NasStandIn has
        // received, as the baseline for the ones the result should cause.
        int discovers = count(nas.received, 0x8020);
        // Hands result 113 back to the list for the intent it started, as the menu's closing
        // would.
        shadowOf(list).receiveResult(menuIntent, 113, null);
        // The result must raise that count above the baseline within 30 s.
        assertTrue(waitFor(() -> count(nas.received, 0x8020) > discovers, 30000));
    }

    @Test
    public void anotherSubnetLeavesIpAndLogoutAndEmergencyModeOnlyLogout() throws Exception {
        // A phone address the app cannot place: every NAS is on another subnet, and its row opens
        // the menu without a login.
        PhoneHost.phoneOnWifi("0.0.0.0");
        // A second device in the same 127.0.5.x range; its startingMode of 2 is what leaves only
        // logout enabled below.
        NasDevice emergency = new NasDevice("02:00:00:00:00:0e", "127.0.5.14", "NAS-E");
        emergency.startingMode = 2;
        // Both devices answer through the NasStandIn, but only NAS-O, as the first device, gets a
        // web server.
        nasStandIn(false, new NasDevice(MAC, NAS_IP, "NAS-O"), emergency);

        NasNavigatorPreferenceActivity other = openMenu("NAS-O");
        // With every NAS on another subnet, an ordinary device enables only ip and logout.
        assertEquals(Arrays.asList("ip", "logout"), enabledItems(other));
        // A new icon keeps the header's summary.
        ((NasPreferenceFragment) other.getSupportFragmentManager().findFragmentById(android.R.id.content)).onImagesChanged();
        TextView header = items(other).getAdapter().getView(position(other, "nas_info"), null, items(other))
                .findViewById(R.id.pref_nas_text);
        // Without a login there is no web access name, so the second header line is the
        // menu_nas_buffal string, and it must survive the icon change.
        assertEquals("NAS-O\n" + context.getString(R.string.menu_nas_buffal), header.getText().toString());

        // Reuses the same list, so this opens a second menu from another row without detecting
        // again.
        NasNavigatorPreferenceActivity menu = openMenu("NAS-E");
        assertEquals(Arrays.asList("logout"), enabledItems(menu));
        // websetting is disabled here, so the tap must start nothing and leave the menu open.
        tap(menu, "websetting");
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertFalse(menu.isFinishing());
    }

    /**
     * Counts how often command appears, holding the list's monitor while iterating so writers that
     * lock on it cannot change it mid-count.
     */
    private static int count(List<Integer> commands, int command) {
        synchronized (commands) {
            int n = 0;
            for (Integer one : commands) {
                // The Integer is unboxed, so values are compared rather than objects; a null entry
                // would throw a NullPointerException.
                if (one == command) {
                    n++;
                }
            }
            return n;
        }
    }
}
