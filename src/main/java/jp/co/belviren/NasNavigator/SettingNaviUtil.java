/*
 * Runs the steps of setting up remote name access on a NAS through the HttpProtocol.NewUi jobs.
 * Each step is a blocking sync method that builds a job from the shared mNasInfo, executes it, and
 * folds the integer outcome into a SetSettingNaviInfo holding a status constant, the raw result
 * and the job's error code. The caller drives the sequence; the only call between methods is the
 * one-argument syncApplySetting delegating to the two-argument one. syncSetupBaffaloName changes
 * the timeout of the shared HttpPost instance while its job runs, so any other request sent
 * through HttpPost in that window also gets the longer timeout.
 */
package jp.co.belviren.NasNavigator;

import android.util.Log;

import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.ApplySettings;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.CheckBuffaloName;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.CheckInternet;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.CheckUpnp;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.GetGlobalIpAddress;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.GetJobList;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.HttpPost;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.PasswordConfirm;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.SetupWebaxs;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.SetupWebaxsService;

/**
 * おかえり設定を行う設定。
 */
public class SettingNaviUtil extends Thread {
	
	/** 最低タイムアウト時間 */
	private static long MINIMUM_TIMEOUT = 40 * 1000;
	
	/** ログ用のタグ */
	private String TAG = "SettingNaviUtil";
	
	/** 設定するバッファローネーム */
	private String mBuffname;
	
	/** NASの機器情報 */
	private NasInfo mNasInfo;
	
	/**
	 * 各処理の結果を返す構造体
	 */
	public class SetSettingNaviInfo {
		// 成功
		public static final int SETTINGNAVI_SUCCESS = 1;
		
		// インターネット接続に失敗
		public static final int SETTINGNAVI_INTERNET_CHECK_FAIL = -1;
		
		// バッファローネームの確認に失敗
		public static final int SETTINGNAVI_BAFFALO_CHAECK_FAIL = -2;
		
		// バッファローネームの設定に失敗
		public static final int SETTINGNAVI_BAFFALO_SETUP_FAIL = -3;
		
		
		/** 成功か否か */
		public int mStatus;
		
		/** 処理固有の結果ステータス */
		public int mResult;
		
		/** エラーコード */
		public int mErrorCode;
		
		/**
		 * mStatus carries one of the SETTINGNAVI_ constants and mResult the job's raw return
		 * value; success results are always built with 0 for mResult and mErrorCode.
		 */
		public SetSettingNaviInfo(int status, int result, int errorCode) {
			mStatus = status;
			mResult = result;
			mErrorCode = errorCode;
		}
	}
	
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
	
	/** チェック結果のコールバック関数 */
	private onCheckUpnp mCheckListener = null;
	
	/**
	 * コンストラクタ。バッファローネーム設定などに使用する場合はこちら。
	 * @param buffname バッファローネーム
	 * @param nasInfo NASの機器情報
	 * @param listener 結果のコールバックリスナ（保持しない）
	 */
	public SettingNaviUtil(String buffname, NasInfo nasInfo,
			onSettingNaviListener listener) {
		// iniialize
		mBuffname = buffname;
		// The listener argument is not stored, so callers get results from an object built here
		// only as return values of the sync methods.
		mNasInfo = nasInfo;
	}
	
	/**
	 * コンストラクタ。UPnPの対応かどうかをチェックするのに使用する。
	 * @param nasInfo NASの機器情報
	 * @param listener 結果のコールバックリスナ
	 */
	public SettingNaviUtil(NasInfo nasInfo, onCheckUpnp listener) {
		// initialize
		mNasInfo = nasInfo;
		// mBuffname stays null with this constructor, so syncCheckBaffaloName and
		// syncSetupBaffaloName would hand null to their jobs.
		mCheckListener = listener;
	}
	
