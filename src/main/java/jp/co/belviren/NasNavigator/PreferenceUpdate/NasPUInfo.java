/*
 * Holds the server-side update information for three data sets (preference, NAS images and EI
 * strings), each as a map keyed by the column constants: name, size, version, binary_url and
 * md5checksum. The name value tells which archive an entry describes, and the constructor starts
 * every map empty rather than null.
 */
package jp.co.belviren.NasNavigator.PreferenceUpdate;

import java.util.HashMap;

/**
 * NAS側で持っているNAS Preferenceの情報を持つクラス
 */
public class NasPUInfo {
	public static final String UPDATE_INFO_NAME_PREFERENCE  = "NASDrivePreference";
	public static final String UPDATE_INFO_NAME_EISTRINGS   = "EIStrings";

	public static final String UPDATE_INFO_COLUMN_NAME          = "name";
	public static final String UPDATE_INFO_COLUMN_SIZE          = "size";
	public static final String UPDATE_INFO_COLUMN_VERSION		= "version";
	public static final String UPDATE_INFO_COLUMN_BINARY_URL	= "binary_url";
	public static final String UPDATE_INFO_COLUMN_MD5HASH 		= "md5checksum";
    public HashMap<String, String> nas_drive_preference_information;
	public HashMap<String, String> nas_images_information;
    public HashMap<String, String> eIStrings_information;

    public NasPUInfo() {
        nas_drive_preference_information = new HashMap<>();
        nas_images_information = new HashMap<>();
        eIStrings_information = new HashMap<>();
    }
}
