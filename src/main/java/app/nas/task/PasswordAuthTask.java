/*
 * Authenticates to a NAS and reports the result to the UI. AuthWorker.run posts preExecute to the
 * main looper, which takes sLock without blocking and starts login on a new thread. login gets a
 * status code from WebaxsWorker and updates the shared NasSettings. It can also save or delete the
 * stored credential file, and for some codes it runs a UDP discover and password-confirm exchange
 * instead. The outcome is posted as a ResultRunnable, and onPostExecute turns it into a dialog
 * action, clears callback and releases sLock. The first constructor fills the four static name
 * arrays from resources, and every later task reuses them.
 */
package app.nas.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import acp.protocol.DiscoverPacket;
import app.data.WebaxsSettings;
import app.data.WebaxsWorker;
import app.dialog.NasSettings;
import app.dialog.PasswordAuthCallback2;
import app.dialog.PasswordAuthDialog;
import app.http.ApiVersionTask;
import dispatch.ResultRunnable;
import jp.co.belviren.NasNavigator.R;
import nas.settings.NasPrefXmlWriter;
import nas.settings.NasSettingsReader;
import nas.settings.PreferencesAccessor;
import udp.CommandBytes;
import udp.UdpCommand;

/**
 * NAS認証用タスク (old util/PasswordAuthenticationTask): logs in over HTTP, falls back to the UDP
 * password check on 130/131, and posts the result (1 ok, 2 wrong password, 3 unreachable, 4 web
 * access info failed, null nothing) to the main thread.
 */
public final class PasswordAuthTask {
    /**
     * It stays null until the first constructor runs. Its null check alone decides whether all
     * four arrays are loaded.
     */
    public static String[] enableServices = null;
    public static String[] httpFields = null;
    public static String[] expirationFields = null;
    public static String[] sharedFields = null;

    /** Non-blocking; the permit is returned in the result step. */
    public static final Semaphore sLock = new Semaphore(1);

    public final NasSettings settings;
    /**
     * It is set from the constructor's macAddress argument and split on colons as the source
     * address for the discover and the UDP commands.
     */
    public final String broadcastAddresses;
    public final String userName;
    public final String password;
    /**
     * File names are appended to this path with no separator. It must therefore end in one for the
     * saved file to land inside the directory.
     */
    public final String filesDir;
    public final boolean remember;
    public final boolean forget;
    public Callback callback = null;

    /**
     * Implementations are cast to PasswordAuthCallback2 in preExecute and onPostExecute, so they
     * must be of that type.
     */
    public interface Callback {
        void onAuthFailed();
    }

    /**
     * preference and deletePreference become remember and forget. The activity is used only for
     * the prefs directory and the first load of the name arrays, and is not stored.
     */
    public PasswordAuthTask(Activity activity, NasSettings nas, String macAddress,
                            String user, String password, boolean preference, boolean deletePreference) {
        this.settings = nas;
        this.userName = user;
        this.password = password;
        this.broadcastAddresses = macAddress;
        this.remember = preference;
        this.forget = deletePreference;
        this.filesDir = PreferencesAccessor.getPrefsDirectory(activity);

        // The four name lists are loaded once per process and shared by all tasks; later
        // constructors skip reloading.
        if (enableServices == null) {
            enableServices = activity.getResources().getStringArray(R.array.nasname_ls_list1);
            httpFields = activity.getResources().getStringArray(R.array.nasname_ls_list2);
            expirationFields = activity.getResources().getStringArray(R.array.nasname_ts_list1);
            sharedFields = activity.getResources().getStringArray(R.array.nasname_ts_list2);
        }
    }

    /**
     * PasswordをPreferenceに保存します。
     *
     * @param filePath 保存先のファイルパス
     */
    public void save(String filePath) {
        // preferenceの保存先のフォルダを作成
        File prefDir = new File(filesDir);
        // mkdir creates only the last path level. If it fails, the failure is only logged and the
        // file write below is still attempted.
        if (!prefDir.exists()) {
            if (!prefDir.mkdir()) {
                Log.e("PassAuthTask", "Can not mkdir : " + prefDir.getPath());
            }
        }
        Log.d("PassAuthTask", "file path : " + filePath);

        NasSettingsReader.WebAccessSettings pref = new NasSettingsReader.WebAccessSettings();
        // login sets nickname to the entered password and userName to the entered name before
        // calling save, so these are the credentials written to the file.
        pref.password2 = settings.nickname;
        pref.login = settings.userName;
        // The saved fields are copied from the values already set by the caller.
        settings.sid = settings.nickname;
        settings.groupName = settings.userName;
        settings.isLocked = true;
        NasPrefXmlWriter.saveToFile(filePath, pref);
        Log.d("PassAuthTask", "save to file");
    }

