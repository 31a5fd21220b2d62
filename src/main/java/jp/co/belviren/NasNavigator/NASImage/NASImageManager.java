/*
 * Resolves NAS icon drawables and keeps downloaded icon PNGs current against the image version
 * that a PreferenceUpdateController publishes. init builds a newest-first list of icon sources:
 * the bundled drawable resources at the built-in version, plus one writable folder per
 * version-named directory under the private NASImages folder. Lookups walk that list and fall back
 * to the anyone drawable. Adding an observer or a controller triggers startDownloadImagesForce,
 * which fetches at most one icon at a time. Its completion handler re-enters it until no
 * observer's icon is outdated or still untried, and notifies observers after each save. init must
 * run first, since it creates the observer, failure and directory lists.
 */
package jp.co.belviren.NasNavigator.NASImage;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import jp.co.belviren.NasNavigator.MyApplication;
import jp.co.belviren.NasNavigator.Preference.NASErrorStrings;
import jp.co.belviren.NasNavigator.Preference.NasDrivePreference;
import jp.co.belviren.NasNavigator.PreferenceUpdate.NASPreferenceVersion;
import jp.co.belviren.NasNavigator.PreferenceUpdate.NasPUControllerObserver;
import jp.co.belviren.NasNavigator.PreferenceUpdate.PreferenceUpdateController;
import jp.co.belviren.NasNavigator.PreferenceUpdate.PreferenceVersion;
import jp.co.belviren.NasNavigator.R;

public class NASImageManager  implements NasPUControllerObserver {

    private static final String TAG = "NASImageManager";

    public static final String EXTERNAL_NAS_IMAGES_DIR_NAME = "NASImages";
    private static final String INTERNAL_NAS_IMAGE_EXT = ".png";

    public static final String NAS_ICON_ANYONE_KEY = "anyone";

    private static final String IMAGES_UPDATE_DIR_NAME = "nasImages";

    /**
     * One entry per addObserver call; each pairs an observer with the icon name it waits for.
     */
    private List<NasImageManagerObserverRef> mObservers;

    /**
     * Copied from a failed download's connection flag. While it is true, startDownloadImagesForce
     * does nothing, until a finished preference update with rc false clears it.
     */
    private boolean  mHasConnectionError = false;

    private String mPrefTmpDir;

    private PreferenceUpdateController mPUController;

    /**
     * Icon sources in descending version order; the single non-writable entry stands for the
     * bundled resources and has a null path.
     */
    private List<NasImageManagerDirectory> directories;

    /**
     * Non-null while a download is in flight; the guard on it keeps downloads to one at a time.
     */
    private NasImageDownloadTask mDownloadTask;

    /**
     * Names whose download failed. startDownloadImagesForce skips them, so the completion
     * handler's re-entry cannot retry the same name endlessly; cleared in
     * preferenceUpdateControllerDidFinishWithPreference.
     */
    private List<String>  mFailedFileName;

    public Context mContext = null;

    /**
     * OR-ed into the force flag of every pass; when true, the controller's auto-update setting is
     * not consulted.
     */
    public boolean mForceDownload;

    public NASImageManager(Context con){
        mContext = con;
    }

