/*
 * Supplies images by name from two kinds of source: drawables bundled in the app, treated as
 * version 1.0.3, and PNG files downloaded into per-version subdirectories of the private NASImages
 * directory. initialize must run first; it creates the lists and orders imageDirs newest first,
 * which loadDrawable relies on. addRequest queues a listener and name, and updateImages compares
 * the newest version holding each name with the server version in updateChecker, downloading at
 * most one file at a time and chaining the next check from the download callback. onNasDataUpdated
 * clears failure state and restarts that cycle.
 */
package nas.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.belviren.NasNavigator.R;

import nas.settings.EIStringsLoader;
import nas.settings.NasDriveConfigReader;
import app.update.PreferenceObserver;
import app.update.PreferenceUpdateController;
import app.update.Version;
import androidx.core.content.res.ResourcesCompat;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class ImageManager implements PreferenceObserver {
    public final Context context;
    /**
     * Passed on as the forced flag of updateImages, which then skips the auto-update setting
     * check; initialize sets it false.
     */
    public boolean forceUpdate;
    /**
     * Non-null while a download is in flight; updateImages does nothing until the completion
     * callback clears it, which keeps downloads one at a time.
     */
    public ImageFileStore downloader;
    /**
     * ImageDirectory entries in lookup order; the bundled entry has a null dir_path.
     */
    public ArrayList imageDirs;
    /**
     * Listener and image name pairs; updateImages walks them in order and the completion callback
     * notifies every one that has a listener.
     */
    public ArrayList pendingRequests;
    public PreferenceUpdateController updateChecker;
    /**
     * Names of files whose download failed since the last onNasDataUpdated; updateImages skips
     * them so a failure is not retried in a loop.
     */
    public ArrayList updatedImages;
    /**
     * Set from the callback's second flag on failure, so a transport failure stops updateImages
     * until onNasDataUpdated resets it.
     */
    public boolean update_suspended = false;

    /**
     * A null client makes updateImages skip the request; a null imageName falls back to the file
     * "anyone".
     */
    public static class PendingRequest {
        public ImageListener client = null;
        public String imageName = null;
    }

    /**
     * One image source: is_local false means app drawables, true means the folder at dir_path,
     * which ends with a slash.
     */
    public final class ImageDirectory {
        public String dir_path = null;
        public boolean is_local = false;
        public Version version = null;

        ImageDirectory() {
        }
    }

    public ImageManager(Context context) {
        this.context = context;
    }

    @Override
    public final void onDetectStateChanged() {
    }

    @Override
    public final void onNasDataUpdated(NasDriveConfigReader pref, EIStringsLoader api, boolean result, boolean blocked) {
        if (!result) {
            this.updatedImages.clear();
            this.update_suspended = false;
            updateImages(this.forceUpdate || blocked);
        }
    }

    /**
     * Must run before any other method, since it creates the lists the rest dereference. Each
     * child of the NASImages directory becomes a local entry whose version is parsed from its
     * name.
     */
    public final void initialize() {
        this.pendingRequests = new ArrayList();
        this.imageDirs = new ArrayList();
        this.updatedImages = new ArrayList();
        this.forceUpdate = false;
        Version version = new Version("1.0.3");
        ImageDirectory imageDirectory = new ImageDirectory();
        imageDirectory.dir_path = null;
        imageDirectory.version = version;
        imageDirectory.is_local = false;
        this.imageDirs.add(imageDirectory);
        String image_root_dir = getImageRootDir(this.context);
        File[] listFiles = new File(image_root_dir).listFiles();
        // Directory children come back in no set order; the sort below imposes it.
        if (listFiles.length != 0) {
            for (int i = 0; i < listFiles.length; i++) {
                String name = listFiles[i].getName();
                ImageDirectory localDirectory = new ImageDirectory();
                localDirectory.dir_path = image_root_dir + "/" + name + "/";
                localDirectory.version = new Version(name);
                localDirectory.is_local = true;
                this.imageDirs.add(localDirectory);
            }
        }
        // Sort newest version first; on equal versions the bundled images come before a downloaded directory.
        for (int pass = 0; pass < this.imageDirs.size() - 1; pass++) {
            for (int size = this.imageDirs.size() - 1; size > pass; size--) {
                // A pair swaps when the earlier one is older, or equal and local. For example
                // [1.0.3 bundled, 1.0.2 local, 1.0.5 local] ends as [1.0.5 local, 1.0.3 bundled,
                // 1.0.2 local], and a local 1.0.3 sorts after the bundled 1.0.3.
                if (((ImageDirectory) this.imageDirs.get(size - 1)).version.compareTo(((ImageDirectory) this.imageDirs.get(size)).version) < 0 || (((ImageDirectory) this.imageDirs.get(size - 1)).version.equals(((ImageDirectory) this.imageDirs.get(size)).version) && ((ImageDirectory) this.imageDirs.get(size - 1)).is_local)) {
                    ImageDirectory swapped = (ImageDirectory) this.imageDirs.get(size - 1);
                    this.imageDirs.set(size - 1, (ImageDirectory) this.imageDirs.get(size));
                    this.imageDirs.set(size, swapped);
                }
            }
        }
    }

    /**
     * Walks imageDirs in order. At a local entry it asks loadImageDrawable, which itself searches
     * every entry in list order for the PNG; at the bundled entry it asks loadResourceDrawable.
     * With [1.0.5 local, 1.0.3 bundled], a copy downloaded into 1.0.5 wins over the bundled
     * drawable, and if neither exists the anyone drawable is returned.
     */
    public final Drawable loadDrawable(Context context, String imageName) {
        BitmapDrawable localDrawable;
        Iterator it = this.imageDirs.iterator();
        while (it.hasNext()) {
            ImageDirectory imageDirectory = (ImageDirectory) it.next();
            if (!imageDirectory.is_local || (localDrawable = loadImageDrawable(this.context, imageName)) == null) {
                if (!imageDirectory.is_local) {
                    Drawable resourceDrawable = loadResourceDrawable(this.context, imageName);
                    if (resourceDrawable != null) {
                        return resourceDrawable;
                    }
                }
            } else {
                return localDrawable;
            }
        }
        // Only this fallback uses the context argument; the lookups above use the manager's own
        // context.
        Resources resources = context.getResources();
        return ResourcesCompat.getDrawable(resources, R.drawable.anyone, null);
    }

    /**
     * Appends a new request, then starts an update pass right away with the forceUpdate flag.
     */
    public final void addRequest(ImageListener imageListener, String imageName) {
        removeRequest("");
        PendingRequest pendingRequest = new ImageRequest();
        pendingRequest.client = imageListener;
        pendingRequest.imageName = imageName;
        this.pendingRequests.add(pendingRequest);
        updateImages(this.forceUpdate);
    }

    public static String getImageRootDir(Context context) {
        // getDir with mode 0 returns the private app directory, creating it if missing.
        return context.getDir("NASImages", 0).getAbsolutePath();
    }

    /**
     * Returns the first existing <dir>/<name>.png in list order, so the newest copy wins; the
     * doubled slash from dir_path is collapsed by File. Null for a null name or when no file
     * exists.
     */
    private BitmapDrawable loadImageDrawable(Context context, String imageName) {
        BitmapDrawable bitmapDrawable = null;
        if (imageName != null) {
            Iterator it = this.imageDirs.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                File file = new File(((ImageDirectory) it.next()).dir_path + "/" + imageName + ".png");
                if (file.exists()) {
                    bitmapDrawable = new BitmapDrawable(context.getResources(), file.getAbsolutePath());
                    break;
                }
            }
        }
        return bitmapDrawable;
    }

    public final Drawable loadResourceDrawable(Context context, String correctFileName) {
        if (correctFileName == null) {
            return null;
        }
        // Resource names cannot contain hyphens, so "user-icon" is looked up as "user_icon";
        // getIdentifier returns 0 when no drawable has that name.
        String correctImageFileName = correctFileName.replaceAll("-", "_");
        int identifier = context.getResources().getIdentifier(correctImageFileName, "drawable", this.context.getPackageName());
        if (identifier == 0) {
            return null;
        }
        Resources resources = context.getResources();
        return ResourcesCompat.getDrawable(resources, identifier, null);
    }

    public final void updateImages(Boolean isRetryInterval) {
        // Proceeds only with a controller holding server data, at least one pending request, no
        // download in flight and updates not suspended.
        if (this.updateChecker != null && this.updateChecker.serverData != null && this.pendingRequests.size() != 0 && this.downloader == null && !this.update_suspended) {
            HashMap data = (HashMap) this.updateChecker.serverData.nas_images_information;
            if (data != null) {
                // Without the forced flag, the controller's auto-update setting must be on.
                if (isRetryInterval.booleanValue() || this.updateChecker.isAutoUpdateEnabled()) {
                    String binaryUrl = (String) data.get("binary_url");
                    // The server version string is parsed once and used both for the comparison
                    // and for the target folder.
                    Version version = new Version((String) data.get("version"));
                    if (binaryUrl != null && !binaryUrl.equals("") && !binaryUrl.equals("")) {
                        // Each pass starts at most one download and returns; requests that are
                        // already current are skipped and the next one is tried.
                        for (int i = 0; i < this.pendingRequests.size(); i++) {
                            if (((PendingRequest) this.pendingRequests.get(i)).client != null) {
                                final String imageName = ((PendingRequest) this.pendingRequests.get(i)).imageName;
                                LinkedList linkedList = new LinkedList();
                                if (!(imageName == null || imageName == "")) {
                                    linkedList.add(String.valueOf(imageName).concat(".png"));
                                }
                                linkedList.add("anyone");
                                // fileName is imageName plus .png, or "anyone" without a suffix
                                // when imageName is null.
                                final String fileName = (String) linkedList.get(0);
                                if (!this.updatedImages.contains(fileName)) {
                                    // Newest version that already provides this image.
                                    Version installedVersion = null;
                                    Iterator it = this.imageDirs.iterator();
                                    while (it.hasNext()) {
                                        ImageDirectory imageDirectory = (ImageDirectory) it.next();
                                        Version dirVersion;
                                        if (imageDirectory.is_local) {
                                            if (!new File(imageDirectory.dir_path + "/" + fileName).exists()) {
                                                continue;
                                            }
                                            dirVersion = imageDirectory.version;
                                        } else {
                                            // The bundled entry counts as version 1.0.3 when a
                                            // drawable exists for imageName; local entries count
                                            // only if the exact file is in their folder.
                                            if (loadResourceDrawable(this.context, imageName) == null) {
                                                continue;
                                            }
                                            dirVersion = new Version("1.0.3");
                                        }
                                        // Keeps the highest version among holders; ties keep the
                                        // first one found.
                                        if (installedVersion != null && dirVersion.compareTo(installedVersion) <= 0) {
                                            continue;
                                        }
                                        installedVersion = dirVersion;
                                    }
                                    // A download is needed when no source holds the image or the
                                    // newest holder is older than the server: installed 1.0.3 with
                                    // server 1.0.4 downloads, while server 1.0.3 moves on to the
                                    // next request.
                                    if (installedVersion == null || installedVersion.compareTo(version) < 0) {
                                        Log.d("NASImageManager", "start update image");
                                        // The temp folder must exist or be creatable; otherwise
                                        // the whole pass ends without looking at later requests.
                                        String tmpPath = this.context.getDir("temp", 0).getAbsolutePath() + "/nasImages/";
                                        File file = new File(tmpPath);
                                        String tmpDir;
                                        if (file.exists() || file.mkdir()) {
                                            tmpDir = tmpPath;
                                        } else {
                                            tmpDir = null;
                                        }
                                        if (tmpDir == null) {
                                            Log.e("NASImageManager", "prefTmpDir is null");
                                            return;
                                        }
                                        ImageDirectory versionDirectory = null;
                                        Iterator dirs = this.imageDirs.iterator();
                                        while (dirs.hasNext()) {
                                            ImageDirectory imageDirectory = (ImageDirectory) dirs.next();
                                            if (imageDirectory.is_local && imageDirectory.version.compareTo(version) == 0) {
                                                versionDirectory = imageDirectory;
                                            }
                                        }
                                        // With no local entry for the server version, one is
                                        // registered so the next pass finds the downloaded file
                                        // and treats the image as current.
                                        if (versionDirectory == null) {
                                            ImageDirectory newDirectory = new ImageDirectory();
                                            newDirectory.dir_path = getImageRootDir(this.context) + "/" + version + "/";
                                            newDirectory.version = version;
                                            newDirectory.is_local = true;
                                            this.imageDirs.add(newDirectory);
                                            int insertAt = 0;
                                            while (insertAt > this.imageDirs.size() && ((ImageDirectory) this.imageDirs.get(insertAt)).version.compareTo(version) <= 0) {
                                                insertAt++;
                                            }
                                            this.imageDirs.add(insertAt, newDirectory);
                                        }
                                        String versionName = (String) data.get("version");
                                        getImageRootDir(this.context);
                                        String versionDir = null;
                                        // The download target is NASImages/<version string>/, the
                                        // same folder saveBitmap resolves from dirName; if it
                                        // cannot be created, this request is passed over without a
                                        // download.
                                        if (versionName != null && versionName.length() != 0) {
                                            versionDir = getImageRootDir(this.context) + "/" + versionName + "/";
                                            File dir = new File(versionDir);
                                            if (!dir.exists() && !dir.mkdir()) {
                                                versionDir = null;
                                            }
                                        }
                                        if (versionDir != null) {
                                            // Set before the request goes out so any updateImages
                                            // call in between returns at once.
                                            this.downloader = new ImageFileStore(this.context);
                                            UpdateCallback callback = new UpdateCallback() {
                                                public final void onDownloadFinished(boolean result, boolean blocked) {
                                                    // Cleared first so the chained updateImages at the
                                                    // end can start the next download.
                                                    ImageManager.this.downloader = null;
                                                    if (result) {
                                                        // Remove this image from older local versions and collect directories left empty.
                                                        ArrayList emptyDirs = new ArrayList();
                                                        // Every entry except the last is checked; local
                                                        // folders of other versions lose their copy of
                                                        // fileName, and those left empty are collected.
                                                        for (int j = 0; j < ImageManager.this.imageDirs.size() - 1; j++) {
                                                            ImageDirectory imageDirectory = (ImageDirectory) ImageManager.this.imageDirs.get(j);
                                                            if (imageDirectory.is_local && !imageDirectory.version.equals(version)) {
                                                                String dirPath = ImageManager.getImageRootDir(ImageManager.this.context) + "/" + imageDirectory.version;
                                                                File oldFile = new File(dirPath + "/" + fileName);
                                                                if (oldFile.exists()) {
                                                                    oldFile.delete();
                                                                    File oldDir = new File(dirPath);
                                                                    if (oldDir.listFiles().length == 0) {
                                                                        emptyDirs.add(oldDir);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        Iterator it = emptyDirs.iterator();
                                                        while (it.hasNext()) {
                                                            File emptyDir = (File) it.next();
                                                            Log.d("NASImageManager", "delete directory: " + emptyDir.getName());
                                                            ImageManager.deleteRecursively(emptyDir);
                                                        }
                                                        // Every pending listener is told, not only the one
                                                        // whose image was fetched.
                                                        Iterator requests = ImageManager.this.pendingRequests.iterator();
                                                        while (requests.hasNext()) {
                                                            ImageListener imageListener = ((PendingRequest) requests.next()).client;
                                                            if (imageListener != null) {
                                                                imageListener.onImagesChanged();
                                                            }
                                                        }
                                                    } else {
                                                        // Recording the name lets the chained pass skip it
                                                        // instead of retrying at once; blocked true suspends
                                                        // all updates until onNasDataUpdated.
                                                        ImageManager.this.updatedImages.add(fileName);
                                                        ImageManager.this.update_suspended = blocked;
                                                    }
                                                    ImageManager imageManager = ImageManager.this;
                                                    boolean retry;
                                                    // The next pass stays forced if forceUpdate is set
                                                    // or this pass was forced.
                                                    if (imageManager.forceUpdate || isRetryInterval.booleanValue()) {
                                                        retry = true;
                                                    } else {
                                                        retry = false;
                                                    }
                                                    // Chaining moves through the queue one download at a
                                                    // time: after a.png succeeds, the next pass finds it
                                                    // current and goes on to the next request.
                                                    imageManager.updateImages(retry);
                                                }
                                            };
                                            // Re-reads binary_url and version from the map; the
                                            // file name, URL and version must all be present
                                            // before a request is built.
                                            if (fileName != null && data.get("binary_url") != null && data.get("binary_url") != "" && data.get("version") != null && data.get("version") != null) {
                                                String imageUrl = (String) data.get("binary_url");
                                                String dirName = (String) data.get("version");
                                                if (imageUrl == null) {
                                                    Log.d("NASImageDownloadTask", "error: image URL is null");
                                                } else {
                                                    // Joins base and file with one slash: "base/img" and
                                                    // "base/img/" both give "base/img/a.png".
                                                    if (!(imageUrl.length() == 0 || fileName.length() == 0)) {
                                                        char[] charArray = imageUrl.substring(imageUrl.length() - 1).toCharArray();
                                                        if (charArray[charArray.length - 1] == '/') {
                                                            imageUrl = imageUrl.concat(fileName);
                                                        } else {
                                                            imageUrl = imageUrl + "/" + fileName;
                                                        }
                                                    }
                                                    // A URL that is not http or https is reported as a failure.
                                                    if (HttpUrl.parse(imageUrl) != null) {
                                                        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                                                        TimeUnit timeUnit = TimeUnit.SECONDS;
                                                        // The three timeouts are 10 seconds each.
                                                        clientBuilder.connectTimeout(10, timeUnit);
                                                        clientBuilder.writeTimeout(10, timeUnit);
                                                        clientBuilder.readTimeout(10, timeUnit);
                                                        OkHttpClient client = clientBuilder.build();
                                                        Request.Builder requestBuilder = new Request.Builder();
                                                        requestBuilder.url(imageUrl);
                                                        Request request = requestBuilder.build();
                                                        Log.d("NASImageDownloadTask", "request:" + request);
                                                        // enqueue returns at once; OkHttp runs the call and
                                                        // ImageDownloadCallback on its dispatcher thread, so
                                                        // onDownloadFinished and the chained pass run off
                                                        // the caller's thread.
                                                        client.newCall(request).enqueue(new ImageDownloadCallback(this.downloader, callback, fileName, dirName));
                                                        ((ThreadPoolExecutor) client.dispatcher().executorService()).shutdown();
                                                        return;
                                                    }
                                                    Log.e("NASImageDownloadTask", "error: image URL is nil");
                                                }
                                            }
                                            // Any unmet condition above reports a plain failure at
                                            // once, so the name is recorded and the chained pass
                                            // moves on.
                                            callback.onDownloadFinished(false, false);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * remove(Object) deletes the first equal element, and PendingRequest keeps identity equality,
     * so it is the element at i.
     */
    public final void removeRequest(String imageName) {
        for (int i = 0; i < this.pendingRequests.size(); i++) {
            // A queued request with a null name matches only a null name. Removing while the index keeps moving
            // forward skips the element right after each removal.
            String queuedName = ((PendingRequest) this.pendingRequests.get(i)).imageName;
            if (queuedName == null ? imageName == null : queuedName.equals(imageName)) {
                this.pendingRequests.remove(this.pendingRequests.get(i));
            }
        }
    }

    /**
     * Deletes children before their directory because File.delete fails on a non-empty directory;
     * null or missing paths do nothing, and failures are logged rather than thrown.
     */
    public static void deleteRecursively(File trashDir) {
        if (trashDir == null) {
            return;
        }
        if (trashDir.exists()) {
            if (trashDir.isFile()) {
                if (!trashDir.delete()) {
                    Log.e("NASImageManager", "cannot remove file: " + trashDir.getName());
                }
            } else if (trashDir.isDirectory()) {
                File[] listFiles = trashDir.listFiles();
                if (listFiles != null) {
                    for (File child : listFiles) {
                        deleteRecursively(child);
                    }
                }
                if (!trashDir.delete()) {
                    Log.e("NASImageManager", "cannot remove directory: " + trashDir.getName());
                }
            }
        }
    }
}
