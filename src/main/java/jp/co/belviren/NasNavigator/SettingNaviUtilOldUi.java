/*
 * Sets up remote name access on older-UI NAS models through the HttpProtocol.OldUi jobs. As a
 * Thread, run picks either the UPnP check or the full setup, depending on which constructor built
 * the object. The full setup in execute logs in, sets the webaxs name with the UPnP flag and port,
 * creates the shared folder, sets its access rights and then sets the password, stopping at the
 * first failure and reporting through mListener. The sync methods run single steps and return a
 * SetSettingNaviOldUiInfo instead. Each login builds PasswordConfirm with the model name constants
 * from NasNavigatorActivity.
 */
package jp.co.belviren.NasNavigator;

import android.util.Log;

import jp.co.belviren.NasNavigator.HttpProtocol.OldUi.PasswordSet;
import jp.co.belviren.NasNavigator.HttpProtocol.OldUi.SetSharedFolder;
import jp.co.belviren.NasNavigator.HttpProtocol.OldUi.SetWebaxsFolderSettings;
import jp.co.belviren.NasNavigator.HttpProtocol.OldUi.WebaxsSettings;
import jp.co.belviren.NasNavigator.HttpProtocol.PasswordConfirm;

public class SettingNaviUtilOldUi extends Thread {

	// ログ用のタグ
	private String TAG = "NASNavigatorA[SetSettingNavi_Old]";

	// 設定内容とNASの機器情報
	private String mPassword;
	private String mUserName;
	private String mBuffname;
	private NasInfo mNasInfo;
	/**
	 * Passed to setWebaxs as the UPnP flag; the UPnP-check constructor forces it to true.
	 */
	private boolean mIsUpnpOn;
	/**
	 * Given to both checkUpnp and setWebaxs; the UPnP-check constructor never assigns it, so it
	 * stays null there.
	 */
	private String mPort;

	/**
	 * mStatus holds one of the constants below, and mErrorMessage holds the failing job's error
	 * message id, or null on success.
	 */
	public class SetSettingNaviOldUiInfo {
		// 成功
		public static final int SETTINGNAVI_SUCCESS = 1;

		// バッファローネームの設定に失敗
		public static final int SETTINGNAVI_BAFFALO_SETUP_FAIL = -1;

		// 共有フォルダの作成に失敗
		public static final int SETTINGNAVI_SHAREDFOLDER_MAKE_FAIL = -2;

		// 共有フォルダのアクセス権の設定に失敗
		public static final int SETTINGNAVI_SHAREDFOLDER_ACCESS_FAIL = -3;

		// パスワードの設定に失敗
		public static final int SETTINGNAVI_PASSWORD_SETUP_FAIL = -4;

		/** 成功か否か */
		public int mStatus;

		/** エラーメッセージID */
		public String mErrorMessage;

		public SetSettingNaviOldUiInfo(int status, String errorMsg) {
			mStatus = status;
			mErrorMessage = errorMsg;
		}
	}

	/**
	 * 各種設定が成功したかどうかを確認したことを上位に通知するリスナ
	 */
	public interface onSettingNaviListener {

		/**
		 * 設定設定が成功したことを示す。
		 */
		public void onSuccess();

		/**
		 * 設定に失敗したことを示す。
		 * 
		 * @param msg エラーメッセージ
		 */
		public void onBuffNameFail(String msg);

		/**
		 * 共有フォルダの設定に失敗したことを示す。
		 * 
		 * @param msg エラーメッセージ
		 */
		public void onSharedFolederFail(String msg);

		/**
		 * フォルダアクセスの設定に失敗したことを示す。
		 * 
		 * @param msg エラーメッセージ
		 */
		public void onWebaxsFolderSetFail(String msg);

		/**
		 * パスワードの設定に失敗したことを示す。
		 * 
		 * @param msg エラーメッセージ
		 */
		public void onPassSetFail(String msg);
	};

	/** 設定のコールバック関数 */
	private onSettingNaviListener mListener = null;

	/**
	 * コンストラクタ
	 * 
	 * @param userName ユーザ名
	 * @param password 設定するパスワード
	 * @param buffname 設定するバッファローネーム
	 * @param nasInfo NASの機器情報
	 * @param isUpnpOn UPnPを使用するかしないか
	 * @param port ポート
	 * @param listener 設定結果のコールバックリスナ
	 */
	public SettingNaviUtilOldUi(String userName, String password, String buffname, NasInfo nasInfo,
			boolean isUpnpOn, String port, onSettingNaviListener listener) {
		// initialize
		mPassword = password;
		mUserName = userName;
		mBuffname = buffname;
		mNasInfo = nasInfo;
		mListener = listener;
		mIsUpnpOn = isUpnpOn;
		mPort = port;

		// Clearing the flag makes run() perform the full setup in execute.
		mIsUpnpCheck = false;
	}

