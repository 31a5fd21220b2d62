/*
 * Writes downloaded images as PNG files under the app's private NASImages directory, one
 * subdirectory per given directory name. saveBitmap scales each bitmap to a 128 dp square for the
 * device's density bucket before writing, and getImageDir resolves and creates the target
 * subdirectory.
 */
package nas.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageFileStore {
    public final Context context;

    public ImageFileStore(Context context) {
        this.context = context;
    }

    /**
     * Returns "<NASImages>/<dir_name>/" with a trailing slash, creating the subdirectory with
     * mkdir; only one level is created, and null comes back for a null or zero-length name or when
     * mkdir fails.
     */
    public static String getImageDir(Context context, String dir_name) {
        if (dir_name == null || dir_name.length() == 0) {
            return null;
        }
        String path = context.getDir("NASImages", 0).getAbsolutePath() + "/" + dir_name + "/";
        File file = new File(path);
        if (file.exists()) {
            return path;
        }
        if (file.mkdir()) {
            return path;
        }
        return null;
    }

    public static boolean saveBitmap(Context context, Bitmap bitmap, String dir_name, String file_name) {
        String message;
        if (bitmap == null) {
            return false;
        }
        if (dir_name == null || dir_name.length() == 0 || file_name == null || file_name.length() == 0) {
            return false;
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int densityDpi = displayMetrics.densityDpi;
        // Round the device density up to a standard bucket; above 640 the device value is used.
        int dpi = 160;
        if (densityDpi > 0) {
            if (densityDpi <= 120) {
                dpi = 120;
            } else if (densityDpi > 160) {
                if (densityDpi <= 240) {
                    dpi = 240;
                } else if (densityDpi <= 320) {
                    dpi = 320;
                } else if (densityDpi <= 480) {
                    dpi = 480;
                } else {
                    dpi = 640;
                    if (densityDpi > 640) {
                        dpi = densityDpi;
                    }
                }
            }
        }
        // For example densityDpi 420 rounds to 480, giving scale 3.0 and a 384-pixel side; 130
        // stays at 160 for 128 pixels, and 0 or a negative density also uses 160.
        float scale = ((float) dpi) / 160.0f;
        int size = (int) (((float) 128) * scale);
        Log.d("NASImageDownloadTask", "scale : " + scale + " / size: " + size);
        // Both sides get the same size, so a non-square source is stretched to a square.
        Bitmap createScaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        if (createScaledBitmap == null) {
            return false;
        }
        File file = null;
        // If the directory is unavailable, file stays null and nothing is saved.
        if (getImageDir(context, dir_name) != null) {
            file = new File(getImageDir(context, dir_name), file_name);
        }
        if (file == null) {
            return false;
        }
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect; the result of compress is
            // what the caller sees as success.
            boolean compress = createScaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.close();
            return compress;
        } catch (FileNotFoundException e) {
            message = "file not found. ";
        } catch (IOException e) {
            message = "file cannot save. ";
        }
        // Open and write errors are logged with the file name and reported as false instead of
        // thrown.
        Log.e("NASImageDownloadTask", message.concat(file_name));
        return false;
    }
}
