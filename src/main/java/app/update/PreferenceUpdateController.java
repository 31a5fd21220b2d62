/*
 * Runs a check-then-download cycle for two preference packages. checkForUpdate asks the server
 * through UpdateCheckLauncher. It compares the advertised versions with those held by settings and
 * cache, and builds a list of entries to fetch. downloadPreferences handles one list index at a
 * time, and UpdateDownloadCallback either moves on to the next index or finishes the cycle. Every
 * failure passes through onUpdateFailed, which clears the temp directory, re-arms the delayed
 * check and notifies observers. serverData must be filled by a check before the version tests run,
 * and settings and cache must be assigned before they are read.
 */
package app.update;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import jp.co.belviren.NasNavigator.MyApplication;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import nas.settings.EIStringsLoader;
import nas.settings.NasDriveConfigReader;

public final class PreferenceUpdateController {
	/**
	 * Holds PreferenceObserver instances. Each element is cast on notification, so an element of
	 * any other type makes that cast throw ClassCastException.
	 */
	public final ArrayList listeners = new ArrayList();
	public final Context context;
	/**
	 * Set only while a delayed check is pending. scheduleUpdate relies on this to avoid arming a
	 * second timer, and the timer task resets it before checking.
	 */
	public Timer timer;
	public DownloadEnvironment downloadTask;
	public UpdateCheckLauncher checkTask;
	public UpdateInfo serverData;
	public NasDriveConfigReader settings;
	public EIStringsLoader cache;
	
