/*
 * Holds the version strings of the data sets bundled inside the app (preference data, NAS images
 * and EI strings) and exposes them read-only through static getters on the nested class.
 */
package jp.co.belviren.NasNavigator.PreferenceUpdate;

/**
 * アプリ内に保持する NAS Preference の各データ群のバージョン定義
 */
public class NASPreferenceVersion {
    private static String PREFERENCE_VERSION    = "1.0.14";
    private static String NAS_IMAGE_VERSION     = "1.0.3";
    private static String EI_STRING_VERSION     = "1.0.3";

    public static class InternalPreferenceVersion
    {
        public static String getPreferenceVersion(){
            return PREFERENCE_VERSION;
        }
        public static String getNasImageVersion(){
            return NAS_IMAGE_VERSION;
        }
        public static String getEIStringVersion(){
            return EI_STRING_VERSION;
        }
    }
}