	/**
	 * UPnP対応かどうか確認する。
	 * @return GlobalIP取得の結果。取得に失敗した場合はUPnP確認の結果、インターネット接続不可なら0
	 */
	public int syncCheckUpnp() {
		// GlobalIPを取得する。
		GetGlobalIpAddress job = new GetGlobalIpAddress(mNasInfo);
		// A zero from GetGlobalIpAddress is returned as is; any other value leads to an internet
		// check and possibly a UPnP check.
		int ret = job.execute();
		
		Log.d(TAG, "GetGlobalIpAddress() result=" + ret);
		
		// Example: the global IP lookup returns 2, CheckInternet returns 0, CheckUpnp returns 1,
		// and the method returns 1; if CheckInternet returns 3 instead, the method returns 0.
		if (ret != 0) {
			// インターネットに接続しているかを取得する。
			CheckInternet internet = new CheckInternet(mNasInfo);
			ret = internet.execute();
			
			if (ret == 0) {
				// UPnPの対応を確認する。
				CheckUpnp upnp = new CheckUpnp(mNasInfo);
				ret = upnp.execute();
				
				Log.d(TAG, "CheckUpnp() result=" + ret);
			}
			else {
				// Any nonzero internet result is replaced by 0, the same value a successful global
				// IP lookup returns.
				ret = 0;
			}
		}
		
		return ret;
	}
	
	/**
	 * インターネットに接続できるか確認する。
	 * @return 結果。
	 */
	public SetSettingNaviInfo syncCheckInternet() {
		// ログインを行う。
		new PasswordConfirm(mNasInfo, null, mNasInfo.user, mNasInfo.password, true).checkPassword();
		
		// インターネットに接続しているかを取得する。
		CheckInternet job = new CheckInternet(mNasInfo);
		// The login result above is not examined; only the CheckInternet return decides the
		// outcome.
		int ret = job.execute();
		if (ret != 0) {
			Log.d(TAG, "fail on unusable internet : " + ret + " _ " + job.getErrorCode());
			// Any nonzero return, negative or positive, maps to SETTINGNAVI_INTERNET_CHECK_FAIL
			// with the raw value kept in mResult.
			return new SetSettingNaviInfo(SetSettingNaviInfo.SETTINGNAVI_INTERNET_CHECK_FAIL, ret, job.getErrorCode());
		}
		
		return new SetSettingNaviInfo(SetSettingNaviInfo.SETTINGNAVI_SUCCESS, 0, 0);
	}
	
	/**
	 * バッファローネームが使用可能か確認する。
	 * @return 結果。
	 */
	public SetSettingNaviInfo syncCheckBaffaloName() {
		// バッファローの使用確認をする。
		CheckBuffaloName job = new CheckBuffaloName(mNasInfo, mBuffname);
		// Every nonzero outcome maps to SETTINGNAVI_BAFFALO_CHAECK_FAIL; the branches differ only
		// in their log text, with -3 logged as a database access failure.
		int ret = job.execute();
		if (ret == 0) {
			return new SetSettingNaviInfo(SetSettingNaviInfo.SETTINGNAVI_SUCCESS, ret, 0);
		}
		else if (ret == -1 || ret == -2) {
			Log.d(TAG, "fail on buffaloname unusable : " + job.getErrorCode());
			return new SetSettingNaviInfo(SetSettingNaviInfo.SETTINGNAVI_BAFFALO_CHAECK_FAIL, ret, job.getErrorCode());
		}
		else if (ret == -3) {
			Log.d(TAG, "fail on buffaloname databace access : " + job.getErrorCode());
			return new SetSettingNaviInfo(SetSettingNaviInfo.SETTINGNAVI_BAFFALO_CHAECK_FAIL, ret, job.getErrorCode());
		}
		else {
			Log.d(TAG, "fail on buffaloname unusable : " + job.getErrorCode());
			return new SetSettingNaviInfo(SetSettingNaviInfo.SETTINGNAVI_BAFFALO_CHAECK_FAIL, ret, job.getErrorCode());
		}
	}
	
