/*
 * Runnable that, when run, hands the stored continuation and the value v4.g_2.a to the
 * dispatcher's f method.
 */
package app.dispatch;

import p5.h_2;
import p5.i_2;

public final class ResumeRunnable implements Runnable {
    public final h_2 dispatcher;
    public final e_2 continuation;

    public ResumeRunnable(i_2 dispatcher, e_2 continuation) {
        super();
        this.dispatcher = dispatcher;
        this.continuation = continuation;
    }

    @Override
    public final void run() {
        v4.g_2 result = v4.g_2.a;
        dispatcher.f(continuation, result);
    }
}
