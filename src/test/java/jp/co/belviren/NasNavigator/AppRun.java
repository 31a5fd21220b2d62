/*
 * Test helper that holds the app's outside targets in system properties. targets starts an
 * UpdateServer and points the update URL at it and the broadcast at a given address. clearTargets
 * and noTargets point everything back at loopback addresses. waitFor pumps Robolectric's main
 * looper in 50 ms steps, so results the app's worker threads post back are delivered while the
 * test waits.
 */
package jp.co.belviren.NasNavigator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;

import standin.update.UpdateServer;

/**
 * The app's run under a test: the fixed targets set to stand-ins, the main looper idled while the
 * app's threads work, and what a screen shows.
 */
public final class AppRun {
    private AppRun() {
    }

    /** Starts the update server stand-in and points the update URL at it and the broadcast at the given address. */
    public static UpdateServer targets(String broadcastAddress) throws Exception {
        UpdateServer update = new UpdateServer();
        System.setProperty("nasnavigator.updateUrl", update.infoUrl());
        System.setProperty("nasnavigator.broadcastAddress", broadcastAddress);
        return update;
    }

    /** Closes the update server stand-in and points the settings back where nothing answers. */
    public static void clearTargets(UpdateServer update) {
        update.close();
        noTargets();
    }

    /** The settings as the test run starts them (pom.xml): loopback addresses where nothing answers. */
    public static void noTargets() {
        // All three properties are reset together, so whichever of them a test changed, no later
        // test reaches that test's servers.
        System.setProperty("nasnavigator.broadcastAddress", "127.0.0.254");
        System.setProperty("nasnavigator.updateUrl", "http://127.0.0.1:9/nas_app_info.xml");
        System.setProperty("nasnavigator.nameRegistryUrl", "http://127.0.0.1:9/confirm.php?name=");
    }

    /** Ends the list screen; its detection thread shares the app's static UDP socket: let it end before the next test. */
    public static void endDetection(ActivityController<NasNavigatorActivity> list) {
        // cancelDetection does not wait by itself. Looping until isDetecting is false lets the
        // detection thread finish before the activity is destroyed.
        list.get().cancelDetection();
        waitFor(() -> !list.get().isDetecting, 30000);
        list.destroy();
    }

    /** Runs the main looper while the app's threads work, up to 20 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 20000);
    }

    /** Runs the main looper while the app's threads work, up to the given time. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        // Against a wall-clock deadline, each round idles the looper, then tests the condition,
        // then sleeps 50 ms, so results posted during the round count. A timeout or an interrupt
        // returns false and leaves the assertion to the caller.
        long deadline = System.currentTimeMillis() + millis;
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

    /**
     * The cast is unchecked: the id must name a TextView in the activity's current layout.
     */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
