/*
 * Fetches one icon from the update server with OkHttp, stores it as a density-scaled PNG in the
 * NASImages version folder, and reports through NasImageManagerCallack. startDownloadImages checks
 * the file name and the binary_url and version entries, joins the URL and enqueues the request.
 * The response is decoded, resized by saveNASIcon and written under the version string. A network
 * failure reports (false, true); bad input, an HTTP error or a failed save report (false, false);
 * a save reports (true, false).
 */
package jp.co.belviren.NasNavigator.NASImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NasImageDownloadTask {

    private static final String TAG = "NASImageDownloadTask";

    /**
     * Icon edge length at 160 dpi; saveNASIcon multiplies it by the density scale.
     */
    private static final int ICON_DEFAULT_SIZE = 128;

    /**
     * Seconds, used for the connect, write and read timeouts alike.
     */
    private static final int CONNECTION_TIMEOUT_GET_PREFERENCE_VERSION_DEFINITION_FILE = 10;

    private Context mContext;

    public NasImageDownloadTask(final Context con){
        mContext = con;
    }

    /**
     * Any break in the do/while(false) falls through to a synchronous failure callback, so the
     * caller hears back before this returns. On the enqueued path the answer comes later from
     * OkHttp's worker thread.
     */
    public void startDownloadImages(final NasImageManagerCallack callack, final HashMap<String, String> imagesInformationRef, final String fileName){

        do {
            if (fileName == null) {
                break;
            }

            if (imagesInformationRef == null) {
                break;
            }

            if ( imagesInformationRef.get("binary_url") == null || imagesInformationRef.get("binary_url") == "" ) {
                break;
            }

            if (imagesInformationRef.get("version") == null || imagesInformationRef.get("version") == null) {
                break;
            }

            final String binaryUrl = imagesInformationRef.get("binary_url");
            final String imageVersion = imagesInformationRef.get("version");
            if (binaryUrl == null) {
                Log.d(TAG, "error: image URL is null");
                break;
            }

            // The file name is appended as the last path segment of binary_url.
            String imageUrlStr = this.appendingPathComponent(binaryUrl, fileName);
            if (imageUrlStr == null) {
                Log.e(TAG, "error: image URL is nil");
                break;
            }

            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(CONNECTION_TIMEOUT_GET_PREFERENCE_VERSION_DEFINITION_FILE, TimeUnit.SECONDS)
                    .writeTimeout(CONNECTION_TIMEOUT_GET_PREFERENCE_VERSION_DEFINITION_FILE, TimeUnit.SECONDS)
                    .readTimeout(CONNECTION_TIMEOUT_GET_PREFERENCE_VERSION_DEFINITION_FILE, TimeUnit.SECONDS)
                    .build();

            final Request request;
            // Request.Builder.url throws IllegalArgumentException for an unparsable URL, which is
            // reported as an ordinary failed download.
            try {
                request = new Request.Builder()
                        .url(imageUrlStr)
                        .build();
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "error: image URL is invalid");
                break;
            }

            Log.d(TAG, "request:" + request);

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "onFailure:" + call);
                    callack.completeDownloadWithFileName(false, true);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.isSuccessful() && response.body() != null) {
                            Log.d(TAG, "download success: " + fileName);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = false;
                            // decodeStream returns null for unreadable data, and saveNASIcon turns
                            // a null bitmap into a failed save.
                            Bitmap resultBmp = BitmapFactory.decodeStream(response.body().byteStream(), null, options);
                            if (!saveNASIcon(mContext, resultBmp, imageVersion, fileName)) {
                                Log.d(TAG, "cannot save png file");
                                callack.completeDownloadWithFileName(false, false);
                            } else {
                                Log.d(TAG, "save success. " + fileName);
                                callack.completeDownloadWithFileName(true, false);
                            }
                        } else {
                            Log.e(TAG, "download failed");
                            callack.completeDownloadWithFileName(false, false);
                        }
                    } finally {
                        // The response is closed on every path so its connection is released.
                        if (response != null) {
                            response.close();
                        }
                    }
                }
            });

            // Each call builds its own client. Shutting down its executor lets the queued call
            // finish while refusing new work, so its threads end afterwards.
            client.dispatcher().executorService().shutdown();

            return;
        }while(false);

        callack.completeDownloadWithFileName(false, false);

        return;
    }


    /**
     * Joins with one slash unless the base already ends in one: a/b with c and a/b/ with c both
     * give a/b/c. A null base gives null; an empty base or name returns the base unchanged.
     */
    private String appendingPathComponent(final String str1 ,final String str2 ){
        if( str1 == null )
            return null;
        if( str1.length() == 0 || str2 == null || str2.length() == 0 )
            return str1;

        char[] strLast1 = str1.substring(str1.length()-1).toCharArray();
        char last = strLast1[strLast1.length -1];
        if( last == '/' ){
            return str1+ str2 ;
        }else{
            return str1+ "/" + str2 ;
        }
    }


    /**
     * Unlike the manager's helper, no extension is added; the manager already passes names ending
     * in .png.
     */
    public File downloadedIconPath(Context con, String dirName, String fileName){
        if( downloadIconDirectory(con, dirName) == null )
            return null;

        File file = new File(downloadIconDirectory(con, dirName) , fileName );
        return file;
    }

    /**
     * Builds the same NASImages/dirName/ path as NASImageManager.downloadIconDirectory, so both
     * classes resolve the same version folder.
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

    private String prefUpdateBasePath( final Context con ){
        return con.getDir(NASImageManager.EXTERNAL_NAS_IMAGES_DIR_NAME, Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * Returns false for a missing bitmap, version or name. Otherwise it scales to a square icon,
     * writes a quality-100 PNG and returns the result of compress.
     */
    public boolean saveNASIcon(Context con, Bitmap image, String versionString, String fileName){
        if(image == null)
            return false;

        if( versionString == null || versionString.length()==0)
            return false;

        if( fileName == null || fileName.length()==0)
            return false;

        // Example: 420 dpi rounds up to 480, giving scale 3.0 and a 384 px icon; at 160 dpi the
        // icon stays 128 px.
        float scale = this.getScreenDensityDpi(con) / 160.0f;
        int size = (int)(ICON_DEFAULT_SIZE * scale);
        Log.d(TAG, "scale : " + scale + " / size: " + size);

        // imageを画面密度に合わせてリサイズ
        Bitmap resizeImage = Bitmap.createScaledBitmap(image, size, size, true);
        if( resizeImage == null ){
            return false;
        }
        //保存するファイルの場所を指定
        File file = this.downloadedIconPath(con, versionString, fileName);
        try {
            FileOutputStream compressresult = null;
            compressresult = new FileOutputStream(file);

            //ストリームを生成
            FileOutputStream fileOutputStream =  compressresult;
            //画像保存処理
            Boolean result = resizeImage.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.close();
            return result;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "file not found. " + fileName);
        } catch (IOException e){
            // Catches IOException from compress or close; the method returns false either way.
            Log.e(TAG, "file cannot save. " + fileName);
        }
        return false;
    }

    public void cancel(){
    }

    /**
     * Rounds the reported density up to the next standard bucket, e.g. 200 becomes 240. Zero or
     * negative falls back to 160, and values above 640 pass through unchanged.
     */
    private int getScreenDensityDpi(Context con) {
        int dpi = con.getResources().getDisplayMetrics().densityDpi;
        if (dpi <= 0) {
            dpi = DisplayMetrics.DENSITY_DEFAULT;
        } else if (dpi <= DisplayMetrics.DENSITY_LOW) {
            dpi = DisplayMetrics.DENSITY_LOW;
        } else if (dpi <= DisplayMetrics.DENSITY_DEFAULT) {
            dpi = DisplayMetrics.DENSITY_DEFAULT;
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            dpi = DisplayMetrics.DENSITY_HIGH;
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            dpi = DisplayMetrics.DENSITY_XHIGH;
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            dpi = DisplayMetrics.DENSITY_XXHIGH;
        } else if (dpi <= DisplayMetrics.DENSITY_XXXHIGH) {
            dpi = DisplayMetrics.DENSITY_XXXHIGH;
        }

        return dpi;
    }

}
