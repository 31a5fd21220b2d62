/*
 * Passes an exception given to o on to the platform's hidden uncaught-exception pre-handler, but
 * only on API 26 and 27; on other levels o does nothing. Thread.getUncaughtExceptionPreHandler is
 * looked up by reflection on the first call and the result is cached in a volatile field. That
 * field starts as the handler itself, so a lookup not yet run can be told apart from one that
 * found nothing and stored null.
 */
package app.dispatch;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import p5.w_2;

public final class ReflectiveExceptionHandler extends z4.a_2 implements w_2 {
    // Holds this until the lookup has run, afterwards the found Method or null
    private volatile Object _preHandler = this;

    public ReflectiveExceptionHandler() {
        super(w_2.a_2.e);
    }

    @Override
    public void o(z4.f_2 context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        // Only on API 26 and 27: hand the exception to the platform's hidden pre-handler
        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 28) {
            Object cached = _preHandler;
            Method preHandler;
            if (cached == this) {
                try {
                    preHandler = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                    // Only a public static method is kept, because it is invoked with a null
                    // receiver below; any other shape, or any failure during lookup, caches null.
                    if (Modifier.isPublic(preHandler.getModifiers())) {
                        if ((!Modifier.isStatic(preHandler.getModifiers()))) {
                            preHandler = null;
                        }
                    }
                    else {
                        preHandler = null;
                    }
                } catch (Throwable e) {
                    preHandler = null;
                }
                // Concurrent first calls may each run the lookup, and each stores the same
                // outcome.
                _preHandler = preHandler;
            } else {
                preHandler = (Method) cached;
            }
            if (preHandler != null) {
                final Object result = preHandler.invoke(null);
                // A result that is not an UncaughtExceptionHandler, null included, is ignored.
                Thread.UncaughtExceptionHandler thread = result instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler)result : null;
                if (thread != null) {
                    thread.uncaughtException(Thread.currentThread(), exception);
                }
            }
            return;
        }
    }
}
