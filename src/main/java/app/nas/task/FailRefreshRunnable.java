/*
 * Posted by markFail so the list redraws on the handler's thread after a status has become fail.
 */
package app.nas.task;

public final class FailRefreshRunnable implements Runnable{
    public final TaskProcessView owner;

    public FailRefreshRunnable(TaskProcessView owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.adapter.notifyDataSetChanged();
    }
}
