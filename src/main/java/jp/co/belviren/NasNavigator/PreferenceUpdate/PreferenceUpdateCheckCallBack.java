package jp.co.belviren.NasNavigator.PreferenceUpdate;

/**
 * 更新チェック完了時のコールバック
 */
public interface PreferenceUpdateCheckCallBack {

    /**
     * The flag is the force argument the check was started with, handed back; a null info means
     * the check failed. The controller compares the versions (needsUpdate).
     */
    void preferenceUpdateCheckDidFinished(NasPUInfo newPreferenceInfos, boolean force);
}
