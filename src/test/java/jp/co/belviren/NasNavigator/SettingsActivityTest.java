/*
 * Opens the app settings screen and the settings-data update screen the way a user reaches them,
 * through the list screen's menu. It checks the rows, the intents they start, the file the
 * auto-update switch writes and the messages from Update Now. setUp points the broadcast and
 * update URL properties at loopback targets where nothing answers, puts the phone on Wi-Fi and
 * builds the list activity. Tests that need an update server that answers create one and repoint
 * the property before opening the data screen. tearDown stops the list's detection before
 * destroying it, and closes the UpdateServer if one was made. closeList and waitUntil are
 * package-visible for use elsewhere.
 */
package jp.co.belviren.NasNavigator;

import static jp.co.belviren.NasNavigator.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.update.UpdateServer;

/**
 * The app settings screen and the settings-data update screen, opened the way the program opens
 * them: the list screen's menu, then the settings items.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Context context;
    private ActivityController<NasNavigatorActivity> list;
    private NasNavigatorActivity main;
    /**
     * Null unless a test creates an update server, so tearDown checks it before closing.
     */
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        // Fixed targets go to loopback addresses and ports where nothing answers.
        System.setProperty("nasnavigator.broadcastAddress", "127.0.0.212");
        System.setProperty("nasnavigator.updateUrl", "http://127.0.0.1:9/nas_app_info.xml");
        context = RuntimeEnvironment.getApplication();
        // Puts the phone on Wi-Fi before the list activity is built.
        PhoneHost.phoneOnWifi("127.0.0.1");
        list = Robolectric.buildActivity(NasNavigatorActivity.class).setup();
        main = list.get();
        // Runs the list activity's queued start-up work before any test opens the menu.
        idle();
    }

    @After
    public void tearDown() throws Exception {
        closeList(list);
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void menuOpensSettingsShowingTheVersion() {
        SettingsActivity settings = openSettings();
        assertEquals("Settings", settings.getSupportActionBar().getTitle().toString());
        // The version summary has an en dash between its two parts.
        assertEquals("1.21\u20130.01", row(settings, "app_version").getSummary().toString());
    }

    @Test
    public void onlineHelpOpensTheHelpPageInABrowser() {
        Intent intent = tap(openSettings(), "online_help");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://help.example/nasnavigator/1.21/", intent.getDataString());
    }

    @Test
    public void privacyPolicyOpensThePolicyInABrowser() {
        Intent intent = tap(openSettings(), "privacy_policy");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(context.getString(R.string.privacy_url), intent.getDataString());
    }

    @Test
    public void licenceItemOpensTheLicenceListWithItsTitle() {
        Intent intent = tap(openSettings(), "oss_list");
        assertEquals(OssLicensesMenuActivity.class.getName(), intent.getComponent().getClassName());
        OssLicensesMenuActivity licences = Robolectric.buildActivity(OssLicensesMenuActivity.class, intent).setup().get();
        assertEquals("Open source licences", licences.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void dataItemOpensTheUpdateScreenWithBothVersions() {
        SettingPreferenceActivity screen = openDataScreen();
        // The table shows the version of the drive data and of the EI strings.
        assertEquals("1.0.28", text(screen, R.id.tablePreferenceVersion));
        assertEquals("1.0.9", text(screen, R.id.tableEIStringsVersion));
    }

    @Test
    public void autoUpdateSwitchIsSavedToMySettings() throws Exception {
        SettingPreferenceActivity screen = openDataScreen();
        SwitchCompat autoUpdate = screen.findViewById(R.id.autoUpdateSwitch);
        // The switch's state is saved as XML in my_settings.xml inside the app's autoUpdateSetting
        // directory.
        File file = new File(context.getDir("autoUpdateSetting", 0), "my_settings.xml");
        assertTrue(autoUpdate.isChecked());

        autoUpdate.performClick();
        // Turning the switch off writes false and leaves updateManager.timer null. Turning it on
        // again writes true and enables auto update.
        assertTrue(read(file).contains("<autoUpdateValue>false</autoUpdateValue>"));
        assertEquals(null, screen.updateManager.timer);

        autoUpdate.performClick();
        assertTrue(read(file).contains("<autoUpdateValue>true</autoUpdateValue>"));
        assertTrue(screen.updateManager.isAutoUpdateEnabled());
    }

    @Test
    public void updateNowWithNoServerSaysTheCheckFailed() throws Exception {
        SettingPreferenceActivity screen = openDataScreen();
        // The default update URL from setUp gets no answer, so the check reports that it failed.
        updateNow(screen, R.string.preference_update_message_check_failed);
    }

    @Test
    public void updateNowWithEqualVersionsSaysNoUpdateIsNeeded() throws Exception {
        server = new UpdateServer();
        // Set after the server starts and before the data screen opens, so the check goes to this
        // server.
        System.setProperty("nasnavigator.updateUrl", server.infoUrl());
        SettingPreferenceActivity screen = openDataScreen();
        updateNow(screen, R.string.preference_update_message_not_need_update);
        // Only the info file was requested, and no NASDrivePreference file was written, because
        // the versions are equal.
        assertEquals("[/nas_app_info.xml]", server.requests().toString());
        assertFalse(new File(context.getDir("nasPreference", 0), "NASDrivePreference").exists());
    }

    @Test
    public void updateNowWithNewerDataSaysCompletedAndShowsTheNewVersions() throws Exception {
        server = new UpdateServer();
        // Newer drive data and newer EI strings are offered, so both table versions change after
        // the update.
        server.offerDriveData("1.0.29", "<nas_drive_preference><version>1.0.29</version><product><productId>0x3001</productId>"
                + "<icon>ls-x1</icon><isWSS>no</isWSS><function name=\"errorNotify\" enable=\"yes\"/></product></nas_drive_preference>");
        server.offerEIStrings("1.0.10", "<resources><string name=\"e1\">Disk failure</string></resources>");
        System.setProperty("nasnavigator.updateUrl", server.infoUrl());
        SettingPreferenceActivity screen = openDataScreen();
        updateNow(screen, R.string.preference_update_message_update_completed);
        assertEquals("1.0.29", text(screen, R.id.tablePreferenceVersion));
        assertEquals("1.0.10", text(screen, R.id.tableEIStringsVersion));
    }

    @Test
    public void afterARefusedDownloadTheDataScreenCanCheckAgain() throws Exception {
        server = new UpdateServer();
        server.offerDriveData("1.0.29", "<nas_drive_preference><version>1.0.29</version></nas_drive_preference>");
        // With misstateSize applied to NASDrivePreference.zip, the update ends in the check-failed
        // message.
        server.misstateSize("NASDrivePreference.zip", 1);
        System.setProperty("nasnavigator.updateUrl", server.infoUrl());
        updateNow(openDataScreen(), R.string.preference_update_message_check_failed);
        // A fresh data screen has Update Now enabled and an empty result, so the failed download
        // did not leave the screen stuck.
        SettingPreferenceActivity again = openDataScreen();
        assertTrue(again.findViewById(R.id.updateNowButton).isEnabled());
        assertEquals("", text(again, R.id.update_result_textview));
    }

    private void updateNow(SettingPreferenceActivity screen, int expected) throws Exception {
        Button button = screen.findViewById(R.id.updateNowButton);
        TextView result = screen.findViewById(R.id.update_result_textview);
        button.performClick();
        // The button is disabled as soon as it is clicked, while the check runs in the background,
        // and it is enabled again once the result text appears.
        assertFalse(button.isEnabled());
        String message = context.getString(expected);
        waitUntil(() -> message.equals(result.getText().toString()));
        assertTrue(button.isEnabled());
    }

    private SettingsActivity openSettings() {
        // The settings screen is opened from the list screen's menu item, and the started intent
        // is built into the activity below.
        shadowOf(main).clickMenuItem(R.id.image_setting);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    private SettingPreferenceActivity openDataScreen() {
        Intent intent = tap(openSettings(), "preference");
        // The "preference" row of the settings screen opens the data screen.
        assertEquals(SettingPreferenceActivity.class.getName(), intent.getComponent().getClassName());
        SettingPreferenceActivity screen = Robolectric.buildActivity(SettingPreferenceActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    /** Taps the settings row with the given key and returns the activity it started. */
    private static Intent tap(SettingsActivity settings, String key) {
        // Finds the row whose Preference key matches and clicks it through the ListView. The
        // result may be null when the row starts no activity.
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // The row view comes from the adapter, so the click reaches the same listener a
                // real tap does.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return shadowOf(settings).getNextStartedActivity();
            }
        }
        // Fails at once when no row has the key, instead of returning null.
        throw new AssertionError("no row " + key);
    }

    private static Preference row(SettingsActivity settings, String key) {
        // Returns the row's Preference without clicking it.
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference preference = (Preference) list.getAdapter().getItem(i);
            if (key.equals(preference.getKey())) {
                return preference;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as UTF-8 text.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends the list screen; its detection thread shares the app's static UDP socket with the next test. */
    static void closeList(ActivityController<NasNavigatorActivity> list) throws InterruptedException {
        // Detection is cancelled and its end is awaited before destroy, so the thread no longer
        // uses the shared socket when the next test starts.
        list.get().cancelDetection();
        waitUntil(() -> !list.get().isDetecting);
        list.destroy();
    }

    /** Lets the main looper and the background HTTP threads run until done holds (at most 15 s). */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The 15 s deadline turns a hang into a "timed out" failure.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // idleFor advances the main looper's clock by 50 ms, and the sleep gives background
            // threads real time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
