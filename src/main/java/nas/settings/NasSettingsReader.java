/*
 * Builds a WebAccessSettings from one XML preference file: loadSettings has PreferencesAccessor
 * parse the file into a tree of named entries, then copies each known key into a matching field.
 * Every lookup passes the field's current value as its default, so a key absent from the file
 * leaves the initial value in place. Two nested object lists become BackupFolderInfo lists, one
 * for backup folders and one for sync folders. getPrefFilePath gives a per-device path built from
 * the MAC address.
 */
package nas.settings;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;

import app.dialog.NasSettings;

public final class NasSettingsReader extends NasSettingsHolder {
    public static WebAccessSettings loadSettings(String str) {
        // A missing file yields null rather than a settings object of defaults. A file that exists
        // but fails to parse still yields defaults, because loadPrefFile returns whatever it read.
        if (!new File(str).exists()) {
            return null;
        }
        WebAccessSettings settings = new WebAccessSettings();
        PreferencesAccessor.PrefObject prefs = PreferencesAccessor.loadPrefFile(str);
        // Each getter returns the first entry with the given name, so when a key is repeated in
        // the file only its first occurrence is used.
        settings.deviceNumber = prefs.getInt("NasNo", settings.deviceNumber);
        settings.deviceName = prefs.getString("RegisteredDate", settings.deviceName);
        settings.retryCount = prefs.getInt("Index", settings.retryCount);
        // The version is stored as a double; fall back to parsing its text form
        double xmlVersion = settings.batteryLevel;
        // Only the first entry named xml_version is used; the break ends the scan once it is
        // found, whether or not its value converts.
        int i = 0;
        while (true) {
            if (prefs.entries.size() <= i) {
                break;
            }
            if ("xml_version".equals(((PreferencesAccessor.PrefEntry) prefs.entries.get(i)).name)) {
                try {
                    // Entries parsed from XML text arrive as String, so this cast fails for them
                    // and the text path below applies: "1.5" gives 1.5, while unparsable text
                    // leaves the prior batteryLevel.
                    xmlVersion = ((Double) ((PreferencesAccessor.PrefEntry) prefs.entries.get(i)).value).doubleValue();
                } catch (ClassCastException e) {
                    try {
                        xmlVersion = Double.valueOf(((PreferencesAccessor.PrefEntry) prefs.entries.get(i)).value.toString()).doubleValue();
                    } catch (Exception ignored) {
                    }
                }
                break;
            } else {
                i++;
            }
        }
        settings.batteryLevel = xmlVersion;
        settings.connectCount = prefs.getInt("BackupStatus", settings.connectCount);
        settings.password = prefs.getString("Backup", settings.password);
        settings.userName = prefs.getString("BackupFileId", settings.userName);
        settings.macAddress = prefs.getString("BackupServiceId", settings.macAddress);
        settings.ipAddress = prefs.getString("BackupServiceName", settings.ipAddress);
        settings.subnetMask = prefs.getString("BackupDeviceId", settings.subnetMask);
        settings.gateway = prefs.getString("BackupDeviceName", settings.gateway);
        settings.useSsl = prefs.getBoolean("backup_photo", settings.useSsl);
        settings.autoConnect = prefs.getBoolean("backup_photo_auto", settings.autoConnect);
        settings.isConnected = prefs.getBoolean("backup_movie", settings.isConnected);
        settings.isLoggedIn = prefs.getBoolean("backup_music", settings.isLoggedIn);
        settings.notifyEnabled = prefs.getBoolean("backup_other", settings.notifyEnabled);
        settings.useProxy = prefs.getBoolean("backup_auto", settings.useProxy);
        settings.cacheMinutes = prefs.getInt("backup_interval", settings.cacheMinutes);
        settings.isLocked = prefs.getBoolean("backup_wifi", settings.isLocked);
        settings.timeoutSeconds = prefs.getInt("backup_wifi_time", settings.timeoutSeconds);
        ArrayList<BackupFolderInfo> backupFolders = new ArrayList<>();
        // The list is the object entry named TargetBackupFolderList with index 0; if there is
        // none, the empty default makes the loop below run zero times and shareList ends up empty.
        PreferencesAccessor.PrefObject backupFolderList = prefs.getObject(0, "TargetBackupFolderList", new PreferencesAccessor.PrefObject());
        int j = 0;
        // The loop count is the list's entry count, and child j is looked up by name and index j.
        // With children indexed 0 and 1, two folders result; if an index is absent, a folder of
        // empty strings and type -1 is still added in its place.
        while (backupFolderList.entries.size() > j) {
            PreferencesAccessor.PrefObject folderInfo = backupFolderList.getObject(j, "TargetBackupFolderInfo", new PreferencesAccessor.PrefObject());
            // Arguments follow the order path, name, type, file ID, service ID, service name,
            // device ID, device name; missing strings become "" and a missing type becomes -1.
            backupFolders.add(new BackupFolderInfo(folderInfo.getString("TargetBackupFolderPath", ""), folderInfo.getString("TargetBackupFolderName", ""), folderInfo.getInt("TargetBackupFolderType", -1), folderInfo.getString("TargetBackupFolderFileID", ""), folderInfo.getString("TargetBackupFolderServiceID", ""), folderInfo.getString("TargetBackupFolderServiceName", ""), folderInfo.getString("TargetBackupFolderDeviceID", ""), folderInfo.getString("TargetBackupFolderDeviceName", "")));
            j++;
        }
        settings.shareList = backupFolders;
        settings.workgroup = prefs.getString("Restore", settings.workgroup);
        settings.protocolVersion = prefs.getInt("BackupNetwork", settings.protocolVersion);
        settings.domain = prefs.getString("BackupEssid", settings.domain);
        settings.displayMode = prefs.getInt("BackupFileSize", settings.displayMode);
        settings.hasAdmin = prefs.getBoolean("BackupRoming", settings.hasAdmin);
        settings.isDemo = prefs.getBoolean("BackupBattery", settings.isDemo);
        settings.isUpdating = prefs.getBoolean("BackupMobileRun", settings.isUpdating);
        settings.updateProgress = prefs.getInt("SyncStatus", settings.updateProgress);
        settings.hostname = prefs.getString("Sync", settings.hostname);
        settings.errorCode = prefs.getInt("sync_direction", settings.errorCode);
        settings.isSecure = prefs.getBoolean("sync_auto", settings.isSecure);
        settings.refreshMinutes = prefs.getInt("sync_interval", settings.refreshMinutes);
        settings.isDhcp = prefs.getBoolean("sync_wifi", settings.isDhcp);
        settings.pollSeconds = prefs.getInt("sync_wifi_time", settings.pollSeconds);
        ArrayList<BackupFolderInfo> syncFolders = new ArrayList<>();
        // Sync folders use the same layout and fallbacks as the backup folders above, with
        // TargetSync key names, and end up in mountList.
        PreferencesAccessor.PrefObject syncFolderList = prefs.getObject(0, "TargetSyncFolderList", new PreferencesAccessor.PrefObject());
        int k = 0;
        while (syncFolderList.entries.size() > k) {
            PreferencesAccessor.PrefObject syncFolderInfo = syncFolderList.getObject(k, "TargetSyncFolderInfo", new PreferencesAccessor.PrefObject());
            syncFolders.add(new BackupFolderInfo(syncFolderInfo.getString("TargetSyncFolderPath", ""), syncFolderInfo.getString("TargetSyncFolderName", ""), syncFolderInfo.getInt("TargetSyncFolderType", -1), syncFolderInfo.getString("TargetSyncFolderFileID", ""), syncFolderInfo.getString("TargetSyncFolderServiceID", ""), syncFolderInfo.getString("TargetSyncFolderServiceName", ""), syncFolderInfo.getString("TargetSyncFolderDeviceID", ""), syncFolderInfo.getString("TargetSyncFolderDeviceName", "")));
            k++;
        }
        settings.mountList = syncFolders;
        settings.ipSettingFlags = prefs.getInt("SyncNetwork", settings.ipSettingFlags);
        settings.language = prefs.getString("SyncEssid", settings.language);
        settings.sortOrder = prefs.getInt("SyncFileSize", settings.sortOrder);
        settings.isAdminUser = prefs.getBoolean("SyncRoming", settings.isAdminUser);
        settings.isMediaEnabled = prefs.getBoolean("SyncBattery", settings.isMediaEnabled);
        settings.isWol = prefs.getBoolean("SyncMobileRun", settings.isWol);
        settings.isVisible = prefs.getBoolean("result", settings.isVisible);
        settings.note = prefs.getString("before_backup", settings.note);
        settings.description = prefs.getString("after_backup", settings.description);
        settings.region = prefs.getString("before_sync", settings.region);
        settings.timezone = prefs.getString("after_sync", settings.timezone);
        settings.serverName = prefs.getString("NAS_PREF_TAG_BACKUP_EXC_FLAG_NAME", settings.serverName);
        settings.firmwareVersion = prefs.getString("NAS_PREF_TAG_SYNC_EXC_FLAG_NAME", settings.firmwareVersion);
        settings.isRemote = prefs.getBoolean("NAS_PREF_TAG_BACKUP_INIT", settings.isRemote);
        settings.isEnabled = prefs.getBoolean("NAS_PREF_TAG_SYNC_INIT", settings.isEnabled);
        // The keys from here on fill the fields that WebAccessSettings adds to the inherited
        // settings.
        settings.name = prefs.getString("Name", settings.name);
        settings.nasName = prefs.getString("NasName", settings.nasName);
        settings.icon = prefs.getInt("Icon", settings.icon);
        settings.iconName = prefs.getString("IconName", settings.iconName);
        settings.login = prefs.getString("login", settings.login);
        settings.password2 = prefs.getString("password", settings.password2);
        settings.loginEnabled = prefs.getBoolean("login_flg", settings.loginEnabled);
        settings.passwordEnabled = prefs.getBoolean("password_flg", settings.passwordEnabled);
        settings.autoLoginEnabled = prefs.getBoolean("autologin_flg", settings.autoLoginEnabled);
        settings.shareName = prefs.getString("Nas_Share_Name", settings.shareName);
        settings.dnsCheckEnabled = prefs.getBoolean("DnsCheck", settings.dnsCheckEnabled);
        settings.dnsName = prefs.getString("DnsName", settings.dnsName);
        // A new settings object is built on every call; nothing is cached between loads.
        return settings;
    }

    /**
     * Colons are stripped from the MAC address before it goes into the file name. A value of
     * "a:b:c" gives the file webaccess_preferenceabc.xml.
     */
    public static String getPrefFilePath(Activity activity, NasSettings nasSettings) {
        // The directory part already ends with a slash, so the file name is appended directly,
        // placing the file in the prefs folder beside the app's temp directory.
        return PreferencesAccessor.getPrefsDirectory(activity) + "webaccess_preference" + nasSettings.macAddress.replaceAll(":", "") + ".xml";
    }

    /**
     * Extends the inherited settings with login, naming, icon, share and DNS fields; the initial
     * values below are the defaults loadSettings keeps when the file lacks the matching key.
     */
    public static final class WebAccessSettings extends NasSettingsHolder.Settings {
        public String name = "";
        public String nasName = "";
        public int icon = 0;
        public String iconName = "";
        public String login = "";
        /**
         * Filled from the file key "password".
         */
        public String password2 = "";
        public boolean loginEnabled = false;
        public boolean passwordEnabled = false;
        public boolean autoLoginEnabled = false;
        public String shareName = "";
        public boolean dnsCheckEnabled = false;
        public String dnsName = "";
    }
}
