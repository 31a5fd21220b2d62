package nas.image;

/**
 * Told when one image download has finished (old twin NasImageManagerCallack).
 */
public interface UpdateCallback {
    /**
     * blocked is true only when the transport failed, not for bad responses or save failures.
     */
    void onDownloadFinished(boolean result, boolean blocked);
}
