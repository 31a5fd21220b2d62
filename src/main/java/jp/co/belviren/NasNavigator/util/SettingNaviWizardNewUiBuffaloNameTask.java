/*
 * Sets a NAS name through SettingNaviUtil on an AsyncTask worker thread, in three listed steps: an
 * internet check, a name check and a name setup. If the requested name already equals
 * mNasInfo.buffalo_name, the check step calls syncEnableBaffaloName, and syncCheckBaffaloName and
 * syncSetupBaffaloName are skipped. Otherwise the name is checked for use and then set up. Once
 * the internet check passes, every path that is not stopped by a failure or a cancel ends with
 * syncApplySetting, which completes the setup step. Failures go to the SettingNaviUtil listener,
 * and onPostExecute or onCancelled clears the listeners and releases the semaphore shared with
 * SettingNaviWizardOldUiTask.
 */
package jp.co.belviren.NasNavigator.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import jp.co.belviren.NasNavigator.NasInfo;
import jp.co.belviren.NasNavigator.R;
import jp.co.belviren.NasNavigator.SettingNaviUtil;

/**********************************************************************
 * settingwizard new UI
 * 
 * Buffalo Name Setup
 * 
 * 
 * 
 **********************************************************************/
public class SettingNaviWizardNewUiBuffaloNameTask extends AsyncTask<Void, Void, Integer> {
	private static final String TAG = "SetNaviWizNewBufName";
	//listener
	private SettingNaviWizardOldUiTask.SettingNaviWizardTaskListener mNaviWizardTaskListener = null;
	/**
	 * Receives the end result: onSuccess, or onFailUseInternet, onFailUseBuffaloNasName or
	 * onFailSetupWebAxs carrying the failing call's result or error code; may be null.
	 */
	private SettingNaviUtil.onSettingNaviListener mNaviUtilListener = null;

	//nasinfo
	private final NasInfo mNasInfo;

	//setting buffalo name
	private final String mSettingBaffaloName;

	//process info
	private final String processName_internetCheck;
	private final String processName_buffaloNameCheck;
	/**
	 * Labels for the three steps, read once from resources and also used to mark each one
	 * executing, succeeded or failed.
	 */
	private final String processName_buffaloNameSetup;


	/**
	 * buffalo_name must be non-null, since doInBackground calls equals on it.
	 */
	public SettingNaviWizardNewUiBuffaloNameTask(Activity context, NasInfo nasinfo, String buffalo_name) {

		mNasInfo = nasinfo;
		mSettingBaffaloName = buffalo_name;

		processName_internetCheck = context.getString(R.string.process_baffalo_setup_internetcheck);
		processName_buffaloNameCheck = context.getString(R.string.process_baffalo_setup_baffalonamecheck);
		processName_buffaloNameSetup = context.getString(R.string.process_baffalo_setup_baffalonamesetup);

	}


	public void setNaviWizardTaskListener(SettingNaviWizardOldUiTask.SettingNaviWizardTaskListener listener) {
		mNaviWizardTaskListener = listener;
	}

	public void setNaviUtilListener(SettingNaviUtil.onSettingNaviListener listener) {
		mNaviUtilListener = listener;
	}

