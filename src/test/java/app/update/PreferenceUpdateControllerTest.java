/*
 * Checks PreferenceUpdateController's update rules against the real loaders. The first test
 * compares server versions with the locally loaded ones. The second decides between the bundled
 * drive table and a copy downloaded into the app's nasPreference directory. The third refuses a
 * zip whose served length contradicts its announced size. Every controller comes from
 * controller(), which loads NasDriveConfigReader and EIStringsLoader first, because the checks
 * compare against the versions they report. tearDown closes any UpdateServer and resets the system
 * properties with AppRun.noTargets, so a later test never reaches this test's server.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dialog.DeviceInfo;
import nas.settings.EIStringsLoader;
import nas.settings.NasDriveConfigReader;
import standin.update.UpdateServer;
import jp.co.belviren.NasNavigator.AppRun;

/**
 * Rules the data update rests on: which version counts as newer, which copy of the data is read,
 * and the refusal of a download whose length differs from the announced size.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceUpdateControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private UpdateServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
        AppRun.noTargets();
    }

    /**
     * The settings and cache fields are assigned and loaded before returning, so the update checks
     * see the local versions loading establishes; with nothing downloaded, the drive data's
     * version is 1.0.28, as the other tests assert.
     */
    private PreferenceUpdateController controller() {
        PreferenceUpdateController controller = new PreferenceUpdateController(context);
        controller.settings = new NasDriveConfigReader(context);
        controller.settings.loadDrives();
        controller.cache = new EIStringsLoader(context);
        controller.cache.loadStrings();
        return controller;
    }

    @Test
    public void serverVersionsAreComparedNumericallyWithTheLocalOnes() {
        PreferenceUpdateController controller = controller();
        // Versions compare as numbers part by part. As text, "1.0.10" would sort before "1.0.9",
        // yet it counts as newer than the local strings version. 1.0.28 equals the local drive
        // version, and equal is not newer, so only the strings need an update.
        controller.serverData = new UpdateInfo();
        controller.serverData.nas_drive_preference_information.put("version", "1.0.28");
        controller.serverData.eIStrings_information.put("version", "1.0.10");
        assertFalse(controller.isNasDriveUpdateNeeded());
        assertTrue(controller.isEIStringsUpdateNeeded());

        controller.serverData.nas_drive_preference_information.put("version", "1.0.28.1");
        controller.serverData.eIStrings_information.put("version", "1.0.9.0");
        assertTrue(controller.isNasDriveUpdateNeeded());
        assertFalse(controller.isEIStringsUpdateNeeded());
    }

    @Test
    public void downloadedDriveDataIsReadOnlyWhenNewerThanTheBundledOne() throws Exception {
        // A downloaded drive table is read from this file under the app's nasPreference directory,
        // the same directory the zip test expects never to be created.
        File file = new File(context.getDir("nasPreference", 0), "NASDrivePreference/NASDrivePreference.xml");
        file.getParentFile().mkdirs();
        write(file, driveXml("1.0.27"));
        NasDriveConfigReader reader = new NasDriveConfigReader(context);
        List<DeviceInfo> drives = reader.loadDrives();
        // A downloaded 1.0.27 is older than the bundled 1.0.28, so the reader keeps the bundled
        // table, which has no product 0x3002.
        assertEquals("1.0.28", reader.currentVersion.toString());
        assertFalse(hasProduct(drives, 0x3002));

        // The same reader, loading again after the file is rewritten as 1.0.29, switches to the
        // downloaded table, so loadDrives re-reads the file on each call.
        write(file, driveXml("1.0.29"));
        drives = reader.loadDrives();
        assertEquals("1.0.29", reader.currentVersion.toString());
        assertTrue(hasProduct(drives, 0x3002));
    }

    @Test
    public void zipWhoseLengthDiffersFromSizeIsRefused() throws Exception {
        server = new UpdateServer();
        server.offerDriveData("1.0.29", driveXml("1.0.29"));
        // From here the size the info file announces for NASDrivePreference.zip no longer matches
        // the bytes served.
        server.misstateSize("NASDrivePreference.zip", 1);
        System.setProperty("nasnavigator.updateUrl", server.infoUrl());
        PreferenceUpdateController controller = controller();
        // The callback may arrive on another thread: the one-element array carries the flag out of
        // the anonymous class, and the latch lets the test thread wait up to 15 seconds for it.
        final boolean[] failed = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        controller.listeners.add(new PreferenceObserver() {
            @Override
            public void onNasDataUpdated(NasDriveConfigReader reader, EIStringsLoader loader, boolean isFailed, boolean isForced) {
                failed[0] = isFailed;
                done.countDown();
            }

            @Override
            public void onDetectStateChanged() {
            }
        });

        controller.scheduleUpdate(true, true);

        assertTrue(done.await(15, TimeUnit.SECONDS));
        assertTrue(failed[0]);
        // The zip was requested, so the refusal comes after the download, not from the info file
        // alone. Nothing was unpacked, and the drive data stays at the bundled 1.0.28.
        assertTrue(server.requests().contains("/NASDrivePreference.zip"));
        assertFalse(new File(context.getDir("nasPreference", 0), "NASDrivePreference").exists());
        assertEquals("1.0.28", controller.settings.currentVersion.toString());
    }

    /**
     * Builds a drive table at the given version with products 0x3001 and 0x3002. The bundled table
     * lacks 0x3002, so its presence among the loaded drives shows which copy was read.
     */
    static String driveXml(String version) {
        return "<nas_drive_preference><version>" + version + "</version>"
                + "<product><productId>0x3001</productId><icon>ls-x1</icon><isWSS>no</isWSS><IPChangeTimeout>140000</IPChangeTimeout><function name=\"errorNotify\" enable=\"yes\"/></product>"
                + "<product><productId>0x3002</productId><icon>ls-x2</icon><isWSS>no</isWSS><IPChangeTimeout>140000</IPChangeTimeout><function name=\"errorNotify\" enable=\"yes\"/></product>"
                + "</nas_drive_preference>";
    }

    private static boolean hasProduct(List<DeviceInfo> drives, long productId) {
        for (DeviceInfo drive : drives) {
            if (drive.productId == productId) {
                return true;
            }
        }
        return false;
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
