/*
 * Notified after each successful image download, whichever image was fetched.
 */
package nas.image;

public interface ImageListener {
    void onImagesChanged();
}
