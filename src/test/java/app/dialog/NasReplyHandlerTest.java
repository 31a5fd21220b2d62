package app.dialog;

import static jp.co.belviren.NasNavigator.AppRun.clearTargets;
import static jp.co.belviren.NasNavigator.AppRun.targets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowWifiInfo;

import jp.co.belviren.NasNavigator.NasDetectTest;
import jp.co.belviren.NasNavigator.NasNavigatorActivity;
import jp.co.belviren.NasNavigator.PhoneHost;
import jp.co.belviren.NasNavigator.R;
import standin.nas.NasDevice;
import standin.nas.NasStandIn;
import standin.update.UpdateServer;

/**
 * Rules a discover reply goes through before it becomes a row: one row per MAC, a reply shorter
 * than its header says is dropped, emergency mode and a NAS the phone cannot place on its own
 * segment get their error entries.
 */
@RunWith(RobolectricTestRunner.class)
public class NasReplyHandlerTest {
    private NasStandIn nas;
    private UpdateServer update;
    private ActivityController<NasNavigatorActivity> controller;

    @Before
    public void setUp() throws Exception {
        update = targets(NasDetectTest.standInAddress());
    }

    @After
    public void tearDown() {
        controller.destroy();
        nas.stop();
        clearTargets(update);
    }

    private NasNavigatorActivity detect(NasDevice... devices) throws Exception {
        nas = new NasStandIn(System.getProperty("nasnavigator.broadcastAddress"), devices);
        nas.start();
        controller = Robolectric.buildActivity(NasNavigatorActivity.class);
        return NasDetectTest.detect(controller);
    }

    /**
     * Collects each row's host name text in list order, building every row view through
     * NasDetectTest.row.
     */
    private static List<String> names(NasNavigatorActivity activity) {
        ListView list = activity.findViewById(R.id.listview_nas_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) NasDetectTest.row(activity, i).findViewById(R.id.host_name_textview)).getText().toString());
        }
        return names;
    }

    @Test
    public void duplicateMacAndShortRepliesAreDroppedAndEmergencyModeIsFlagged() throws Exception {
        PhoneHost.phoneOnWifi("127.0.0.2");
        NasDevice a = new NasDevice("02:00:00:00:00:0a", "127.0.0.11", "NAS-A");
        NasDevice sameMac = new NasDevice("02:00:00:00:00:0a", "127.0.0.13", "NAS-A2");
        NasDevice emergency = new NasDevice("02:00:00:00:00:0e", "127.0.0.14", "NAS-E");
        emergency.startingMode = 2;
        final NasDevice cut = new NasDevice("02:00:00:00:00:0c", "127.0.0.15", "NAS-C");
        // Built here instead of through detect, because a handler must be added before start.
        nas = new NasStandIn(System.getProperty("nasnavigator.broadcastAddress"), a, sameMac, emergency, cut);
        // NAS-C's discover reply loses its tail: the header still announces a 288-byte body.
        nas.addHandler((device, request, command) -> device == cut && command == 0x8020
                ? Arrays.copyOf(NasStandIn.reply(device, request, 0xC020, NasStandIn.discoverBody(device)), 32 + 100)
                : null);
        // The handler returns null for every other device and command. For NAS-C it answers
        // discover 0x8020 with a 0xC020 reply cut to 132 bytes (32 header plus 100 body), 188
        // bytes short of what the header announces.
        nas.start();
        controller = Robolectric.buildActivity(NasNavigatorActivity.class);
        NasNavigatorActivity activity = NasDetectTest.detect(controller);

        List<String> names = names(activity);
        // Four devices answered, but only two rows remain: NAS-A2 shares NAS-A's MAC and NAS-C's
        // reply is too short.
        assertEquals(2, names.size());
        assertTrue(names.containsAll(Arrays.asList("NAS-A", "NAS-E")));
        // With exactly two rows, the other row's index is 1 - e.
        int e = names.indexOf("NAS-E");
        // Only NAS-E, whose startingMode is 2, has an error, and that is the single emergency-mode
        // message; every other entry's list is empty.
        for (Object one : activity.nasInfoList) {
            NasSettings nasInfo = (NasSettings) one;
            assertEquals(nasInfo.hostName.equals("NAS-E") ? Arrays.asList(activity.getString(R.string.naserror_em_mode)) : Arrays.asList(), nasInfo.errorMessages);
        }
        // The row with errors shows the image tagged image_error; the row without them has it
        // gone.
        assertEquals(View.VISIBLE, NasDetectTest.row(activity, e).findViewWithTag("image_error").getVisibility());
        assertEquals(View.GONE, NasDetectTest.row(activity, 1 - e).findViewWithTag("image_error").getVisibility());
    }

    @Test
    public void aNasThePhoneCannotPlaceIsOnAnotherSegment() throws Exception {
        PhoneHost.phoneOnWifi("127.0.0.2");
        // Wi-Fi is up but gives no address.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        // The NAS sits at 127.0.1.11. With no address from Wi-Fi the phone cannot place it, so its
        // entry is flagged as on another segment.
        NasNavigatorActivity activity = detect(new NasDevice("02:00:00:00:00:0a", "127.0.1.11", "NAS-A"));

        NasSettings nasInfo = (NasSettings) activity.nasInfoList.get(0);
        assertTrue(nasInfo.isDifferentIPSegment);
        // The message is the different-segment string formatted with the NAS's host name.
        assertEquals(String.format(activity.getString(R.string.naserror_different_segment), "NAS-A"), nasInfo.errorMessages.get(0));
        assertEquals(View.VISIBLE, NasDetectTest.row(activity, 0).findViewWithTag("image_error").getVisibility());
    }
}
