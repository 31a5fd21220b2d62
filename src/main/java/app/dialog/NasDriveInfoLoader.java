package app.dialog;

import android.util.Log;

import java.io.File;
import java.util.Map;

import app.data.WebaxsSettings;
import app.data.WebaxsWorker;
import app.http.ApiVersionTask;
import jp.co.belviren.NasNavigator.NasNavigatorActivity;
import nas.settings.NasSettingsReader;
import nas.settings.PreferencesAccessor;

/**
 * Background worker that drains activity.pendingNasInfos one entry at a time, filling in
 * credentials, API version and web access state for each NAS.
 */
public final class NasDriveInfoLoader implements Runnable {
    private static final String TAG = "NasNavigatorActivity";

    public final NasNavigatorActivity activity;

    public NasDriveInfoLoader(NasNavigatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Log.i(TAG, "getNasDriveInfo() Thread Start.");
        // Cleared at start so a stop request raised before this thread began does not end it
        // early; other callbacks set it true to end the loop.
        activity.stopLoader = false;
        do {
            // Assumes the queue is non-empty on entry; the thread is only started right after an
            // add, and an empty list here throws IndexOutOfBoundsException.
            NasInfo nasInfo = activity.pendingNasInfos.get(0);
            Log.d(TAG, "start getNasDriveInfo() : " + nasInfo.hostName);
            String preferenceDir = PreferencesAccessor.getPrefsDirectory(activity);

            // Defaults used when no saved settings file exists for this NAS; they are also passed
            // to WebaxsWorker below.
            String prefName = "password";
            String prefLogin = "admin";
            // The MAC address with colons removed keys the per-device settings file, e.g.
            // "00:11:22:33:44:55" gives nas_preference001122334455.xml.
            String path = preferenceDir + "nas_preference" + nasInfo.macAddress.replaceAll(":", "") + ".xml";
            File file = new File(path);
            Log.v(TAG, "file path : " + path);
            if (file.exists()) {
                NasSettingsReader.NasSettings settings = NasSettingsReader.readSettings(path);
                prefName = settings.password2;
                prefLogin = settings.login;
                Log.d(TAG, "file find! user:" + prefLogin);

                nasInfo.password = prefName;
                nasInfo.savedPassword = prefName;
                nasInfo.userName = prefLogin;
                nasInfo.savedUserName = prefLogin;
            }

            // NAS on another segment skip the API version query, so apiVersion keeps whatever
            // value it already had.
            if (!nasInfo.isOtherSegment) {
                ApiVersionTask apiVersionTask = new ApiVersionTask(nasInfo);
                Integer apiVersion = apiVersionTask.execute();
                nasInfo.apiVersion = apiVersion;
            }

            // Web access starts as supported and is switched off only when a model and firmware
            // check below matches.
            nasInfo.webaxsSupported = true;
            nasInfo.webaxsEnabled = false;

            // Throws if modelName is shorter than two characters; any prefix other than "LS" takes
            // the second branch.
            String modelHead = nasInfo.modelName.substring(0, 2);
            if (modelHead.equals("LS")) {
                for (int i = 0; i < NasNavigatorActivity.RESTART_NG_LS_DEFER1.length; i++) {
                    if (nasInfo.modelName.contains(NasNavigatorActivity.RESTART_NG_LS_DEFER1[i]) && (nasInfo.majorVersion < 1)) {
                        Log.d(TAG, "Webaxs unuses : " + NasNavigatorActivity.RESTART_NG_LS_DEFER1[i] + " -> " + nasInfo.modelName + "[" + nasInfo.majorVersion + "." + nasInfo.minorVersion + "]");
                        nasInfo.webaxsSupported = false;
                        break;
                    }
                }

                if (nasInfo.webaxsSupported) {
                    for (int i = 0; i < NasNavigatorActivity.RESTART_NG_LS_DEFER2.length; i++) {
                        // Both major and minor are tested, so 1.25 is excluded while 1.26 and 2.0
                        // pass; the minor check alone would also hit 0.x versions.
                        if (nasInfo.modelName.contains(NasNavigatorActivity.RESTART_NG_LS_DEFER2[i]) && (nasInfo.minorVersion < 26) && (nasInfo.majorVersion <= 1)) {
                            Log.d(TAG, "Webaxs unuses : " + NasNavigatorActivity.RESTART_NG_LS_DEFER2[i] + " -> " + nasInfo.modelName + "[" + nasInfo.majorVersion + "." + nasInfo.minorVersion + "]");
                            nasInfo.webaxsSupported = false;
                            break;
                        }
                    }
                }
            } else {
                for (int i = 0; i < NasNavigatorActivity.RESTART_NG_TS_DEFER1.length; i++) {
                    if (nasInfo.modelName.contains(NasNavigatorActivity.RESTART_NG_TS_DEFER1[i]) && (nasInfo.majorVersion < 1)) {
                        Log.d(TAG, "Webaxs unuses : " + NasNavigatorActivity.RESTART_NG_TS_DEFER1[i] + " -> " + nasInfo.modelName + "[" + nasInfo.majorVersion + "." + nasInfo.minorVersion + "]");
                        nasInfo.webaxsSupported = false;
                        break;
                    }
                }

                if (nasInfo.webaxsSupported) {
                    for (int i = 0; i < NasNavigatorActivity.RESTART_NG_TS_DEFER2.length; i++) {
                        // Same rule as the LS list but with minor threshold 32, e.g. 1.31 is
                        // excluded and 1.32 passes.
                        if (nasInfo.modelName.contains(NasNavigatorActivity.RESTART_NG_TS_DEFER2[i]) && (nasInfo.minorVersion < 32) && (nasInfo.majorVersion <= 1)) {
                            Log.d(TAG, "Webaxs unuses : " + NasNavigatorActivity.RESTART_NG_TS_DEFER2[i] + " -> " + nasInfo.modelName + "[" + nasInfo.majorVersion + "." + nasInfo.minorVersion + "]");
                            nasInfo.webaxsSupported = false;
                            break;
                        }
                    }
                }
            }

            if (!nasInfo.webaxsSupported) {
                nasInfo.webaxsEnabled = false;
                nasInfo.webaxsAvailable = false;
            }

            if (!nasInfo.isOtherSegment) {
                WebaxsWorker mWebaxsInfo = new WebaxsWorker(nasInfo, prefLogin, prefName, NasNavigatorActivity.RESTART_NG_LS_DEFER1, NasNavigatorActivity.RESTART_NG_LS_DEFER2, NasNavigatorActivity.RESTART_NG_TS_DEFER1, NasNavigatorActivity.RESTART_NG_TS_DEFER2);
                // Only a result of 1 counts as success; any other value clears every web access
                // flag for this NAS.
                if (mWebaxsInfo.execute() == 1) {
                    // Credentials are written again here even when no settings file was found, so
                    // the defaults become the working user and password.
                    nasInfo.password = prefName;
                    nasInfo.userName = prefLogin;
                    nasInfo.webaxsReady = true;
                    if (nasInfo.webaxsSupported) {
                        WebaxsSettings webaxsSetting = new WebaxsSettings(nasInfo);
                        Map<String, String> map = webaxsSetting.fetchSettings();
                        WebaxsSettings.applyWebaxsMap(nasInfo, map);
                    }
                } else {
                    nasInfo.webaxsEnabled = false;
                    nasInfo.webaxsReady = false;
                    nasInfo.webaxsAvailable = false;
                }
            } else {
                Log.d(TAG, "skip get web access setting");
                nasInfo.webaxsReady = false;
                nasInfo.webaxsAvailable = false;
            }

            Log.d(TAG, "end getNasDriveInfo() : " + nasInfo.hostName);
            // Removed before the stop check, so a stopped loader still drops the finished entry
            // and later entries stay queued.
            activity.pendingNasInfos.remove(nasInfo);
            if (activity.stopLoader) {
                break;
            }

            // The list view may only be touched on the UI thread, so the refresh is posted to the
            // main handler under the list lock.
            activity.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "mViewController.setNasInfoList()");
                    synchronized (activity.nasInfoList) {
                        activity.viewController.setNasInfoList(activity.nasInfoList);
                    }
                }
            });

        } while (activity.pendingNasInfos.size() != 0);
        Log.i(TAG, "getNasDriveInfo() Thread End.");
    }
}
