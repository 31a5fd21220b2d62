/*
 * Reports the end of one download task as a single success flag.
 */
package jp.co.belviren.NasNavigator.PreferenceUpdate;

/**
 * {@link NasPUDownloadTask}からのコールバック
 */
public interface PreferenceUpdateCallBack {

    void didFinishedDownloadTask(boolean is_success);
}
