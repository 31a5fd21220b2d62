/*
 * Discovers NAS devices on the local network by broadcasting a discover packet and passing each
 * valid reply to a listener while the task runs in the background. The listener gets onDetectStart
 * on the UI thread. It then gets onReceivedReply and onDetectFinishOnBackgroundThread on the
 * worker thread, and finally either onDetectFinishOnUIThread or onDetectCancel on the UI thread. A
 * semaphore shared by every instance is taken before the run and given back when the run ends or
 * is cancelled.
 */
package jp.co.belviren.NasNavigator.util;

import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.net.SocketTimeoutException;
import java.util.concurrent.Semaphore;

import jp.co.belviren.NasNavigator.AcpProtocol.AcpDiscover;
import jp.co.belviren.NasNavigator.AcpProtocol.AcpReceive;
import jp.co.belviren.NasNavigator.AcpProtocol.UdpSocket;

/**
 * NAS自動検出用非同期タスククラス
 *
 */
public class NasDetectTask extends AsyncTask<Void, Void, Integer> {

    public interface NASDetectTaskListener {
        void onDetectStart();

        /**
         * Runs on the worker thread, not the UI thread.
         */
        void onDetectFinishOnBackgroundThread();

        /**
         * Also runs on the worker thread, once for each reply that carries nasInfo or
         * errorStateReply.
         */
        void onReceivedReply(AcpReceive.AcpReply reply);

        void onDetectFinishOnUIThread();

        void onDetectCancel();
    }

    private static final int MIN_TIMEOUT = 1000;

    private final int mTimeout;

    private NASDetectTaskListener listener = null;

    private boolean mCancelable;

    private String mSmartPhoneMacAddress;

    /**
     * Static, so one permit is shared across all detection tasks. It is taken with tryAcquire,
     * which does not block when the permit is already held.
     */
    private static final Semaphore mTouchSemaphore = new Semaphore(1);

    private static final String TAG = "NasDetectTask";

    /**
     * The timeout is clamped to at least MIN_TIMEOUT, so 500 becomes 1000. macAddress must be
     * non-null and colon-separated, because doInBackground splits it on ':'.
     */
    public NasDetectTask(boolean cancel, String macAddress, int timeout) {
        mCancelable = cancel;
        mSmartPhoneMacAddress = macAddress;
        if (timeout < MIN_TIMEOUT) {
            mTimeout = MIN_TIMEOUT;
        } else {
            mTimeout = timeout;
        }
    }

    public void setListener(NASDetectTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        mTouchSemaphore.tryAcquire();

        // listenerの通知
        if (listener != null) {
            listener.onDetectStart();
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Each try waits about one second, so a 3500 ms timeout gives 3 tries by integer division.
        int tryCount = mTimeout / MIN_TIMEOUT;

        AcpReceive receiver = new AcpReceive();
        AcpDiscover discover = new AcpDiscover(mSmartPhoneMacAddress.split(":"));
        // When available, the multicast lock is held for the whole receive loop. It is released in
        // the finally block even when the loop returns early.
        WifiManager.MulticastLock lock = UdpSocket.getMulticastLock();

        try {
            if (lock != null) {
                lock.acquire();
            }

            // 受信ソケットのタイムアウトを指定し直す
            UdpSocket.getInstace().resetTimeout();

            for (int i = 0; i < tryCount; i++) {

                // discoverパケット送信
                // 10回毎に送信
                if (i % 10 == 0) {
                    // Sent as a broadcast on tries 0, 10, 20 and so on. A failed send is only
                    // logged, and the loop keeps listening.
                    if (!discover.sendCommand("255.255.255.255")) {
                        Log.e(TAG, "discover.sendCommand() error.");
                    } else {
                        Log.d(TAG, "send discover packet");
                    }
                }

                // 受信に1秒のタイムアウトを設定
                while (true) {
                    // Replies are drained until one second passes with nothing received, so a
                    // steady stream of replies can keep a single try going longer than a second.
                    try {
                        AcpReceive.AcpReply reply = receiver.receiveCommand(1000);

                        // キャンセルされていれば終了する
                        if (isCancelled() == true) {
                            // Cancellation is only noticed after a receive returns. Returning here
                            // skips onDetectFinishOnBackgroundThread.
                            return null;
                        }

                        // 有効パケットの処理
                        if (reply != null && (reply.nasInfo != null || reply.errorStateReply != null)) {
                            if (listener != null) {
                                listener.onReceivedReply(reply);
                            } else {
                                Log.d(TAG, "activity is finish");
                                // A listener cleared mid-run ends the loop early and also skips
                                // onDetectFinishOnBackgroundThread.
                                return null;
                            }
                        }
                    } catch (SocketTimeoutException ste) {
                        // タイムアウト時にはここにくる.
                        Log.v(TAG, "timeout");
                        break;
                    }
                }
            }
        } finally {
            if (lock != null) {
                lock.release();
            }
        }

        // バックグランドスレッド上の終了処理
        if (listener != null) {
            listener.onDetectFinishOnBackgroundThread();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Integer result) {
        Log.d(TAG, "onPostExecute");
        if (listener != null) {
            listener.onDetectFinishOnUIThread();
        }
        setListener(null);
        // The listener is dropped so the finished task holds no reference to it, and then the
        // shared permit is returned.
        mTouchSemaphore.release();
    }

    @Override
    protected void onCancelled() {
        Log.d(TAG, "onCancelled");
        if (listener != null) {
            listener.onDetectCancel();
        }
        setListener(null);
        // AsyncTask calls this instead of onPostExecute after a cancel, and it does the same
        // cleanup.
        mTouchSemaphore.release();
    }

    public void cancel() {
        Log.d(TAG, "cancel");
        // Tasks built with cancel set to false ignore this call. Otherwise the worker thread is
        // interrupted as well as flagged.
        if (mCancelable) {
            super.cancel(true);
        }
    }
}
