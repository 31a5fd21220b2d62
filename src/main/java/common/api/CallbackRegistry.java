/*
 * Declares the two callback interfaces a client build receives: connection up or suspended
 * notifications, and delivery of one result object.
 */
package common.api;

import java.util.Collections;
import java.util.WeakHashMap;

public abstract class CallbackRegistry {
    static {
        Collections.newSetFromMap(new WeakHashMap<>());
    }

    public interface ConnectionCallbacks {
        void onConnected();

        void onConnectionSuspended();
    }

    public interface ResultCallback {
        void onResult(q2.a_2 result);
    }
}
