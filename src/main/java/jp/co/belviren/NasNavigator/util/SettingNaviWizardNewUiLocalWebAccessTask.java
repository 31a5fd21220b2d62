/*
 * Sets up local web access on the NAS in one listed step, unless UPnP is to be used. Without UPnP
 * it runs SetupLocalWebaxs with a port string from resources and the address in mNasInfo.ip_char.
 * On success it applies the settings through SettingNaviUtil. The value passed to
 * onSettingNaviWizardFinish tells the path: 1 for success, 0 for a failed setup, null when UPnP
 * was chosen and nothing ran. The touch semaphore from SettingNaviWizardOldUiTask is taken in
 * onPreExecute and released by onPostExecute or onCancelled.
 */
package jp.co.belviren.NasNavigator.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import jp.co.belviren.NasNavigator.HttpProtocol.SetupLocalWebaxs;
import jp.co.belviren.NasNavigator.NasInfo;
import jp.co.belviren.NasNavigator.R;
import jp.co.belviren.NasNavigator.SettingNaviUtil;

/**********************************************************************
 * settingwizard new UI
 * 
 * web access settings
 * 
 **********************************************************************/
public class SettingNaviWizardNewUiLocalWebAccessTask extends AsyncTask<Void, Void, Integer> {
	private static final String TAG = "SetNaviWizNewLocalWA";
	//listener
	private SettingNaviWizardOldUiTask.SettingNaviWizardTaskListener mNaviWizardTaskListener = null;

	//nas info
	private final NasInfo mNasInfo;
	//WebAccess DNS portnumber
	private final String mDNSPortNumber;
	//useupnp
	private boolean mIsUpnp;

	//process info
	private final String processName_LocalWebAccess;

	public SettingNaviWizardNewUiLocalWebAccessTask(Activity context, NasInfo nasinfo, boolean isUpnp) {

		mNasInfo = nasinfo;

		// The port is a resource string handed unchanged to SetupLocalWebaxs.
		mDNSPortNumber = context.getString(R.string.preference_useDNS_port_number);

		// True makes doInBackground do nothing beyond listing its step, finishing with null.
		mIsUpnp = isUpnp;

		processName_LocalWebAccess = context.getString(R.string.process_local_webaccess_setup);
	}

	public void setNaviWizardTaskListener(SettingNaviWizardOldUiTask.SettingNaviWizardTaskListener listener) {
		mNaviWizardTaskListener = listener;
	}

	@Override
	protected void onPreExecute() {
		// Taken without waiting and released in onPostExecute or onCancelled, tying it to this
		// task's lifetime.
		SettingNaviWizardOldUiTask.mTouchSemaphore.tryAcquire();
		if (mNaviWizardTaskListener != null) mNaviWizardTaskListener.onSettingNaviWizardStart();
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

	/**
	 * This method never reads the cancel flag; after cancel(true) it still runs to its return, and
	 * AsyncTask then calls onCancelled instead of onPostExecute.
	 */
	@Override
	protected Integer doInBackground(Void... params) {

		// Listed even on the UPnP path, where it is never marked executing, succeeded or failed.
		addProcessInfo(processName_LocalWebAccess);

		//none upnp
		if (!mIsUpnp) {
			Log.d(TAG, "unused upnp");
			//LocalWebAccess setup
			changeProcessInfoExecute(processName_LocalWebAccess);
			SetupLocalWebaxs setupLocalNsa = new SetupLocalWebaxs(
					mNasInfo,
					mDNSPortNumber,
					mNasInfo.ip_char);
			// Runs on the worker thread; true leads to the apply step and result 1, false to a
			// failed step and result 0.
			if (setupLocalNsa.execute()) {
				Log.d(TAG, "apply settings");
				//settings apply
				SettingNaviUtil util = new SettingNaviUtil(null, mNasInfo, null);
				util.syncApplySetting();

				changeProcessInfoSuccess(processName_LocalWebAccess);
				return 1;
			} else {
				changeProcessInfoFail(processName_LocalWebAccess);
				//setup fail
				return 0;
			}
		} else {
			//useupnp
			return null;
		}
	}


	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		Log.d(TAG, "onPostExecute");
		if (mNaviWizardTaskListener != null)
			mNaviWizardTaskListener.onSettingNaviWizardFinish(result);
		// Dropping the listener releases the reference to the caller once the task has finished.
		setNaviWizardTaskListener(null);
		//公開
		SettingNaviWizardOldUiTask.mTouchSemaphore.release();
	}

	@Override
	protected void onCancelled() {
		Log.d(TAG, "onCancelled");
		// Runs on the UI thread instead of onPostExecute after a cancel, so the semaphore is
		// released on this path too.
		super.onCancelled();
		if (mNaviWizardTaskListener != null) mNaviWizardTaskListener.onSettingNaviWizardCancel();
		setNaviWizardTaskListener(null);
		//公開
		SettingNaviWizardOldUiTask.mTouchSemaphore.release();
	}

	public void cancel() {
		// Cancels with interruption allowed; whether a running setup call stops early depends on
		// how it reacts to the interrupt.
		super.cancel(true);
	}

}