    /**
     * Resets the lists and force flag and rebuilds the source list from disk; addObserver and
     * setPreferenceController rely on those lists existing.
     */
    public void init(){
        mObservers = new ArrayList<>();

        directories = new ArrayList<>();

        mFailedFileName = new ArrayList<>();

        mForceDownload = false;

        // The bundled resources enter the list as a read-only source at the built-in image
        // version.
        PreferenceVersion ver = new PreferenceVersion(NASPreferenceVersion.InternalPreferenceVersion.getNasImageVersion());
        NasImageManagerDirectory dr = new NasImageManagerDirectory();
        dr.path = null;
        dr.version = ver;
        dr.writable = false;
        directories.add(dr);

        // ダウンロードされたファイルは、バージョン名のディレクトリに保存されている前提なので、1階層のディレクトリ構成
        String ar = prefUpdateBasePath(mContext);
        File  ff = new File(ar);
        File[] fl = ff.listFiles();
        // The do/while(false) only supplies a break for an empty folder; each child folder's name
        // is parsed as its version.
        do{
            if (fl.length == 0)
                break;

            for(int i=0;i<fl.length;i++){
                String vs = fl[i].getName();
                NasImageManagerDirectory versionDir = new NasImageManagerDirectory();
                versionDir.path = ar +"/"+ fl[i].getName() + "/";
                versionDir.version = new PreferenceVersion(vs);
                versionDir.writable = true;
                directories.add(versionDir);
            }
        } while (false);

        // 降順でソートする
        for(int i=0;i<directories.size()-1;i++) {
            for (int j = directories.size()-1; j > i ; --j) {
                // Bubble sort: a smaller version ahead of a larger one is swapped back, e.g. 3, 5,
                // 4 become 5, 4, 3. On equal versions a writable entry is moved behind, so the
                // bundled resources come before a downloaded folder of the same version.
                if (directories.get(j-1).version.compareTo(directories.get(j).version) < 0) {
                    NasImageManagerDirectory temp = directories.get(j-1);
                    directories.set(j-1, directories.get(j));
                    directories.set(j, temp);
                }else if(directories.get(j-1).version.equals(directories.get(j).version) && directories.get(j-1).writable==true){
                    NasImageManagerDirectory temp = directories.get(j-1);
                    directories.set(j-1, directories.get(j));
                    directories.set(j, temp);
                }
            }
        }
    }

    /**
     * Returns the first bundleName.png found while walking the sources in order, so the newest
     * version's copy wins.
     */
    private Drawable loadExternalNASIconImage(Context con, String bundleName){
        if(bundleName == null)
            return null;

        for(NasImageManagerDirectory dr : directories){
            File ff = new File(dr.path + "/" + bundleName + INTERNAL_NAS_IMAGE_EXT);
            if (ff.exists()) {
                return new BitmapDrawable(con.getResources(), ff.getAbsolutePath());
            }

        }
        return null;
    }

    private Drawable loadInternalNASIconImage(Context con, String bundleName){
        if(bundleName == null)
            return null;

        // Android resource names cannot hold hyphens, so a key like a-b is looked up as drawable
        // a_b; an unknown name gives id 0 and null.
        String str = bundleName.replaceAll("-", "_");
        int resId = con.getResources().getIdentifier(str, "drawable", mContext.getPackageName());
        if(resId == 0)
            return null;

        return ResourcesCompat.getDrawable(con.getResources(), resId, null);
    }

    /**
     * Walks the sources newest first, asking the disk loader for writable ones and the resource
     * loader otherwise, and returns the first hit. Loaders use mContext; con serves only the
     * anyone fallback.
     */
    public Drawable getNASIconImageWithKey(Context con, String bundleName) {
        for(NasImageManagerDirectory dr : directories){
            if (dr.writable == true){
                Drawable img = loadExternalNASIconImage(mContext, bundleName);
                if(img != null){
                    return img;
                }
            }else{
                Drawable img = loadInternalNASIconImage(mContext, bundleName);
                if(img != null){
                    return img;
                }
            }
        }
        return ResourcesCompat.getDrawable(con.getResources(), R.drawable.anyone, null);
    }

    /**
     * Builds NASImages/dirName/fileName.png, creating the version folder if needed; null when
     * dirName is empty or the folder cannot be made.
     */
    public File downloadedIconPath(Context con, String dirName, String fileName){
        if(downloadIconDirectory(con, dirName) == null)
            return null;

        File file = new File(downloadIconDirectory(con, dirName) , fileName + INTERNAL_NAS_IMAGE_EXT);
        return file;
    }