	/**
	 * バッファムローネームを設定する。
	 * @return 結果。
	 */
	public SetSettingNaviInfo syncSetupBaffaloName() {
		// NASの書き込みタイムアウトにあわせてタイムアウトを延長する。
        long timeout = MINIMUM_TIMEOUT + mNasInfo.timeout;
        // Example: if mNasInfo.timeout is 20000, the timeout set is 40000 + 20000 = 60000; the
        // long sum is cast to int for HttpPost.
        Log.d(TAG, "set timeout : " + timeout);
		HttpPost.getInstance().setTimeout((int)timeout);
		// WEBサービスを設定する。
		SetupWebaxs job = new SetupWebaxs(mNasInfo, mBuffname);
		int ret = job.execute();
		// タイムアウトのもとに戻す。
		HttpPost.getInstance().resetTimeout();
		// The timeout was put back before the result is examined, so both the success and the
		// failure path leave HttpPost at its reset value.
		if (ret != 0) {
			Log.d(TAG, "fail on setup : " + ret + " (" + job.getErrorCode() + ")");
			return new SetSettingNaviInfo(SetSettingNaviInfo.SETTINGNAVI_BAFFALO_SETUP_FAIL, ret, job.getErrorCode());
		}
		
		return new SetSettingNaviInfo(SetSettingNaviInfo.SETTINGNAVI_SUCCESS, 0, 0);
	}
	
	/**
	 * バッファムローネームを有効にする。
	 * @return 結果。
	 */
	public SetSettingNaviInfo syncEnableBaffaloName() {
		// 設定したバッファローネームを有効にする。
		SetupWebaxsService job = new SetupWebaxsService(mNasInfo);
		// The name and key come from mNasInfo rather than mBuffname, so mNasInfo must already hold
		// the values to enable before this call.
		job.EnableBuffaloNasName(mNasInfo.buffalo_name, mNasInfo.buffalonas_key);
		int ret = job.execute();
		if (ret != 0) {
			// A failure here is reported with the check-fail status, not
			// SETTINGNAVI_BAFFALO_SETUP_FAIL.
			return new SetSettingNaviInfo(SetSettingNaviInfo.SETTINGNAVI_BAFFALO_CHAECK_FAIL, ret, job.getErrorCode());
		}
		
		return new SetSettingNaviInfo(SetSettingNaviInfo.SETTINGNAVI_SUCCESS, 0, 0);
	}
	
	/**
	 * バッファムローネームを設定を適用させる。
	 * @return 結果。
	 */
	public SetSettingNaviInfo syncApplySetting() {
		// Uses gigabit support on and no email.
		return syncApplySetting(true, null);
	}
	
	public SetSettingNaviInfo syncApplySetting(boolean isGigabitSupport, String email) {
		// 適用する。
		ApplySettings job = new ApplySettings(mNasInfo, isGigabitSupport, email);
		// The execute result is not inspected; completion is judged only by polling the job list
		// below.
		job.execute();

		// 適用が終わるまで待機する。
		boolean isApply = false;
		Log.d(TAG, "wait job complete");
		
		// 最高60秒待つ
		long baseTime = System.currentTimeMillis();
		// The deadline is 60 seconds from now; with 5-second sleeps between polls, the list is
		// polled roughly 13 or 14 times before the loop gives up.
		baseTime += 60 * 1000;
		
		do  {
			// ジョブステータスの取得
			GetJobList jobList = new GetJobList(mNasInfo);
			int status = jobList.getApplyProgress();
			// Only a progress of exactly 100 counts as finished; every other value keeps polling.
			if (status == 100) {
				isApply = true;
				break;
			}
			// 待機時間を超えたら打ち切る。
			if ((baseTime - System.currentTimeMillis()) < 0) {
				Log.e(TAG, "job is timeout");
				// Both exits set isApply and leave by break, so the timeout differs from
				// completion only in the log.
				isApply = true;
				break;
			}

			Log.d(TAG, "now apply : " + status);
			
			// 5秒待つ。
			try {
				// An interrupt is printed and polling carries on.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (!isApply);
		
		return new SetSettingNaviInfo(SetSettingNaviInfo.SETTINGNAVI_SUCCESS, 0, 0);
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
		 * @param errCode エラーコード
		 */
		public void onFailUseInternet(int errCode);

		/**
		 * 設定に失敗したことを示す。
		 * 
		 * @param errCode エラーコード
		 */
		public void onFailUseBuffaloNasName(int errCode);

		/**
		 * WebAxsの設定に失敗したことを示す。
		 * 
		 * @param result 処理固有の結果ステータス
		 * @param errCode エラーコード
		 */
		public void onFailSetupWebAxs(int result, int errCode);
	};

}
