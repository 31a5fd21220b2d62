/*
 * Prepares a NAS with the older web interface for local Webaxs access in the background, then
 * reports the UPnP state and a success flag. The constructor reads a DNS port string and fills
 * four static name lists, taken first from NasNavigatorActivity and otherwise from string-array
 * resources. doInBackground passes these lists to the password check. When the UPnP check returns
 * 0 or -1, the task sets the shared folder, sets Webaxs folder options if that worked, and runs
 * SetupLocalWebaxs, whose result becomes the task result. A semaphore shared by all instances is
 * taken in onPreExecute and released when the run ends.
 */
package jp.co.belviren.NasNavigator.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.Semaphore;

import jp.co.belviren.NasNavigator.HttpProtocol.OldUi.PasswordConfirm;
import jp.co.belviren.NasNavigator.HttpProtocol.OldUi.SetSharedFolder;
import jp.co.belviren.NasNavigator.HttpProtocol.OldUi.SetWebaxsFolderSettings;
import jp.co.belviren.NasNavigator.HttpProtocol.SetupLocalWebaxs;
import jp.co.belviren.NasNavigator.NasInfo;
import jp.co.belviren.NasNavigator.NasNavigatorActivity;
import jp.co.belviren.NasNavigator.R;
import jp.co.belviren.NasNavigator.SettingNaviUtilOldUi;

/**
 * Upnpの有効チェック と Webaxs の ShareFolder作成を
 * バックグランドで実行
 *
 *
 */

public class SettingNaviInitializeOldUITask extends AsyncTask<Void, Void, Boolean> {

  private static final String TAG = "SetNaviInitTaskNewUI";
  private static final Semaphore mTouchSemaphore = new Semaphore(1);

  /**
   * These are static, so every instance shares them. Once lsWebaxsList1 holds a non-null array,
   * later constructions do not copy from NasNavigatorActivity again.
   */
  private static String[] lsWebaxsList1 = null;
  private static String[] lsWebaxsList2 = null;
  private static String[] tsWebaxsList1 = null;
  private static String[] tsWebaxsList2 = null;

  private final NasInfo mNasInfo;
  private final String dnsPort;

  private SettingNaviInitializeOldUITaskListener mListener = null;

  private int isUpnpUsable;
  private String accountName = "";

  public SettingNaviInitializeOldUITask(final Activity activity, final NasInfo mNasInfo) {
    super();
    this.mNasInfo = mNasInfo;
    dnsPort = activity.getString(R.string.preference_useDNS_port_number);

    if (lsWebaxsList1 == null) {
      lsWebaxsList1 = NasNavigatorActivity.lsWebaxsList1;
      lsWebaxsList2 = NasNavigatorActivity.lsWebaxsList2;
      tsWebaxsList1 = NasNavigatorActivity.tsWebaxsList1;
      tsWebaxsList2 = NasNavigatorActivity.tsWebaxsList2;
    }

    // Covers both a null list and a zero-length list from the activity. Only lsWebaxsList1 is
    // tested, but all four lists are replaced together from resources.
    if (lsWebaxsList1 == null || lsWebaxsList1.length == 0) {
      Log.e(TAG, "NasNavigatorActivity list is empty");
      // NasNavigatorActivityでのリストが空の場合、リソースのリストを使う
      lsWebaxsList1 = activity.getResources().getStringArray(R.array.nasname_ls_list1);
      lsWebaxsList2 = activity.getResources().getStringArray(R.array.nasname_ls_list2);
      tsWebaxsList1 = activity.getResources().getStringArray(R.array.nasname_ts_list1);
      tsWebaxsList2 = activity.getResources().getStringArray(R.array.nasname_ts_list2);
    }
  }

  public void setListener(final SettingNaviInitializeOldUITaskListener listener) {
    mListener = listener;
  }

  @Override
  protected void onPreExecute() {
    mTouchSemaphore.tryAcquire();

    if (mListener != null) {
      mListener.onSettingNaviInitializeOldUIStart();
    }
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    new PasswordConfirm(mNasInfo, null, mNasInfo.user, mNasInfo.password, lsWebaxsList1, lsWebaxsList2, tsWebaxsList1, tsWebaxsList2).checkPassword();

    final SettingNaviUtilOldUi settingNaviUtilOldUi = new SettingNaviUtilOldUi(mNasInfo, null);
    isUpnpUsable = settingNaviUtilOldUi.syncCheckUpnp();

    if (isCancelled() == true ) {
      return null;
    }

    // Only UPnP results 0 and -1 lead to the folder and local Webaxs setup. Any other value
    // returns null, which onPostExecute reports as success false.
    if (isUpnpUsable == 0 || isUpnpUsable == -1) {
      Log.d(TAG, "unuse upnp");
      final SetSharedFolder setSharedFolder = new SetSharedFolder(mNasInfo);
      final boolean sharedFolderResult = setSharedFolder.execute();
      Log.d(TAG, "sharedFolder result: " + sharedFolderResult);
      // The Webaxs folder settings run only after the shared folder was set. SetupLocalWebaxs runs
      // either way, and its result alone decides the task result.
      if (sharedFolderResult) {
        final SetWebaxsFolderSettings webaxsFolder = new SetWebaxsFolderSettings(mNasInfo, false);
        final boolean webaxsFolderResult = webaxsFolder.execute();
        Log.d(TAG, "sharedFolder webaxs result: " + webaxsFolderResult);
      }
      final SetupLocalWebaxs setupLocalWebaxs = new SetupLocalWebaxs(mNasInfo, dnsPort, mNasInfo.ip_char);
      return setupLocalWebaxs.execute();
    } else {
      return null;
    }
  }

  @Override
  protected void onPostExecute(Boolean result) {
    super.onPostExecute(result);

    Log.d(TAG, "onPostExecute");
    // A null result, as when the setup was skipped, is reported as false.
    boolean success = false;
    if (mListener != null) {
      if (result != null) {
        success = result.booleanValue();
      }
      // isUpnpUsable is passed on as the check returned it. A false success with a value other
      // than 0 or -1 therefore means the setup was skipped rather than failed.
      mListener.onSettingNaviInitializeOldUIFinish(isUpnpUsable, success);
    }
    setListener(null);
    mTouchSemaphore.release();
  }

  @Override
  protected void onCancelled() {
    Log.d(TAG, "onCancelled");
    super.onCancelled();

    if (mListener != null) {
      mListener.onSettingNaviInitializeOldUICancel();
    }
    setListener(null);
    mTouchSemaphore.release();
  }

  public void cancel() {
    super.cancel(true);
  }

  public int getUpnpUsable() {
    return isUpnpUsable;
  }

  public String getAccountName() {
    return accountName;
  }

  public interface SettingNaviInitializeOldUITaskListener {
    public void onSettingNaviInitializeOldUIStart();
    public void onSettingNaviInitializeOldUIFinish(final int isUpnpUsable, final boolean result);
    public void onSettingNaviInitializeOldUICancel();
  }
}