	public PreferenceUpdateController(Context context){
		this.context = context;
	}
	/**
	 * Reads the flag as the text of the root element of my_settings.xml in the autoUpdateSetting
	 * directory. Any failure, such as a missing file or a parse error, keeps the default true.
	 * Boolean.valueOf is true only for "true" ignoring case, so text like "yes" or " true " with
	 * spaces means false.
	 */
	public final Boolean isAutoUpdateEnabled() {
		Boolean enabled = true;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			File file = new File(context.getDir("autoUpdateSetting", 0).getAbsolutePath() +
					"/" + "my_settings.xml");
			Document documentRoot = builder.parse(file);
			Element root = documentRoot.getDocumentElement();
			String elementText = root.getTextContent();
			enabled = Boolean.valueOf(elementText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return enabled;
	}
	/**
	 * Returns true when no strings version is loaded or the server's version is higher. For
	 * example, current 2.1 against latest 2.1.1 compares 2=2, 1=1, then 0<1, giving -1 and an
	 * update. A server version not matching the Version pattern makes the constructor throw.
	 */
	public final boolean isEIStringsUpdateNeeded() {
		Version current = cache.currentVersion;
		Version latest = new Version((String) ((HashMap) serverData.eIStrings_information).get("version"));
		return current == null || compare(current, latest) < 0;
	}
	
	/**
	 * With no loaded drive version, 1.0.28 is assumed, so only a server version above it asks for
	 * an update. Unlike the strings check, a missing current version does not force an update by
	 * itself.
	 */
	public final boolean isNasDriveUpdateNeeded() {
		Version dverion = settings.currentVersion;
		if (dverion == null) {
			dverion = new Version("1.0.28");
		}
		return compare(dverion, new Version((String) ((HashMap) serverData.nas_drive_preference_information).get("version"))) < 0;
	}
	
	/**
	 * The directory is made to exist and is then deleted together with its contents. If it cannot
	 * be created, deleteRecursively gets null and does nothing.
	 */
	public final void clearTempDirectory() {
		Log.d("PreferenceUpdateController", "remove tmp directory");
		File file = new File(this.context.getDir("temp", Context.MODE_PRIVATE).getAbsolutePath());
		File tempDir = file.exists() || file.mkdir() ? file : null;
		deleteRecursively(tempDir);
	}
	
	/**
	 * Downloads entry index of the list. UpdateDownloadCallback calls back here with index + 1
	 * after each success until the list ends. The index must be within the list, or list.get
	 * throws.
	 */
	public final void downloadPreferences(List<HashMap<String, String>> list, Integer index, Boolean forceUpdate) {
		HashMap<String, String> data = list.get(index);
		if (data == null) {
			onUpdateFailed();
			return;
		}
		if (data.get("version") != null) {
			Log.d("PreferenceUpdateController", "start update preference");
			Context context = this.context;
			DownloadEnvironment task = new DownloadEnvironment(context);
			// Kept while the request is in flight; the callback sets it back to null when the
			// download reports.
			downloadTask = task;
			UpdateDownloadCallback callback = new UpdateDownloadCallback(forceUpdate, index, list, this);
			int position = index;
			HashMap<String, String> entry = list.get(position);
			// An entry without a name is reported to the callback as a failure, which leads to
			// onUpdateFailed.
			if (entry != null && entry.get("name") != null) {
				String tempPath = context.getDir("temp", Context.MODE_PRIVATE).getAbsolutePath();
				File tempDir = new File(tempPath);
				// If the temp directory can neither be found nor created, cacheDir becomes null
				// and this path only logs an error.
				if (!tempDir.exists() && !tempDir.mkdir()) {
					tempPath = null;
				}
				task.cacheDir = tempPath;
				if (tempPath == null) {
					Log.e("NASPUDownloadTask", "prefTmpDir is null");
				} else {
					String url = entry.get("binary_url");
					OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
					TimeUnit unit = TimeUnit.SECONDS;
					// Connecting, writing and reading each get their own 10 second limit.
					clientBuilder.connectTimeout(10, unit);
					clientBuilder.writeTimeout(10, unit);
					clientBuilder.readTimeout(10, unit);
					OkHttpClient client = clientBuilder.build();
					Request.Builder requestBuilder = new Request.Builder();
					requestBuilder.url(url);
					Request request = requestBuilder.build();
					Log.d("NASPUDownloadTask", "request:" + request);
					// DownloadTask gets the environment, the callback and the entry whose
					// binary_url was requested.
					client.newCall(request).enqueue(new DownloadTask(task, callback, entry));
					((ThreadPoolExecutor) client.dispatcher().executorService()).shutdown();
				}
			} else {
				callback.onDownloadResult(false);
			}
		}
	}
	
	/**
	 * isRetry is carried through the check. It becomes forceUpdate for the downloads and the last
	 * flag given to observers.
	 */
	public final void checkForUpdate(final boolean isRetry) {
		checkTask = new UpdateCheckLauncher();
		try {
			UpdateCheckLauncher.startCheck(new UpdateListener() {
				public void onCheckResult(UpdateInfo settings, boolean isRetry) {
					PreferenceUpdateController.this.checkTask = null;
					if (settings == null) {
						PreferenceUpdateController.this.onUpdateFailed();
						return;
					}

					PreferenceUpdateController.this.checkTask = null;
					PreferenceUpdateController.this.serverData = settings;
					// The controller is published globally only after a successful check has
					// stored its server data.
					MyApplication.updateController = PreferenceUpdateController.this;
					boolean update = PreferenceUpdateController.this.isNasDriveUpdateNeeded() ||
							PreferenceUpdateController.this.isEIStringsUpdateNeeded();
					if (update) {
						List<HashMap<String, String>> list = new ArrayList<>();
						// Drive preferences go in first and strings second, so they download in
						// that order. The name key is written into the server maps themselves, and
						// downloadPreferences requires it.
						if (PreferenceUpdateController.this.isNasDriveUpdateNeeded()) {
							HashMap<String, String> data = PreferenceUpdateController.this.serverData.nas_drive_preference_information;
							data.put("name", "NASDrivePreference");
							list.add(data);
						}

						if (PreferenceUpdateController.this.isEIStringsUpdateNeeded()) {
							HashMap<String, String> data = PreferenceUpdateController.this.serverData.eIStrings_information;
							data.put("name", "EIStrings");
							list.add(data);
						}

						PreferenceUpdateController.this.downloadPreferences(list, 0, isRetry);
					} else {
						// Nothing to fetch: re-arm the delayed check and report success with null
						// data.
						PreferenceUpdateController.this.scheduleUpdate(false, false);
						if (PreferenceUpdateController.this.listeners != null) {
							for (int i = 0; i < PreferenceUpdateController.this.listeners.size(); ++i) {
								((PreferenceObserver) PreferenceUpdateController.this.listeners.get(i)).onNasDataUpdated((NasDriveConfigReader) null, (EIStringsLoader) null, false, isRetry);
							}
						}
					}

				}
			}, isRetry);
		} catch (IOException e) {
			// Reached when startCheck throws IOException before any request is queued.
			e.printStackTrace();
			onUpdateFailed();
		}

		// onDetectStateChanged can run after the check result if the response arrives first, because the
		// request is asynchronous.
		if (PreferenceUpdateController.this.listeners != null) {
			for (int i = 0; i < PreferenceUpdateController.this.listeners.size(); ++i) {
				((PreferenceObserver) PreferenceUpdateController.this.listeners.get(i)).onDetectStateChanged();
			}
		}

	}
	
	/**
	 * force ignores the auto-update setting. immediately cancels any pending timer and checks now,
	 * passing force on as isRetry. Otherwise a check is armed for 86400000 ms (24 hours) later,
	 * but only if no timer is pending, so repeated calls do not stack timers.
	 */
	public final void scheduleUpdate(boolean immediately, boolean force) {
		if (force || this.isAutoUpdateEnabled()) {
			if (immediately) {
				if (this.timer != null) {
					this.timer.cancel();
					this.timer = null;
				}
				this.checkForUpdate(force);
			} else if (this.timer == null) {
				this.timer = new Timer(false);
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						// Cleared first so the scheduleUpdate reached from this check can arm a
						// new timer.
						PreferenceUpdateController.this.timer = null;
						PreferenceUpdateController.this.checkForUpdate(false);
					}
				};
				this.timer.schedule(task, 86400000L);
			}
		}

	}
	
	/**
	 * Common failure path for checks and downloads: observers get null data with the error flag
	 * true.
	 */
	public final void onUpdateFailed() {
		Log.d("PreferenceUpdateController", "update did failed");
		this.clearTempDirectory();
		this.scheduleUpdate(false, false);
		Iterator iterator = this.listeners.iterator();
		while (iterator.hasNext()) {
			PreferenceObserver object = (PreferenceObserver) iterator.next();
			object.onNasDataUpdated((NasDriveConfigReader) null, (EIStringsLoader) null, true, false);
		}
	}
	/**
	 * Compares dot-separated parts as numbers and pads the shorter side with zeros. "1.0.28"
	 * against "1.0.3" gives 28>3, so 1, and "1.2" against "1.2.0" gives 0. The order matches
	 * Version.compareTo.
	 */
	private static int compare(Version version1, Version version2) {
		String[] v1Comp = version1.toString().split("\\.");
		String[] v2Comp = version2.toString().split("\\.");
		int maxLen = Math.max(v1Comp.length, v2Comp.length);
		int comparison = 0;
		for (int i = 0; i < maxLen; i++) {
			int v1Num = i < v1Comp.length ? Integer.parseInt(v1Comp[i]) : 0;
			int v2Num = i < v2Comp.length ? Integer.parseInt(v2Comp[i]) : 0;
			if (v1Num < v2Num) {
				comparison = -1;
				break;
			} else if (v1Num > v2Num) {
				comparison = 1;
				break;
			}
		}
		return comparison;
	}
	/**
	 * Works depth-first, deleting children before their directory, because File.delete fails on a
	 * directory that is not empty. A failure is logged and the walk goes on. A null listFiles
	 * result skips straight to deleting the directory.
	 */
	public static void deleteRecursively(File targetFile) {
		if (targetFile != null) {
			if (targetFile.exists()) {
				if (targetFile.isFile()) {
					if (!targetFile.delete()) {
						Log.e("PreferenceUpdateController", "cannot remove file: " + targetFile.getName());
					}
				} else if (targetFile.isDirectory()) {
					File[] files = targetFile.listFiles();
					if (files != null) {
						for (File file : files) {
							deleteRecursively(file);
						}
					}
					if (!targetFile.delete()) {
						Log.e("PreferenceUpdateController", "cannot remove directory: " + targetFile.getName());
					}
				}
			}
		}
	}
}
