/*
 * Continues the download chain after each file. On success it starts the next list index, and
 * after the last one it clears temp, re-arms the delayed check, reloads drive and string data
 * through settings and cache, and passes them to observers. A failed download at any index ends
 * the chain through onUpdateFailed.
 */
package app.update;

import android.util.Log;

import java.util.Iterator;
import java.util.List;

public final class UpdateDownloadCallback implements DownloadCallback {
	public final Boolean forceUpdate;
	public final Integer index;
	public final List list;
	public final PreferenceUpdateController controller;
	
	public UpdateDownloadCallback(Boolean forceUpdate, Integer index, List list, PreferenceUpdateController controller) {
		this.controller = controller;
		this.index = index;
		this.list = list;
		this.forceUpdate = forceUpdate;
	}
	public final void onDownloadResult(boolean success) {
		PreferenceUpdateController controller = this.controller;
		controller.downloadTask = null;
		if (success) {
			// With two entries, success at index 0 gives 1 < 2 and starts index 1. Success at
			// index 1 gives 2 < 2, false, so the update finishes.
			if (this.index + 1 < this.list.size()) {
				controller.downloadPreferences(this.list, this.index + 1, this.forceUpdate);
			} else {
				Log.d("PreferenceUpdateController", "update did success");
				controller.clearTempDirectory();
				controller.scheduleUpdate(false, false);
				controller.settings.loadDrives();
				controller.cache.loadStrings();
				Iterator<PreferenceObserver> observers = controller.listeners.iterator();

				while(observers.hasNext()) {
					PreferenceObserver observer = observers.next();
					observer.onNasDataUpdated(controller.settings, controller.cache, false, false);
				}

			}
		} else {
			controller.onUpdateFailed();
		}
		
	}
}
