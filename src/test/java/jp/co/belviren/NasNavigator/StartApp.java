/*
 * Runs the app inside Robolectric for a set time and prints the list screen as text, configured
 * through system properties. start sets up the phone's Wi-Fi and web access app, starts an update
 * server, a name registry and the NAS servers, and points the app's properties at them. It then
 * builds the list activity and runs the main looper in 50 ms steps for the given number of
 * seconds. After printing the screen it can tap one row, which prints the screen again and the
 * screen that row opens. Every server is added to standIns and closed in the finally block, even
 * when a step throws.
 */
package jp.co.belviren.NasNavigator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.Closeable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.nas.ChangeIpHandler;
import standin.nas.NasDevice;
import standin.nas.NasHttpServer;
import standin.nas.NasStandIn;
import standin.nas.SpecialCommandHandler;
import standin.registry.NameRegistry;
import standin.update.UpdateServer;

/**
 * The start: runs the app the way a phone does, with Robolectric as the host, and prints what the
 * screen shows. It does the host's part only: Wi-Fi with a loopback address, the web access app
 * installed or not, the stand-ins from stubs/ on loopback with the settings pointed at them.
 *
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 *     [-Dwebaccess=installed|missing] [-Dwifi=up|down] [-Dnas=2|1|0] [-Dseconds=12] [-Dtap=0]
 *
 * nas: how many NAS the NAS stand-in is (NAS01 at 127.0.0.1 with the JSON-RPC interface, NAS02 at
 * 127.0.0.2 with the form interface and an error; 0 = none answers). tap: the list row to tap
 * afterwards; then the screen is printed again, and the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * The phone's Wi-Fi address. It is the same address as NAS01's.
     */
    private static final String PHONE_IP = "127.0.0.1";

    /**
     * Everything started here, closed in the order it was added.
     */
    private final List<Closeable> standIns = new ArrayList<>();

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Any value other than "missing" counts as installed.
        boolean webAccess = !"missing".equals(System.getProperty("webaccess", "installed"));
        // Defaults to 12 seconds; the tap step uses the same limit.
        int seconds = Integer.getInteger("seconds", 12);

        // Any value other than "down" brings Wi-Fi up with PHONE_IP.
        if ("down".equals(System.getProperty("wifi", "up"))) {
            PhoneHost.wifiDown(context);
        } else {
            PhoneHost.wifiUp(context, PHONE_IP);
        }
        if (webAccess) {
            PhoneHost.installWebAccess(context, PhoneHost.supportedWebAccessVersion(context));
        }
        UpdateServer updateServer = new UpdateServer();
        standIns.add(updateServer);
        System.setProperty("nasnavigator.updateUrl", updateServer.infoUrl());
        NameRegistry registry = new NameRegistry();
        standIns.add(registry);
        System.setProperty("nasnavigator.nameRegistryUrl", registry.url());
        System.setProperty("javax.net.ssl.trustStore", NameRegistry.trustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", NameRegistry.STORE_PASSWORD);
        // Starts two NAS servers unless -Dnas says otherwise.
        startNas(Integer.getInteger("nas", 2));
        try {
            System.out.println("== start: web access " + (webAccess ? "installed" : "missing")
                    + ", update server " + System.getProperty("nasnavigator.updateUrl")
                    + ", broadcast " + System.getProperty("nasnavigator.broadcastAddress"));
            ActivityController<NasNavigatorActivity> controller =
                    Robolectric.buildActivity(NasNavigatorActivity.class).setup();
            // Multiplying by 1000L keeps the product a long, so large second counts cannot
            // overflow int.
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            printScreen(controller.get());
            // The default, -1, means no row is tapped.
            int tap = Integer.getInteger("tap", -1);
            if (tap >= 0) {
                tapRow(controller.get(), tap, seconds);
            }
            // Stops detection before the finally block closes the servers it talks to.
            controller.get().cancelDetection();
        } finally {
            for (Closeable standIn : standIns) {
                standIn.close();
            }
        }
    }

    /** Taps a list row as the user does, lets the app work, and prints what it shows or opens. */
    static void tapRow(NasNavigatorActivity activity, int row, int seconds) throws Exception {
        ListView list = activity.findViewById(R.id.listview_nas_list);
        System.out.println("== tap row " + row);
        // The row view comes from the adapter, so the click reaches the list's item listener as a
        // real tap would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Stops waiting as soon as an activity has been started; peek leaves the intent in place
        // for getNextStartedActivity below.
        while (System.currentTimeMillis() < end && shadowOf(activity).peekNextStartedActivity() == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        printScreen(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only an intent with a component is built and printed; an intent without one is not
        // opened.
        if (next != null && next.getComponent() != null) {
            System.out.println("== opened " + next.getComponent().getClassName());
            Activity opened = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Uses the action bar title when the activity is an AppCompatActivity with an action
            // bar, and the window title otherwise.
            System.out.println("title: " + (opened instanceof AppCompatActivity && ((AppCompatActivity) opened).getSupportActionBar() != null
                    ? ((AppCompatActivity) opened).getSupportActionBar().getTitle() : opened.getTitle()));
            printTexts(opened.getWindow().getDecorView(), "  ");
        }
    }

    /** The visible texts of a screen, in view order. */
    static void printTexts(View view, String indent) {
        // An invisible view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Disabled texts are printed with a "(disabled)" prefix.
            System.out.println(indent + (view.isEnabled() ? "" : "(disabled) ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    /**
     * The NAS stand-in on 127.0.0.1 (discover, error state, special and change-IP commands) with
     * the broadcast setting pointed at it, and each NAS's web interface on its own address (none:
     * a silent port).
     */
    void startNas(int count) throws Exception {
        if (count <= 0) {
            System.setProperty("nasnavigator.broadcastAddress", "127.0.0.1");
            return;
        }
        NasDevice[] devices = new NasDevice[count];
        for (int i = 0; i < count; i++) {
            devices[i] = new NasDevice(String.format("02:00:00:00:00:%02x", i + 1), "127.0.0." + (i + 1), String.format("NAS%02d", i + 1));
        }
        if (count > 1) {
            // Only the second device, NAS02, gets an error state.
            devices[1].errors = new int[] {1};
        }
        NasStandIn nas = new NasStandIn(devices);
        nas.addHandler(new SpecialCommandHandler());
        ChangeIpHandler changeIp = new ChangeIpHandler();
        nas.addHandler(changeIp);
        nas.start();
        // The method references let the stop methods be closed through Closeable in start's
        // finally block.
        standIns.add(nas::stop);
        standIns.add(changeIp::stop);
        // Points the app's broadcast at the address where the NAS server listens.
        System.setProperty("nasnavigator.broadcastAddress", nas.address());
        for (int i = 0; i < count; i++) {
            // NAS01 speaks JSON-RPC over HTTPS (443), the others the form interface (80).
            standIns.add(new NasHttpServer(devices[i].ip, i == 0));
        }
    }

    static void printScreen(NasNavigatorActivity activity) {
        System.out.println("== screen");
        // Uses the action bar title when the activity has an action bar, and the window title
        // otherwise.
        CharSequence title = activity.getSupportActionBar() != null ? activity.getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("title: " + title);
        View status = activity.findViewById(R.id.async_status);
        // The status line is printed only while the async status view is visible.
        if (status.getVisibility() == View.VISIBLE) {
            System.out.println("status: " + ((TextView) activity.findViewById(R.id.async_text_line)).getText());
        }
        ListView list = activity.findViewById(R.id.listview_nas_list);
        ListAdapter adapter = list.getAdapter();
        System.out.println("rows: " + adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            StringBuilder badges = new StringBuilder();
            // Each row is expected to have views tagged for each badge. A visible badge is printed
            // by its tag minus "image_", so "image_error" prints as "error".
            for (String tag : new String[] {"image_new", "image_info", "image_error"}) {
                if (row.findViewWithTag(tag).getVisibility() == View.VISIBLE) {
                    badges.append(' ').append(tag.substring("image_".length()));
                }
            }
            System.out.println("  row " + i + ": " + ((TextView) row.findViewById(R.id.host_name_textview)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.ip_address_textview)).getText()
                    + (badges.length() > 0 ? " | badges:" + badges : ""));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The list of shown dialogs can include ones already dismissed, so only those still
            // showing are printed.
            if (!dialog.isShowing()) {
                continue;
            }
            System.out.println("dialog:");
            if (dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                if (shadowOf(alert).getTitle() != null && shadowOf(alert).getTitle().length() > 0) {
                    System.out.println("  title: " + shadowOf(alert).getTitle());
                }
                System.out.println("  message: " + shadowOf(alert).getMessage());
                // A button is printed only when the dialog has it and it is visible.
                for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                    Button button = alert.getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        System.out.println("  button: " + button.getText());
                    }
                }
            } else {
                // Other dialogs have only a title to print.
                System.out.println("  title: " + shadowOf(dialog).getTitle());
            }
        }
    }
}
