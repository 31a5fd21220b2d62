/*
 * Robolectric tests for the IP settings screen, run against a NasStandIn server on loopback.
 * Before each test, the server starts with the special-command and change-IP handlers, and
 * discovery is pointed at the server's address. The helpers open the activity with a discovered
 * NAS record, switch DHCP off, type into the address dialogs and press OK. The result arrives from
 * a background thread through the main looper, so awaitDialog polls for it. After each test, both
 * handlers are stopped.
 */
package jp.co.belviren.NasNavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import acp.protocol.DiscoverPacket;
import app.dialog.NasSettings;
import jp.co.belviren.NasNavigator.util.NetworkUtil;
import nas.settings.IpSettingFragment;
import standin.nas.ChangeIpHandler;
import standin.nas.NasDevice;
import standin.nas.NasStandIn;
import standin.nas.SpecialCommandHandler;

/** The IP address screen against the NAS stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SettingIpPreferenceActivityTest {
    private NasDevice nas;
    private NasStandIn standIn;
    private ChangeIpHandler changeIp;

    @Before
    public void startNas() throws Exception {
        nas = new NasDevice("02:00:00:00:00:01", "127.0.0.1", "NAS01");
        nas.dhcp = true;
        changeIp = new ChangeIpHandler();
        // an address of its own, so that other runs on this host do not answer
        standIn = new NasStandIn("127.7." + new Random().nextInt(256) + "." + (1 + new Random().nextInt(254)), nas);
        standIn.addHandler(new SpecialCommandHandler());
        standIn.addHandler(changeIp);
        standIn.start();
        // Discovery reads this property as its target. The first test later moves it to the NAS's
        // new address to find the NAS there.
        System.setProperty("nasnavigator.broadcastAddress", standIn.address());
    }

    @After
    public void stopNas() {
        changeIp.stop();
        standIn.stop();
        AppRun.noTargets();
    }

    /** The NAS record as detection fills it. */
    private NasSettings discover() {
        // Each call uses a fresh random local MAC and asks only for the test NAS's MAC.
        return new DiscoverPacket(NetworkUtil.getRandomMacAddress().split(":")).discover(nas.mac);
    }

    /** Opens the screen as the NAS menu does. */
    private IpSettingFragment open(NasSettings info) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingIpPreferenceActivity.class);
        intent.putExtra("NAS_INFO", info);
        SettingIpPreferenceActivity activity = Robolectric.buildActivity(SettingIpPreferenceActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (IpSettingFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private void switchDhcpOff(IpSettingFragment fragment) {
        SwitchPreferenceCompat auto = fragment.findPreference("auto");
        assertTrue(auto.isChecked());
        // The change listener runs first, as for a real tap. The switch flips only if the listener
        // accepts false, so a veto leaves DHCP on.
        if (auto.callChangeListener(false)) {
            auto.setChecked(false);
        }
    }

    /** Taps the row, types into the address dialog and returns it (OK not yet pressed). */
    private AlertDialog type(IpSettingFragment fragment, String key, String text) {
        Preference pref = fragment.findPreference(key);
        // The click listener is called directly. The dialog it opens is then taken as the latest
        // alert dialog.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = dialog.findViewById(R.id.edittext_ip_address);
        edit.setText(text);
        return dialog;
    }

    private void enter(IpSettingFragment fragment, String key, String text) {
        AlertDialog dialog = type(fragment, key, text);
        // An enabled OK button shows the text passed the dialog's validation, so a bad value fails
        // here and not later.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the OK button in its row (ok, or ok_disable: only one of them is shown). */
    private void pressOk(IpSettingFragment fragment) {
        fragment.requireView().findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until a dialog with this title shows (the UDP steps run on threads). */
    private AlertDialog awaitDialog(int titleId) throws InterruptedException {
        String title = RuntimeEnvironment.getApplication().getString(titleId);
        // There are 600 rounds with 50 ms of sleep each, so the wait lasts at least 30 s before
        // the assertion error.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a null title into "null", which never equals a real title.
            // Dialogs without a title are therefore skipped.
            if (dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog titled " + title);
    }

    private String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void changesAddressWithAdminPasswordAndReturns111() throws Exception {
        NasSettings info = discover();
        // NasSettingTask treats enable and confirm timeouts as non-fatal when this flag is set.
        info.isDifferentIPSegment = true;      // a NAS on another subnet opens straight from its row
        info.enabled = false;
        IpSettingFragment fragment = open(info);
        switchDhcpOff(fragment);
        enter(fragment, "ip", "127.1.0.5");
        enter(fragment, "subnet", "255.0.0.0");
        enter(fragment, "gateway", "127.0.0.254");
        pressOk(fragment);
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) password.findViewById(R.id.dialog_pass_password)).setText("password");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlertDialog result = awaitDialog(R.string.ipset_result_success_title);
        assertEquals(string(R.string.ipset_result_success), message(result));
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SettingIpPreferenceActivity activity = (SettingIpPreferenceActivity) fragment.getActivity();
        // The success dialog's OK leads to result code 111 and finishes the activity. Both are
        // checked after the looper idles.
        assertEquals(111, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // Detection now finds the NAS on its new address, with DHCP off.
        System.setProperty("nasnavigator.broadcastAddress", "127.1.0.5");
        NasSettings found = discover();
        assertEquals("127.1.0.5", found.ipAddress);
        assertEquals("255.0.0.0", found.subnetMask);
        assertEquals(0L, found.flag & 3L);
    }

    @Test
    public void addressFieldRefusesLettersAndGatewayMayBeEmpty() throws Exception {
        nas.gateway = "0.0.0.0";    // a NAS with no gateway
        NasSettings info = discover();
        info.nickname = "password";
        IpSettingFragment fragment = open(info);
        switchDhcpOff(fragment);

        // The whole text "127.1.0.a" is refused, not only the letter, so the field stays empty.
        AlertDialog dialog = type(fragment, "ip", "127.1.0.a");
        EditText edit = dialog.findViewById(R.id.edittext_ip_address);
        assertEquals("", edit.getText().toString());
        // Three parts are too few, so OK stays disabled and the layout shows its error text.
        edit.setText("127.1.0");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        TextInputLayout layout = dialog.findViewById(R.id.textinputlayout_ip_address);
        assertEquals(string(R.string.ipset_textinputlayout_error_message), String.valueOf(layout.getError()));
        // An eleven-digit last part is also refused.
        edit.setText("127.1.0.12345678901");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.dismiss();
        // An empty gateway keeps OK enabled, unlike an empty address.
        AlertDialog gateway = type(fragment, "gateway", "");
        assertTrue(gateway.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        gateway.dismiss();

        // The gateway row is left as the NAS reported it.
        enter(fragment, "ip", "127.1.0.5");
        enter(fragment, "subnet", "255.0.0.0");
        pressOk(fragment);
        awaitDialog(R.string.ipset_result_success_title);
        // The NAS reported gateway 0.0.0.0. It is left unchanged because the gateway row was never
        // edited.
        assertEquals("0.0.0.0", nas.gateway);
    }

    @Test
    public void slowPasswordCheckIsWaitedFor() throws Exception {
        // a busy NAS takes six seconds over the password check (special command 12)
        standIn.stop();
        SpecialCommandHandler special = new SpecialCommandHandler();
        // The same address is reused, so the broadcast property set in startNas still points at
        // this server.
        standIn = new NasStandIn(standIn.address(), nas);
        // This handler delays command 12 and then delegates to a fresh SpecialCommandHandler,
        // which gives the normal reply.
        standIn.addHandler((device, request, command) -> {
            // The byte at index 32 is masked to 0–255 before the compare, so a negative Java byte
            // cannot be mistaken for 12.
            if (command == SpecialCommandHandler.REQUEST && (request[32] & 0xff) == 12) {
                try {
                    // Six seconds is under the 10000 ms timeout that NasSettingTask sets for its
                    // confirm step. The task should therefore wait and succeed, not report -3.
                    Thread.sleep(6000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return special.handle(device, request, command);
        });
        standIn.addHandler(changeIp);
        standIn.start();
        NasSettings info = discover();
        info.nickname = "password";
        IpSettingFragment fragment = open(info);
        pressOk(fragment);      // DHCP stays on
        AlertDialog result = awaitDialog(R.string.ipset_result_success_title);
        assertEquals(string(R.string.ipset_result_success), message(result));
    }

    @Test
    public void wrongPasswordOrNoNasShowsTheFailure() throws Exception {
        NasSettings info = discover();
        info.nickname = "wrong";
        IpSettingFragment fragment = open(info);
        pressOk(fragment);      // DHCP stays on
        AlertDialog result = awaitDialog(R.string.ipset_result_fail_title);
        assertEquals(string(R.string.ipset_result_fail), message(result));
        // The NAS still has its first address, so the failed attempt changed nothing.
        assertEquals("127.0.0.1", nas.ip);
        result.dismiss();

        // With the server stopped, nothing answers the second attempt. It can only start if the
        // first run's result step released ipLock. Otherwise tryAcquire fails and no dialog
        // appears.
        standIn.stop();
        pressOk(fragment);
        result = awaitDialog(R.string.ipset_result_fail_title);
        // Here the message is the connect-failure text, not the plain failure text from the wrong
        // password above.
        assertEquals(string(R.string.ipset_result_fail_connect), message(result));
    }
}
