package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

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
        Context context = RuntimeEnvironment.getApplication();
        PhoneHost.wifiUp(context, "127.0.4.2");
        PhoneHost.installWebAccess(context, PhoneHost.supportedWebAccessVersion(context));
        nas = new NasStandIn("127.0.4.1", new NasDevice("00:11:22:33:44:55", "127.0.4.1", "NAS01"));
        nas.start();
        http = new NasHttpServer("127.0.4.1", true);
    }

    @After
    public void tearDown() {
        // The detection thread shares the app's static UDP socket: let it end before the next test.
        controller.get().cancelDetection();
        waitFor(() -> !controller.get().isDetecting);
        controller.destroy();
        nas.stop();
        http.close();
    }

    @Test
    public void tapRowLogsInAndOpensNasMenu() {
        controller = Robolectric.buildActivity(NasNavigatorActivity.class).setup();
        NasNavigatorActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.listview_nas_list);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NasNavigatorPreferenceActivity.class.getName(), intent.getComponent().getClassName());
        NasSettings info = (NasSettings) intent.getSerializableExtra("NAS_INFO");
        assertEquals("00:11:22:33:44:55", info.password);
        assertEquals("password", info.nickname);
        assertTrue(http.requests.contains("Auth.login"));
    }

    /** Runs the main looper while the app's threads work, up to 30 s. */
    private static boolean waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