	/** チェック結果のコールバック関数 */
	private onCheckUpnp mCheckListener = null;

	/**
	 * アップnp対応かどうかを伝えるリスナ。
	 */
	public interface onCheckUpnp {

		/**
		 * アップnp対応機器だったことを示す。
		 */
		public void useUpnp();

		/**
		 * アップnpにできなかったことを示す。
		 */
		public void unuseUpnp();
	};

	/** Upnpチェックをするかどうか */
	private boolean mIsUpnpCheck = false;

	/**
	 * コンストラクタ。UPnPの対応かどうかをチェックするのに使用する。
	 * 
	 * @param nasInfo NASの機器情報
	 * @param listener チェック結果のコールバックリスナ
	 */
	public SettingNaviUtilOldUi(NasInfo nasInfo, onCheckUpnp listener) {
		// initialize
		mPassword = nasInfo.password;
		mUserName = nasInfo.user;
		mNasInfo = nasInfo;
		// mBuffname, mPort and mListener stay null with this constructor.
		mCheckListener = listener;

		// UPnPチェックなのでONに設定
		mIsUpnpOn = true;

		// Makes run() call checkUpnp instead of execute.
		mIsUpnpCheck = true;
	}

	/**
	 * UPnPチェックまたはNASの設定を行う。
	 */
	@Override
	public void run() {
		// Decided only by the constructor used; neither path can be switched afterwards.
		if (mIsUpnpCheck) {
			checkUpnp();
		}
		else {
			execute();
		}
	}

	public void checkUpnp() {
		// ログインを行う
		new PasswordConfirm(mNasInfo, null, mNasInfo.user, mNasInfo.password,
				NasNavigatorActivity.nasNameLs1,
				NasNavigatorActivity.nasNameLs2,
				NasNavigatorActivity.nasNameTs1,
				NasNavigatorActivity.nasNameTs2).checkPassword();

		// API生成
		WebaxsSettings webaxs = new WebaxsSettings(mNasInfo);
		int res = webaxs.checkUpnp(mPort);
		// Results below -1 produce no callback at all; -1 and above are decided by the error
		// message id.
		if (res < -1) {
			// 失敗時は通知しない。
		}
		else {
			// UPnPにできなかった処理
			if (webaxs.getErrorMessageId().equals("upnp_NoGateway") || webaxs.getErrorMessageId().equals("upnp_ForwardFail")) {
				// Either of these two ids reports unuseUpnp; any other id reports useUpnp.
				mCheckListener.unuseUpnp();
			}
			else {
				mCheckListener.useUpnp();
			}
		}
	}

	public int syncCheckUpnp() {
		// ログインを行う
		new PasswordConfirm(mNasInfo, null, mNasInfo.user, mNasInfo.password,
				NasNavigatorActivity.nasNameLs1,
				NasNavigatorActivity.nasNameLs2,
				NasNavigatorActivity.nasNameTs1,
				NasNavigatorActivity.nasNameTs2).checkPassword();

		// API生成
		WebaxsSettings webaxs = new WebaxsSettings(mNasInfo);
		int res = webaxs.checkUpnp(mPort);
		// Same decision as checkUpnp but returned as a value: the raw code below -1, 0 for the two
		// listed ids, and 1 otherwise. Example: res = -2 returns -2, and res = 0 with
		// upnp_NoGateway returns 0.
		if (res < -1) {
			return res;
		}
		else {
			// UPnPにできなかった処理
			if (webaxs.getErrorMessageId().equals("upnp_NoGateway") || webaxs.getErrorMessageId().equals("upnp_ForwardFail")) {
				return 0;
			}
		}

		return 1;
	}

