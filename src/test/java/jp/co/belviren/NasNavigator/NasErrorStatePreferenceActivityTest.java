/*
 * Tests NasErrorStatePreferenceActivity as the list screen opens it. detect starts NasStandIn on
 * this class's fixed address and reuses NasDetectTest.detect. openBadge taps a row's badge and
 * builds the screen from the intent the list started, and rows flattens the screen's preferences
 * to strings for whole-list comparison. Expected summaries come from the times the list screen
 * stored in its NasSettings for that NAS, not from fixed values. tearDown ends detection through
 * AppRun.endDetection before stopping the NAS.
 */
package jp.co.belviren.NasNavigator;

import static jp.co.belviren.NasNavigator.AppRun.clearTargets;
import static jp.co.belviren.NasNavigator.AppRun.endDetection;
import static jp.co.belviren.NasNavigator.AppRun.targets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.dialog.NasSettings;
import standin.nas.NasDevice;
import standin.nas.NasStandIn;
import standin.update.UpdateServer;

/**
 * The NAS error and info list, opened from a row's badge on the list screen: its categories and
 * rows come from the NAS's error-state reply, decoded by the reply's form.
 */
@RunWith(RobolectricTestRunner.class)
public class NasErrorStatePreferenceActivityTest {
    private static final String STAND_IN = "127.0.6.1";
    private UpdateServer update;
    private NasStandIn nas;
    private ActivityController<NasNavigatorActivity> listController;
    private NasNavigatorActivity list;

    @Before
    public void setUp() throws Exception {
        // This class's own loopback subnet, so that other stand-ins on this machine do not answer.
        update = targets(STAND_IN);
        PhoneHost.phoneOnWifi("127.0.6.2");
    }

    @After
    public void tearDown() {
        if (listController != null) {
            endDetection(listController);
        }
        if (nas != null) {
            nas.stop();
        }
        clearTargets(update);
    }

    /**
     * Call it once per test: it overwrites nas and listController, and tearDown stops and ends
     * only the ones stored last.
     */
    private void detect(NasDevice... devices) throws Exception {
        nas = new NasStandIn(STAND_IN, devices);
        nas.start();
        listController = Robolectric.buildActivity(NasNavigatorActivity.class);
        list = NasDetectTest.detect(listController);
    }

    /**
     * Rows are found by host name rather than position, so the test does not depend on the order
     * of the replies; an absent name throws AssertionError.
     */
    private View row(String name) {
        ListView rows = list.findViewById(R.id.listview_nas_list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View view = NasDetectTest.row(list, i);
            if (((TextView) view.findViewById(R.id.host_name_textview)).getText().toString().equals(name)) {
                return view;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /** Taps the row's badge and opens the screen the list starts. */
    private NasErrorStatePreferenceActivity openBadge(String name, String badgeTag) {
        // performClick runs the listener even on a hidden view, so this visibility check is what
        // proves the badge is shown.
        View badge = row(name).findViewWithTag(badgeTag);
        assertEquals(View.VISIBLE, badge.getVisibility());
        badge.performClick();
        // Robolectric records the intent instead of starting the activity; the class-name check
        // confirms the badge leads to this screen.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(NasErrorStatePreferenceActivity.class.getName(), intent.getComponent().getClassName());
        NasErrorStatePreferenceActivity screen =
                Robolectric.buildActivity(NasErrorStatePreferenceActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Each row as "title | summary"; categories as "[title]". */
    private static List<String> rows(NasErrorStatePreferenceActivity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(android.R.id.list)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every adapter item is cast to Preference. A category reads as "[title]"; any other
            // row reads as "title | summary", where the summary is the recorded time.
            Preference preference = (Preference) adapter.getItem(i);
            rows.add(preference instanceof PreferenceCategory ? "[" + preference.getTitle() + "]"
                    : preference.getTitle() + " | " + preference.getSummary());
        }
        return rows;
    }

    private NasSettings nasInfo(String name) {
        // Searches the list activity's nasInfoList by hostName; the entries must be NasSettings.
        for (Object one : list.nasInfoList) {
            if (((NasSettings) one).hostName.equals(name)) {
                return (NasSettings) one;
            }
        }
        throw new AssertionError("no NAS " + name);
    }

    @Test
    public void errorBadgeListsTheNasErrorsAndNotices() throws Exception {
        NasDevice withErrors = new NasDevice("02:00:00:00:00:0a", "127.0.6.11", "NAS-A");
        withErrors.errors = new int[]{1, 2};
        withErrors.notices = new int[]{1};
        NasDevice clean = new NasDevice("02:00:00:00:00:0b", "127.0.6.12", "NAS-B");
        detect(withErrors, clean);
        // A NAS with neither errors nor notices has its error badge GONE.
        assertEquals(View.GONE, row("NAS-B").findViewWithTag("image_error").getVisibility());

        NasErrorStatePreferenceActivity screen = openBadge("NAS-A", "image_error");

        // These are copies of the times the app recorded. The first must be non-empty, so the
        // summary comparison checks a real value rather than an empty string on both sides.
        List<String> times = new ArrayList<>(nasInfo("NAS-A").errorTimes);
        List<String> noticeTimes = new ArrayList<>(nasInfo("NAS-A").infoTimes);
        assertTrue(times.get(0).length() > 0);
        // The Errors category holds E1 and E2 in reply order, then the Notices category holds I1.
        // The error badge opens the screen titled "Errors".
        assertEquals(Arrays.asList("[Errors]", "E1: Disk error | " + times.get(0), "E2: Fan error | " + times.get(1),
                "[Notices]", "I1: Update available | " + noticeTimes.get(0)), rows(screen));
        assertEquals("Errors", screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void legacyCodesUnknownCodesAndANoticeOnlyNas() throws Exception {
        NasDevice legacy = new NasDevice("02:00:00:00:00:0a", "127.0.6.11", "NAS-L");
        legacy.pcbVersion = 100;
        legacy.legacyErrors = new String[]{"E10"};
        NasDevice unknown = new NasDevice("02:00:00:00:00:0b", "127.0.6.12", "NAS-U");
        // Code 99 has no text of its own, so its row uses the naserror_ee format filled with the
        // number, built here with Locale.US.
        unknown.errors = new int[]{99};
        NasDevice noticeOnly = new NasDevice("02:00:00:00:00:0c", "127.0.6.13", "NAS-N");
        noticeOnly.notices = new int[]{2};
        detect(legacy, unknown, noticeOnly);

        List<String> legacyRows = rows(openBadge("NAS-L", "image_error"));
        assertEquals("[Errors]", legacyRows.get(0));
        assertTrue(legacyRows.get(1), legacyRows.get(1).startsWith("E10: RAID error | "));

        List<String> unknownRows = rows(openBadge("NAS-U", "image_error"));
        String unknownText = String.format(Locale.US, list.getString(R.string.naserror_ee), 99);
        assertTrue(unknownRows.get(1), unknownRows.get(1).startsWith(unknownText + " | "));

        // A NAS with only a notice shows the info badge. Its screen holds just the Notices
        // category and one row, under the title "Notices".
        NasErrorStatePreferenceActivity notices = openBadge("NAS-N", "image_info");
        assertEquals("[Notices]", rows(notices).get(0));
        assertEquals(2, rows(notices).size());
        assertEquals("Notices", notices.getSupportActionBar().getTitle().toString());
    }
}
