/*
 * Callback through which one icon download reports success and whether a failure was
 * network-level.
 */
package jp.co.belviren.NasNavigator.NASImage;

public interface NasImageManagerCallack {
        void completeDownloadWithFileName(boolean succeed, boolean connectionError);
}
