/*
 * Holds default values for a NAS's stored settings in Settings, an abstract static class nested in
 * a NasPrefXmlWriter subclass. Each field is public and mutable, and only subclasses of Settings
 * can be instantiated. Each instance gets its own mountList and shareList, and most strings start
 * empty rather than null.
 */
package nas.settings;

import java.util.ArrayList;

public class NasSettingsHolder extends NasPrefXmlWriter {
    public abstract static class Settings {
        public boolean isEnabled = true;
        public boolean isRemote = true;
        public String timezone = "";
        public String region = "";
        public String description = "";
        public String note = "";
        public boolean isVisible = true;
        public boolean isWol = false;
        public boolean isAdminUser = false;
        public int sortOrder = 0;
        public String language = "";
        public int ipSettingFlags = 2;
        public ArrayList<BackupFolderInfo> mountList = new ArrayList<>();
        public int pollSeconds = 30;
        public boolean isDhcp = false;
        public int refreshMinutes = 4320;
        public boolean isSecure = false;
        public int errorCode = 0;
        public String hostname = "";
        public int updateProgress = 0;
        public boolean isUpdating = false;
        public boolean isDemo = false;
        public boolean hasAdmin = false;
        public int displayMode = 0;
        public String domain = "";
        public int protocolVersion = 2;
        public String workgroup = "";
        public ArrayList<BackupFolderInfo> shareList = new ArrayList<>();
        public int timeoutSeconds = 30;
        public boolean isLocked = false;
        public int cacheMinutes = 4320;
        public boolean useProxy = false;
        public boolean notifyEnabled = true;
        public boolean isLoggedIn = false;
        public boolean isConnected = false;
        public boolean autoConnect = false;
        public boolean useSsl = false;
        public String gateway = "";
        public String subnetMask = "";
        public String ipAddress = "";
        public String macAddress = "";
        public String userName = "";
        public String password = "";
        public int connectCount = 0;
        /**
         * retryCount, batteryLevel and deviceNumber start at -1, unlike the 0 or empty defaults
         * used elsewhere in this class.
         */
        public int retryCount = -1;
        public double batteryLevel = -1.0;
        public String deviceName = "";
        public int deviceNumber = -1;
        /**
         * serverName and firmwareVersion have no initializer, so unlike the other strings they
         * start as null.
         */
        public String serverName;
        public String firmwareVersion;
        public boolean isMediaEnabled = false;
    }
}
