/*
 * Downloads one update archive named by an entry of a download list, checks its size and MD5
 * against that entry, and unpacks it into the app's private temp directory. It then moves the
 * unpacked directory into the private nasPreference directory. startZipDownload sets the temp
 * directory field that the asynchronous OkHttp callback later reads. Results go to a
 * PreferenceUpdateCallBack as a single success flag, and the static path helpers need only a
 * Context.
 */
package jp.co.belviren.NasNavigator.PreferenceUpdate;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * サーバからの情報更新処理
 */
public class NasPUDownloadTask{
    /**
     * Appended to the entry name to form the downloaded archive's file name, e.g.
     * NASDrivePreference.zip.
     */
    public static final String  EXTENSION_NAME_ZIP  = ".zip";

    private static final String TAG = "NASPUDownloadTask";

    /**
     * Set by startZipDownload before the request is enqueued, and read from the response callback
     * on OkHttp's thread.
     */
    private String mPrefTmpDir;
    Context mContext;
    public NasPUDownloadTask(Context context) {
        super();
        mContext = context;
    }
    /**
     * Copies the stream to the file in 1024-byte chunks until read returns -1. Returns false on
     * any I/O error, possibly leaving a partial file. The input stream is left open for the caller
     * to close.
     */
    private boolean saveZipStreamToTempFile(final File externalTempFile, final InputStream zipStream) {
        try(BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(externalTempFile))){
            byte[] buf = new byte[1024];
            for (;;) {
                int read = zipStream.read(buf);
                if (read == -1) {
                    break;
                }
                bos.write(buf, 0, read);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * byte配列から16進数の文字列にするメソッド
     */
    private String digestToString(byte[] digest) {
        StringBuffer sb = new StringBuffer("");
        for (byte b : digest) {
            // Masking turns the signed byte into 0 to 255, so -1 becomes 255 and prints as ff.
            // Values under 16 get a leading zero, so 10 prints as 0a, giving two lowercase hex
            // digits per byte.
            int value = b & 0xFF;
            if (value < 16) {
                sb.append("0");
            }
            sb.append(Integer.toString(value, 16));
        }
        return sb.toString();
    }
    /**
     * Handles only download_list.get(index), so an index out of range throws. A missing list,
     * entry or name reports false at once, and if the temp directory cannot be made it returns
     * without calling the callback. Otherwise the result arrives later from the network thread.
     */
    public void startZipDownload(final PreferenceUpdateCallBack callback, List<HashMap> download_list, int index, boolean forceDownload){
        if(download_list != null){
            final HashMap<String, String> fileInfo = download_list.get(index);
            if((fileInfo != null) && (fileInfo.get(NasPUInfo.UPDATE_INFO_COLUMN_NAME) != null)) {
                mPrefTmpDir = getPrefTempDir(mContext);
                if (mPrefTmpDir == null) {
                    Log.e(TAG, "prefTmpDir is null");
                    return;
                }
                final String download_url = fileInfo.get(NasPUInfo.UPDATE_INFO_COLUMN_BINARY_URL);
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS) // 接続待機時間
                        .writeTimeout(10, TimeUnit.SECONDS)   // リクエスト送信待機時間
                        .readTimeout(10, TimeUnit.SECONDS)    // レスポンス受信待機時間
                        .build();
                Request request = new Request.Builder().url(download_url).build();
                Log.d(TAG, "request:" + request);

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d(TAG, "onFailure:" + call);
                        callback.didFinishedDownloadTask(false);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        File externalTmpFile = null;
                        try {
                            if (!response.isSuccessful() || response.body() == null) {
                                Log.e(TAG, "download failed");
                                // Routed through onFailure so the callback gets false the same way
                                // as for a network error.
                                onFailure(call, new IOException("Failed"));
                                return;
                            }
                            //file size check
                            String sizeStr = fileInfo.get(NasPUInfo.UPDATE_INFO_COLUMN_SIZE);
                            // The size column is optional. When it is absent there is no size
                            // check, but a present non-numeric value fails the download.
                            Long size = null;
                            if (sizeStr != null) {
                                try {
                                    size = Long.parseLong(sizeStr);
                                } catch (NumberFormatException e) {
                                    Log.e(TAG, "file size is not a number");
                                    callback.didFinishedDownloadTask(false);
                                    return;
                                }
                            }
                            // contentLength is -1 when the server sends no length, so any given
                            // size then fails. For example, size "2048" passes only if the body
                            // length is 2048.
                            if((size != null) && (response.body().contentLength() != size) ) {
                                Log.e(TAG, "file length not equal");
                                callback.didFinishedDownloadTask(false);
                                return;
                            }
                            //ファイルを保存する
                            externalTmpFile = new File(mPrefTmpDir, fileInfo.get(NasPUInfo.UPDATE_INFO_COLUMN_NAME) + EXTENSION_NAME_ZIP);
                            if (!saveZipStreamToTempFile(externalTmpFile, response.body().byteStream())) {
                                Log.e(TAG, "zip file cannot save");
                                callback.didFinishedDownloadTask(false);
                                return;
                            }
                            // Reads the whole saved file through the digest stream and compares
                            // the hex result with the md5checksum column as an exact string match,
                            // so an uppercase checksum would not match.
                            if (fileInfo.get(NasPUInfo.UPDATE_INFO_COLUMN_MD5HASH) != null) {
                                try (InputStream fis = new FileInputStream(externalTmpFile)) {
                                    MessageDigest md = MessageDigest.getInstance("MD5");
                                    DigestInputStream dis = new DigestInputStream(fis, md);
                                    while (dis.read() != -1) ;
                                    String result = digestToString(md.digest());
                                    if (!fileInfo.get(NasPUInfo.UPDATE_INFO_COLUMN_MD5HASH).equals(result)) {
                                        Log.e(TAG, "file md5 is not equal");
                                        callback.didFinishedDownloadTask(false);
                                        return;
                                    }
                                } catch (NoSuchAlgorithmException e) {
                                    callback.didFinishedDownloadTask(false);
                                    return;
                                }
                            }

                            // Target for the unpacked files, temp/<name>. saveNewPreferenceXMLData
                            // later moves it as a whole, so the files to install must land inside
                            // it.
                            File unZipDir = new File(mPrefTmpDir + "/" + fileInfo.get(NasPUInfo.UPDATE_INFO_COLUMN_NAME));
                            unZipDir.mkdir();
                            unZipDir.exists();

                            try (InputStream fis = new FileInputStream(externalTmpFile);
                                 ZipInputStream zs = new ZipInputStream(fis)) {
                                ZipEntry ze = null;

                                while ((ze = zs.getNextEntry()) != null) {
                                    String zipFileName = ze.getName();

                                    File outputFile = null;

                                    // Entries of a preference archive go under the name's
                                    // subdirectory, while entries of an EI strings archive go
                                    // straight into the temp directory.
                                    if (fileInfo.get(NasPUInfo.UPDATE_INFO_COLUMN_NAME) == NasPUInfo.UPDATE_INFO_NAME_PREFERENCE) {
                                        outputFile = new File(mPrefTmpDir + "/" + fileInfo.get(NasPUInfo.UPDATE_INFO_COLUMN_NAME)
                                                + "/" + zipFileName);
                                    } else if (fileInfo.get(NasPUInfo.UPDATE_INFO_COLUMN_NAME) == NasPUInfo.UPDATE_INFO_NAME_EISTRINGS) {
                                        outputFile = new File(mPrefTmpDir + "/" + zipFileName);
                                    }

                                    if (zipFileName == null) {
                                        continue;
                                    }
                                    // エントリ名でテンポラリディレクトリの外に書き出さない
                                    if (!outputFile.getCanonicalPath().startsWith(
                                            new File(mPrefTmpDir).getCanonicalPath() + File.separator)) {
                                        continue;
                                    }
                                    if (ze.isDirectory()) {
                                        outputFile.mkdir();
                                        continue;
                                    }
                                    // zs.read returns -1 at the end of the current entry, not the
                                    // whole archive, so this copies exactly one entry.
                                    try (BufferedOutputStream bos2 = new BufferedOutputStream(new FileOutputStream(outputFile))) {
                                        byte[] buffer = new byte[1024];
                                        int size2;
                                        while ((size2 = zs.read(buffer)) != -1) {
                                            bos2.write(buffer, 0, size2);
                                        }
                                    }
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                callback.didFinishedDownloadTask(false);
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                callback.didFinishedDownloadTask(false);
                                return;
                            }
                            // Replaces nasPreference/<name> with the unpacked directory; success
                            // is reported only after this succeeds.
                            if (!saveNewPreferenceXMLData(unZipDir, fileInfo.get(NasPUInfo.UPDATE_INFO_COLUMN_NAME))) {
                                Log.e(TAG, "cannot save preference xml file");
                                callback.didFinishedDownloadTask(false);
                                return;
                            }

                            callback.didFinishedDownloadTask(true);
                        } finally {
                            // Closing in finally releases the response body on every return path
                            // above, including the early failures.
                            if (response != null) {
                                response.close();
                            }
                        }
                    }
                });
                // Shuts down this single-use client's executor so it takes no new work; the call
                // already enqueued still runs.
                client.dispatcher().executorService().shutdown();
            }else{
                callback.didFinishedDownloadTask(false);
            }
        }else{
            callback.didFinishedDownloadTask(false);
        }
    }
    /**
     * Context.getDir creates the private app_temp directory if needed. The extra mkdir covers its
     * absence, and a null return means it could not be made.
     */
    static public String getPrefTempDir(Context context) {
        //Internal
        File filesDir = context.getDir("temp", Context.MODE_PRIVATE);
        String path = filesDir.getAbsolutePath();
        File dir = new File(path);
        if (dir.exists() == false) {
            if (!dir.mkdir()) {
                path = null;
            }
        }
        return path;
    }

    /**
     * Deletes the current nasPreference/<prefName> directory, then renames the new directory onto
     * that path. Returns false if the new directory is missing or the rename fails.
     */
    public boolean saveNewPreferenceXMLData(File newXMLDir, String prefName) {
        if (newXMLDir == null || newXMLDir.exists() == false) {
            return false;
        }
        File XMLDir = getExternalPrefXMLFile(mContext, prefName);
        //以前あったファイルを削除
        PreferenceUpdateController.deleteDirectory(XMLDir);
        //新しく落としてきたファイルのmoveを実効する
        return newXMLDir.renameTo(XMLDir);
    }

    public File getExternalPrefXMLFile(Context context, String prefName) {
        return new File(prefUpdateBasePath(context), prefName);
    }
    /**
     * Private directory that holds each updated data set in a subdirectory named after it.
     */
    static public String prefUpdateBasePath(Context context) {
        return context.getDir("nasPreference", Context.MODE_PRIVATE).getAbsolutePath();
    }
}
