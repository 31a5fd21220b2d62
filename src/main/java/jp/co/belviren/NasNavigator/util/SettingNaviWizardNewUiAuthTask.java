/*
 * Creates an account and then its folder on the NAS described by NasInfo, on an AsyncTask worker
 * thread. Both steps go through one CheckAccount instance. Each step is first listed with the
 * wizard listener, then marked executing, and finally marked succeeded or failed. The outcome goes
 * separately to the CheckAccount listener as onSuccess or onFail. Cancellation is checked between
 * the calls. Whichever of onPostExecute or onCancelled ends the run clears both listeners and
 * releases the touch semaphore shared with SettingNaviWizardOldUiTask.
 */
package jp.co.belviren.NasNavigator.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import jp.co.belviren.NasNavigator.CheckAccount;
import jp.co.belviren.NasNavigator.NasInfo;
import jp.co.belviren.NasNavigator.R;

/**********************************************************************
 * settingwizard new UI
 * 
 * account settings
 * 
 **********************************************************************/
public class SettingNaviWizardNewUiAuthTask extends AsyncTask<Void, Void, Integer> {
	private static final String TAG = "SetNaviWizNewAuthTask";

	// listener
	private SettingNaviWizardOldUiTask.SettingNaviWizardTaskListener mNaviWizardTaskListener = null;
	/**
	 * Receives the final account and folder outcome; may stay null, in which case results show
	 * only as process states on the wizard listener.
	 */
	private CheckAccount.onCheckAccountListener mCheckAccountListener = null;

	// nas info
	private final NasInfo mNasInfo;

	// authenticating account
	private final String mAuthenticatingAccount;
	private final String mAuthenticatingPassword;

	// authenticated username
	private String mSettingUser;
	/**
	 * Together with mSettingUser, set only when both account and folder creation report status 1;
	 * otherwise both stay null for the getters.
	 */
	private String mSettingPass;

	// name for process info
	private final String processName_accountMake;
	/**
	 * Step labels read once from resources; the same strings name the entries when the listener is
	 * told to mark them executing, succeeded or failed.
	 */
	private final String processName_folderMake;

	/**
	 * Only two strings are read from the Activity, so no reference to it is kept after
	 * construction.
	 */
	public SettingNaviWizardNewUiAuthTask(Activity context, NasInfo nasinfo,
			String auth_user, String auth_pass) {

		mNasInfo = nasinfo;
		mAuthenticatingAccount = auth_user;
		mAuthenticatingPassword = auth_pass;

		processName_accountMake = context.getString(R.string.process_password_authenticate_accountmake);
		processName_folderMake = context.getString(R.string.process_password_authenticate_foldermake);
	}

	public void setNaviWizardTaskListener(
			SettingNaviWizardOldUiTask.SettingNaviWizardTaskListener listener) {
		mNaviWizardTaskListener = listener;
	}

	public void setCeckAccountListener(
			CheckAccount.onCheckAccountListener listener) {
		mCheckAccountListener = listener;
	}

	@Override
	protected void onPreExecute() {
		// Taken without waiting here and released in onPostExecute or onCancelled, so it is tied
		// to this task's lifetime.
		SettingNaviWizardOldUiTask.mTouchSemaphore.tryAcquire();
		if (mNaviWizardTaskListener != null)
			mNaviWizardTaskListener.onSettingNaviWizardStart();
	}

	private void addProcessInfo(String item) {
		if (mNaviWizardTaskListener != null)
			mNaviWizardTaskListener.addProcessInfo(item);
	}

	private void changeProcessInfoExecute(String item) {
		if (mNaviWizardTaskListener != null)
			mNaviWizardTaskListener.changeProcessInfoExecute(item);
	}

	private void changeProcessInfoSuccess(String item) {
		if (mNaviWizardTaskListener != null)
			mNaviWizardTaskListener.changeProcessInfoSuccess(item);
	}

	private void changeProcessInfoFail(String item) {
		if (mNaviWizardTaskListener != null)
			mNaviWizardTaskListener.changeProcessInfoFail(item);
	}

