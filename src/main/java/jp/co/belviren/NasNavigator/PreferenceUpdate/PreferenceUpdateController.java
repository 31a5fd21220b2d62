/*
 * Schedules update checks for the NAS drive preference and EIStrings files and drives their
 * download. A one-shot Timer fires after CHECK_INTERVAL, and startCheckForce then asks
 * PreferenceUpdateCheckTask for the update info. needsUpdate compares the downloaded versions with
 * those of the loaded NasDrivePreference and NASErrorStrings, and startDownload fetches each
 * outdated file in turn through NasPUDownloadTask. Both the success and the failure path clear the
 * temp directory, rearm the timer and notify every observer. initWithPreference must run before a
 * check completes, because the version checks read both objects; the on/off setting lives in a
 * small XML file in a private app directory.
 */
package jp.co.belviren.NasNavigator.PreferenceUpdate;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.belviren.NasNavigator.MyApplication;
import jp.co.belviren.NasNavigator.Preference.NASErrorStrings;
import jp.co.belviren.NasNavigator.Preference.NasDrivePreference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Its methods are entered from the caller's thread, from the Timer thread and from the OkHttp
 * callback thread.
 */
public class PreferenceUpdateController {
    /**
     * デバッグ用ログのトレース名称
     */
    private static final String TAG = "PreferenceUpdateController";

    /**
     * 設定更新監視間隔
     */
    public static final long CHECK_INTERVAL = 86400 * 1000;

    /**
     * 設定更新監視のタイムアウト時間 (単位: s)
     */
    public static final int CONNECTION_TIMEOUT_GET_PREFERENCE_VERSION_DEFINITION_FILE = 10;

    /**
     * 設定更新関連のディレクトリ名
     */
    public static final String PREFERENCE_UPDATE_DIR_NAME = "nasPreference";
    /**
     * getPrefTempDir opens this directory, and removeTempDirectory deletes it recursively after
     * each update attempt.
     */
    public static final String PREFERENCE_UPDATE_TMP_DIR_NAME = "temp";

    /**
     * SharePreferenceのファイル設定
     */
    public static final String PREFERENCE_UPDATE_SHARED_PREFERENCE_DIR_NAME = "autoUpdateSetting";
    /**
     * The setting file holds one root element named by the value constant below, whose text is
     * true or false, e.g. <autoUpdateValue>true</autoUpdateValue>.
     */
    public static final String PREFERENCE_UPDATE_SHARED_PREFERENCE_SETTING_NAME = "my_settings.xml";
    public static final String PREFERENCE_UPDATE_SHARED_PREFERENCE_VALUE_NAME = "autoUpdateValue";

    /**
     * タイマー
     */
    private Timer mTimer;

    /**
     * 設定更新チェック
     */
    private PreferenceUpdateCheckTask mPreferenceUpdateCheckTask;

    /**
     * 設定更新タスク
     */
    private NasPUDownloadTask mDownloadTask;

    /**
     * 設定ファイルクラス
     */
    private NasDrivePreference mNasDrivePreference;
    private NASErrorStrings mNasErrorStrings;

    /**
     *  コンテクスト
     */
    private Context mContext;

    /**
     * 理想のバージョン番号
     */
    public NasPUInfo mUpdateInfo;

    /**
     * オブザーバ
     */
    private List<NasPUControllerObserver> mObservers = new ArrayList<NasPUControllerObserver>();

    /**
     * コンストラクタ
     * @param context
     */
    public PreferenceUpdateController(Context context) {
        mContext = context;
    }

    /**
     * 設定を初期化する
     * @param preference
     * @param eiStrings
     */
    public void initWithPreference(NasDrivePreference preference, NASErrorStrings eiStrings) {
        mNasDrivePreference = preference;
        mNasErrorStrings = eiStrings;
    }

    /**
     * PreferenceUpdateControllerオブザーバーを追加する
     * @param observer
     */
    public void addObserver(NasPUControllerObserver observer) {
        // Duplicates are kept, so an observer added twice is notified twice, and removeObserver
        // drops only the first match.
        mObservers.add(observer);
    }

    /**
     * PreferenceUpdateControllerオブザーバーを削除する
     * @param observer
     */
    public void removeObserver(NasPUControllerObserver observer) {
        mObservers.remove(observer);
    }

