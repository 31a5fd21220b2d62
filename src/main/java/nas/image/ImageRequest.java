/*
 * Concrete PendingRequest that addRequest queues; it adds no state.
 */
package nas.image;

public final class ImageRequest extends ImageManager.PendingRequest {
    public ImageRequest() {
    }
}
