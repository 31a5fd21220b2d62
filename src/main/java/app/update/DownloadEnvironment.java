/*
 * Pairs a context with a cache directory path that DownloadTask reads.
 */
package app.update;

import android.content.Context;

public final class DownloadEnvironment {
    public String cacheDir;
    public final Context context;

    public DownloadEnvironment(Context context) {
        this.context = context;
    }
}
