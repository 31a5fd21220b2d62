/*
 * Posted by markExecute; redraws the list from whatever the adapter's items currently refer to.
 */
package app.nas.task;

public final class ExecuteRefreshRunnable implements Runnable{
    public final TaskProcessView owner;

    public ExecuteRefreshRunnable(TaskProcessView owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.adapter.notifyDataSetChanged();
    }
}