    /**
     * Result step (main thread): tells the dialog the outcome and returns the lock.
     */
    public void onPostExecute(Integer result) {
        Log.d("PassAuthTask", "onPostExecute");
        // A null result skips the dialog, but callback is still cleared and the permit released.
        if (callback != null && result != null) {
            PasswordAuthDialog dialog = ((PasswordAuthCallback2) callback).dialog;
            switch (result) {
                case 1:
                    PasswordAuthDialog.sendAuthResult(dialog, true, settings);
                    break;
                case 2:
                    dialog.openNasNavigator();
                    break;
                // 3 and any other non-null value end here.
                default:
                    callback.onAuthFailed();
                    break;
            }
        }
        callback = null;
        sLock.release();
    }

    public final class AuthWorker implements Runnable {
        public final Handler handler = new Handler(Looper.getMainLooper());
        public final PasswordAuthTask owner = PasswordAuthTask.this;

        @Override
        public final void run() {
            handler.post(this::preExecute);
        }

        // Takes the shared auth semaphore without blocking, then starts the work thread. On an exception
        // the callback is told of the failure, cleared, and the permit is released; the thread still
        // starts.
        public final void preExecute() {
            PasswordAuthTask passwordAuthTask = owner;
            try {
                // The result of tryAcquire is ignored, so the thread runs even when no permit was
                // obtained.
                PasswordAuthTask.sLock.tryAcquire();
            } catch (Exception e) {
                Log.e("PassAuthTask", "onPreExecute Error: ", e);
                ((PasswordAuthCallback2) passwordAuthTask.callback).onAuthFailed();
                passwordAuthTask.callback = null;
                PasswordAuthTask.sLock.release();
            }
            // login starts in every case, including after the failure path above.
            new Thread(this::login).start();
        }

