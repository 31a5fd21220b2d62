/*
 * Creates an account and, when needed, a shared folder on a NAS in the background, showing each
 * step as a progress row through the wizard listener. doInBackground adds the account and folder
 * rows, runs syncCreateAccount, applies settings, and moves to the folder step only after the
 * account succeeds. The wizard listener gets progress rows and the finish or cancel call. The
 * check-account listener gets success or failure with its rekey and error details. The permit
 * comes from the SettingNaviWizardOldUiTask semaphore, so runs of both classes share one permit.
 */
package jp.co.belviren.NasNavigator.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import jp.co.belviren.NasNavigator.CheckAccount;
import jp.co.belviren.NasNavigator.NasInfo;
import jp.co.belviren.NasNavigator.R;
import jp.co.belviren.NasNavigator.SettingNaviUtil;

/**
 * アカウント作成 と 共有フォルダ作成をバックグランドで実行
 *
 *
 */

public class SettingNaviWizardNewUiAccountMakeTask extends AsyncTask<Void, Void, Integer> {

  private static final String TAG = "SetNaviWizNewMakeAcct";

  private final NasInfo mNasInfo;
  private final String mMakingAccount;
  private final String mMakingPassword;
  private final String mMakingPasswordTemp;
  private final boolean mNewUser;
  private final boolean mNewFolder;

  private final String processName_accountMake;
  private final String processName_folderMake;

  private SettingNaviWizardOldUiTask.SettingNaviWizardTaskListener mNaviWizardTaskListener = null;
  /**
   * Its methods are called from doInBackground, so onSuccess and onFail run on the worker thread,
   * not the UI thread.
   */
  private CheckAccount.onCheckAccountListener mCheckAccountListener = null;

  private String mSettingUser;
  private String mSettingPass;

  public SettingNaviWizardNewUiAccountMakeTask(final Activity activity, final NasInfo nasInfo, final String makingAccount, final String makingPassword, final String makingPasswordTemp, final boolean newUser, final boolean newFolder) {
    super();

    mNasInfo = nasInfo;
    mMakingAccount = makingAccount;
    mMakingPassword = makingPassword;
    mMakingPasswordTemp = makingPasswordTemp;
    mNewUser = newUser;
    mNewFolder = newFolder;

    processName_accountMake = activity.getString(R.string.process_account_make_accountmake);
    processName_folderMake = activity.getString(R.string.process_account_make_foldermake);
  }

  public void setNaviWizardTaskListener(final SettingNaviWizardOldUiTask.SettingNaviWizardTaskListener listener) {
    mNaviWizardTaskListener = listener;
  }

  public void setCheckAccountListener(final CheckAccount.onCheckAccountListener listener) {
    mCheckAccountListener = listener;
  }

  @Override
  protected void onPreExecute() {
    SettingNaviWizardOldUiTask.mTouchSemaphore.tryAcquire();

    if (mNaviWizardTaskListener != null) {
      mNaviWizardTaskListener.onSettingNaviWizardStart();
    }
  }

  /**
   * These helpers are called from doInBackground, so the listener methods run on the worker
   * thread. Each helper does nothing when no listener is set.
   */
  private void addProcessInfo(final String process) {
    if (mNaviWizardTaskListener != null) {
      mNaviWizardTaskListener.addProcessInfo(process);
    }
  }

  private void changeProcessInfoExecute(final String process) {
    if (mNaviWizardTaskListener != null) {
      mNaviWizardTaskListener.changeProcessInfoExecute(process);
    }
  }

  private void changeProcessInfoSuccess(final String process) {
    if (mNaviWizardTaskListener != null) {
      mNaviWizardTaskListener.changeProcessInfoSuccess(process);
    }
  }

  private void changeProcessInfoFail(final String process) {
    if (mNaviWizardTaskListener != null) {
      mNaviWizardTaskListener.changeProcessInfoFail(process);
    }
  }

