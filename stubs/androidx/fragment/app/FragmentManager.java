// Stand-in for androidx.fragment.app.FragmentManager: the activity's framework FragmentManager,
// plus fragment results delivered on the main thread to listeners whose owner is started.
package androidx.fragment.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.HashMap;

public class FragmentManager {

    final FragmentActivity activity;
    private final HashMap<String, Bundle> results = new HashMap<>();
    private final HashMap<String, ResultListener> resultListeners = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    android.app.FragmentManager framework() {
        return activity.getFragmentManager();
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this, framework().beginTransaction());
    }

    public boolean executePendingTransactions() {
        return framework().executePendingTransactions();
    }

    public void popBackStack() {
        framework().popBackStack();
    }

    public boolean popBackStackImmediate() {
        return framework().popBackStackImmediate();
    }

    public int getBackStackEntryCount() {
        return framework().getBackStackEntryCount();
    }

    public Fragment findFragmentByTag(String tag) {
        return Fragment.ownerOf(framework().findFragmentByTag(tag));
    }

    public Fragment findFragmentById(int id) {
        return Fragment.ownerOf(framework().findFragmentById(id));
    }

    private final class ResultListener implements LifecycleEventObserver {
        final String key;
        final Lifecycle lifecycle;
        final FragmentResultListener listener;

        ResultListener(String key, Lifecycle lifecycle, FragmentResultListener listener) {
            this.key = key;
            this.lifecycle = lifecycle;
            this.listener = listener;
        }

        boolean isStarted() {
            return lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_START) {
                Bundle stored = results.remove(key);
                if (stored != null) {
                    listener.onFragmentResult(key, stored);
                }
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                lifecycle.removeObserver(this);
                if (resultListeners.get(key) == this) {
                    resultListeners.remove(key);
                }
            }
        }
    }

    /** The listener gets the result for requestKey while owner is at least started. */
    public final void setFragmentResultListener(String requestKey, LifecycleOwner owner,
            FragmentResultListener listener) {
        Lifecycle lifecycle = owner.getLifecycle();
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        ResultListener old = resultListeners.put(requestKey,
                new ResultListener(requestKey, lifecycle, listener));
        if (old != null) {
            old.lifecycle.removeObserver(old);
        }
        ResultListener entry = resultListeners.get(requestKey);
        lifecycle.addObserver(entry);
        if (entry.isStarted() && results.containsKey(requestKey)) {
            listener.onFragmentResult(requestKey, results.remove(requestKey));
        }
    }

    public final void clearFragmentResultListener(String requestKey) {
        ResultListener old = resultListeners.remove(requestKey);
        if (old != null) {
            old.lifecycle.removeObserver(old);
        }
    }

    /** Delivers now (on the main thread) when a started listener waits for requestKey, else keeps it. */
    public final void setFragmentResult(final String requestKey, final Bundle result) {
        // Unlike androidx, which handles setFragmentResult on the calling thread, this stub
        // re-posts a call from another thread to the main looper. Delivery or storage then happens
        // later.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setFragmentResult(requestKey, result);
                }
            });
            return;
        }
        ResultListener entry = resultListeners.get(requestKey);
        if (entry != null && entry.isStarted()) {
            entry.listener.onFragmentResult(requestKey, result);
        } else {
            results.put(requestKey, result);
        }
    }

    public final void clearFragmentResult(String requestKey) {
        results.remove(requestKey);
    }
}
