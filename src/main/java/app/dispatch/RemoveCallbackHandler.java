/*
 * Function of arity one (super(1)): given any cause, n removes the stored ResumeRunnable from the
 * owner's g, so the callback does not run, and returns v4.g_2.a.
 */
package app.dispatch;

import g5.l_2;

import h5.i_2;

public final class RemoveCallbackHandler extends i_2 implements l_2 {
    public final e_2 owner;
    public final Runnable callback;

    public RemoveCallbackHandler(e_2 continuation, ResumeRunnable callback) {
        super(1);
        this.owner = continuation;
        this.callback = callback;
    }

    @Override
    public final Object n(Object cause) {
        // drop the pending post so it never runs
        owner.g.removeCallbacks(callback);
        return (v4.g_2.a);
    }
}