	@Override
	protected Integer doInBackground(Void... params) {

		// Both steps are listed before either starts, and these listener calls run on the worker
		// thread; on an early failure the folder step stays listed but is never marked.
		addProcessInfo(processName_accountMake);
		addProcessInfo(processName_folderMake);

		// Returning null after a cancel skips every later listener call; AsyncTask then runs
		// onCancelled instead of onPostExecute.
		if (isCancelled()) {
			//cancelled
			return null;
		}

		changeProcessInfoExecute(processName_accountMake);
		// The same accounter is reused for syncCreateFolder below.
		CheckAccount accounter = new CheckAccount(mNasInfo, mAuthenticatingAccount, mAuthenticatingPassword, "", null, true);
		CheckAccount.CheckAccountInfo resultInfo = accounter.syncCreateAccount();

		if (isCancelled()) {
			//cancelled
			return null;
		}

		// Status 1 is the only success value; any other status fails the account step and passes
		// mRekey, mResult, mErrorPosition and mErrorCode to onFail, so the folder step never runs.
		if (resultInfo.mStatus == 1) {

			changeProcessInfoSuccess(processName_accountMake);

			if (isCancelled()) {
				//cancelled
				return null;
			}

			changeProcessInfoExecute(processName_folderMake);
			CheckAccount.CheckAccountInfo folderResultInfo = accounter.syncCreateFolder();

			if (isCancelled()) {
				//cancelled
				return null;
			}

			// This branch is the only path that records the credentials and calls onSuccess,
			// passing the folder result's mRekey.
			if (folderResultInfo.mStatus == 1) {
				// make account space success
				// finalize
				mSettingUser = mAuthenticatingAccount;
				mSettingPass = mAuthenticatingPassword;

				changeProcessInfoSuccess(processName_folderMake);
				// callback
				if (mCheckAccountListener != null)
					mCheckAccountListener.onSuccess(folderResultInfo.mRekey);
			} else {
				// folder make error

				changeProcessInfoFail(processName_folderMake);
				// callback
				if (mCheckAccountListener != null)
					mCheckAccountListener.onFail(folderResultInfo.mRekey,
							folderResultInfo.mResult,
							folderResultInfo.mErrorPosition,
							folderResultInfo.mErrorCode);
			}

		} else {
			// account make error

			changeProcessInfoFail(processName_accountMake);
			// callback
			if (mCheckAccountListener != null)
				mCheckAccountListener.onFail(resultInfo.mRekey,
						resultInfo.mResult, resultInfo.mErrorPosition,
						resultInfo.mErrorCode);
		}

		// Every path returns null, so onSettingNaviWizardFinish always receives null and the
		// outcome travels only through the CheckAccount listener.
		return null;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		Log.d(TAG, "onPostExecute");
		if (mNaviWizardTaskListener != null)
			mNaviWizardTaskListener.onSettingNaviWizardFinish(result);
		// Clearing both listeners drops the task's references to the caller once it has finished.
		setNaviWizardTaskListener(null);
		setCeckAccountListener(null);
		//公開
		SettingNaviWizardOldUiTask.mTouchSemaphore.release();
	}

	@Override
	protected void onCancelled() {
		Log.d(TAG, "onCancelled");
		// AsyncTask calls this on the UI thread in place of onPostExecute after a cancel, so the
		// semaphore is released on this path too.
		super.onCancelled();
		if (mNaviWizardTaskListener != null)
			mNaviWizardTaskListener.onSettingNaviWizardCancel();
		setNaviWizardTaskListener(null);
		setCeckAccountListener(null);
		//公開
		SettingNaviWizardOldUiTask.mTouchSemaphore.release();
	}

	public void cancel() {
		// Cancels with interruption allowed; doInBackground stops at its next isCancelled check.
		super.cancel(true);
	}

	public String getSettingUser() {
		// Returns null until the folder step has succeeded.
		return mSettingUser;
	}

	public String getSettingPass() {
		return mSettingPass;
	}

}
