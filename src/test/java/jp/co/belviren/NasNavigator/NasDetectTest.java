/*
 * Tests detection end to end on the list screen. setUp uses AppRun.targets to point the broadcast
 * at a random loopback address and start an UpdateServer. Each test builds NasNavigatorActivity,
 * and detect waits until the first search has finished; then the drawn rows and the NasListAdapter
 * entries are checked. detect and row are public static so NasErrorStatePreferenceActivityTest can
 * reuse them. tearDown destroys the activity, stops NasStandIn and restores the targets.
 */
package jp.co.belviren.NasNavigator;

import static jp.co.belviren.NasNavigator.AppRun.clearTargets;
import static jp.co.belviren.NasNavigator.AppRun.targets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.dialog.NasListAdapter;
import app.dialog.NasSettings;
import standin.nas.NasDevice;
import standin.nas.NasStandIn;
import standin.update.UpdateServer;

/**
 * NAS detection through the list screen: the rows come from the NAS stand-in's discover and
 * error-state replies; nothing answering brings the "not found" dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class NasDetectTest {
    private NasStandIn nas;
    private UpdateServer update;
    private ActivityController<NasNavigatorActivity> controller;

    @Before
    public void setUp() throws Exception {
        update = targets(standInAddress());
        PhoneHost.phoneOnWifi("127.0.0.2");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        if (nas != null) {
            nas.stop();
        }
        clearTargets(update);
    }

    /** A loopback address of this run's own, so other runs' stand-ins never answer. */
    public static String standInAddress() {
        java.util.Random random = new java.util.Random();
        // The result has the form 127.x.y.z, with x in 100..199, y in 0..255 and z in 1..254. For
        // example, draws of 42, 7 and 9 give 127.142.7.10.
        return "127." + (100 + random.nextInt(100)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(254));
    }

    /** Starts the list screen and idles the main looper until the first detection is done. */
    public static NasNavigatorActivity detect(ActivityController<NasNavigatorActivity> controller) throws Exception {
        // A search another test left running reads the app's one shared UDP socket: let it end.
        long end = System.currentTimeMillis() + 20000;
        // The check scans every live thread's stack for a frame whose class name starts with
        // app.nas.task.NasDetectTask, which also matches its inner classes. After 20 s it goes on
        // anyway.
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().values().stream().anyMatch(stack ->
                Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith("app.nas.task.NasDetectTask")))) {
            Thread.sleep(100);
        }
        // setup() brings the activity up to resume, which starts the nasDetectTask the loop below
        // waits on.
        NasNavigatorActivity activity = controller.setup().get();
        end = System.currentTimeMillis() + 20000;
        // The search counts as done once a task exists and its callback field is null. Each round
        // idles the looper so results posted to the main thread arrive. On timeout, the assert
        // only checks that a task started.
        while (System.currentTimeMillis() < end
                && (activity.nasDetectTask == null || activity.nasDetectTask.callback != null)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle delivers whatever was posted after the callback was cleared, before callers
        // inspect the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("detection never started", activity.nasDetectTask);
        return activity;
    }

    public static View row(NasNavigatorActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listview_nas_list);
        // Draws a new row view for the position; the position must be below the adapter's count.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void rowsComeFromTheStandInReplies() throws Exception {
        NasDevice a = new NasDevice("02:00:00:00:00:0a", "127.0.0.11", "NAS-A");
        a.errors = new int[]{1, 2};
        a.notices = new int[]{1};
        NasDevice b = new NasDevice("02:00:00:00:00:0b", "127.0.0.12", "NAS-B");
        // The product id has no entry in the drive table, so the row falls back to icon "anyone".
        // With pcbVersion 100 the NAS reports its error as the string E10, which still decodes to
        // "RAID error".
        b.productId = 0x7777;
        b.pcbVersion = 100;
        b.legacyErrors = new String[]{"E10"};
        // The NAS listens at the broadcast address setUp chose, so only this run's activity
        // reaches it.
        nas = new NasStandIn(System.getProperty("nasnavigator.broadcastAddress"), a, b);
        nas.start();

        controller = Robolectric.buildActivity(NasNavigatorActivity.class);
        NasNavigatorActivity activity = detect(controller);

        ListView list = activity.findViewById(R.id.listview_nas_list);
        assertEquals(2, list.getAdapter().getCount());
        NasListAdapter adapter = (NasListAdapter) list.getAdapter();
        // Row order is not asserted: each row is matched by its host name, and adapter.nasList is
        // read at the same position as the drawn row.
        for (int i = 0; i < 2; i++) {
            View view = row(activity, i);
            NasSettings nasInfo = (NasSettings) adapter.nasList.get(i);
            String name = ((TextView) view.findViewById(R.id.host_name_textview)).getText().toString();
            String ip = ((TextView) view.findViewById(R.id.ip_address_textview)).getText().toString();
            assertEquals(View.VISIBLE, view.findViewWithTag("image_error").getVisibility());
            if (name.equals("NAS-A")) {
                assertEquals("127.0.0.11", ip);
                assertEquals("ls-x1", nasInfo.iconName);
                assertEquals(Arrays.asList("E1: Disk error", "E2: Fan error"), nasInfo.errorMessages);
                assertEquals(Arrays.asList("I1: Update available"), nasInfo.infoMessages);
            } else {
                assertEquals("NAS-B", name);
                assertEquals("127.0.0.12", ip);
                assertEquals("anyone", nasInfo.iconName);
                assertEquals(Arrays.asList("E10: RAID error"), nasInfo.errorMessages);
            }
        }
        // The request set the NAS recorded must include 0x8D30, sent during detection.
        assertTrue(nas.received.contains(0x8D30));
    }

    @Test
    public void nothingAnsweringShowsTheNotFoundDialog() throws Exception {
        // No NasStandIn is started, so nothing answers at the random address and the search ends
        // empty.
        controller = Robolectric.buildActivity(NasNavigatorActivity.class);
        NasNavigatorActivity activity = detect(controller);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.result_derect_not_ip), shadowOf(dialog).getMessage().toString());
    }
}
