/*
 * Worker loop that fills in details for each NAS queued in the activity's pendingNasInfos, taking
 * the head entry on each pass until the queue is empty. For each entry it loads saved credentials
 * from a per-device preference file. When the device is on the phone's IP segment it asks for the
 * API version. It then uses the model-name tables and firmware version to decide whether Webaxs is
 * supported, and queries Webaxs status and settings. Each finished entry is removed from the queue
 * and the list view is refreshed through the main handler. Setting stopLoader ends the loop after
 * the current entry.
 */
package app.dialog;

import android.util.Log;

import java.io.File;
import java.util.HashMap;

import app.data.WebaxsSettings;
import app.data.WebaxsWorker;
import app.http.ApiVersionTask;
import jp.co.belviren.NasNavigator.NasNavigatorActivity;
import nas.settings.NasSettingsReader;
import nas.settings.PreferencesAccessor;

public final class NasDriveInfoLoader implements Runnable {
    private static final String TAG = "NasNavigatorActivity";

    public final NasNavigatorActivity activity;

    public NasDriveInfoLoader(NasNavigatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Log.i(TAG, "getNasDriveInfo() Thread Start.");
        // Cleared at start, so only a stop set while an entry is being processed breaks the loop.
        activity.stopLoader = false;
        // The do-while reads entry 0 before any size check, so the queue must hold at least one
        // entry when the thread starts.
        do {
            NasSettings nasInfo = activity.pendingNasInfos.get(0);
            Log.d(TAG, "start getNasDriveInfo() : " + nasInfo.hostName);
            String preferenceDir = PreferencesAccessor.getPrefsDirectory(activity);

            // Defaults used when no preference file exists; they are also what WebaxsWorker
            // receives below.
            String prefName = "password";
            String prefLogin = "admin";
            // The file name embeds the MAC without colons, e.g. 00:11:22:33:44:55 gives
            // nas_preference001122334455.xml in the preferences directory.
            String path = preferenceDir + "nas_preference" + nasInfo.macAddress.replaceAll(":", "") + ".xml";
            File file = new File(path);
            Log.v(TAG, "file path : " + path);
            if (file.exists()) {
                NasSettingsReader.WebAccessSettings settings = NasSettingsReader.loadSettings(path);
                // Saved password2 and login replace the defaults, and the same two values are
                // copied into nickname/sid and userName/groupName.
                prefName = settings.password2;
                prefLogin = settings.login;
                Log.d(TAG, "file find! user:" + prefLogin);

                nasInfo.nickname = prefName;
                nasInfo.sid = prefName;
                nasInfo.userName = prefLogin;
                nasInfo.groupName = prefLogin;
            }

            // isDifferentIPSegment comes from NasReplyHandler's subnet check; devices off the
            // phone's segment skip the API version request.
            if (!nasInfo.isDifferentIPSegment) {
                ApiVersionTask apiVersionTask = new ApiVersionTask(nasInfo);
                Integer apiVersion = apiVersionTask.execute();
                nasInfo.apiVersion = apiVersion;
            }

            // Support starts as true and validity as false; the table checks below can only turn
            // support off.
            nasInfo.supportWebaxs = true;
            nasInfo.isValidWebaxs = false;

            // Any prefix other than "LS", a name shorter than two characters too, takes the second
            // branch.
            if (nasInfo.modelName.startsWith("LS")) {
                for (int i = 0; i < NasNavigatorActivity.nasNameLs1.length; i++) {
                    // A first-table LS match turns support off only below major version 1, e.g.
                    // 0.9 is off and 1.0 stays on.
                    if (nasInfo.modelName.contains(NasNavigatorActivity.nasNameLs1[i]) && (nasInfo.majorVersion < 1)) {
                        Log.d(TAG, "Webaxs unuses : " + NasNavigatorActivity.nasNameLs1[i] + " -> " + nasInfo.modelName + "[" + nasInfo.majorVersion + "." + nasInfo.minorVersion + "]");
                        nasInfo.supportWebaxs = false;
                        break;
                    }
                }

                // The second table is checked only if the first found nothing: major <= 1 and
                // minor < 26 turns support off, e.g. 1.25 off, 1.26 on, but 2.10 on.
                if (nasInfo.supportWebaxs) {
                    for (int i = 0; i < NasNavigatorActivity.nasNameLs2.length; i++) {
                        if (nasInfo.modelName.contains(NasNavigatorActivity.nasNameLs2[i]) && (nasInfo.minorVersion < 26) && (nasInfo.majorVersion <= 1)) {
                            Log.d(TAG, "Webaxs unuses : " + NasNavigatorActivity.nasNameLs2[i] + " -> " + nasInfo.modelName + "[" + nasInfo.majorVersion + "." + nasInfo.minorVersion + "]");
                            nasInfo.supportWebaxs = false;
                            break;
                        }
                    }
                }
            } else {
                for (int i = 0; i < NasNavigatorActivity.nasNameTs1.length; i++) {
                    if (nasInfo.modelName.contains(NasNavigatorActivity.nasNameTs1[i]) && (nasInfo.majorVersion < 1)) {
                        Log.d(TAG, "Webaxs unuses : " + NasNavigatorActivity.nasNameTs1[i] + " -> " + nasInfo.modelName + "[" + nasInfo.majorVersion + "." + nasInfo.minorVersion + "]");
                        nasInfo.supportWebaxs = false;
                        break;
                    }
                }

                // Same two-step test for the TS tables, with a minor limit of 32: 1.31 is off and
                // 1.32 stays on.
                if (nasInfo.supportWebaxs) {
                    for (int i = 0; i < NasNavigatorActivity.nasNameTs2.length; i++) {
                        if (nasInfo.modelName.contains(NasNavigatorActivity.nasNameTs2[i]) && (nasInfo.minorVersion < 32) && (nasInfo.majorVersion <= 1)) {
                            Log.d(TAG, "Webaxs unuses : " + NasNavigatorActivity.nasNameTs2[i] + " -> " + nasInfo.modelName + "[" + nasInfo.majorVersion + "." + nasInfo.minorVersion + "]");
                            nasInfo.supportWebaxs = false;
                            break;
                        }
                    }
                }
            }

            // An unsupported device is marked neither valid for Webaxs nor new.
            if (!nasInfo.supportWebaxs) {
                nasInfo.isValidWebaxs = false;
                nasInfo.isNew = false;
            }

            if (!nasInfo.isDifferentIPSegment) {
                WebaxsWorker mWebaxsInfo = new WebaxsWorker(nasInfo, prefLogin, prefName, NasNavigatorActivity.nasNameLs1, NasNavigatorActivity.nasNameLs2, NasNavigatorActivity.nasNameTs1, NasNavigatorActivity.nasNameTs2);
                // Status 1 copies the credentials onto the device and marks it locked, and Webaxs
                // settings are fetched and applied only when support survived the table checks.
                if (mWebaxsInfo.getStatus() == 1) {
                    nasInfo.nickname = prefName;
                    nasInfo.userName = prefLogin;
                    nasInfo.isLocked = true;
                    if (nasInfo.supportWebaxs) {
                        WebaxsSettings webaxsSetting = new WebaxsSettings(nasInfo);
                        HashMap map = webaxsSetting.fetchSettings();
                        WebaxsSettings.applyWebaxsMap(nasInfo, map);
                    }
                } else {
                    // Any other status clears valid, locked and new together.
                    nasInfo.isValidWebaxs = false;
                    nasInfo.isLocked = false;
                    nasInfo.isNew = false;
                }
            } else {
                Log.d(TAG, "skip get web access setting");
                // Devices on another segment get no Webaxs query and are marked unlocked and not
                // new.
                nasInfo.isLocked = false;
                nasInfo.isNew = false;
            }

            Log.d(TAG, "end getNasDriveInfo() : " + nasInfo.hostName);
            // Removed by object rather than by index, and before the stop check, so a stopped
            // entry still leaves the queue.
            activity.pendingNasInfos.remove(nasInfo);
            // A stop skips the list refresh for this entry.
            if (activity.stopLoader) {
                break;
            }

            activity.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "mViewController.setNasInfoList()");
                    // The refresh runs on the main handler's thread and reads nasInfoList under
                    // the same lock NasReplyHandler and NasListClearer take.
                    synchronized (activity.nasInfoList) {
                        activity.viewController.setNasInfoList(activity.nasInfoList);
                    }
                }
            });

        } while (activity.pendingNasInfos.size() != 0);
        Log.i(TAG, "getNasDriveInfo() Thread End.");
    }
}
