package jp.co.belviren.NasNavigator.PreferenceUpdate;

/**
 * 更新チェック完了時のコールバック
 */
public interface PreferenceUpdateCheckCallBack {

    /**
     * The flag is true when the server offers a newer version than the installed one.
     */
    void preferenceUpdateCheckDidFinished(NasPUInfo newPreferenceInfos, boolean newVersionAvailable);
}
