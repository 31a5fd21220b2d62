package app.dialog;

import static jp.co.belviren.NasNavigator.AppRun.endDetection;
import static jp.co.belviren.NasNavigator.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.belviren.NasNavigator.NasNavigatorActivity;
import jp.co.belviren.NasNavigator.NasNavigatorPreferenceActivity;
import jp.co.belviren.NasNavigator.PhoneHost;
import jp.co.belviren.NasNavigator.R;
import standin.nas.NasDevice;
import standin.nas.NasHttpServer;
import standin.nas.NasStandIn;

/** The job: tap a NAS row, log in with the default password, the NAS menu opens with that NAS. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    private NasStandIn nas;
    private NasHttpServer http;
    private ActivityController<NasNavigatorActivity> controller;

    /** The phone is 127.0.4.2, the NAS 127.0.4.1 (this class's own loopback addresses). */
    @Before
    public void setUp() throws Exception {
        System.setProperty("nasnavigator.broadcastAddress", "127.0.4.1");
        System.setProperty("nasnavigator.updateUrl", "http://127.0.0.1:9/nas_app_info.xml");
        PhoneHost.phoneOnWifi("127.0.4.2");
        nas = new NasStandIn("127.0.4.1", new NasDevice("00:11:22:33:44:55", "127.0.4.1", "NAS01"));
        nas.start();
        // With true, the server is the kind the last assertion expects an Auth.login request from;
        // PasswordAuthDialogTest uses false for the form interface.
        http = new NasHttpServer("127.0.4.1", true);
    }

    @After
    public void tearDown() {
        endDetection(controller);
        nas.stop();
        http.close();
    }

    @Test
    public void tapRowLogsInAndOpensNasMenu() {
        controller = Robolectric.buildActivity(NasNavigatorActivity.class).setup();
        NasNavigatorActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.listview_nas_list);
        // waitFor polls up to 30000 ms and returns whether the condition came true; one row is
        // expected for the one device.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 30000));

        // The tap runs the controller's ItemClickListener, which opens the password dialog; no
        // password is typed afterwards.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        // peekNextStartedActivity only looks; getNextStartedActivity below takes the intent off
        // the queue.
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 30000));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NasNavigatorPreferenceActivity.class.getName(), intent.getComponent().getClassName());
        NasSettings info = (NasSettings) intent.getSerializableExtra("NAS_INFO");
        assertEquals("00:11:22:33:44:55", info.macAddress);
        // The entry's nickname carries the password the login used, here the default "password",
        // since nothing was typed.
        assertEquals("password", info.nickname);
        assertTrue(http.requests.contains("Auth.login"));
    }
}
