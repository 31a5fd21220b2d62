/*
 * Background thread that either checks UPnP for existing settings or pushes new setup-navigator
 * settings to the NAS, reporting the outcome through callbacks. The constructor picks the mode:
 * the session-only one sets useExisting, and results go to checkCallback; the four-argument one
 * clears it, and results go to callback. The matching callback field must be assigned before the
 * thread starts, since run() calls it directly.
 */
package app.dialog;

import android.util.Log;

import app.data.WebaxsWorker;
import app.http2.OldUiWebaxsSettings;
import app.http2.PasswordSetTask;
import app.http2.SharedFolderTask;
import app.http2.WebaxsFolderTask;
import jp.co.belviren.NasNavigator.NasNavigatorActivity;

/**
 * 設定ナビの設定を送信するスレッド
 */
public final class SetSettingNaviTask extends Thread {
    public final String logTag = "NASNavigatorA[SetSettingNavi_Old]";

    public static final class SetResult {
        public SetResult(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public final int code;
        public final String message;
    }

    public interface SetSettingCallback {
        void reportNameError(String errorCode);

        void reportFolderError(String errorCode);

        void reportPasswordError(String errorCode);

        void reportSuccess();
    }

    /**
     * UPnP check result (the existing-settings run).
     */
    public interface UpnpCheckCallback {
        void useUpnp();

        void unuseUpnp();
    }

    public UpnpCheckCallback checkCallback;

    public SetSettingCallback callback;

    @Override
    public final void run() {
        // The existing-settings path checks UPnP; a status below -1 reports nothing.
        if (useExisting) {
            // The value returned by getStatus() is not used here.
            new WebaxsWorker(
                    session,
                    session.userName,
                    session.nickname,
                    NasNavigatorActivity.nasNameLs1,
                    NasNavigatorActivity.nasNameLs2,
                    NasNavigatorActivity.nasNameTs1,
                    NasNavigatorActivity.nasNameTs2
            ).getStatus();

            OldUiWebaxsSettings webAxs = new OldUiWebaxsSettings(session);

            int status = webAxs.checkUpnp();

            String message = "";

            // A status of -1 or above picks a callback from lastError: upnp_NoGateway and
            // upnp_ForwardFail mean UPnP is not used, and any other message means it is.
            if (status >= -1) {
                message = webAxs.lastError;
                if (message.equals("upnp_NoGateway")) {
                    checkCallback.unuseUpnp();
                } else if (message.equals("upnp_ForwardFail")) {
                    checkCallback.unuseUpnp();
                } else {
                    checkCallback.useUpnp();
                }
            }
        } else {
            new WebaxsWorker(
                    session,
                    session.userName,
                    session.nickname,
                    NasNavigatorActivity.nasNameLs1,
                    NasNavigatorActivity.nasNameLs2,
                    NasNavigatorActivity.nasNameTs1,
                    NasNavigatorActivity.nasNameTs2
            ).getStatus();

            OldUiWebaxsSettings webAxs = new OldUiWebaxsSettings(session);

            // The name is set first; if that fails, only reportNameError fires and no folder or
            // password step runs.
            boolean ret = webAxs.setWebaxs(nasName, userName, enableUpnp);

            if (!ret) {
                callback.reportNameError(webAxs.lastError);
            } else do {

                SharedFolderTask mSFTS = new SharedFolderTask(session);

                // A folder failure is reported and the remaining steps are skipped.
                if (mSFTS.execute()) {
                } else {
                    callback.reportFolderError(mSFTS.errorMessage);
                    break;
                }

                // WebAccess用フォルダの設定
                WebaxsFolderTask mWFTS = new WebaxsFolderTask(session, true);

                if (mWFTS.execute()) {
                } else {
                    callback.reportFolderError(mWFTS.errorMessage);
                    break;
                }

                // An empty password skips only the password step; success is still reported.
                if (password.length() == 0) {
                    Log.d(logTag, "password set skip");
                } else {
                    PasswordSetTask mPSTS =
                            new PasswordSetTask(session, host, password);

                    if (mPSTS.execute()) {

                    } else {
                        callback
                                .reportPasswordError(mPSTS.errorMessage);
                        break;
                    }
                }
                callback.reportSuccess();
            } while (false);
        }
    }

    /**
     * Arguments map to fields by position, not by name: the first becomes host, the second
     * password and the third nasName, while userName is always empty and UPnP is always enabled.
     */
    public SetSettingNaviTask(final String userNickName, final String userName, final String mirrorFolderName, final NasSettings session) {
        this.password = userName;
        this.host = userNickName;
        this.useExisting = false;
        this.nasName = mirrorFolderName;
        this.session = session;
        this.userName = "";
        enableUpnp = true;
    }

    /**
     * Takes host and password from the session's userName and nickname and leaves nasName and
     * userName unset, since the UPnP check path reads only the session.
     */
    public SetSettingNaviTask(final NasSettings session) {
        this.password = session.nickname;
        this.host = session.userName;
        this.session = session;
        enableUpnp = true;
        useExisting = true;
    }

    public String userName;
    public final String password;
    public final String host;
    public String nasName;
    public final boolean enableUpnp;

    public boolean useExisting;
    public final NasSettings session;
}
