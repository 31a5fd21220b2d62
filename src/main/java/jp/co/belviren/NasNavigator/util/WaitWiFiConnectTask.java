/*
 * Waits on a worker thread for the active network to be a connected Wi-Fi link, checking once per
 * second for at most 30 checks, and reports the outcome through WaitWiFiTaskListener. A private
 * static semaphore is tried in onPreExecute and released in onCancelled.
 */
package jp.co.belviren.NasNavigator.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.Semaphore;

import jp.co.belviren.NasNavigator.MyApplication;

public class WaitWiFiConnectTask extends AsyncTask<Void, Void, Integer> {
	private static final String TAG = "WaitWiFiConnectTask";
	// タッチ制御用セマフォ
	private static final Semaphore mTouchSemaphore = new Semaphore(1);

	private WaitWiFiTaskListener listener = null;
	/**
	 * When false, cancel() does nothing, so the wait runs to its end.
	 */
	private boolean mCancelable = true;

	public interface WaitWiFiTaskListener {
		void onWaitStart();
		void onWaitFinishOnWiFiAvailable();
		void onWaitFinishOnWiFiNotAvailable();
		void onWaitCancel();
	}

	public WaitWiFiConnectTask(boolean isCancelable) {
		mCancelable = isCancelable;
	}
	
	public void setListener(WaitWiFiTaskListener li) {
		listener = li;
	}
	
	@Override
	protected void onPreExecute() {
		mTouchSemaphore.tryAcquire();
		if( listener != null ) {
			listener.onWaitStart();
		}
	}

	@Override
	protected Integer doInBackground(Void... param) {
		ConnectivityManager connMgr = (ConnectivityManager) MyApplication.getInstance().
				getSystemService(Context.CONNECTIVITY_SERVICE);

		// Without a connectivity service the task ends with no listener callback.
		if( connMgr == null ) {
			return null;
		}

		// Checks run at i = 0 to 29 with a one-second sleep between them, so the longest wait is
		// about 29 seconds before the not-available report at i = 29.
		for( int i = 0; i < 30; i++ ) {
			if( isCancelled() ) {
				return null;
			}
			// アクティブなネットワークの情報を取得
			// (マルチネットワークの場合はメインのもののみ取得される)
			NetworkInfo info = connMgr.getActiveNetworkInfo();
			if (info != null) {
				// 有線か無線か
				int type = info.getType();
				if (type == ConnectivityManager.TYPE_WIFI) {
					// 接続が確立しているか
					if (info.isConnected()) {
						// WiFi接続完了
						Log.d(TAG, "wifi connected");
						// Called on the worker thread, not the UI thread.
						if (listener != null) {
							listener.onWaitFinishOnWiFiAvailable();
						}
						return null;
					}
				}
			}
			if( i >= 29 ) {
				Log.v(TAG, "not wifi connected");
				if (listener != null) {
					listener.onWaitFinishOnWiFiNotAvailable();
				}
				return null;
			}
			Log.v(TAG, "wait to wifi connect");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// cancel(true) interrupts the sleep; this only logs, and the next iteration's
				// isCancelled check ends the loop.
				Log.e(TAG, e.toString());
			}
		}
		return null;
	}

  
	/**
	 * Reports the cancel, then clears the listener and returns the permit.
	 */
	@Override
	protected void onCancelled() {
		Log.d(TAG, "onCancelled");
		if( listener != null ) {
			listener.onWaitCancel();
		}
		setListener(null);
		mTouchSemaphore.release();
	}

	public void cancel() {
		Log.d(TAG, "cancel");
		if( ! mCancelable ) {
			return ;
		}
		// true interrupts a sleep in progress, so the cancel takes effect without waiting out the
		// second.
		super.cancel(true);
	}
}
