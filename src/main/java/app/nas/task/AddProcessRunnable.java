/*
 * Runs on the handler's thread, points the adapter back at the live process list and redraws it.
 */
package app.nas.task;

public final class AddProcessRunnable implements Runnable{
    public final TaskProcessView owner;

    @Override
    public final void run() {
        owner.adapter.items = owner.processes;
        owner.adapter.notifyDataSetChanged();
    }

    public AddProcessRunnable(TaskProcessView owner) {
        this.owner = owner;
    }
}
