/*
 * Runs four setup steps on a worker thread in a fixed order: name setup, shared folder creation,
 * folder access setup and password setup, each through one SettingNaviUtilOldUi instance. Step
 * progress goes to SettingNaviWizardTaskListener as rows keyed by the step name strings, and
 * outcomes go to the onSettingNaviListener. The first step whose mStatus is not 1 is marked
 * failed, reports its error message and ends the run, so later steps stay in their waiting state.
 * A static semaphore is tried in onPreExecute and released in onPostExecute or onCancelled.
 */
package jp.co.belviren.NasNavigator.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.Semaphore;

import jp.co.belviren.NasNavigator.NasInfo;
import jp.co.belviren.NasNavigator.R;
import jp.co.belviren.NasNavigator.SettingNaviUtilOldUi;

public class SettingNaviWizardOldUiTask extends AsyncTask<Void, Void, Integer> {
	/**
	 * TAG
	 */
	private static final String TAG = "SetNaviWizardOldUITask";
	/**
	 * タッチ制御用セマフォ
	 */
	public static final Semaphore mTouchSemaphore = new Semaphore(1);

	/**
	 * Receives start, cancel and finish events on the UI thread, but step row updates come from
	 * the worker thread inside doInBackground, so an implementation that touches views must move
	 * to the UI thread itself.
	 */
	private SettingNaviWizardTaskListener mNaviWizardTaskListener = null;
	/**
	 * Receives at most one outcome per run: onSuccess after the last step, or the failure callback
	 * of the step that failed; it is not called when cancellation is seen right after a step
	 * returns.
	 */
	private SettingNaviUtilOldUi.onSettingNaviListener mNaviUtilListener = null;
	
	private String mUseAccount;		// 利用アカウント
	private String mUsePassword;	// 利用パスワード
	private String mSettingBuffaloName;	// 設定するバッファローネーム
	private NasInfo mNasInfo = null;	// ナビ対象のNASの情報

	/**
	 * Resolved once from string resources in the constructor; each is both the visible row text
	 * and the key every listener call uses to find its row, so all calls for one step must pass
	 * the same field.
	 */
	private final String processName_buffaloNameSetup;
	private final String processName_folderMake;
	private final String processName_folderAccessSetup;
	private final String processName_passwordsSetup;

	public interface SettingNaviWizardTaskListener {
		void onSettingNaviWizardStart();
		void onSettingNaviWizardCancel();
		void onSettingNaviWizardFinish(Integer status);
		void changeProcessInfoWait(final String process_name);
		void changeProcessInfoExecute(final String process_name);
		void changeProcessInfoFail(final String process_name);
		void changeProcessInfoSuccess(final String process_name);
		void addProcessInfo(final String process_name);
		void removeProcessInfo(final String process_name);
	}

	/**
	 * The activity is used only to read the step names here; no reference to it is kept.
	 */
	public SettingNaviWizardOldUiTask(Activity in_activity,
									  String in_useAccount,
									  String in_usePassword,
									  String in_settingBuffaloName,
									  NasInfo in_NasInfo) {
		this.mUseAccount = in_useAccount;
		this.mUsePassword = in_usePassword;
		this.mSettingBuffaloName = in_settingBuffaloName;
		this.mNasInfo = in_NasInfo;
		processName_buffaloNameSetup = in_activity.getString(R.string.process_baffalo_setup_baffalonamesetup_old);
		processName_folderMake = in_activity.getString(R.string.process_baffalo_setup_foldermake_old);
		processName_folderAccessSetup = in_activity.getString(R.string.process_baffalo_setup_folderaccess_old);
		processName_passwordsSetup = in_activity.getString(R.string.process_baffalo_setup_passwordsetup_old);
	}
	
	public void setNaviWizardTaskListener( SettingNaviWizardTaskListener in_listener) {
		mNaviWizardTaskListener = in_listener;
	}
	public void setNaviUtilListener( SettingNaviUtilOldUi.onSettingNaviListener in_listener) {
		mNaviUtilListener = in_listener;
	}
	
	/**
	 * The permit is static and public, shared by every instance; tryAcquire does not block and its
	 * result is not checked, so the task starts whether or not the permit was free.
	 */
	protected void onPreExecute() {
		mTouchSemaphore.tryAcquire();
		if( mNaviWizardTaskListener != null ) {
			mNaviWizardTaskListener.onSettingNaviWizardStart();
		}
	}

	private void addProcessInfo( final String process_name ) {
		if( mNaviWizardTaskListener != null ) {
			mNaviWizardTaskListener.addProcessInfo( process_name );
		}
	}
	private void changeProcessInfoExecute( final String process_name ) {
		if( mNaviWizardTaskListener != null ) {
			mNaviWizardTaskListener.changeProcessInfoExecute( process_name );
		}
	}
	private void changeProcessInfoSuccess( final String process_name ) {
		if( mNaviWizardTaskListener != null ) {
			mNaviWizardTaskListener.changeProcessInfoSuccess( process_name );
		}
	}
	private void changeProcessInfoFail( final String process_name ) {
		if( mNaviWizardTaskListener != null ) {
			mNaviWizardTaskListener.changeProcessInfoFail( process_name );
		}
	}

