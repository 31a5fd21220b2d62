package app.update;

/**
 * Told when the update check has finished (old twin PreferenceUpdateCheckCallBack).
 */
public interface UpdateListener {
    /**
     * A null info means the check failed.
     */
    void onCheckResult(UpdateInfo info, boolean isRetry);
}