    /**
     * The first entry is the name to check and download: iconName.png, or the bare anyone key when
     * no name is given. The anyone key always follows as a later entry.
     */
    private LinkedList<String> imageFileNamesForProduct( String nasIconName ){
        LinkedList<String> list = new LinkedList<String>();
        if( nasIconName == null || nasIconName == "" ){
            list.add( NAS_ICON_ANYONE_KEY );
        }else{
            list.add( nasIconName + INTERNAL_NAS_IMAGE_EXT );
            list.add( NAS_ICON_ANYONE_KEY );
        }

        return list;
    }


    /**
     * Unregisters from the old controller, registers with the new one, publishes it through
     * MyApplication and starts a pass. Clearing mDownloadTask lets that pass start even while an
     * earlier download has not called back.
     */
    public void setPreferenceController( PreferenceUpdateController controller){
        if ( mDownloadTask != null ) {
            mDownloadTask = null;
        }

        if( mPUController != null)
            mPUController.removeObserver( this );

        mPUController = controller;

        if( controller != null ){
            mPUController.addObserver( this );

            MyApplication.setmPUController(mPUController);

            startDownloadImagesForce(mForceDownload);
        }


    }

    /**
     * Returns at once when there is no update info, no observer, a download in flight, or a
     * recorded connection error. Without force it also needs the controller's auto-update setting
     * on.
     */
    public void startDownloadImagesForce( Boolean force){

        if ( mPUController == null || mPUController.mUpdateInfo == null || mObservers.size() == 0 || mDownloadTask != null || mHasConnectionError ) {
            return;
        }

        HashMap<String, String> imagesInformation = mPUController.mUpdateInfo.nas_images_information;
        if (imagesInformation == null) {
            return;
        }

        if(!force){
            if (! mPUController.autoUpdateEnabled()) {
                return;
            }
        }

        String binaryUrl = imagesInformation.get("binary_url");
        PreferenceVersion verRemote = new PreferenceVersion(imagesInformation.get("version"));
        if (binaryUrl == null || binaryUrl.equals("") || binaryUrl.equals("")) {
            return;
        }

        // Observers are checked in registration order. The first one with a missing or outdated
        // icon gets the download and the method returns; the completion handler calls back here
        // for the next one.
        for(int i=0;i<mObservers.size();i++){
            if (mObservers.get(i).mObserver == null)
            {
                continue;
            }

            List<String> products = this.imageFileNamesForProduct(mObservers.get(i).mIconName);
            String fileName = products.get(0);
            // Skipping failed names is what ends the re-entry chain when a download keeps failing.
            if( mFailedFileName.contains(fileName) ) {
                continue;
            }

            PreferenceVersion vesLocal = null;
            // Takes the first match in the newest-first order, so vesLocal is the newest
            // version found.
            for(NasImageManagerDirectory dr : directories){
                if (dr.writable == true){
                    File ff = new File(dr.path + "/" + fileName);
                    if(ff.exists()){
                        vesLocal= dr.version;
                        break;
                    }
                }else{
                    Drawable img = loadInternalNASIconImage(mContext, mObservers.get(i).mIconName);
                    if(img != null){
                        vesLocal = new PreferenceVersion(NASPreferenceVersion.InternalPreferenceVersion.getNasImageVersion());
                        break;
                    }
                }
            }
            // Download when no source has the icon or the newest local copy is older, e.g. local 2
            // against remote 3; a local copy at or above the remote version is kept.
            if( vesLocal == null || vesLocal.compareTo(verRemote) < 0){
                Log.d( TAG, "start update image" );

                // The temp folder only has to exist; the image is written into the version folder
                // instead.
                mPrefTmpDir = NASImageManager.getPrefTempDir(mContext);

                if( mPrefTmpDir == null ){
                    Log.e( TAG, "prefTmpDir is null" );
                    return;
                }

                NasImageManagerDirectory targetdir = null;
                // Looks for a writable source whose version equals the remote one.
                for(NasImageManagerDirectory dr : directories) {
                    if (dr.writable == true) {
                        if (dr.version.compareTo(verRemote) == 0)
                            targetdir = dr;
                    }
                }

                // 取得画像のバージョンディレクトリが存在しない場合は、作成して、挿入
                if ( targetdir == null) {
                    NasImageManagerDirectory dr = new NasImageManagerDirectory();
                    dr.path = prefUpdateBasePath(mContext) + "/" + verRemote + "/";
                    dr.version = verRemote;
                    dr.writable = true;

                    directories.add(dr);

                    int j = 0;
                    while(j > directories.size() && directories.get(j).version.compareTo(verRemote) <= 0)
                        j++;

                    directories.add(j, dr);
                 }

                // イメージのバージョンディレクトリを用意できた場合のみダウンロードする
                String dir = imagesInformation.get("version");
                this.prefUpdateBasePath(mContext);
                // saveNASIcon later resolves the same folder from the same version string, so this
                // call decides where the file lands.
                String tmpPath = this.downloadIconDirectory(mContext, dir);

                if( tmpPath != null ) {
                    mDownloadTask = new NasImageDownloadTask(mContext);
                    // The callback clears mDownloadTask before handing over, so the follow-up pass
                    // is not blocked by the guard. A rejected request calls back before
                    // startDownloadImages returns; otherwise this runs on OkHttp's worker thread.
                    NasImageManagerCallack call = new NasImageManagerCallack() {
                        @Override
                        public void completeDownloadWithFileName(boolean succeed, boolean connectionError) {
                            mDownloadTask = null;
                            completeDownlodadWithFileName( fileName, verRemote, succeed, connectionError, force );
                        }
                    };
                    mDownloadTask.startDownloadImages(call, imagesInformation, fileName );
                    return;
                }
            }
        }

    }

