/*
 * Checks a user name and password against a NAS on a background thread and reports the outcome to
 * a listener on the UI thread. The TCP check through PasswordConfirm runs first, and when it
 * reports a connection failure the password is retried over UDP. On success the NAS record is
 * updated. The credentials can then be written to, or removed from, a preference file named after
 * the NAS MAC address. The name lists loaded from resources and a one-permit semaphore are static
 * and shared by every instance.
 */
package jp.co.belviren.NasNavigator.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Semaphore;

import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.GetApiVersion;
import jp.co.belviren.NasNavigator.HttpProtocol.PasswordConfirm;
import jp.co.belviren.NasNavigator.HttpProtocol.WebaxsSettings;
import jp.co.belviren.NasNavigator.NasInfo;
import jp.co.belviren.NasNavigator.Preference.NasPreferenceAccessor;
import jp.co.belviren.NasNavigator.Preference.PreferencesAccessor;
import jp.co.belviren.NasNavigator.R;
import jp.co.belviren.NasNavigator.UdpPasswordConfirm;

/**
 * NAS認証用非同期タスククラス
 *
 */
public class PasswordAuthenticationTask extends AsyncTask<Void, Void, Integer> {
	/**
	 * Loaded from resources by the first constructor call and then shared by all instances. They
	 * are passed to every PasswordConfirm check.
	 */
	private static String[] lsWebAxsList1 = null;
	private static String[] lsWebAxsList2 = null;
    private static String[] tsWebAxsList1 = null;
    private static String[] tsWebAxsList2 = null;

    private NasInfo mNasInfo;

    /**
     * Holds the application context weakly, so saveToFile skips writing once it has been
     * collected.
     */
    private final WeakReference<Context> mContext;

    private final String myMacAddress;

    /**
     * onAuthStart, onFinish, the result callbacks and onCancel are all invoked from AsyncTask
     * callbacks that run on the UI thread.
     */
    public interface PasswordAuthenticationTaskListener {
        void onAuthStart();

        void onConfirmSuccess(NasInfo info);

        void onConfirmFail();

        /**
         * Sent before the result callback, and sent alone when doInBackground returned null.
         */
        void onFinish();

        void onFailedToConnect();

        void onCancel();
    }

    /**
     * Returned by doInBackground and mapped to listener calls in onPostExecute. A null result
     * means no result callback is sent.
     */
    private static final int AuthResultSuccess = 1;
    private static final int AuthResultFail = 2;
    private static final int AuthResultConnectFail = 3;

    private PasswordAuthenticationTaskListener mListener = null;

    private final boolean mIsSave;

    private final String mPrefDir;
    private final String mUser;
    private final String mPassword;
    private final boolean mIsDelete;

    /**
     * Static, so one permit is shared by all authentication tasks. It is taken without blocking in
     * onPreExecute and returned in onPostExecute or onCancelled.
     */
    private static final Semaphore mTouchSemaphore = new Semaphore(1);

    private static final String TAG = "PassAuthTask";

    /**
     * user and password are the values to test. preference asks for them to be saved on success,
     * and deletePreference asks for the saved file to be removed after a TCP success.
     */
    public PasswordAuthenticationTask(Activity activity, NasInfo nas, String macAddress,
                                      String user, String password, boolean preference, boolean deletePreference) {
        mNasInfo = nas;

        mContext = new WeakReference<>(activity.getApplicationContext());
        mUser = user;
        mPassword = password;
        myMacAddress = macAddress;

        mIsSave = preference;

        mIsDelete = deletePreference;

        // filePath in doInBackground appends the file name to this with no separator, so the file
        // lands inside this folder only if the path ends with one.
        mPrefDir = PreferencesAccessor.getPrefDir(activity);

        if (lsWebAxsList1 == null) {
            lsWebAxsList1 = activity.getResources().getStringArray(R.array.nasname_ls_list1);
            lsWebAxsList2 = activity.getResources().getStringArray(R.array.nasname_ls_list2);
            tsWebAxsList1 = activity.getResources().getStringArray(R.array.nasname_ts_list1);
            tsWebAxsList2 = activity.getResources().getStringArray(R.array.nasname_ts_list2);
        }

    }

    public void setListener(PasswordAuthenticationTaskListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        mTouchSemaphore.tryAcquire();

        // listenerの通知
        if (mListener != null) {
            mListener.onAuthStart();
        }
    }

    /**
     * PasswordをPreferenceに保存します。
     *
     * @param filePath 保存先のファイルパス
     */
    private void saveToFile(String filePath) {
        // ファイル書き出し

        Context context = mContext.get();

        if (context == null) {
            return;
        }

        // preferenceの保存先のフォルダを作成
        File prefDir = new File(mPrefDir);
        // mkdir creates only the last folder, so the parent must already exist. A failure is only
        // logged, and writing still goes ahead.
        if (!prefDir.exists()) {
            if (!prefDir.mkdir()) {
                Log.e(TAG, "Can not mkdir : " + prefDir.getPath());
            }
        }
        Log.d(TAG, "file path : " + filePath);

        NasPreferenceAccessor.NasPreference pref = new NasPreferenceAccessor.NasPreference(context);

        // Takes user and password from mNasInfo, not from mUser and mPassword, so doInBackground
        // sets those fields before calling. The saved copies and isLogIn are updated to match.
        pref.mPass = mNasInfo.password;
        pref.mUser = mNasInfo.user;
        mNasInfo.savePassword = mNasInfo.password;
        mNasInfo.saveUser = mNasInfo.user;
        mNasInfo.isLogIn = true;
        NasPreferenceAccessor.outputPrefFile(filePath, pref);
        Log.d(TAG, "save to file");
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // APIバージョンを取得
        if(mNasInfo.apiVersion < 0) {
            Log.d(TAG, "get api version");
            GetApiVersion apiVersion = new GetApiVersion(mNasInfo);
            // Fetched only while apiVersion is negative, so a value stored on the shared NasInfo
            // is reused.
            mNasInfo.apiVersion = apiVersion.execute();
        }

        // APIがもし存在しなかった場合は、webaxsではないと判定する
        if(mNasInfo.apiVersion == -2) {
            mNasInfo.supportWebaxs = false;
        }

        String user = "";
        String password = "";

        user = mUser; // 指定ユーザー
        password = mPassword;
        PasswordConfirm passwordConfirm = new PasswordConfirm(mNasInfo, null,
                user, password, lsWebAxsList1, lsWebAxsList2,
                tsWebAxsList1, tsWebAxsList2);
        // Code 1 means TCP login success, 129 means TCP login failure, and 130 and 131 mean a TCP
        // connection failure. Any other code ends the task with null.
        int nAuthResult = passwordConfirm.checkPassword();
        if (isCancelled() == true) {
            return null;
        }

        // For MAC 00:11:22:33:44:55 the name is nas_preference001122334455.xml, appended directly
        // to mPrefDir.
        String filePath = mPrefDir + "nas_preference" + mNasInfo.mac_address.replaceAll(":", "") + ".xml";

        switch (nAuthResult) {
            case 129: { // TCPでログイン失敗
                Log.d(TAG, "password confirm failed on tcp: ");

                // 失敗
                return AuthResultFail;
            }
            case 130: // TCPで接続失敗(暗号化対応機器)
                // fall through
            case 131: { // TCPで接続失敗(暗号化非対応機器)
                // The UDP check sends only the phone MAC, the NAS MAC and the password. mUser is
                // not used on this path.
                Log.d(TAG, "start udb password confirm");

                // UDPによる認証
                UdpPasswordConfirm passwordConf = new UdpPasswordConfirm(myMacAddress, mNasInfo.mac_address, mPassword);
                // -1 means no connection, 0 means the password matched, and any other value means
                // a wrong password.
                int ret = passwordConf.execute();

                // 認証結果(UDP)
                if (ret == -1) {
                    Log.d(TAG, "password confirm on udp : fail connect");
                    return AuthResultConnectFail;
                } else if (ret == 0) {
                    Log.d(TAG, "password confirm on udp : success");

                    // passwordが一致していたら前回入力分を更新
                    mNasInfo.password = mPassword;

                    // Records that the login did not go through HTTP. The TCP success path sets
                    // this to true.
                    mNasInfo.isHttpConnect = false;

                    if (mIsSave) {
                        // passwordをpreferenceに保存
                        saveToFile(filePath);
                    }

                    if (isCancelled() == true) {
                        return null;
                    }
                    // Cancellation is checked only after saving, so a cancelled task may already
                    // have written the file.
                    return AuthResultSuccess;
                } else {
                    Log.d(TAG, "password confirm on udp : fail");

                    // 失敗
                    return AuthResultFail;
                }
            }
            // Any unlisted code returns null, so onPostExecute sends only onFinish.
            default: {
                // 何もしない
                return null;
            }

            // TCPで認証成功
            case 1: { // TCPでログイン成功
                mNasInfo.password = mPassword;
                mNasInfo.user = mUser;

                mNasInfo.isHttpConnect = true;
                if (mIsSave) {
                    // passwordをpreferenceに保存
                    saveToFile(filePath);
                }

                // Runs after saving, so with both flags set the file just written is removed. The
                // saved values are then reset to an empty password and the user admin.
                if (mIsDelete) {
                    // 設定保存を解除したい場合はファイルを削除する
                    File prefFile = new File(filePath);
                    if (prefFile.exists()) {
                        if (prefFile.delete()) {
                            Log.d(TAG, "saved file is deleted");
                        }
                    }
                    mNasInfo.savePassword = "";
                    mNasInfo.saveUser = "admin";
                }

                // FW名の担保
                if (mNasInfo.buffalo_name.length() == 0) {
                    // The webaxs settings are fetched and applied to mNasInfo only while the
                    // firmware name is still empty. The size and service check below only logs.
                    WebaxsSettings webaxs = new WebaxsSettings(mNasInfo);// buffalonasnameを取得
                    Map<String, String> keyvaluelist = webaxs.getWebaxs();
                    WebaxsSettings.applyWebaxsInfo(mNasInfo, keyvaluelist);
                    if (keyvaluelist.size() > 0) {
                        if ("on".equals(keyvaluelist.get("service"))) {
                            Log.d(TAG, "get buffalonas name");
                        }
                    }
                }
                if (isCancelled() == true) {
                    return null;
                }

                // 成功
                return AuthResultSuccess;
            }
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        Log.d(TAG, "onPostExecute");

        // listenerの通知
        if (mListener != null) {
            // 終了通知
            mListener.onFinish();

            // 接続結果の通知
            if (result != null) {
                // AuthResultSuccess passes the updated mNasInfo and AuthResultFail reports a wrong
                // password. AuthResultConnectFail falls to the default branch.
                switch (result) {
                    case AuthResultSuccess:
                        mListener.onConfirmSuccess(mNasInfo);
                        break;
                    case AuthResultFail:
                        mListener.onConfirmFail();
                        break;
                    default:
                        mListener.onFailedToConnect();
                        break;
                }
            }
        }

        // The listener is dropped after notifying, and the shared permit is returned, as in
        // onCancelled.
        setListener(null);
        mTouchSemaphore.release();
    }

    @Override
    protected void onCancelled() {
        Log.d(TAG, "onCancelled");
        // AsyncTask calls this instead of onPostExecute after a cancel, so onFinish and the result
        // callbacks are not sent.
        super.onCancelled();
        // listenerの通知
        if (mListener != null) {
            mListener.onCancel();
        }

        setListener(null);
        mTouchSemaphore.release();
    }

    public void cancel() {
        // Always cancels with interruption of the worker thread, and the listener then receives
        // onCancel.
        super.cancel(true);
    }
}
