/*
 * Holds the update server's answer as three maps of string columns, one per section. The
 * constructor creates each map empty, so a section that is never filled reads as an empty map, not
 * null.
 */
package app.update;

import java.util.HashMap;

/**
 * The update server's information, one map per section of nas_app_info.xml (old twin NasPUInfo).
 */
public final class UpdateInfo {
    /**
     * Each map holds one item's columns keyed by name, such as version, binary_url, size and
     * md5checksum.
     */
    public HashMap<String, String> nas_drive_preference_information;
    public HashMap<String, String> nas_images_information;
    public HashMap<String, String> eIStrings_information;

    public UpdateInfo() {
        nas_drive_preference_information = new HashMap<>();
        nas_images_information = new HashMap<>();
        eIStrings_information = new HashMap<>();
    }
}