    /**
     * On success, deletes the same file from other downloaded version folders, removes folders
     * left empty and notifies observers; on failure, records the name and connection flag. Either
     * way it starts the next pass, keeping the force flag of the pass that began this download.
     */
    private void completeDownlodadWithFileName( String fileName, PreferenceVersion verRemote, boolean succeed, boolean connectionError, boolean forceUpdate) {
        if( succeed ) {
            List<File> removeOldFile = new ArrayList<File>();
            // バージョン違いのダウンロード済みディレクトリが存在しているか、チェックして、ある場合はそのファイルを削除する
            for( int i=0; i<directories.size()-1; i++) {
                NasImageManagerDirectory dr = directories.get(i);
                if( dr.writable == false) {
                    continue;
                }

                if (dr.version.equals(verRemote)) {
                    continue;
                }
                // The path is rebuilt from the version rather than dr.path, and the folder
                // matching verRemote is skipped so the fresh file survives.
                String path = prefUpdateBasePath(mContext) + "/" + dr.version;
                File ff2 = new File(path + "/" + fileName);
                if( ff2.exists() ) {
                    ff2.delete();
                    File nFile = new File(path);
                    // A folder emptied by this delete is collected and removed after the scan.
                    if(nFile.listFiles().length == 0){
                        removeOldFile.add(nFile);
                    }
                }
            }
            for( File tmp : removeOldFile){
                Log.d( TAG, "delete directory: " + tmp.getName() );
                deleteDirectory(tmp);
            }

            // Every registered observer is told, not only the one whose icon was fetched, each
            // with its own icon name.
            for( NasImageManagerObserverRef observer1 : mObservers ) {
                if(  observer1.mObserver != null ) {
                    observer1.mObserver.imageManagerDidReceiveImage( this, observer1.mIconName);
                }
            }

        }else{
            mFailedFileName.add(fileName);
            mHasConnectionError = connectionError;
        }

        startDownloadImagesForce(mForceDownload || forceUpdate);
    }


