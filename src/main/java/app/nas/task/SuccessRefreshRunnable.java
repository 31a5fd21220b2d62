/*
 * Posted by markSuccess so the list redraws on the handler's thread after a status has become
 * success.
 */
package app.nas.task;

public final class SuccessRefreshRunnable implements Runnable{
    public final TaskProcessView owner;

    public SuccessRefreshRunnable(TaskProcessView owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.adapter.notifyDataSetChanged();
    }
}