	/**
	 * 実際にNASの設定を行う。
	 */
	public void execute() {
		// ログインを行う
		new PasswordConfirm(mNasInfo, null, mNasInfo.user, mNasInfo.password,
				NasNavigatorActivity.nasNameLs1,
				NasNavigatorActivity.nasNameLs2,
				NasNavigatorActivity.nasNameTs1,
				NasNavigatorActivity.nasNameTs2).checkPassword();

		// API生成
		WebaxsSettings webaxs = new WebaxsSettings(mNasInfo);
		// Steps run in a fixed order, and each failure notifies the listener and returns, so later
		// steps are never attempted after one fails.
		if (!webaxs.setWebaxs(mBuffname, mIsUpnpOn, mPort)) {
			// 除外処理に飛ぶ。
			mListener.onBuffNameFail(webaxs.getErrorMessageId());
			return;
		}

		// sharedフォルダを作成する。
		SetSharedFolder sharedFolder = new SetSharedFolder(mNasInfo);
		// A folder failure notifies the listener and stops the setup.
		if (!sharedFolder.execute()) {
			// 除外処理に飛ぶ。
			mListener.onSharedFolederFail(sharedFolder.getErrorMessageId());
			return;
		}

		// 共有フォルダのアクセス権を設定する。
		SetWebaxsFolderSettings folderSet = new SetWebaxsFolderSettings(mNasInfo, true);
		// An access-setting failure is reported through onWebaxsFolderSetFail.
		if (!folderSet.execute()) {
			// 除外処理に飛ぶ。
			mListener.onWebaxsFolderSetFail(folderSet.getErrorMessageId());
			return;
		}

		// An empty password skips PasswordSet and still reaches onSuccess.
		if (mPassword.length() == 0) {
			Log.d(TAG, "password set skip");
		}
		else {
			// パスワードを設定する。
			PasswordSet passSet = new PasswordSet(mNasInfo, mUserName,
					mPassword);
			if (!passSet.execute()) {
				// 除外処理に飛ぶ。
				mListener.onPassSetFail(passSet.getErrorMessageId());
				return;
			}
		}

		// 成功を通知する。
		mListener.onSuccess();
	}

	/**
	 * バッファムローネームを設定する。
	 * @return 結果。
	 */
	public SetSettingNaviOldUiInfo syncSetupBaffaloName() {
		// ログインを行う
		new PasswordConfirm(mNasInfo, null, mNasInfo.user, mNasInfo.password,
				NasNavigatorActivity.nasNameLs1,
				NasNavigatorActivity.nasNameLs2,
				NasNavigatorActivity.nasNameTs1,
				NasNavigatorActivity.nasNameTs2).checkPassword();

		// API生成
		WebaxsSettings webaxs = new WebaxsSettings(mNasInfo);
		// Unlike execute, this reports only through the return value and leaves mListener
		// untouched.
		if (!webaxs.setWebaxs(mBuffname, mIsUpnpOn, mPort)) {
			// 除外処理に飛ぶ。
			return new SetSettingNaviOldUiInfo(
					SetSettingNaviOldUiInfo.SETTINGNAVI_BAFFALO_SETUP_FAIL,
					webaxs.getErrorMessageId());
		}

		return new SetSettingNaviOldUiInfo(
				SetSettingNaviOldUiInfo.SETTINGNAVI_SUCCESS, null);
	}

	/**
	 * Unlike syncSetupBaffaloName, this does not log in before running its job.
	 */
	public SetSettingNaviOldUiInfo syncShareFolderMake() {

		// sharedフォルダを作成する。
		SetSharedFolder sharedFolder = new SetSharedFolder(mNasInfo);
		if (!sharedFolder.execute()) {
			// 除外処理に飛ぶ。
			return new SetSettingNaviOldUiInfo(
					SetSettingNaviOldUiInfo.SETTINGNAVI_SHAREDFOLDER_MAKE_FAIL,
					sharedFolder.getErrorMessageId());
		}

		return new SetSettingNaviOldUiInfo(
				SetSettingNaviOldUiInfo.SETTINGNAVI_SUCCESS, null);
	}

	/**
	 * The access rights are set with the same true flag that execute uses.
	 */
	public SetSettingNaviOldUiInfo syncShareFolderAccess() {

		// 共有フォルダのアクセス権を設定する。
		SetWebaxsFolderSettings folderSet = new SetWebaxsFolderSettings(
				mNasInfo, true);
		if (!folderSet.execute()) {
			// 除外処理に飛ぶ。
			return new SetSettingNaviOldUiInfo(
					SetSettingNaviOldUiInfo.SETTINGNAVI_SHAREDFOLDER_ACCESS_FAIL,
					folderSet.getErrorMessageId());
		}

		return new SetSettingNaviOldUiInfo(
				SetSettingNaviOldUiInfo.SETTINGNAVI_SUCCESS, null);
	}

	public SetSettingNaviOldUiInfo syncPasswordSetup() {
		// An empty password returns success without sending anything to the NAS.
		if (mPassword.length() == 0) {
			Log.d(TAG, "password set skip");
		}
		else {
			// パスワードを設定する。
			PasswordSet passSet = new PasswordSet(mNasInfo, mUserName,
					mPassword);
			if (!passSet.execute()) {
				// 除外処理に飛ぶ。
				mListener.onPassSetFail(passSet.getErrorMessageId());
				return new SetSettingNaviOldUiInfo(
						SetSettingNaviOldUiInfo.SETTINGNAVI_PASSWORD_SETUP_FAIL,
						passSet.getErrorMessageId());
			}
		}

		return new SetSettingNaviOldUiInfo(
				SetSettingNaviOldUiInfo.SETTINGNAVI_SUCCESS, null);
	}
};
