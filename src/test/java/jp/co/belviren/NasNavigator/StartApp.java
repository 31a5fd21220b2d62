package jp.co.belviren.NasNavigator;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.nas.NasDevice;
import standin.nas.NasStandIn;
import standin.update.UpdateServer;

/**
 * The start: runs the app the way a phone does, with Robolectric as the host, and prints what the
 * screen shows. It does the host's part only: Wi-Fi with a loopback address, the web access app
 * installed or not, the stand-ins from stubs/ on loopback with the settings pointed at them.
 *
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 *     [-Dwebaccess=installed|missing] [-Dwifi=up|down] [-Dnas=2|1|0] [-Dseconds=12]
 *
 * nas: how many NAS the NAS stand-in is (with 2 the second reports an error; 0 = none answers).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final String PHONE_IP = "127.0.0.1";

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        boolean webAccess = !"missing".equals(System.getProperty("webaccess", "installed"));
        int seconds = Integer.getInteger("seconds", 12);

        if ("down".equals(System.getProperty("wifi", "up"))) {
            PhoneHost.wifiDown(context);
        } else {
            PhoneHost.wifiUp(context, PHONE_IP);
        }
        if (webAccess) {
            PhoneHost.installWebAccess(context, PhoneHost.supportedWebAccessVersion(context));
        }
        UpdateServer updateServer = new UpdateServer();
        System.setProperty("nasnavigator.updateUrl", updateServer.infoUrl());
        // The name registry's stand-in is not on this path; a closed loopback port keeps runs local.
        System.setProperty("nasnavigator.nameRegistryUrl", System.getProperty("nasnavigator.nameRegistryUrl", "http://127.0.0.1:9/"));
        NasStandIn nas = startNas(Integer.getInteger("nas", 2));
        try {
            System.out.println("== start: web access " + (webAccess ? "installed" : "missing")
                    + ", update server " + System.getProperty("nasnavigator.updateUrl")
                    + ", broadcast " + System.getProperty("nasnavigator.broadcastAddress"));
            ActivityController<NasNavigatorActivity> controller =
                    Robolectric.buildActivity(NasNavigatorActivity.class).setup();
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            printScreen(controller.get());
            controller.get().cancelDetection();
        } finally {
            if (nas != null) {
                nas.stop();
            }
            updateServer.close();
        }
    }

    /** The NAS stand-in on 127.0.0.1, the broadcast setting pointed at it (none: a silent port). */
    static NasStandIn startNas(int count) throws Exception {
        if (count <= 0) {
            System.setProperty("nasnavigator.broadcastAddress", "127.0.0.1");
            return null;
        }
        NasDevice[] devices = new NasDevice[count];
        for (int i = 0; i < count; i++) {
            devices[i] = new NasDevice(String.format("02:00:00:00:00:%02x", i + 1), "127.0.0." + (i + 1), String.format("NAS%02d", i + 1));
        }
        if (count > 1) {
            devices[1].errors = new int[] {1};
        }
        NasStandIn nas = new NasStandIn(devices);
        nas.start();
        System.setProperty("nasnavigator.broadcastAddress", nas.address());
        return nas;
    }

    static void printScreen(NasNavigatorActivity activity) {
        System.out.println("== screen");
        CharSequence title = activity.getSupportActionBar() != null ? activity.getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("title: " + title);
        View status = activity.findViewById(R.id.async_status);
        if (status.getVisibility() == View.VISIBLE) {
            System.out.println("status: " + ((TextView) activity.findViewById(R.id.async_text_line)).getText());
        }
        ListView list = activity.findViewById(R.id.listview_nas_list);
        ListAdapter adapter = list.getAdapter();
        System.out.println("rows: " + adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            StringBuilder badges = new StringBuilder();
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
            if (!dialog.isShowing()) {
                continue;
            }
            System.out.println("dialog:");
            if (dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                System.out.println("  title: " + shadowOf(alert).getTitle());
                System.out.println("  message: " + shadowOf(alert).getMessage());
                for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                    Button button = alert.getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        System.out.println("  button: " + button.getText());
                    }
                }
            } else {
                System.out.println("  title: " + shadowOf(dialog).getTitle());
            }
        }
    }
}
