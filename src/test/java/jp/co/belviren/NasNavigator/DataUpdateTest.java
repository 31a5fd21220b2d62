/*
 * Runs the whole data update through the real list screen. UpdateServer offers drive table 1.0.29,
 * error strings 1.0.10 and an image for icon ls-x2, while NasStandIn answers detection with one
 * NAS of product 0x3002 carrying error 1. The test waits for the downloads to reach disk and
 * reloads the list. It then follows the icon into the row, the error text into
 * NasErrorStatePreferenceActivity, and the versions into SettingPreferenceActivity. tearDown
 * closes the list with closeList before it stops the NAS and the server.
 */
package jp.co.belviren.NasNavigator;

import static jp.co.belviren.NasNavigator.SettingsActivityTest.closeList;
import static jp.co.belviren.NasNavigator.SettingsActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.Preference;

import app.dialog.NasListAdapter;
import app.dialog.NasSettings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.nas.NasDevice;
import standin.nas.NasStandIn;
import standin.update.UpdateServer;

/**
 * The data update from the start: newer NAS model data, error strings and a NAS icon come from the
 * update server stand-in and are used by the list, the error list and the settings-data screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DataUpdateTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private UpdateServer server;
    private NasStandIn nas;
    private ActivityController<NasNavigatorActivity> list;
    private NasNavigatorActivity main;

    @After
    public void tearDown() throws Exception {
        if (list != null) {
            closeList(list);
        }
        if (nas != null) {
            nas.stop();
        }
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void newerDataFromTheServerIsInstalledAndUsed() throws Exception {
        server = new UpdateServer();
        // Product 0x3002 is in this table but not in the bundled one, so the NAS below gets icon
        // ls-x2 only after the update.
        server.offerDriveData("1.0.29", "<nas_drive_preference><version>1.0.29</version>"
                + "<product><productId>0x3001</productId><icon>ls-x1</icon><isWSS>no</isWSS><function name=\"errorNotify\" enable=\"yes\"/></product>"
                + "<product><productId>0x3002</productId><icon>ls-x2</icon><isWSS>no</isWSS><function name=\"errorNotify\" enable=\"yes\"/></product>"
                + "</nas_drive_preference>");
        server.offerEIStrings("1.0.10", "<resources><string name=\"e1\">Disk failure</string><string name=\"e2\">Fan error</string>"
                + "<string name=\"e10\">RAID error</string><string name=\"i1\">Update available</string><string name=\"i2\">Backup running</string></resources>");
        // The image served is 16 x 16 px, so a 128 px wide bitmap in the row can only come from
        // the app scaling the downloaded file.
        server.offerImage("1.0.4", "ls-x2", png(Color.RED));
        System.setProperty("nasnavigator.updateUrl", server.infoUrl());
        NasDevice device = new NasDevice("02:00:00:00:00:01", "127.0.0.1", "NAS01");
        device.productId = 0x3002;
        // Error code 1 becomes the E1 row. NasDetectTest expects its bundled text "Disk error";
        // the downloaded strings change it to "Disk failure".
        device.errors = new int[] {1};
        // An address of its own on loopback, so no other NAS stand-in on this machine answers.
        nas = new NasStandIn("127.0.0.211", device);
        nas.start();
        System.setProperty("nasnavigator.broadcastAddress", nas.address());
        PhoneHost.phoneOnWifi("127.0.0.1");

        list = Robolectric.buildActivity(NasNavigatorActivity.class).setup();
        main = list.get();

        File icon = new File(context.getDir("NASImages", 0), "1.0.4/ls-x2.png");
        // The icon is fetched once the new model table names it for the listed NAS.
        waitUntil(() -> icon.exists() && !main.isDetecting);
        // A search still running when the update lands is not restarted: reload, as a user does.
        shadowOf(main).clickMenuItem(android.R.id.home);
        // The wait needs a finished search and a visible error badge on a freshly drawn row; row()
        // stays null until the adapter holds an entry.
        waitUntil(() -> !main.isDetecting && row() != null && row().findViewWithTag("image_error").getVisibility() == View.VISIBLE);
        // Both downloaded sets are unpacked under nasPreference, the drive data and the strings
        // each in their own subdirectory.
        assertTrue(new File(context.getDir("nasPreference", 0), "NASDrivePreference/NASDrivePreference.xml").exists());
        assertTrue(new File(context.getDir("nasPreference", 0), "EIStrings/strings-en.xml").exists());

        // The row of the NAS with the new product id shows the downloaded icon (stored at 128 dp;
        // the bundled "anyone" drawable is 48 px).
        Drawable drawable = ((ImageView) row().findViewWithTag("image")).getDrawable();
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        assertEquals(128, bitmap.getWidth());

        // The error list shows the changed text.
        row().findViewWithTag("image_error").performClick();
        // Under Robolectric the click only records the intent. The error screen is built from that
        // intent by hand, and the looper is idled so its list fills.
        Intent errors = shadowOf(main).getNextStartedActivity();
        NasErrorStatePreferenceActivity errorList = Robolectric.buildActivity(NasErrorStatePreferenceActivity.class, errors).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(titles(errorList).contains("E1: Disk failure"));

        // The settings-data screen shows the new versions.
        shadowOf(main).clickMenuItem(R.id.image_setting);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // This local ListView hides the list field for the rest of the method; tearDown still
        // closes the activity held in the field.
        ListView list = settings.findViewById(android.R.id.list);
        // Every item keyed "preference" is clicked, and the screen the click started is built
        // below from the recorded intent.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("preference".equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        SettingPreferenceActivity screen = Robolectric.buildActivity(SettingPreferenceActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("1.0.29", ((TextView) screen.findViewById(R.id.tablePreferenceVersion)).getText().toString());
        assertEquals("1.0.10", ((TextView) screen.findViewById(R.id.tableEIStringsVersion)).getText().toString());
    }

    private ListView listView() {
        return main.findViewById(R.id.listview_nas_list);
    }

    /** The first row of the NAS list as the list draws it now, or null. */
    private View row() {
        // With a null convertView the adapter draws a new row on each call, so every call shows
        // the adapter's current data; callers call it again rather than keep a view.
        ListView list = listView();
        if (list.getAdapter() == null || list.getAdapter().getCount() == 0) {
            return null;
        }
        return list.getAdapter().getView(0, null, list);
    }

    private static String titles(NasErrorStatePreferenceActivity activity) {
        // Joins every Preference title, one per line. PreferenceCategory is a Preference too, so
        // category titles are included, and callers match with contains.
        StringBuilder text = new StringBuilder();
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference) {
                text.append(((Preference) item).getTitle()).append('\n');
            }
        }
        return text.toString();
    }

    /** A 16 x 16 PNG of one colour. */
    private static byte[] png(int color) throws Exception {
        // Color.RED is an ARGB int, the layout setRGB takes for a TYPE_INT_ARGB image.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
