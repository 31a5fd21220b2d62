/*
 * Numeric codes for WPS attribute types and for the authentication and encryption values carried
 * in a credential, used for parser lookups and profile building.
 */
package jp.co.belviren.NasNavigator.wps;

public class WpsType {
    public static final int VERSION = 0x104a;
    public static final int CREDENTIAL = 0x100e;
    public static final int NETWORK_INDEX = 0x1026;
    public static final int SSID = 0x1045;
    public static final int AUTHENTICATION_TYPE = 0x1003;
    public static final int ENCRYPTION_TYPE = 0x100f;
    public static final int NETWORK_KEY = 0x1027;
    public static final int MAC_ADDRESS = 0x1020;

    /**
     * Each authentication value is a single bit, so one field can combine several and saveProfile
     * tests them with a bitwise and.
     */
    public class AuthenticationType {
        public static final short OPEN         = 0x0001;
        public static final short WPA_PERSONAL = 0x0002;
        public static final short SHARED       = 0x0004;
        public static final short WPA_ENTERPRISE = 0x0008;
        public static final short WPA2_ENTERPRISE = 0x0010;
        public static final short WPA2_PERSONAL = 0x0020;
    }

    /**
     * Encryption values are compared by equality in saveProfile.
     */
    public class EncryptionType {
        public static final short NONE         = 0x0001;
        public static final short WEP          = 0x0002;
        public static final short TKIP         = 0x0004;
        public static final short AES          = 0x0008;
    }
}