        public final void login() {
            PasswordAuthTask.AuthWorker runnable3 = this;
            PasswordAuthTask authTask = runnable3.owner;
            NasSettings nasSettings = authTask.settings;

            // A negative API version means it has not been fetched yet. It is fetched once
            // here and cached in the settings.
            if (nasSettings.apiVersion < 0) {
                Log.d("PassAuthTask", "get api version");
                // execute returns the version on this worker thread, so login waits here until it
                // completes.
                nasSettings.apiVersion = new ApiVersionTask(nasSettings).execute();
            }

            // -2 from the version query marks the JSON API as unavailable, and later calls
            // branch on that flag.
            if (nasSettings.apiVersion == -2) {
                // login only clears supportWebaxs; it never sets it back to true.
                nasSettings.supportWebaxs = false;
            }

            String savedName = authTask.userName;
            String password = authTask.password;
            WebaxsWorker worker = new WebaxsWorker(authTask.settings, savedName, password, PasswordAuthTask.enableServices, PasswordAuthTask.httpFields, PasswordAuthTask.expirationFields, PasswordAuthTask.sharedFields);
            int workerResult = worker.getStatus();
            // The file name is built from the MAC address with its colons removed. For
            // example, 00:11:22:33:44:55 gives nas_preference001122334455.xml under filesDir.
            String settingFile = authTask.filesDir + "nas_preference" + nasSettings.macAddress.replaceAll(":", "") + ".xml";
            boolean saveSetting = authTask.remember;
            Integer loginAuthorityResult;
            // 1 is a TCP login. 129 is a wrong password over TCP. 130 and 131 fall back to a
            // UDP password check. 132 maps to result 4. Any other value posts a null result.
            switch (workerResult) {
                case 1: {
                    // The credentials are written into the shared settings before save, because
                    // save copies nickname and userName into the stored file.
                    nasSettings.nickname = password;
                    nasSettings.userName = savedName;
                    nasSettings.enabled = true;

                    if (saveSetting) {
                        authTask.save(settingFile);
                    }

                    // Forget runs after any save, so when both remember and forget are set,
                    // the freshly saved file is deleted again and the saved credentials are
                    // reset.
                    if (authTask.forget) {
                        File file = new File(settingFile);
                        // delete is tried only when the file exists. A failed delete is silent.
                        if (file.exists() && file.delete()) {
                            Log.d("PassAuthTask", "saved file is deleted");
                        }

                        nasSettings.sid = "";
                        nasSettings.groupName = "admin";
                    }

                    loginAuthorityResult = 1;
                    // Web access info is fetched only when no name is cached. A null fetch
                    // turns an otherwise successful login into result 4.
                    if (nasSettings.buffaloName.length() == 0) {
                        HashMap webaxsInfo = new WebaxsSettings(nasSettings).fetchSettings();
                        WebaxsSettings.applyWebaxsMap(nasSettings, webaxsInfo);
                        if (Objects.isNull(webaxsInfo)) {
                            loginAuthorityResult = 4;
                        } else if (webaxsInfo.size() > 0 && "on".equals(webaxsInfo.get("service"))) {
                            Log.d("PassAuthTask", "get remotenas name");
                        }
                    }
                    break;
                }
                case 129:
                    Log.d("PassAuthTask", "password confirm failed on tcp: ");
                    loginAuthorityResult = 2;
                    break;
                case 130:
                case 131: {
                    Log.d("PassAuthTask", "start udb password confirm");
                    String macAddress = nasSettings.macAddress;
                    // Only the first 8 bytes returned by setPayload for the confirm command
                    // are kept in this buffer.
                    byte[] confirmBytes = new byte[8];
                    String broadcast = authTask.broadcastAddresses;
                    // The discover goes from the phone MAC toward the NAS MAC. It returns a
                    // session key, or 0 when the NAS did not answer.
                    long key = new DiscoverPacket(broadcast.split(":")).discover(macAddress).sessionKey;
                    int result;
                    // A discover key of 0 means the device did not answer the discover. The
                    // whole UDP exchange is skipped and the result is -1, which maps to result
                    // 3, a connection failure.
                    if (key == 0L) {
                        Log.d("UdpPasswordConfirm", "fail on discover");
                        result = -1;
                    } else {
                        // The 64-bit key is narrowed to an int. Only its low 32 bits reach the
                        // command payloads.
                        int commandKey = (int) key;
                        Log.d("UdpPasswordConfirm", "enable 1line command");
                        // Command 13 with argument 0 enables the one-line command mode, and 13
                        // with argument 1 below disables it again. The password confirm,
                        // command 12, is sent in between.
                        UdpCommand enableCommand = new UdpCommand(broadcast.split(":"), macAddress.split(":"), (byte) 13, 0);
                        enableCommand.setPayload(CommandBytes.defaultBytes(), commandKey);
                        long enableStatus = enableCommand.send().result;
                        // A failed enable is only logged. The confirm is still attempted.
                        if (enableStatus != 0L) {
                            Log.d("UdpPasswordConfirm", "fail on enable1LineCommand : " + String.format("%x", Long.valueOf(enableStatus)));
                        }

                        Log.d("UdpPasswordConfirm", "password confirm");
                        UdpCommand confirmCommand = new UdpCommand(broadcast.split(":"), macAddress.split(":"), (byte) 12, 0);
                        // setPayload returns the encrypted password bytes, and arraycopy throws if
                        // fewer than 8 come back.
                        System.arraycopy(confirmCommand.setPayload(password.getBytes(), commandKey), 0, confirmBytes, 0, 8);
                        long confirmStatus = confirmCommand.send().result;

                        Log.d("UdpPasswordConfirm", "disenable 1line command");
                        // Disable is sent whatever the confirm status was, so the device is
                        // not left in one-line mode. Its own result is ignored.
                        UdpCommand disableCommand = new UdpCommand(broadcast.split(":"), macAddress.split(":"), (byte) 13, 1);
                        disableCommand.setPayload(CommandBytes.defaultBytes(), commandKey);
                        disableCommand.send();

                        if (confirmStatus != 0L) {
                            Log.d("UdpPasswordConfirm", "fail on passwordConfirm : " + String.format("%x", Long.valueOf(confirmStatus)));
                            // The local 1 here means a rejected password; it is mapped to posted
                            // result 2 below.
                            result = 1;
                        } else {
                            result = 0;
                        }
                    }

                    // The local codes are -1 unreachable, 0 accepted and 1 rejected.
                    if (result != -1) {
                        if (result == 0) {
                            // After a UDP success, the version is queried again unless the
                            // JSON API is already known to be missing. A -2 here is taken to
                            // mean the device changed IP address: the login is reported as
                            // success, and the password is not stored.
                            if (nasSettings.apiVersion != -2) {
                                Log.d("PassAuthTask", "get api version");
                                // The value returned by this second query is only compared with
                                // -2. It is not stored in apiVersion.
                                if (new ApiVersionTask(nasSettings).execute() == -2) {
                                    Log.d("PassAuthTask", "IP address may have changed");
                                    loginAuthorityResult = 1;
                                    // This break leaves the switch at once, so the password store
                                    // and the enabled flag below are both skipped.
                                    break;
                                }
                            }

                            Log.d("PassAuthTask", "password confirm on udp : success");
                            nasSettings.nickname = password;
                            // The UDP path marks the login as not made over TCP, so later
                            // steps can tell the two paths apart.
                            nasSettings.enabled = false;
                            // The save stores settings.userName as it already was, because this
                            // path does not assign the entered user name.
                            if (saveSetting) {
                                authTask.save(settingFile);
                            }
                            loginAuthorityResult = 1;
                        } else {
                            Log.d("PassAuthTask", "password confirm on udp : fail");
                            loginAuthorityResult = 2;
                        }
                    } else {
                        Log.d("PassAuthTask", "password confirm on udp : fail connect");
                        loginAuthorityResult = 3;
                    }
                    break;
                }
                case 132:
                    loginAuthorityResult = 4;
                    break;
                default:
                    // The null result reaches onPostExecute, which then shows nothing but still
                    // releases the lock.
                    loginAuthorityResult = null;
                    break;
            }

            // Posts the login outcome back through the runnable's handler: 1 ok, 2 wrong
            // password, 3 unreachable, 4 web access info failed, null unknown.
            runnable3.handler.post(new ResultRunnable(runnable3, 4, loginAuthorityResult));
        }
    }
}