    /**
     * Deletes depth first, because a directory can only be removed once empty; failures are logged
     * and the walk goes on.
     */
    public static void deleteDirectory(final File file) {
        if (file == null) {
            return;
        }

        if (file.exists()) {
            if (file.isFile()) {
                if (!file.delete()) {
                    Log.e(TAG, "cannot remove file: "+file.getName());
                }
            } else if (file.isDirectory()) {
                File[] list = file.listFiles();
                if (list != null) {
                    for (final File f : list) {
                        deleteDirectory(f);
                    }
                }
                if (!file.delete()) {
                    Log.e(TAG, "cannot remove directory: "+file.getName());
                }
            }
        }
    }

    /**
     * Returns app-private temp/nasImages/ with a trailing slash, creating the last level if
     * missing; null when it cannot be created.
     */
    public static String getPrefTempDir(final Context context) {
        final File extDir = context.getDir("temp", Context.MODE_PRIVATE);
        final String path = extDir.getAbsolutePath() + "/" + IMAGES_UPDATE_DIR_NAME + "/";
        final File f = new File(path);
        if (f.exists() || f.mkdir()) {
            return path;
        }
        return null;
    }

    /**
     * mkdir makes only the last level, which is enough because getDir has already created
     * NASImages.
     */
    public String downloadIconDirectory(Context con, String dirName) {

        if( dirName == null || dirName.length()==0)
            return null;

        String path = this.prefUpdateBasePath(con) + "/" + dirName + "/" ;

        File file = new File(path);
        if( file.exists() || file.mkdir()){
            return path;
        }

        return null;

    }

    /**
     * Context.getDir creates the folder when absent, so callers can build paths under it directly.
     */
    private String prefUpdateBasePath( final Context con ){
        return con.getDir( EXTERNAL_NAS_IMAGES_DIR_NAME, Context.MODE_PRIVATE ).getAbsolutePath();
    }

    /**
     * Registering triggers a pass, so an icon missing on disk starts downloading as soon as
     * someone asks for it.
     */
    public void addObserver( NasImageObserver observer, String iconName ){

        // 空のアイコン名で登録されたオブザーバーを取り除く
        removeObserver(null,"");

        NasImageManagerObserverRef observerRef = new NasImageManagerObserverRef();
        observerRef.mObserver = observer;
        observerRef.mIconName = iconName;

        mObservers.add(observerRef);
        startDownloadImagesForce(mForceDownload);

    }

    /**
     * A null iconName removes entries registered with a null name.
     */
    public void removeObserver( NasImageObserver observer, String iconName){
        for(int i=0;i<mObservers.size();i++) {
            // Matches on icon name only. Removing inside an index loop skips the entry right after
            // each removal.
            String storedName = (mObservers.get(i)).mIconName;
            if (storedName == null ? iconName == null : storedName.equals(iconName)) {
                mObservers.remove(mObservers.get(i));
            }
        }
    }


            ///******** for NasPUControllerObserver



            @Override
            public void preferenceUpdateControllerDidFinishWithPreference(PreferenceUpdateController con, NasDrivePreference pref, NASErrorStrings error, boolean rc, boolean manual) {
                // When rc is false, the failure list and connection flag are cleared and a new
                // pass starts, forced if the update was manual, so earlier failures get retried.
                if(!rc){
                    mFailedFileName.clear();
                    mHasConnectionError = false;
                    startDownloadImagesForce(mForceDownload || manual);
                }
            }

            @Override
            public void preferenceUpdateControllerDidStartCheck(PreferenceUpdateController con) {

            }



    /**
     * Registration record: the observer and the icon name it waits on.
     */
    private class NasImageManagerObserverRef {
        NasImageObserver mObserver = null;
        String mIconName = null;
    }

    /**
     * One icon source; path is null for the bundled resources, and writable marks a downloaded
     * version folder.
     */
    private class NasImageManagerDirectory{
        String path = null;
        PreferenceVersion version = null;
        boolean writable = false;
    }
}
