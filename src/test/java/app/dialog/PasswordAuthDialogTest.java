package app.dialog;

import static jp.co.belviren.NasNavigator.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.belviren.NasNavigator.R;
import nas.settings.PreferencesAccessor;
import standin.nas.NasDevice;
import standin.nas.NasHttpServer;
import standin.nas.NasStandIn;
import standin.nas.SpecialCommandHandler;

/** Login result mapping: wrong password, form interface, unreachable NAS, UDP fallback. */
@RunWith(RobolectricTestRunner.class)
public class PasswordAuthDialogTest {
    /**
     * Its preference file name is this MAC with the colons removed:
     * "nas_preference001122334455.xml".
     */
    private static final String NAS_MAC = "00:11:22:33:44:55";
    /** This class's own loopback addresses: the NAS, and one where nothing answers. */
    private static final String NAS_IP = "127.0.3.1";
    /**
     * Nothing is started at this address, so every request to it goes unanswered.
     */
    private static final String NOBODY_IP = "127.0.3.9";

    private FragmentActivity activity;
    /**
     * Filled in delivery order by the listener registered in setUp; tests read the first bundle.
     */
    private final List<Bundle> results = new ArrayList<>();
    private NasHttpServer server;

    @Before
    public void setUp() {
        System.setProperty("nasnavigator.broadcastAddress", NAS_IP);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().setFragmentResultListener("AuthResult", activity,
                (key, bundle) -> results.add(bundle));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void wrongPasswordAsksAgainAndSavesOnlyOnSuccess() throws Exception {
        server = new NasHttpServer(NAS_IP, true);
        server.password = "secret";
        // No password is given to showLogin. The first attempt therefore fails against "secret",
        // and the re-entry dialog appears without the preference file being written.
        File prefFile = new File(PreferencesAccessor.getPrefsDirectory(activity) + "nas_preference001122334455.xml");

        showLogin();
        assertTrue(waitFor(() -> reentryDialog() != null));
        assertFalse(prefFile.exists());

        // The re-entry dialog is found by the same fragment tag the password dialog was shown
        // with.
        AdminUserInputDialog reentry = reentryDialog();
        ((EditText) reentry.getView().findViewById(R.id.edittext_password_reinput_pass)).setText("secret");
        // "save password" unticked: the register prompt asks first; "Save" logs in with saving.
        ((CheckBox) reentry.getView().findViewById(R.id.checkbox_password_reinput)).setChecked(false);
        // With saving unticked, the register prompt appears instead of an immediate login, and its
        // positive button performs the login with saving.
        reentry.getView().findViewById(R.id.button_password_reinput).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.text_password_dialog), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(waitFor(() -> !results.isEmpty()));
        assertEquals("loginsucess", results.get(0).getString("result"));
        assertEquals("secret", ((NasSettings) results.get(0).getSerializable("NAS_INFO")).nickname);
        // The file holds the entered password only after the successful login.
        assertTrue(new String(Files.readAllBytes(prefFile.toPath())).contains("secret"));
    }

    @Test
    public void formInterfaceNasLogsIn() throws Exception {
        // false makes the server the form interface, reached through a verifyLogin request.
        server = new NasHttpServer(NAS_IP, false);

        showLogin();

        assertTrue(waitFor(() -> !results.isEmpty()));
        assertEquals("loginsucess", results.get(0).getString("result"));
        assertTrue(server.requests.contains("verifyLogin"));
    }

    @Test
    public void unreachableNasShowsErrorAndReportsLoginFailed() {
        // The broadcast goes nowhere that answers either, so neither HTTP nor UDP can reach a NAS.
        System.setProperty("nasnavigator.broadcastAddress", NOBODY_IP);
        showLogin(NOBODY_IP);

        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.text_password_alert_response), shadowOf(alert).getMessage().toString());
        // OK is pressed before the test waits for the result bundle.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(waitFor(() -> !results.isEmpty()));
        assertEquals("loginfailed", results.get(0).getString("result"));
    }

    @Test
    public void withoutHttpTheUdpCommandsCheckThePassword() throws Exception {
        // No HTTP server is started here, so server stays null and tearDown skips close.
        NasDevice device = new NasDevice(NAS_MAC, NAS_IP, "NAS01");
        NasStandIn udp = new NasStandIn(NAS_IP, device);
        SpecialCommandHandler special = new SpecialCommandHandler();
        // The handler records each special command it receives as "command:argument".
        udp.addHandler(special);
        udp.start();
        try {
            showLogin();
            assertTrue(waitFor(() -> !results.isEmpty()));
            assertEquals("loginsucess", results.get(0).getString("result"));
            // Command 13 with argument 0, then the password check 12, then 13 with argument 1: the
            // mode is switched around the password check.
            assertEquals(Arrays.asList("13:0", "12:0", "13:1"), special.received);

            // The NAS's admin password changes, so the next login fails and the re-entry dialog is
            // expected.
            device.adminPassword = "other";
            showLogin();
            assertTrue(waitFor(() -> reentryDialog() != null));
        } finally {
            udp.stop();
        }
    }

    private void showLogin() {
        showLogin(NAS_IP);
    }

    private void showLogin(String ip) {
        // Only the address, MAC and model name are set. The bundle keys match the ones the list
        // controller uses, with a phone-side MAC under "MAC".
        NasSettings nas = new NasSettings();
        nas.ipAddress = ip;
        nas.macAddress = NAS_MAC;
        nas.modelName = "LS-X1";
        Bundle args = new Bundle();
        args.putString("MAC", "02:00:00:00:00:01");
        args.putSerializable("NAS_INFO", nas);
        args.putInt("View_ID", R.layout.main);
        PasswordAuthDialog dialog = new PasswordAuthDialog();
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "NasNavigatorActivity");
    }

    /**
     * Returns the dialog only once its view exists, so waitFor keeps polling until the re-entry
     * dialog is really shown.
     */
    private AdminUserInputDialog reentryDialog() {
        Object fragment = activity.getSupportFragmentManager().findFragmentByTag("NasNavigatorActivity");
        return fragment instanceof AdminUserInputDialog && ((AdminUserInputDialog) fragment).getView() != null
                ? (AdminUserInputDialog) fragment : null;
    }
}
