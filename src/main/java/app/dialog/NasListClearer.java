/*
 * Runnable that empties the activity's nasInfoList and the adapter's nasList, then notifies the
 * adapter. All of this happens under the nasInfoList lock that the other users of that list also
 * take.
 */
package app.dialog;

import jp.co.belviren.NasNavigator.NasNavigatorActivity;

public final class NasListClearer implements Runnable {
    public final NasNavigatorActivity activity;

    public NasListClearer(NasNavigatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        synchronized (activity.nasInfoList) {
            activity.nasInfoList.clear();
            activity.viewController.adapter.nasList.clear();
            // Notifying inside the lock keeps the adapter from being redrawn from a half-cleared
            // pair of lists.
            activity.viewController.adapter.notifyDataSetChanged();
        }
    }
}
