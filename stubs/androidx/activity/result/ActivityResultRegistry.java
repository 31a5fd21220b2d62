// Stand-in for androidx.activity.result.ActivityResultRegistry: request codes for launchers of one
// activity or fragment, and delivery of the results that come back for them.
package androidx.activity.result;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContract;

import java.util.HashMap;

public abstract class ActivityResultRegistry {

    /** Starts the intent for a result under requestCode. */
    public abstract void onLaunch(int requestCode, Intent intent, Bundle options);

    private final HashMap<Integer, Entry<?>> entries = new HashMap<>();
    /**
     * Codes count up from 0x2000 in each registry, while the library picks random request codes
     * and maps them to string keys.
     */
    private int nextRequestCode = 0x2000;

    private static final class Entry<O> {
        final ActivityResultContract<?, O> contract;
        final ActivityResultCallback<O> callback;

        Entry(ActivityResultContract<?, O> contract, ActivityResultCallback<O> callback) {
            this.contract = contract;
            this.callback = callback;
        }

        void deliver(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }
    }

    public final <I, O> ActivityResultLauncher<I> register(final ActivityResultContract<I, O> contract,
            ActivityResultCallback<O> callback) {
        final int requestCode = nextRequestCode++;
        entries.put(requestCode, new Entry<>(contract, callback));
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                // Passes a null Context to createIntent, where the library passes the activity.
                onLaunch(requestCode, contract.createIntent(null, input), null);
            }

            @Override
            public void unregister() {
                entries.remove(requestCode);
            }

            @Override
            public ActivityResultContract<I, ?> getContract() {
                return contract;
            }
        };
    }

    /** Returns true when requestCode belongs to a launcher of this registry. */
    public final boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        Entry<?> entry = entries.get(requestCode);
        if (entry == null) {
            return false;
        }
        // Delivers at once; the library holds a result that arrives with no callback yet or before
        // the owner is STARTED.
        entry.deliver(resultCode, data);
        return true;
    }
}
