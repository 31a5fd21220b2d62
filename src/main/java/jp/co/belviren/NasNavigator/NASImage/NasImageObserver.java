/*
 * Notified by NASImageManager after each successful icon save, with the icon name it registered.
 */
package jp.co.belviren.NasNavigator.NASImage;

public interface NasImageObserver {
    void imageManagerDidReceiveImage(final NASImageManager imageManager, final String iconName);
}