	/**
	 * Every path returns null, so onPostExecute always receives a null status. All four rows are
	 * first added in waiting state, then each step is marked executing, run synchronously and
	 * marked success or fail; cancellation is observed only at the isCancelled checks between
	 * these calls.
	 */
	@Override
	protected Integer doInBackground(Void... param) {

		addProcessInfo(processName_buffaloNameSetup);
		addProcessInfo(processName_folderMake);
		addProcessInfo(processName_folderAccessSetup);
		addProcessInfo(processName_passwordsSetup);

		// キャンセルチェック
		if( isCancelled() ) {
			return null;
		}

		// バッファローネームの設定
		changeProcessInfoExecute(processName_buffaloNameSetup);
		SettingNaviUtilOldUi settingNaviUtilOldUi = new SettingNaviUtilOldUi(
				mUseAccount, mUsePassword,
				mSettingBuffaloName, mNasInfo, true, "", null);
		// mStatus 1 marks success; any other value is handled as a failure of this step.
		SettingNaviUtilOldUi.SetSettingNaviOldUiInfo ret_setupBufName = settingNaviUtilOldUi.syncSetupBaffaloName();

		// キャンセルチェック
		if( isCancelled() ) {
			return null;
		}

		// 失敗時にエラーメッセージを引き渡し
		if (ret_setupBufName.mStatus == 1) {
			changeProcessInfoSuccess(processName_buffaloNameSetup);
			// キャンセルチェック
			if( isCancelled() ) {
				return null;
			}
		}
		else {
			changeProcessInfoFail(processName_buffaloNameSetup);
			if (mNaviUtilListener != null) {
				mNaviUtilListener.onBuffNameFail(ret_setupBufName.mErrorMessage);
			}
			// Ends the run here; the rows of the remaining steps stay in their waiting state.
			return null;
		}

		// 共有フォルダ作成
		changeProcessInfoExecute(processName_folderMake);
		SettingNaviUtilOldUi.SetSettingNaviOldUiInfo ret_foldelMake = settingNaviUtilOldUi.syncShareFolderMake();
		// キャンセルチェック
		if( isCancelled() ) {
			return null;
		}

		// 失敗時にエラーメッセージを引き渡し
		if (ret_foldelMake.mStatus == 1) {
			changeProcessInfoSuccess(processName_folderMake);
			// キャンセルチェック
			if( isCancelled() ) {
				return null;
			}
		}
		else {
			changeProcessInfoFail(processName_folderMake);
			if (mNaviUtilListener != null) {
				mNaviUtilListener.onSharedFolederFail(ret_foldelMake.mErrorMessage);
			}
			return null;
		}

		// 共有フォルダに対するWebAXSアクセスの許可
		changeProcessInfoExecute(processName_folderAccessSetup);
		SettingNaviUtilOldUi.SetSettingNaviOldUiInfo ret_setupWebAXSFolder = settingNaviUtilOldUi.syncShareFolderAccess();
		// キャンセルチェック
		if( isCancelled() ) {
			return null;
		}

		// 失敗時にエラーメッセージを引き渡し
		if (ret_setupWebAXSFolder.mStatus == 1) {
			changeProcessInfoSuccess(processName_folderAccessSetup);
			// キャンセルチェック
			if( isCancelled() ) {
				return null;
			}
		}
		else {
			changeProcessInfoFail(processName_folderAccessSetup);
			if (mNaviUtilListener != null) {
				mNaviUtilListener.onWebaxsFolderSetFail(ret_setupWebAXSFolder.mErrorMessage);
			}
			return null;
		}

		// 共有フォルダへのアクセスに入力したパスワードの設定
		changeProcessInfoExecute(processName_passwordsSetup);
		SettingNaviUtilOldUi.SetSettingNaviOldUiInfo ret_setupSharePas = settingNaviUtilOldUi.syncPasswordSetup();
		// キャンセルチェック
		if( isCancelled() ) {
			return null;
		}

		// 成功時の処理
		if (ret_setupSharePas.mStatus == 1) {
			changeProcessInfoSuccess(processName_passwordsSetup);
			if (mNaviUtilListener != null) {
				mNaviUtilListener.onSuccess();
			}
		}
		else {
			// No step follows this one, so a failure here falls through to the common return.
			changeProcessInfoFail(processName_passwordsSetup);


			if (mNaviUtilListener != null) {
				mNaviUtilListener.onPassSetFail(ret_setupSharePas.mErrorMessage);
			}
		}

		return null;
	}

	/**
	 * AsyncTask calls this on the UI thread only when the task was not cancelled; it clears both
	 * listeners so the finished task holds no references to them, then returns the permit.
	 */
	@Override
	protected void onPostExecute(Integer status) {
		super.onPostExecute(status);
		Log.d(TAG, "onPostExecute");
		if( mNaviWizardTaskListener != null ) {
			mNaviWizardTaskListener.onSettingNaviWizardFinish(status);
		}
		setNaviWizardTaskListener(null);
		setNaviUtilListener(null);
		mTouchSemaphore.release();
	}
	
	/**
	 * Called instead of onPostExecute after a cancel, with the same cleanup, so the permit is
	 * returned on either path.
	 */
	@Override
	protected void onCancelled() {
		Log.d(TAG, "onCancelled");
		super.onCancelled();
		if( mNaviWizardTaskListener != null ) {
			mNaviWizardTaskListener.onSettingNaviWizardCancel();
		}
		setNaviWizardTaskListener(null);
		setNaviUtilListener(null);
		mTouchSemaphore.release();
	}

	
	/**
	 * Passing true interrupts the worker thread as well as setting the cancelled flag;
	 * doInBackground then stops at its next isCancelled check.
	 */
	public void cancel() {
		super.cancel(true);
	}

}