  @Override
  protected Integer doInBackground(Void... params) {

    // Both rows exist before any request, so a failed account step leaves the folder row in its
    // initial state.
    addProcessInfo(processName_accountMake);
    addProcessInfo(processName_folderMake);

    if (isCancelled() == true ) {
      return null;
    }

    changeProcessInfoExecute(processName_accountMake);

    final CheckAccount checkAccount = new CheckAccount(mNasInfo, mMakingAccount, mMakingPassword, mMakingPasswordTemp, null, false);
    final CheckAccount.CheckAccountInfo createAccountInfo = checkAccount.syncCreateAccount();

    if (isCancelled() == true ) {
      return null;
    }

    final SettingNaviUtil settingNaviUtil = new SettingNaviUtil(null, mNasInfo, null);
    // Settings are applied after the account request whatever its status, and before that status
    // is read.
    settingNaviUtil.syncApplySetting(false, null);

    if (isCancelled() == true ) {
      return null;
    }

    if (createAccountInfo.mStatus == 1) {
      changeProcessInfoSuccess(processName_accountMake);

      // The stored password comes from the account result, not from the password passed to the
      // constructor. getSettingPass returns it.
      mSettingUser = mMakingAccount;
      mSettingPass = createAccountInfo.mPassword;

      if (isCancelled() == true ) {
        return null;
      }

      changeProcessInfoExecute(processName_folderMake);

      if (mNewUser || mNewFolder) {
        // The folder request uses the same CheckAccount instance, and settings are applied again
        // after it.
        final CheckAccount.CheckAccountInfo createFolderInfo = checkAccount.syncCreateFolder();
        settingNaviUtil.syncApplySetting(false, null);

        if (isCancelled() == true ) {
          return null;
        }

        if (createFolderInfo.mStatus == 1) {
          changeProcessInfoSuccess(processName_folderMake);

          if (mCheckAccountListener != null) {
            mCheckAccountListener.onSuccess(createFolderInfo.mRekey);
          }
        } else {
          changeProcessInfoFail(processName_folderMake);

          if (mCheckAccountListener != null) {
            mCheckAccountListener.onFail(createFolderInfo.mRekey, createFolderInfo.mResult, createFolderInfo.mErrorPosition, createFolderInfo.mErrorCode);
          }
        }
      } else {
        // 既存ユーザかつ既存フォルダの場合はフォルダを作成しない
        changeProcessInfoSuccess(processName_folderMake);

        // The rekey comes from the account result, since no folder request is made on this path.
        if (mCheckAccountListener != null) {
          mCheckAccountListener.onSuccess(createAccountInfo.mRekey);
        }
      }

      // A fresh SettingNaviUtil applies settings with the no-argument call after either folder
      // outcome. This step is skipped when the account step failed.
      final SettingNaviUtil settingNaviUtilReset = new SettingNaviUtil(null, mNasInfo, null);
      settingNaviUtilReset.syncApplySetting();
    } else {
      changeProcessInfoFail(processName_accountMake);

      if (mCheckAccountListener != null) {
        // A failed account step always passes true as the rekey argument.
        mCheckAccountListener.onFail(true, createAccountInfo.mResult, createAccountInfo.mErrorPosition, createAccountInfo.mErrorCode);
      }
    }
    // The task result is always null, so onSettingNaviWizardFinish receives null on every
    // completed run.
    return null;
  }

  @Override
  protected void onPostExecute(Integer result) {
    super.onPostExecute(result);

    Log.d(TAG, "onPostExecute");
    if (mNaviWizardTaskListener != null) {
      mNaviWizardTaskListener.onSettingNaviWizardFinish(result);
    }
    // Both listeners are dropped before the shared permit is released.
    setNaviWizardTaskListener(null);
    setCheckAccountListener(null);
    SettingNaviWizardOldUiTask.mTouchSemaphore.release();
  }

  @Override
  protected void onCancelled() {
    Log.d(TAG, "onCancelled");
    super.onCancelled();

    if (mNaviWizardTaskListener != null) {
      mNaviWizardTaskListener.onSettingNaviWizardCancel();
    }
    setNaviWizardTaskListener(null);
    setCheckAccountListener(null);
    SettingNaviWizardOldUiTask.mTouchSemaphore.release();
  }

  public void cancel() {
    super.cancel(true);
  }

  public String getSettingUser() {
    return mSettingUser;
  }

  public String getSettingPass() {
    return mSettingPass;
  }
}
