package jp.co.belviren.NasNavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The list screen opens with its title; without the web access app it offers the install, with
 * it no dialog shows.
 */
@RunWith(RobolectricTestRunner.class)
public class NasNavigatorActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Fixed targets go to loopback ports where nothing answers.
        System.setProperty("nasnavigator.broadcastAddress", "127.0.0.1");
        System.setProperty("nasnavigator.updateUrl", "http://127.0.0.1:9/nas_app_info.xml");
        context = RuntimeEnvironment.getApplication();
        PhoneHost.wifiUp(context, "127.0.0.1");
    }

    private NasNavigatorActivity open() {
        NasNavigatorActivity activity = Robolectric.buildActivity(NasNavigatorActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NAS List", activity.getSupportActionBar().getTitle().toString());
        return activity;
    }

    @Test
    public void webAccessMissingOffersInstall() {
        open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.text_install_dialog_webaxs), shadowOf(dialog).getMessage().toString());
        assertEquals("Install", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void webAccessInstalledShowsNoDialog() {
        PhoneHost.installWebAccess(context, PhoneHost.supportedWebAccessVersion(context));
        NasNavigatorActivity activity = open();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        activity.cancelDetection();
    }
}
