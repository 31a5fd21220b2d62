/*
 * Carries a worker's posted result to the main thread and, for kind 4, calls the owning
 * PasswordAuthTask's onPostExecute with it.
 */
package dispatch;

import app.nas.task.PasswordAuthTask;

/**
 * Main-thread result step of a background task: kind says whose (4 = PasswordAuthTask), result is
 * what its worker posted.
 */
public final class ResultRunnable implements Runnable {
    public final Object owner;
    public final int kind;
    public final Integer result;

    public ResultRunnable(Object owner, int kind, Integer result) {
        this.owner = owner;
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Only kind 4 is handled; other kinds do nothing. owner must then be a
            // PasswordAuthTask.AuthWorker or the cast throws.
            case 4:
                ((PasswordAuthTask.AuthWorker) owner).owner.onPostExecute(result);
                break;
        }
    }
}
