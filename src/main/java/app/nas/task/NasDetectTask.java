/*
 * Runs a NAS search on a worker thread and reports the results to the UI. DetectRunnable posts a
 * start step to the main looper and broadcasts a discover packet. Each usable reply goes to the
 * callback, which is cast to NasReplyHandler. The search ends when the attempt count reaches the
 * timeout in whole seconds, when the task is cancelled, or when the callback is cleared. After a
 * timeout it waits for the activity's worker thread to end, then posts the done step. Other
 * threads can stop a running search by setting cancelled or clearing callback, and the multicast
 * lock is held only around the receive loop.
 */
package app.nas.task;

import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.SocketTimeoutException;
import java.util.concurrent.Semaphore;

import acp.protocol.DiscoverPacket;
import acp.protocol.ReplyReceiver;
import acp.protocol.UdpTransport;
import app.dialog.AsyncStatusCallback;
import app.dialog.NasReplyHandler;

/**
 * NAS自動検出 (the old util/NasDetectTask): DetectRunnable posts the start step, broadcasts a
 * discover and hands every reply to the callback until the timeout, then posts the done step
 * (NasDetectDoneRunnable steps 0 and 1).
 */
public final class NasDetectTask {

    /**
     * Any object stored in callback must also be a NasReplyHandler, because the detect loop casts
     * it to that class before every reply and after a timeout.
     */
    public interface NasDetectCallback {
        void hideStatusAndRefresh();

        void handleReply(ReplyReceiver.ReceiveResult reply);
    }

    /**
     * With the integer division in run, this floor gives timeoutSeconds of at least 1. For
     * example, a requested 300 ms becomes 1000 ms, which is one attempt.
     */
    private static final int MIN_TIMEOUT = 1000;

    // タッチ制御用セマフォ
    public static final Semaphore sLock = new Semaphore(1);

    /**
     * The total search budget in milliseconds. run reads it once and turns it into a whole number
     * of receive-timeout attempts.
     */
    public final int timeoutMs;
    /** The phone's MAC address text, the discover's source. */
    public final String broadcastAddresses;
    /**
     * It is volatile, so a write from the UI thread is seen by the worker's loop without locking.
     * This class never resets it, so a task that is cancelled once stays cancelled.
     */
    public volatile boolean cancelled;
    /**
     * It is read for each usable reply and once after a timeout. Setting it to null ends the
     * search at the next usable reply and skips the wait for the info thread.
     */
    public NasDetectCallback callback = null;

    /**
     * Timeouts below MIN_TIMEOUT are raised to it, so there is always at least one receive pass.
     */
    public NasDetectTask(int timeout, String macAddress) {
        broadcastAddresses = macAddress;
        if (timeout < MIN_TIMEOUT) {
            timeoutMs = MIN_TIMEOUT;
        } else {
            timeoutMs = timeout;
        }
    }

