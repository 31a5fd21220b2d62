/*
 * Receives one flag telling whether a single download succeeded.
 */
package app.update;

/**
 * Told when one download has finished (old twin PreferenceUpdateCallBack).
 */
public interface DownloadCallback {
    void onDownloadResult(boolean success);
}