	@Override
	protected void onPreExecute() {
		// Taken without waiting and released in onPostExecute or onCancelled, tying it to this
		// task's lifetime.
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

		addProcessInfo(processName_internetCheck);
		addProcessInfo(processName_buffaloNameCheck);
		// All three steps are listed before any runs; after an early failure the later ones stay
		// listed but are never marked.
		addProcessInfo(processName_buffaloNameSetup);

		//cancelled
		if (isCancelled()) return null;

		//internet check
		changeProcessInfoExecute(processName_internetCheck);
		// One util, built with the requested name, serves every call below, including the final
		// apply.
		SettingNaviUtil util = new SettingNaviUtil(mSettingBaffaloName, mNasInfo, null);
		SettingNaviUtil.SetSettingNaviInfo resultInfo = util.syncCheckInternet();

		//cancelled
		if (isCancelled()) return null;


		// Status 1 is success; any other internet result fails the first step, reports mResult
		// through onFailUseInternet and ends the task with no name step started.
		if (resultInfo.mStatus == 1) {

			//internet check success
			changeProcessInfoSuccess(processName_internetCheck);

			//cancelled
			if (isCancelled()) {
				return null;
			}


			// Example: when the device already carries the requested name, only
			// syncEnableBaffaloName runs, its return value is not read, the check step is marked
			// succeeded, and the setup step is later completed by the apply.
			if(mSettingBaffaloName.equals(mNasInfo.buffalo_name)) {

				changeProcessInfoExecute(processName_buffaloNameCheck);
				util.syncEnableBaffaloName();
				changeProcessInfoSuccess(processName_buffaloNameCheck);

			} else {

				changeProcessInfoExecute(processName_buffaloNameCheck);
				SettingNaviUtil.SetSettingNaviInfo buffaloNameResultInfo = util.syncCheckBaffaloName();

				//cancelled
				if (isCancelled()) {
					return null;
				}

				// A status other than 1 means the name cannot be used; its error code goes to
				// onFailUseBuffaloNasName and the setup step is never started.
				if (buffaloNameResultInfo.mStatus == 1) {
					changeProcessInfoSuccess(processName_buffaloNameCheck);
				} else {
					//baffalo name use check fail
					changeProcessInfoFail(processName_buffaloNameCheck);
					//callback
					if (mNaviUtilListener != null)
						mNaviUtilListener.onFailUseBuffaloNasName(buffaloNameResultInfo.mErrorCode);
					return null;
				}

				//cancelled check
				if (isCancelled()) {
					return null;
				}


				changeProcessInfoExecute(processName_buffaloNameSetup);
				// On status 1 the setup step stays in its executing state until the apply below;
				// any other status fails it and reports mResult and mErrorCode through
				// onFailSetupWebAxs.
				SettingNaviUtil.SetSettingNaviInfo setupResultInfo = util.syncSetupBaffaloName();

				//cancelled
				if (isCancelled()) {
					return null;
				}

				if (setupResultInfo.mStatus == 1) {
					//websetup settings success

				} else {
					//websetup settings fail
					changeProcessInfoFail(processName_buffaloNameSetup);
					//callback
					if (mNaviUtilListener != null)
						mNaviUtilListener.onFailSetupWebAxs(setupResultInfo.mResult, setupResultInfo.mErrorCode);
					return null;
				}

			}

			//cancelled
			if (isCancelled()) {
				return null;
			}

			//apply settings
			SettingNaviUtil.SetSettingNaviInfo resultApplyInfo = util.syncApplySetting();

			//cancelled
			if (isCancelled()) {
				return null;
			}


			if (resultApplyInfo.mStatus == 1) {
				changeProcessInfoSuccess(processName_buffaloNameSetup);
				//callback
				if (mNaviUtilListener != null)
					mNaviUtilListener.onSuccess();
			} else {
				changeProcessInfoSuccess(processName_buffaloNameSetup);
				//callback
				if (mNaviUtilListener != null)
					mNaviUtilListener.onSuccess();
			}


		} else {
			//internet fail

			changeProcessInfoFail(processName_internetCheck);

			//callback
			if (mNaviUtilListener != null)
				mNaviUtilListener.onFailUseInternet(resultInfo.mResult);
		}

		// Every path returns null, so onSettingNaviWizardFinish receives null and outcomes reach
		// the caller only through the SettingNaviUtil listener.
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
		setNaviUtilListener(null);
		//公開
		SettingNaviWizardOldUiTask.mTouchSemaphore.release();
	}

	@Override
	protected void onCancelled() {
		Log.d(TAG, "onCancelled");
		// AsyncTask runs this on the UI thread instead of onPostExecute after a cancel, so the
		// semaphore is released here as well.
		super.onCancelled();
		if (mNaviWizardTaskListener != null)
			mNaviWizardTaskListener.onSettingNaviWizardCancel();
		setNaviWizardTaskListener(null);
		setNaviUtilListener(null);
		//公開
		SettingNaviWizardOldUiTask.mTouchSemaphore.release();
	}

	public void cancel() {
		// Cancels with interruption allowed; doInBackground returns at its next isCancelled check.
		super.cancel(true);
	}

}