    /**
     * Application クラスにPreferenceUpdateControllerのインスタンスを保存
     */
    public void setPreferenceUpdateController() {
        // Called each time a check returns non-null info, so MyApplication holds this controller
        // only after a successful fetch.
        MyApplication.setmPUController(this);
    }

    /**
     * 設定ファイルのバージョンを取得する
     * @return バージョン
     */
    public PreferenceVersion getPreferenceVersion() {
        // Requires initWithPreference to have run first; otherwise mNasDrivePreference is null.
        return mNasDrivePreference.getPreferenceVersion();
    }

    /**
     * EIStringsのバージョンを取得する
     * @return バージョン
     */
    public PreferenceVersion getEIStringsVersion() {
        return mNasErrorStrings.getEIStringsVersion();
    }

    /**
     * 自動更新が可能かどうか
     * @return
     */
    public Boolean autoUpdateEnabled() {
        // xml(ファイル)から値を取得
        return readAutoUpdateSettingXML();
    }

    /**
     * 自動更新を設定する
     * @param enabled
     */
    public void setAutoUpdateEnabled(Boolean enabled) {
        // The file is written before acting on it, because startImmediate below reads the setting
        // back through autoUpdateEnabled.
        createAutoUpdateSettingXML(enabled);
        if (enabled) {
            startImmediate(false, false);
        } else {
            // Disabling cancels only a pending timer; a check or download already running is not
            // stopped.
            if(mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    /**
     * result starts as true, so a missing, unreadable or unparsable file reads as enabled.
     */
    private boolean readAutoUpdateSettingXML() {
        DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
        boolean result = true;
        try {
            DocumentBuilder builder = dfactory.newDocumentBuilder();

            String path = mContext.getDir(PREFERENCE_UPDATE_SHARED_PREFERENCE_DIR_NAME, Context.MODE_PRIVATE).getAbsolutePath();

            Document doc = builder.parse(new File(path + "/" + PREFERENCE_UPDATE_SHARED_PREFERENCE_SETTING_NAME));
            Element rootElement = doc.getDocumentElement();
            String str = rootElement.getTextContent();
            // Boolean.valueOf gives true only for "true" in any letter case; for example "TRUE"
            // reads as true and "yes" reads as false.
            result = Boolean.valueOf(str).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Errors are only printed, not reported to the caller.
     */
    private void createAutoUpdateSettingXML(boolean enabled) {
        DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = dfactory.newDocumentBuilder();
            Document doc = builder.newDocument();
            Element root = doc.createElement(PREFERENCE_UPDATE_SHARED_PREFERENCE_VALUE_NAME);
            Text text = doc.createTextNode(String.valueOf(enabled));
            root.appendChild(text);
            doc.appendChild(root);
            TransformerFactory tfactory = TransformerFactory.newInstance();
            Transformer xformer = tfactory.newTransformer();
            String path = mContext.getDir(PREFERENCE_UPDATE_SHARED_PREFERENCE_DIR_NAME, Context.MODE_PRIVATE).getAbsolutePath();
            File file = new File(path);
            if (!file.exists()) {
                file.mkdir();
            }
            File file2 = new File(path + "/" + PREFERENCE_UPDATE_SHARED_PREFERENCE_SETTING_NAME);
            if (!file2.exists()) {
                file2.createNewFile();
            }
            // The default Transformer copies the DOM as it is, writing the XML declaration and the
            // single element over the file.
            xformer.transform(new DOMSource(doc), new StreamResult(file2));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * モニタリングの開始時間を設定する
     */
    public void startImmediate(boolean restart, boolean silent) {
        // 自動更新はon の時のみ
        if (silent == false
                && !autoUpdateEnabled()) {
            // A non-silent request does nothing while auto-update is off; a silent request ignores
            // the setting.
            return;
        }

        // restart drops any pending timer and checks at once; the completion paths rearm the timer
        // afterwards.
        if (restart) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            startCheckForce(silent);
            return;
        }
        // Only one timer is kept: if one is already pending, this call changes nothing, so
        // repeated calls neither stack nor shorten the wait.
        if (mTimer == null) {
            mTimer = new Timer(false);
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    startCheckTimer();
                }
            };
            // The task runs once after 24 hours; the next wait is set up again by startImmediate
            // from the completion paths.
            mTimer.schedule(timerTask, CHECK_INTERVAL);
        }
    }

    /**
     * True while a check or download task reference is held; each reference is cleared in its own
     * callback.
     */
    public boolean isCheckingOrUpdating() {
        if (mPreferenceUpdateCheckTask != null
                || mDownloadTask != null) {
            return true;
        }
        return false;
    }

    private void startCheckTimer() {
        // mTimer is cleared first so that the startImmediate call made when this check finishes
        // creates a new timer rather than seeing the spent one.
        mTimer = null;
        // Checks fired by the timer are never silent.
        startCheckForce(false);
    }

    private void startCheckForce(final boolean silent) {
        mPreferenceUpdateCheckTask = new PreferenceUpdateCheckTask();

        try {
            // silent is passed in as force and comes back as the callback's own silent parameter,
            // which shadows the outer one.
            mPreferenceUpdateCheckTask.getNewPreferenceUpdateFileAndJudgmentProcessing(new PreferenceUpdateCheckCallBack() {
                @Override
                public void preferenceUpdateCheckDidFinished(NasPUInfo updateInfo, boolean silent) {
                    mPreferenceUpdateCheckTask = null;
                    // A null info means the download or the parse failed.
                    if (updateInfo == null) {
                        updateDidFailed();
                        return;
                    }
                    mPreferenceUpdateCheckTask = null;
                    mUpdateInfo = updateInfo;
                    setPreferenceUpdateController();
                    // 設定を更新必要かどうか
                    if (needsUpdate()) {
                        startUpdateForce(silent);
                    } else {
                        // タイマーを再起動
                        startImmediate(false, false);
                        boolean latest = updateInfo == null;
                        // When nothing needs updating, observers receive null preference objects.
                        if (mObservers != null) {
                            for (int i = 0; i < mObservers.size(); i++) {
                                mObservers.get(i).preferenceUpdateControllerDidFinishWithPreference(
                                        PreferenceUpdateController.this,
                                        null,
                                        null,
                                        latest,
                                        silent);
                            }
                        }
                    }
                }
            }, silent);
        } catch (IOException e) {
            e.printStackTrace();
            updateDidFailed();
        }

        // The start is signalled after the request has been enqueued, and also after a synchronous
        // IOException has already been handled as a failure.
        if (mObservers != null) {
            for (int i = 0; i < mObservers.size(); i++) {
                mObservers.get(i).preferenceUpdateControllerDidStartCheck(PreferenceUpdateController.this);
            }
        }
    }

    /**
     * 設定を更新必要かどうか
     * @return 必要かどうか
     */
    private boolean needsUpdate() {

        // If the preference is outdated, the EIStrings version is not compared here;
        // startUpdateForce evaluates both again.
        return needsUpdatePreference() || needsUpdateErrorStrings();
    }

    /**
     * Preference設定を更新必要かどうか
     * @return 必要かどうか
     */
    private boolean needsUpdatePreference() {
        PreferenceVersion oldVersion = mNasDrivePreference.getPreferenceVersion();
        // The PreferenceVersion constructor throws IllegalArgumentException when the info has no
        // version or the version is not dotted digits.
        PreferenceVersion newVersion = new PreferenceVersion(mUpdateInfo.nas_drive_preference_information.get("version"));

        // A missing local version counts as outdated; for example local 1.2 against server 1.10
        // compares 2 with 10, so an update runs.
        return oldVersion == null || oldVersion.compareTo(newVersion) < 0;
    }

    /**
     * エラーを表示する際に使用する文字列の更新が必要かどうか
     * @return
     */
    private boolean needsUpdateErrorStrings() {
        PreferenceVersion oldVersion = mNasErrorStrings.getEIStringsVersion();
        PreferenceVersion newVersion = new PreferenceVersion(mUpdateInfo.eIStrings_information.get("version"));

        return oldVersion == null || oldVersion.compareTo(newVersion) < 0;
    }

    private void startUpdateForce(Boolean silent) {
        // Each outdated file adds its info map, tagged with a name entry written into
        // mUpdateInfo's own map, and the list is then downloaded in order from index 0.
        List<HashMap> fileInfo = new ArrayList<HashMap>();
        HashMap map = new HashMap();
        if (needsUpdatePreference()) {
            map = mUpdateInfo.nas_drive_preference_information;
            map.put("name", "NASDrivePreference");
            fileInfo.add(map);
        }
        if (needsUpdateErrorStrings()) {
            map = mUpdateInfo.eIStrings_information;
            map.put("name", "EIStrings");
            fileInfo.add(map);
        }

        startDownload(fileInfo, 0, silent);
    }

    /**
     * Downloads one entry, and its success callback moves on to index + 1; updateDidFinished runs
     * only after the last entry succeeds, and any failure ends the chain through updateDidFailed.
     * With two entries, index 0 succeeds, index 1 starts, and its success finishes the update.
     */
    private void startDownload(List<HashMap> fileInfo, Integer index, Boolean silent) {
        HashMap map = fileInfo.get(index);
        // A null entry aborts the chain as a failure.
        if (map == null) {
            updateDidFailed();
            return;
        }
        String version = (String) map.get("version");
        if (version != null) {
            Log.d(TAG, "start update preference");
            // Holding the task makes isCheckingOrUpdating return true until the callback clears
            // it.
            mDownloadTask = new NasPUDownloadTask(mContext);
            mDownloadTask.startZipDownload(new PreferenceUpdateCallBack() {
                @Override
                public void didFinishedDownloadTask(boolean success) {
                    mDownloadTask = null;
                    if (success) {
                        if (index + 1 < fileInfo.size()) {
                            startDownload(fileInfo, index + 1, silent);
                        } else {
                            updateDidFinished();
                        }
                    } else {
                        updateDidFailed();
                    }
                }
            }, fileInfo, index, silent);
        }
    }

    private void removeTempDirectory() {
        Log.d(TAG,"remove tmp directory");
        // getPrefTempDir recreates the directory if it is missing, then the whole tree is deleted,
        // including the directory itself.
        String tmpPath = getPrefTempDir(mContext);
        if(tmpPath != null) {
            deleteDirectory(new File(tmpPath));
        }
    }

    /**
     * Children are deleted first, because File.delete removes only empty directories; each failure
     * is logged and the walk goes on.
     */
    public static void deleteDirectory(File baseFile) {
        if(baseFile == null) {
            return;
        }
        if (baseFile.exists()) {
            if(baseFile.isFile()) {
                if(!baseFile.delete()) {
                    Log.e(TAG, "cannot remove file: " + baseFile.getName());
                }
            } else if(baseFile.isDirectory()) {
                File[] files = baseFile.listFiles();
                // listFiles returns null on an I/O error, and then only the directory itself is
                // deleted.
                if(files != null) {
                    for (File file : files) {
                        deleteDirectory(file);
                    }
                }
                if(!baseFile.delete()) {
                    Log.e(TAG, "cannot remove directory: " + baseFile.getName());
                }
            }
        }
    }

    /**
     * Returns the absolute path of the private temp directory, or null when it does not exist and
     * cannot be created.
     */
    static public String getPrefTempDir(Context context) {
        String tmpPath = context.getDir(PreferenceUpdateController.PREFERENCE_UPDATE_TMP_DIR_NAME, Context.MODE_PRIVATE).getAbsolutePath();
        File tmpDir = new File(tmpPath);
        if(!tmpDir.exists()) {
            if(!tmpDir.mkdir()) {
                return null;
            }
        }
        return tmpPath;
    }

    /**
     * Failure path: the observers receive null objects, with the first flag true and the second
     * false.
     */
    public void updateDidFailed() {
        Log.d(TAG, "update did failed");
        removeTempDirectory();
        startImmediate(false, false);
        for (NasPUControllerObserver observer : mObservers) {
            observer.preferenceUpdateControllerDidFinishWithPreference(
                    PreferenceUpdateController.this,
                    null,
                    null,
                    true,
                    false);
        }
    }

    public void updateDidFinished() {
        Log.d(TAG, "update did success");
        removeTempDirectory();
        // The timer is rearmed only if the auto-update setting is on, because startImmediate is
        // called with silent false.
        startImmediate(false, false);
        // 設定ファイルをリロードする
        mNasDrivePreference.reloadPreference();
        mNasErrorStrings.reloadEIStrings();
        for (NasPUControllerObserver observer : mObservers) {
            observer.preferenceUpdateControllerDidFinishWithPreference(
                    PreferenceUpdateController.this,
                    mNasDrivePreference,
                    mNasErrorStrings,
                    false,
                    false);
        }
    }
}
