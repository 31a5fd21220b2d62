package nas.settings;

import android.util.Log;
import android.util.Xml;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.xmlpull.v1.XmlSerializer;

/**
 * Serializes NasSettings into the nested PrefObject tree and writes it as an XML file with a "map"
 * root, one child element per entry in insertion order.
 */
public class NasPrefXmlWriter extends PreferencesAccessor {
    public static void saveToFile(String path, NasSettingsReader.NasSettings setting) {
        Log.d("DefinePrefAccessor", "Save:" + path);
        PrefObject rootVec = new PrefObject();
        rootVec.addInt("NasNo", setting.nasNo);
        rootVec.addString("RegisteredDate", setting.registeredDate);
        rootVec.addInt("Index", setting.index);
        // Added directly rather than through a helper so the entry carries index -1 and type
        // "string"; its value 2.0 is written as element text, so the file holds "2.0".
        PrefEntry version = new PrefEntry(-1, Double.valueOf(2.0d), "xml_version", "string");
        rootVec.entries.add(version);
        rootVec.addInt("BackupStatus", setting.backupStatus);
        rootVec.addString("Backup", setting.backup);
        rootVec.addString("BackupFileId", setting.backupFileId);
        rootVec.addString("BackupServiceId", setting.backupServiceId);
        rootVec.addString("BackupServiceName", setting.backupServiceName);
        rootVec.addString("BackupDeviceId", setting.backupDeviceId);
        rootVec.addString("BackupDeviceName", setting.backupDeviceName);
        rootVec.addBoolean("backup_photo", setting.backupPhoto);
        rootVec.addBoolean("backup_photo_auto", setting.backupPhotoAuto);
        rootVec.addBoolean("backup_movie", setting.backupMovie);
        rootVec.addBoolean("backup_music", setting.backupMusic);
        rootVec.addBoolean("backup_other", setting.backupOther);
        rootVec.addBoolean("backup_auto", setting.backupAuto);
        rootVec.addInt("backup_interval", setting.backupInterval);
        rootVec.addBoolean("backup_wifi", setting.backupWifi);
        rootVec.addInt("backup_wifi_time", setting.backupWifiTime);
        PrefObject targetVec = new PrefObject();
        // A null folder list still yields an empty TargetBackupFolderList object, so readers
        // always find the element.
        if (setting.backupFolders != null) {
            int i = 0;
            while (setting.backupFolders.size() > i) {
                PrefObject backupPathVec = new PrefObject();
                backupPathVec.addString("TargetBackupFolderPath", setting.backupFolders.get(i).folderPath);
                backupPathVec.addString("TargetBackupFolderName", setting.backupFolders.get(i).folderName);
                backupPathVec.addInt("TargetBackupFolderType", setting.backupFolders.get(i).folderType);
                backupPathVec.addString("TargetBackupFolderFileID", setting.backupFolders.get(i).folderFileId);
                backupPathVec.addString("TargetBackupFolderServiceID", setting.backupFolders.get(i).folderServiceId);
                backupPathVec.addString("TargetBackupFolderServiceName", setting.backupFolders.get(i).folderServiceName);
                backupPathVec.addString("TargetBackupFolderDeviceID", setting.backupFolders.get(i).folderDeviceId);
                backupPathVec.addString("TargetBackupFolderDeviceName", setting.backupFolders.get(i).folderDeviceName);
                // Each folder entry carries its list position as the index attribute, so a list of
                // three folders is written with index 0, 1 and 2.
                targetVec.addObject(i, "TargetBackupFolderInfo", backupPathVec);
                i++;
            }
        }
        // The list object itself always gets index 0, independent of how many folders it holds.
        rootVec.addObject(0, "TargetBackupFolderList", targetVec);
        rootVec.addString("Restore", setting.restore);
        rootVec.addInt("BackupNetwork", setting.backupNetwork);
        rootVec.addString("BackupEssid", setting.backupEssid);
        rootVec.addInt("BackupFileSize", setting.backupFileSize);
        rootVec.addBoolean("BackupRoming", setting.backupRoaming);
        rootVec.addBoolean("BackupBattery", setting.backupBattery);
        rootVec.addBoolean("BackupMobileRun", setting.backupMobileRun);
        rootVec.addInt("SyncStatus", setting.syncStatus);
        rootVec.addString("Sync", setting.sync);
        rootVec.addInt("sync_direction", setting.syncDirection);
        rootVec.addBoolean("sync_auto", setting.syncAuto);
        rootVec.addInt("sync_interval", setting.syncInterval);
        rootVec.addBoolean("sync_wifi", setting.syncWifi);
        rootVec.addInt("sync_wifi_time", setting.syncWifiTime);
        PrefObject targetVec2 = new PrefObject();
        if (setting.syncFolders != null) {
            int i2 = 0;
            while (setting.syncFolders.size() > i2) {
                PrefObject syncPathVec = new PrefObject();
                syncPathVec.addString("TargetSyncFolderPath", setting.syncFolders.get(i2).folderPath);
                syncPathVec.addString("TargetSyncFolderName", setting.syncFolders.get(i2).folderName);
                syncPathVec.addInt("TargetSyncFolderType", setting.syncFolders.get(i2).folderType);
                syncPathVec.addString("TargetSyncFolderFileID", setting.syncFolders.get(i2).folderFileId);
                syncPathVec.addString("TargetSyncFolderServiceID", setting.syncFolders.get(i2).folderServiceId);
                syncPathVec.addString("TargetSyncFolderServiceName", setting.syncFolders.get(i2).folderServiceName);
                syncPathVec.addString("TargetSyncFolderDeviceID", setting.syncFolders.get(i2).folderDeviceId);
                syncPathVec.addString("TargetSyncFolderDeviceName", setting.syncFolders.get(i2).folderDeviceName);
                targetVec2.addObject(i2, "TargetSyncFolderInfo", syncPathVec);
                i2++;
            }
        }
        // The sync list mirrors the backup list: same per-folder fields with the TargetSync
        // prefix, and an empty object when syncFolders is null.
        rootVec.addObject(0, "TargetSyncFolderList", targetVec2);
        rootVec.addInt("SyncNetwork", setting.syncNetwork);
        rootVec.addString("SyncEssid", setting.syncEssid);
        rootVec.addInt("SyncFileSize", setting.syncFileSize);
        rootVec.addBoolean("SyncRoming", setting.syncRoaming);
        rootVec.addBoolean("SyncBattery", setting.syncBattery);
        rootVec.addBoolean("SyncMobileRun", setting.syncMobileRun);
        rootVec.addBoolean("result", setting.result);
        rootVec.addString("before_backup", setting.beforeBackup);
        rootVec.addString("after_backup", setting.afterBackup);
        rootVec.addString("before_sync", setting.beforeSync);
        rootVec.addString("after_sync", setting.afterSync);
        rootVec.addString("NAS_PREF_TAG_BACKUP_EXC_FLAG_NAME", setting.backupExcFlagName);
        rootVec.addString("NAS_PREF_TAG_SYNC_EXC_FLAG_NAME", setting.syncExcFlagName);
        rootVec.addBoolean("NAS_PREF_TAG_BACKUP_INIT", setting.backupInit);
        rootVec.addBoolean("NAS_PREF_TAG_SYNC_INIT", setting.syncInit);
        rootVec.addString("Name", setting.name);
        rootVec.addString("NasName", setting.nasName);
        rootVec.addInt("Icon", setting.icon);
        rootVec.addString("IconName", setting.iconName);
        rootVec.addString("login", setting.login);
        // The value is written under the key "password" as plain element text.
        rootVec.addString("password", setting.password2);
        rootVec.addBoolean("login_flg", setting.loginEnabled);
        rootVec.addBoolean("password_flg", setting.passwordEnabled);
        rootVec.addBoolean("autologin_flg", setting.autoLoginEnabled);
        rootVec.addString("Nas_Share_Name", setting.shareName);
        rootVec.addBoolean("DnsCheck", setting.dnsCheckEnabled);
        rootVec.addString("DnsName", setting.dnsName);
        XmlSerializer serializer = Xml.newSerializer();
        FileOutputStream fos = null;
        try {
            // Opening the stream truncates any existing file at path, so a failure after this
            // point leaves a partial or empty file behind.
            fos = new FileOutputStream(path);
            serializer.setOutput(fos, "utf-8");
            serializer.startDocument("utf-8", true);
            // Newlines are emitted as text nodes because the serializer is not set to indent.
            serializer.text("\n");
            serializer.startTag("", "map");
            serializer.text("\n");
            writeItems(serializer, rootVec);
            serializer.endTag("", "map");
            serializer.text("\n");
            serializer.endDocument();
            serializer.flush();
        } catch (IllegalArgumentException e2) {
            Log.e("DefinePrefAccessor", "savePrefFile : IllegalArgumentException", e2);
        } catch (IllegalStateException e3) {
            Log.e("DefinePrefAccessor", "savePrefFile : IllegalStateException", e3);
        } catch (IOException e) {
            Log.e("DefinePrefAccessor", "savePrefFile : IOException", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException exception) {
                    Log.e("DefinePrefAccessor", "close : IOException", exception);
                }
            }
        }
    }

    /**
     * Writes each entry of the object as one element named after its type. Entries whose value is
     * null are skipped entirely, with no element emitted. Recurses for nested "object" entries.
     */
    public static void writeItems(XmlSerializer serializer, PrefObject rootVec) throws IOException {
        Iterator<PrefEntry> iter = rootVec.entries.iterator();
        while (iter.hasNext()) {
            PrefEntry item = iter.next();
            String name = item.type;
            String key = item.key;
            Log.v("DefinePrefAccessor", "item.tabname = " + name + " item.name = " + key);
            if (item.value != null) {
                Object value = item.value;
                String tabname = item.type;
                // Nested objects carry name and index attributes and their children inline; the
                // end tag is written after the recursive call returns.
                if (tabname.equals("object")) {
                    serializer.startTag("", tabname);
                    serializer.attribute("", "name", key);
                    serializer.attribute("", "index", String.valueOf(item.index));
                    serializer.text("\n");
                    try {
                        PrefObject targetVec2 = (PrefObject) value;
                        writeItems(serializer, targetVec2);
                    } catch (ClassCastException e) {
                        Log.e("DefinePrefAccessor", "xmlItemParamWriter : ClassCastException", e);
                    }
                } else {
                    boolean boolvalue = tabname.equals("boolean");
                    serializer.startTag("", tabname);
                    serializer.attribute("", "name", key);
                    // Booleans go into a value attribute; every other type is written as element
                    // text via String.valueOf.
                    if (boolvalue) {
                        serializer.attribute("", "value", String.valueOf(value));
                    } else {
                        serializer.text(String.valueOf(value));
                    }
                }
                serializer.endTag("", tabname);
                serializer.text("\n");
            }
        }
    }
}
