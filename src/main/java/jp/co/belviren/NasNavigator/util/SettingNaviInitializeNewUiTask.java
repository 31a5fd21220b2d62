/*
 * Checks a NAS with the newer web interface and prepares it for remote access in the background,
 * then reports one finish or cancel callback. doInBackground confirms the password and reads
 * portal info to learn whether initial setup is done. It then collects user and share names,
 * checks UPnP and creates the Webaxs folder, testing for cancellation between calls. The outcome
 * is kept in fields rather than in the Integer result: error, isNasInitialized, isUpnpUsable and
 * the two name lists, which onPostExecute passes on or the getters expose. A semaphore shared by
 * all instances is taken in onPreExecute and released when the run ends.
 */
package jp.co.belviren.NasNavigator.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.CreateWebaxsFolder;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.GetPortalInfo;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.GetShareList;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.GetUserList;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.PasswordConfirm;
import jp.co.belviren.NasNavigator.NasInfo;
import jp.co.belviren.NasNavigator.SettingNaviUtil;

/**
 * Upnpの有効チェック と Webaxs の ShareFolder作成を
 * バックグランドで実行
 *
 *
 */

public class SettingNaviInitializeNewUiTask extends AsyncTask<Void, Void, Integer> {

  private static final String TAG = "SetNaviInitTaskNewUI";
  private static final Semaphore mTouchSemaphore = new Semaphore(1);

  private final NasInfo mNasInfo;

  private SettingNaviInitializeNewUITaskListener mListener = null;

  /**
   * Starts true and becomes false only on the uninitialized-NAS path or after the Webaxs step. Any
   * earlier null return leaves it true, and onPostExecute reports that as an error.
   */
  private boolean error = true;
  private int isUpnpUsable;
  private String accountName = "";
  private boolean isNasInitialized = false;

  private ArrayList<String> user_list;
  private ArrayList<String> share_list;

  public SettingNaviInitializeNewUiTask(final Activity activity, final NasInfo mNasInfo) {
    super();
    this.mNasInfo = mNasInfo;
  }

  public void setListener(final SettingNaviInitializeNewUITaskListener listener) {
    mListener = listener;
  }

  @Override
  protected void onPreExecute() {
    mTouchSemaphore.tryAcquire();

    if (mListener != null) {
      mListener.onSettingNaviInitializeNewUIStart();
    }
  }

  @Override
  protected Integer doInBackground(Void... params) {
    // The return value of the check is not read, so the steps below run whatever it returns.
    new PasswordConfirm(mNasInfo, null, mNasInfo.user, mNasInfo.password, true).checkPassword();

    Log.d(TAG, "-----GetPortalInfo.execute");
    final GetPortalInfo get_funcs = new GetPortalInfo(mNasInfo);
    final GetPortalInfo.GetPortalInfoResponse funcs_result = get_funcs.execute();
    if (funcs_result == null) {
      return null;
    }
    // A zero flag means initial setup is not complete. Product id 0x2017 is always treated as
    // initialized.
    isNasInitialized = funcs_result.getIsInitialSettingCompleted() == 0 ? false : true;
    if (mNasInfo.product_id == 0x2017) {
      isNasInitialized = true;
    }
    // An uninitialized NAS is not an error. The task stops here with error false and
    // isNasInitialized false, and both name lists stay null.
    if (!isNasInitialized) {
      error = false;
      return null;
    }

    final GetUserList get_userlist = new GetUserList(mNasInfo);
    final List<Pair<String, Integer>> userList_results = get_userlist.execute();
    if (userList_results == null) {
      return null;
    }
    // Only the name half of each pair is kept; the Integer half is dropped.
    user_list = new ArrayList<String>();
    for(Pair<String, Integer> rslt: userList_results){
      user_list.add(rslt.first);
    }

    if (isCancelled() == true ) {
      return null;
    }

    final GetShareList get_sharelist = new GetShareList(mNasInfo);
    final GetShareList.GetShareListResponse shareList_results = get_sharelist.execute();
    if (shareList_results.shareList == null) {
      return null;
    }
    share_list = new ArrayList<String>();
    for(Pair<String, Integer> rslt: shareList_results.shareList){
      share_list.add(rslt.first);
    }

    if (isCancelled() == true ) {
      return null;
    }

    final SettingNaviUtil settingNaviUtil = new SettingNaviUtil(mNasInfo, null);
    // A value of 1 makes the Webaxs folder request use UPnP below, and any value under -1 marks
    // the run as failed.
    isUpnpUsable = settingNaviUtil.syncCheckUpnp();

    if (isCancelled() == true ) {
      return null;
    }

    final CreateWebaxsFolder createWebaxsFolder = new CreateWebaxsFolder(mNasInfo, isUpnpUsable == 1);
    createWebaxsFolder.execute();

    if (isCancelled() == true ) {
      return null;
    }
    // Both branches return 1 and differ only in error. For example, isUpnpUsable -2 leaves error
    // true, while 0, -1 or 1 set it to false.
    if (isUpnpUsable < -1) {
      //Upnp設定が成功していないので失敗
      return 1;
    } else {
      //成功
      error = false;
    }
    return 1;
  }

  @Override
  protected void onPostExecute(Integer result) {
    super.onPostExecute(result);

    Log.d(TAG, "onPostExecute");
    if (mListener != null) {
      // The Integer result is not read here. The listener gets the error and initialized flags
      // from fields.
      mListener.onSettingNaviInitializeNewUIFinish(error, isNasInitialized);
    }
    setListener(null);
    mTouchSemaphore.release();
  }

  @Override
  protected void onCancelled() {
    Log.d(TAG, "onCancelled");
    super.onCancelled();

    if (mListener != null) {
      mListener.onSettingNaviInitializeNewUICancel();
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

  public String getaccountName() {
    return accountName;
  }

  public boolean getIsNasInitialized() {
    return isNasInitialized;
  }

  public ArrayList<String> getUserList() {
      return user_list;
    }

  public ArrayList<String> getShareList() {
      return share_list;
    }

  public interface SettingNaviInitializeNewUITaskListener {
    public void onSettingNaviInitializeNewUIStart();
    public void onSettingNaviInitializeNewUIFinish(final boolean error, final boolean isNasInitialized);
    public void onSettingNaviInitializeNewUICancel();
  }
}
