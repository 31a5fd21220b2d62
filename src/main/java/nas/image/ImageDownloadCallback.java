/*
 * Completion handler for one OkHttp image download: it decodes a successful response body into a
 * Bitmap, has ImageFileStore.saveBitmap write it as dirName/fileName, and reports the outcome to
 * the UpdateCallback. The two flags passed on are success and whether the failure came from the
 * transport rather than from the server reply or the file write.
 */
package nas.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class ImageDownloadCallback implements Callback {
    public final UpdateCallback request;
    public final ImageFileStore directory;
    public final String dirName;
    public final String fileName;

    public ImageDownloadCallback(ImageFileStore imageFileStore, UpdateCallback updateCallback, String fileName, String dirName) {
        this.directory = imageFileStore;
        this.request = updateCallback;
        this.fileName = fileName;
        this.dirName = dirName;
    }

    @Override
    public final void onResponse(Call call, Response response) {
        String name = this.fileName;
        try {
            int code = response.code();
            // Any 2xx code counts as success, so 204 goes on to decoding while 304 is reported as
            // a plain failure.
            boolean isSuccessful = 200 <= code && code < 300;
            if (!isSuccessful || response.body() == null) {
                Log.e("NASImageDownloadTask", "download failed");
                this.request.onDownloadFinished(false, false);
                return;
            }
            Log.d("NASImageDownloadTask", "download success: " + name);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // An undecodable body yields a null Bitmap, which saveBitmap rejects, so it ends as a
            // failed save.
            Bitmap decodeStream = BitmapFactory.decodeStream(response.body().byteStream(), null, options);
            if (!ImageFileStore.saveBitmap(this.directory.context, decodeStream, this.dirName, name)) {
                Log.d("NASImageDownloadTask", "cannot save png file");
                this.request.onDownloadFinished(false, false);
                return;
            }
            Log.d("NASImageDownloadTask", "save success. " + name);
            this.request.onDownloadFinished(true, false);
            return;
        } finally {
            // Closing in finally releases the response on every path, including the early returns.
            response.close();
        }
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        Log.d("NASImageDownloadTask", "onFailure:" + call);
        // Only this transport-level failure sets the second flag, which the manager stores as its
        // suspension state.
        this.request.onDownloadFinished(false, true);
    }
}
