/*
 * Writes one NAS's web access settings to an XML file laid out as a <map> of typed, named entries.
 * saveToFile copies the fields of NasSettingsReader.WebAccessSettings into a PrefObject tree under
 * fixed keys, nesting the share and mount folder lists as object entries. writeItems then
 * serializes that tree recursively. Entries are written in the order they were added, so the order
 * of the add calls is the order in the file. Write errors are logged rather than thrown.
 */
package nas.settings;

import android.util.Log;
import android.util.Xml;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.xmlpull.v1.XmlSerializer;

public class NasPrefXmlWriter extends PreferencesAccessor {
    /**
     * Builds the whole entry tree first and only then opens and writes the file at path.
     */
    public static void saveToFile(String path, NasSettingsReader.WebAccessSettings setting) {
        Log.d("DefinePrefAccessor", "Save:" + path);
        PrefObject rootVec = new PrefObject();
        rootVec.addInt("NasNo", setting.deviceNumber);
        rootVec.addString("RegisteredDate", setting.deviceName);
        rootVec.addInt("Index", setting.retryCount);
        // Added straight into entries rather than through an add helper; it lands between Index
        // and BackupStatus in the output because position follows insertion order.
        PrefEntry version = new PrefEntry(-1, Double.valueOf(2.0d), "xml_version", "string");
        rootVec.entries.add(version);
        rootVec.addInt("BackupStatus", setting.connectCount);
        rootVec.addString("Backup", setting.password);
        rootVec.addString("BackupFileId", setting.userName);
        rootVec.addString("BackupServiceId", setting.macAddress);
        rootVec.addString("BackupServiceName", setting.ipAddress);
        rootVec.addString("BackupDeviceId", setting.subnetMask);
        rootVec.addString("BackupDeviceName", setting.gateway);
        rootVec.addBoolean("backup_photo", setting.useSsl);
        rootVec.addBoolean("backup_photo_auto", setting.autoConnect);
        rootVec.addBoolean("backup_movie", setting.isConnected);
        rootVec.addBoolean("backup_music", setting.isLoggedIn);
        rootVec.addBoolean("backup_other", setting.notifyEnabled);
        rootVec.addBoolean("backup_auto", setting.useProxy);
        rootVec.addInt("backup_interval", setting.cacheMinutes);
        rootVec.addBoolean("backup_wifi", setting.isLocked);
        rootVec.addInt("backup_wifi_time", setting.timeoutSeconds);
        // Holds one nested object per share; it stays empty when shareList is null, and the list
        // element is then still written with no children.
        PrefObject targetVec = new PrefObject();
        if (setting.shareList != null) {
            int i = 0;
            // Each share becomes its own PrefObject of eight fields, added under the same key
            // "TargetBackupFolderInfo" and told apart by index i, so the third share carries index
            // 2.
            while (setting.shareList.size() > i) {
                PrefObject backupPathVec = new PrefObject();
                backupPathVec.addString("TargetBackupFolderPath", setting.shareList.get(i).folderPath);
                backupPathVec.addString("TargetBackupFolderName", setting.shareList.get(i).folderName);
                backupPathVec.addInt("TargetBackupFolderType", setting.shareList.get(i).folderType);
                backupPathVec.addString("TargetBackupFolderFileID", setting.shareList.get(i).folderFileId);
                backupPathVec.addString("TargetBackupFolderServiceID", setting.shareList.get(i).folderServiceId);
                backupPathVec.addString("TargetBackupFolderServiceName", setting.shareList.get(i).folderServiceName);
                backupPathVec.addString("TargetBackupFolderDeviceID", setting.shareList.get(i).folderDeviceId);
                backupPathVec.addString("TargetBackupFolderDeviceName", setting.shareList.get(i).folderDeviceName);
                targetVec.addObject(i, "TargetBackupFolderInfo", backupPathVec);
                i++;
            }
        }
        // The list container is added with index 0, and writeItems writes it as <object
        // name="TargetBackupFolderList" index="0"> wrapping the share objects.
        rootVec.addObject(0, "TargetBackupFolderList", targetVec);
        rootVec.addString("Restore", setting.workgroup);
        rootVec.addInt("BackupNetwork", setting.protocolVersion);
        rootVec.addString("BackupEssid", setting.domain);
        rootVec.addInt("BackupFileSize", setting.displayMode);
        rootVec.addBoolean("BackupRoming", setting.hasAdmin);
        rootVec.addBoolean("BackupBattery", setting.isDemo);
        rootVec.addBoolean("BackupMobileRun", setting.isUpdating);
        rootVec.addInt("SyncStatus", setting.updateProgress);
        rootVec.addString("Sync", setting.hostname);
        rootVec.addInt("sync_direction", setting.errorCode);
        rootVec.addBoolean("sync_auto", setting.isSecure);
        rootVec.addInt("sync_interval", setting.refreshMinutes);
        rootVec.addBoolean("sync_wifi", setting.isDhcp);
        rootVec.addInt("sync_wifi_time", setting.pollSeconds);
        // Same layout as the share list, built from mountList with the TargetSync keys.
        PrefObject targetVec2 = new PrefObject();
        if (setting.mountList != null) {
            int i2 = 0;
            while (setting.mountList.size() > i2) {
                PrefObject syncPathVec = new PrefObject();
                syncPathVec.addString("TargetSyncFolderPath", setting.mountList.get(i2).folderPath);
                syncPathVec.addString("TargetSyncFolderName", setting.mountList.get(i2).folderName);
                syncPathVec.addInt("TargetSyncFolderType", setting.mountList.get(i2).folderType);
                syncPathVec.addString("TargetSyncFolderFileID", setting.mountList.get(i2).folderFileId);
                syncPathVec.addString("TargetSyncFolderServiceID", setting.mountList.get(i2).folderServiceId);
                syncPathVec.addString("TargetSyncFolderServiceName", setting.mountList.get(i2).folderServiceName);
                syncPathVec.addString("TargetSyncFolderDeviceID", setting.mountList.get(i2).folderDeviceId);
                syncPathVec.addString("TargetSyncFolderDeviceName", setting.mountList.get(i2).folderDeviceName);
                // Mount entries are numbered from 0 by i2, just as the share entries are numbered
                // by i.
                targetVec2.addObject(i2, "TargetSyncFolderInfo", syncPathVec);
                i2++;
            }
        }
        rootVec.addObject(0, "TargetSyncFolderList", targetVec2);
        rootVec.addInt("SyncNetwork", setting.ipSettingFlags);
        rootVec.addString("SyncEssid", setting.language);
        rootVec.addInt("SyncFileSize", setting.sortOrder);
        rootVec.addBoolean("SyncRoming", setting.isAdminUser);
        rootVec.addBoolean("SyncBattery", setting.isMediaEnabled);
        rootVec.addBoolean("SyncMobileRun", setting.isWol);
        rootVec.addBoolean("result", setting.isVisible);
        rootVec.addString("before_backup", setting.note);
        rootVec.addString("after_backup", setting.description);
        rootVec.addString("before_sync", setting.region);
        rootVec.addString("after_sync", setting.timezone);
        rootVec.addString("NAS_PREF_TAG_BACKUP_EXC_FLAG_NAME", setting.serverName);
        rootVec.addString("NAS_PREF_TAG_SYNC_EXC_FLAG_NAME", setting.firmwareVersion);
        rootVec.addBoolean("NAS_PREF_TAG_BACKUP_INIT", setting.isRemote);
        rootVec.addBoolean("NAS_PREF_TAG_SYNC_INIT", setting.isEnabled);
        rootVec.addString("Name", setting.name);
        rootVec.addString("NasName", setting.nasName);
        rootVec.addInt("Icon", setting.icon);
        rootVec.addString("IconName", setting.iconName);
        rootVec.addString("login", setting.login);
        rootVec.addString("password", setting.password2);
        rootVec.addBoolean("login_flg", setting.loginEnabled);
        rootVec.addBoolean("password_flg", setting.passwordEnabled);
        rootVec.addBoolean("autologin_flg", setting.autoLoginEnabled);
        rootVec.addString("Nas_Share_Name", setting.shareName);
        rootVec.addBoolean("DnsCheck", setting.dnsCheckEnabled);
        rootVec.addString("DnsName", setting.dnsName);
        // FileOutputStream truncates any existing file at path before the new content is written.
        XmlSerializer serializer = Xml.newSerializer();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            serializer.setOutput(fos, "utf-8");
            // Passing true writes the XML declaration with standalone="yes".
            serializer.startDocument("utf-8", true);
            // These text("\n") calls only add line breaks so each entry lands on its own line;
            // readers of the XML see them as whitespace text.
            serializer.text("\n");
            serializer.startTag("", "map");
            serializer.text("\n");
            writeItems(serializer, rootVec);
            serializer.endTag("", "map");
            serializer.text("\n");
            serializer.endDocument();
            // Flushing pushes buffered serializer output into the stream before the finally block
            // closes it.
            serializer.flush();
        } catch (IllegalArgumentException e2) {
            // Each failure is logged with its exception type and not rethrown, so saveToFile
            // returns normally either way.
            Log.e("DefinePrefAccessor", "savePrefFile : IllegalArgumentException", e2);
        } catch (IllegalStateException e3) {
            Log.e("DefinePrefAccessor", "savePrefFile : IllegalStateException", e3);
        } catch (IOException e) {
            Log.e("DefinePrefAccessor", "savePrefFile : IOException", e);
        } finally {
            // Closing runs on success and on failure; fos is null only if the file could not be
            // opened.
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
     * Writes each entry of rootVec as one element followed by a newline and recurses into nested
     * objects, so a tree of any depth becomes nested elements.
     */
    public static void writeItems(XmlSerializer serializer, PrefObject rootVec) throws IOException {
        Iterator<PrefEntry> iter = rootVec.entries.iterator();
        while (iter.hasNext()) {
            PrefEntry item = iter.next();
            String name = item.type;
            String key = item.name;
            Log.v("DefinePrefAccessor", "item.tabname = " + name + " item.name = " + key);
            // Entries with a null value produce no element at all.
            if (item.value != null) {
                Object value = item.value;
                String tabname = item.type;
                // Object entries become <object name=... index=...> wrapping their children, and
                // this is the only place the index is written.
                if (tabname.equals("object")) {
                    serializer.startTag("", tabname);
                    serializer.attribute("", "name", key);
                    serializer.attribute("", "index", String.valueOf(item.index));
                    serializer.text("\n");
                    try {
                        // If the value is not a PrefObject, the cast failure is logged and the
                        // object element is still closed, empty.
                        PrefObject targetVec2 = (PrefObject) value;
                        writeItems(serializer, targetVec2);
                    } catch (ClassCastException e) {
                        Log.e("DefinePrefAccessor", "xmlItemParamWriter : ClassCastException", e);
                    }
                } else {
                    // The element is named after the entry type. Booleans go into a value
                    // attribute with no text, while any other type writes its value as element
                    // text, e.g. type "string", name "Sync" and value "nas1" give <string
                    // name="Sync">nas1</string>.
                    boolean boolvalue = tabname.equals("boolean");
                    serializer.startTag("", tabname);
                    serializer.attribute("", "name", key);
                    if (boolvalue) {
                        serializer.attribute("", "value", String.valueOf(value));
                    } else {
                        serializer.text(String.valueOf(value));
                    }
                }
                // Closes whichever element was opened, object or value, then adds the newline that
                // separates entries.
                serializer.endTag("", tabname);
                serializer.text("\n");
            }
        }
    }
}