    /**
     * run performs blocking socket receives and Thread.sleep. It hands only the start and done
     * steps to the main looper, through handler.
     */
    public final class DetectRunnable implements Runnable {
        public final NasDetectTask owner = NasDetectTask.this;
        /**
         * The handler is bound to the main looper when the runnable is built, so both
         * NasDetectDoneRunnable steps run on the UI thread whichever thread calls run.
         */
        public final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public final void run() {
            // Step 0 is queued before any network work, so the UI always receives it before the
            // step 1 posted at the end.
            handler.post(new NasDetectDoneRunnable(this, 0));

            DetectRunnable runnable2 = this;
            NasDetectTask task = runnable2.owner;
            // Integer division. For example, a 4500 ms timeout gives 4 attempts, so any
            // remainder below a full second is dropped.
            int timeoutSeconds = task.timeoutMs / 1000;
            // The phone's MAC address is held as one colon-separated string and split here
            // into the discover's source bytes.
            DiscoverPacket discover = new DiscoverPacket(task.broadcastAddresses.split(":"));
            // The multicast lock may be null. Every acquire and release below is guarded by a
            // null check, so the search still runs without a lock.
            WifiManager.MulticastLock lock = UdpTransport.acquireMulticastLock();
            // Only the attempt limit sets this flag, and it is read after the lock is released. It
            // alone decides whether the info-thread wait runs.
            boolean timedOut = false;

            // The finally block releases the lock on every exit: a normal timeout, a cancel, a
            // lost callback, or an unexpected exception.
            try {
                if (lock != null) {
                    lock.acquire();
                }

                // Each receive call below blocks for at most this timeout. One attempt is one
                // expired receive timeout, not one second of wall time.
                UdpTransport.getInstance().timeoutMs = UdpTransport.defaultTimeoutMs;
                int attempt = 0;

                search:
                while (true) {
                    // This is the only exit that counts as a timeout. A cancel or a missing
                    // callback leaves the search with timedOut still false.
                    if (attempt >= timeoutSeconds) {
                        timedOut = true;
                        break;
                    }

                    // the discover packet is sent again every ten receive timeouts
                    if (attempt % 10 == 0) {
                        // A failed send is only logged. The loop still waits for replies,
                        // because an earlier broadcast may already have reached devices.
                        if (!UdpTransport.getInstance().sendPacket(discover.packet)) {
                            Log.e("NasDetectTask", "discover.sendCommand() error.");
                        } else {
                            Log.d("NasDetectTask", "send discover packet");
                        }
                    }

                    try {
                        // Replies are read until a receive times out. A reply resets nothing,
                        // so a device that keeps answering can hold the search in this inner
                        // loop for longer than timeoutSeconds.
                        while (true) {
                            ReplyReceiver.ReceiveResult receiveResult = ReplyReceiver.receive();
                            // Cancellation is checked only after a receive returns, either
                            // with a reply or with null. It can therefore lag by up to one
                            // receive timeout.
                            if (task.cancelled) {
                                break search;
                            }

                            // A reply with neither a scan result nor an error state is dropped
                            // silently. The loop then keeps reading.
                            if (receiveResult != null && (receiveResult.scanResult != null || receiveResult.errorState != null)) {
                                NasDetectTask.NasDetectCallback replyCallback = task.callback;
                                // A null callback means the listener has detached. The search
                                // stops at once instead of reading further replies.
                                if (replyCallback != null) {
                                    ((NasReplyHandler) replyCallback).handleReply(receiveResult);
                                    // continue skips the break below, so the next reply is read at
                                    // once and attempt does not grow.
                                    continue;
                                }

                                Log.d("NasDetectTask", "activity is finish");
                                break search;
                            }
                        }
                    } catch (SocketTimeoutException timeout) {
                        Log.v("NasDetectTask", "timeout");
                        // attempt grows only here. The discover is sent again when attempt reaches
                        // 10, 20 and so on.
                        ++attempt;
                    }
                }
            } finally {
                if (lock != null) {
                    lock.release();
                }
            }

            // After a timeout, this worker waits for the NAS info thread to finish so that the
            // done callback sees the complete found list. A cancelled search skips this wait.
            if (timedOut) {
                NasDetectTask.NasDetectCallback callback = task.callback;
                if (callback != null) {
                    // activityCallback leads to the activity, which holds both the found-NAS list
                    // that is logged and the info thread that the wait below watches.
                    AsyncStatusCallback search = ((NasReplyHandler) callback).activityCallback;
                    Log.d("NasNavigatorActivity", "detect timeout. find NAS: " + search.activity.nasInfoList.size());

                    // The thread is polled once a second. An interrupt is only logged and does
                    // not end the wait, so this loop runs until that thread dies.
                    while (true) {
                        Thread thread = search.activity.workerThread;
                        if (thread == null || !thread.isAlive()) {
                            break;
                        }

                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException interrupted) {
                            Log.d("NasNavigatorActivity", "get nas info thread interrupted");
                        }
                    }
                }
            }

            // The done runnable is posted on every exit path, including cancel, so the UI side
            // always gets closure.
            runnable2.handler.post(new NasDetectDoneRunnable(runnable2, 1));
        }
    }
}
