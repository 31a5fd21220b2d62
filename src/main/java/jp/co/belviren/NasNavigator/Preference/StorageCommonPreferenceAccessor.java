/*
 * Holds one NAS's backup and sync settings as public fields of an abstract nested class, and
 * converts them to and from a tree of PreferencesAccessor.Preference nodes keyed by fixed tag
 * strings. The constructor fills defaults first. fromPreference then passes each field's current
 * value to every get, so an object read from a stored tree keeps those defaults for tags the tree
 * lacks. toPreference writes the same tags back, and nests the backup and sync target-folder lists
 * as child nodes with one indexed entry per folder. The outer class adds a static loader that
 * hands off to NasPreferenceAccessor, and a static setter that copies backup options into an
 * existing settings object and logs them.
 */
package jp.co.belviren.NasNavigator.Preference;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds no state of its own; all settings live in the StorageCommonPreference instances that its
 * static methods receive or return.
 */
public class StorageCommonPreferenceAccessor extends DefinePreferenceAccessor {
	/**
	 * Log tag used only by setBackupSettings below.
	 */
	private static String TAG = "StorageCommonPreferenceAccessor";

	/**
	 * Abstract, so only concrete subclasses are instantiated. Each instance is a plain mutable
	 * holder whose fields are read and written directly by callers and by the two conversion
	 * methods below.
	 */
	public static abstract class StorageCommonPreference implements TransDefinePreference {
		public File mFile = null;

		public int mNasNo = -1; //NASの個別情報（バックアップ・同期などで可変の情報以外の、NASを登録した時点から固定の情報）
		public String mRegisteredDate = "";

		/**
		 * Receives the xml_version stored in a tree when fromPreference runs, and stays -1.0 on a
		 * new object. toPreference never writes this field back; it writes XML_VERSION_NUMBER
		 * instead.
		 */
		public double mVersion = -1.0;
		/**
		 * Persisted under the Index tag and restored by fromPreference; -1 on an object that has
		 * not yet been filled from a tree.
		 */
		public int mIndex = -1;

		//------------------------------------------
		// バックアップに関する情報
		//------------------------------------------
		//--↓↓↓現在使用中────────────────────────────────────
		public int mBackupStatus; //0:off, 1:on, 2:interrupt, 3:error

		public String mBackupFolder; //※★ 暫定版　コンピュータ上のバックアップ対象フォルダ(後で削除)
		public String mBackupFolderFileId; //BackupFolderパスそのもののFileID
		public String mBackupFolderServiceId;
		public String mBackupFolderServiceName;
		public String mBackupFolderDeviceId;
		public String mBackupFolderDeviceName;

		public boolean mBackupPhoto;
		public boolean mBackupPhotoAuto;
		public boolean mBackupMovie;
		public boolean mBackupMusic;
		public boolean mBackupOther;
		public boolean mBackupAuto;
		/**
		 * In minutes. The constructor's default of 24 * 60 * 3 works out to 4320 minutes, which is
		 * the three days its comment states.
		 */
		public int mBackupInterval;
		public boolean mBackupWifi;
		/**
		 * In minutes, matching the constructor's default of 30, which is commented as 30 minutes.
		 */
		public int mBackupWifiTime;
		/**
		 * fromPreference swaps in a freshly built list on every read, and setBackupSettings swaps
		 * in the caller's list. toPreference accepts null here and then writes an empty list node.
		 */
		public ArrayList<FolderInfo> mBackupTargetFolderList; //PC上のバックアップ対象フォルダ

		public String mRestoreFolder;//リストアフォルダ情報
		public int mBackupNetwork; //0:Wi-Fi, 1:3G, 2:Both
		public String mBackupEssid; //接続対象のWi-Fiのssid
		public int mBackupFileSize; //アップロード対象とするファイルサイズ(MB)
		public boolean mBackupRoming; //バックアップ自動実行時のローミング設定
		public boolean mBackupPowerConnectOnly; //バックアップ自動実行時の充電中設定
		public boolean mBackupMobileRun; //モバイルアプリでのバックアップ起動

		//--↓↓↓現在使用中────────────────────────────────────
		public int mSyncStatus; //0:off, 1:on, 2:interrupt, 3:error
		public String mSyncFolder; //コンピュータ上の同期対象フォルダ
		public int mSyncDirection; //同期の方向、0：コンピュータ←NAS,1：コンピュータ→NAS,2：コンピュータ←→NAS
		public boolean mSyncAuto;
		public int mSyncInterval;
		public boolean mSyncWifi;
		public int mSyncWifiTime;
		public ArrayList<FolderInfo> mSyncTargetFolderList; //PC上の同期対象フォルダ一覧

		public int mSyncNetwork; //0:Wi-Fi, 1:3G, 2:Both
		public String mSyncEssid; //接続対象のWi-Fiのssid
		public int mSyncFileSize; //同期対象とするファイルサイズ(MB)
		public boolean mSyncRoming; //同期自動実行時のローミング設定
		public boolean mSyncPowerConnectOnly; //同期自動実行時の充電中設定
		public boolean mSyncMobileRun; //モバイルアプリでの同期起動

		//--↓↓↓現在使用中────────────────────────────────────
		public boolean mResult;

		//--↓↓↓TO BE DELETE───────────────────────────────────
		public String mBeforeBackup; //実行前スクリプトファイル
		public String mAfterBackup; //実行後スクリプトファイル
		public String mBeforeSync; //実行前スクリプトファイル
		public String mAfterSync; //実行後スクリプトファイル

		//--↓↓↓現在使用中────────────────────────────────────
		public String mBackupExcFlagName; //PC上での実行排他制御用ファイル名
		/**
		 * The constructor sets neither exclusion-flag name, so both hold null on a new object
		 * until fromPreference or a caller assigns them. toPreference writes whatever value they
		 * hold at that moment.
		 */
		public String mSyncExcFlagName;   //PC上での実行排他制御用ファイル名

		/**
		 * Both init flags start true on a new object. Each is persisted under its own tag and
		 * restored by fromPreference.
		 */
		public boolean mBackupInitFlag; //バックアップ初期化フラグ
		public boolean mSyncInitFlag; //同期初期化フラグ

		/**
		 * Sets a default for every backup and sync setting. fromPreference depends on these values
		 * because it hands each field's current value to get alongside the tag. The identity
		 * fields mNasNo, mRegisteredDate, mVersion and mIndex are not touched here; they keep
		 * their field initializers.
		 */
		protected StorageCommonPreference(Context context) {
			super();

			//バックアップ
			mBackupStatus = 0;
			mBackupFolder = "";
			mBackupFolderFileId = "";
			mBackupFolderServiceId = "";
			mBackupFolderServiceName = "";
			mBackupFolderDeviceId = "";
			mBackupFolderDeviceName = "";
			mBackupPhoto = false;
			mBackupPhotoAuto = false;
			mBackupMovie = false;
			mBackupMusic = false;
			// By default only the "other" category is selected, while the photo, movie and music
			// categories start switched off.
			mBackupOther = true;
			mBackupAuto = false;
			// 24 * 60 * 3 = 4320, so the interval is counted in minutes, the same unit used by
			// mBackupWifiTime.
			mBackupInterval = 24 * 60 * 3; //3日
			mBackupWifi = false;
			mBackupWifiTime = 30;//30分
			mBackupTargetFolderList = new ArrayList<FolderInfo>();
			mRestoreFolder = "";
			mBackupNetwork = 2; //Both
			mBackupEssid = "";
			mBackupFileSize = 0; //0:サイズ指定無 0より大きい:指定サイズより小さいファイルをバックアップ対象とする
			mBackupRoming = false;
			mBackupPowerConnectOnly = false;
			mBackupMobileRun = false; //初期値(新規作成)時のアプリ初回起動はPC経由で起動されたものとする
			//同期
			mSyncStatus = 0;
			mSyncFolder = "";
			// 0 is the first entry in mSyncDirection's code list: computer←NAS.
			mSyncDirection = 0;
			mSyncAuto = false;
			// The same 4320-minute default as the backup interval.
			mSyncInterval = 24 * 60 * 3; //3日
			mSyncWifi = false;
			mSyncWifiTime = 30; //30分
			mSyncTargetFolderList = new ArrayList<FolderInfo>();
			mSyncNetwork = 2; //Both
			mSyncEssid = "";
			mSyncFileSize = 0; //0:サイズ指定無 0より大きい:指定サイズより小さいファイルを同期対象とする
			mSyncRoming = false;
			mSyncPowerConnectOnly = false;
			mSyncMobileRun = false; //初期値(新規作成)時のアプリ初回起動はPC経由で起動されたものとする
			//TO BE DELETE
			mBeforeBackup = "";
			mAfterBackup = "";
			mBeforeSync = "";
			mAfterSync = "";

			//初期化フラグ
			mBackupInitFlag = true;
			mSyncInitFlag = true;
		}
	
		/**
		 * These strings are the keys of the stored tree. Renaming one means a tree saved earlier
		 * no longer supplies that value, and the field is left with the value it held before the
		 * read.
		 */
		private static final String NAS_PREF_TAG_NAS_NO = "NasNo";
		private static final String NAS_PREF_TAG_NAS_REGISTERED_DATE = "RegisteredDate";

		private static final String NAS_PREF_TAG_INDEX = "Index"; //PersonalSettingの場合0固定

		/**
		 * Written under xml_version by every toPreference call, whatever mVersion holds. A tree
		 * that was read at another version is therefore saved back stamped 2.0.
		 */
		private static final double XML_VERSION_NUMBER = 2.0;
		private static final String NAS_PREF_TAG_XML_VERSION = "xml_version";

		private static final String NAS_PREF_TAG_BACKUP_STATUS = "BackupStatus";
		private static final String NAS_PREF_TAG_BACKUP_FOLDER = "Backup";
		private static final String NAS_PREF_TAG_BACKUP_FOLDER_FILEID = "BackupFileId";
		private static final String NAS_PREF_TAG_BACKUP_FOLDER_SERVICEID = "BackupServiceId";
		private static final String NAS_PREF_TAG_BACKUP_FOLDER_SERVICENAME = "BackupServiceName";
		private static final String NAS_PREF_TAG_BACKUP_FOLDER_DEVICEID = "BackupDeviceId";
		private static final String NAS_PREF_TAG_BACKUP_FOLDER_DEVICENAME = "BackupDeviceName";
		private static final String NAS_PREF_TAG_BACKUP_PHOTO = "backup_photo";
		private static final String NAS_PREF_TAG_BACKUP_PHOTO_AUTO = "backup_photo_auto";
		private static final String NAS_PREF_TAG_BACKUP_MOVIE = "backup_movie";
		private static final String NAS_PREF_TAG_BACKUP_MUSIC = "backup_music";
		private static final String NAS_PREF_TAG_BACKUP_OTHER = "backup_other";
		private static final String NAS_PREF_TAG_BACKUP_AUTO = "backup_auto";
		private static final String NAS_PREF_TAG_BACKUP_INTERVAL = "backup_interval";
		private static final String NAS_PREF_TAG_BACKUP_WIFI = "backup_wifi";
		private static final String NAS_PREF_TAG_BACKUP_WIFI_TIME = "backup_wifi_time";
		private static final String NAS_PREF_TAG_BACKUP_TARGET_FOLDER_LIST = "TargetBackupFolderList";
		/**
		 * INFO is the tag repeated once per folder inside the LIST node. The PATH to DEVICENAME
		 * tags that follow name the eight fields inside one folder entry.
		 */
		private static final String NAS_PREF_TAG_BACKUP_TARGET_FOLDER_INFO = "TargetBackupFolderInfo";
		private static final String NAS_PREF_TAG_BACKUP_TARGET_FOLDER_PATH = "TargetBackupFolderPath";
		private static final String NAS_PREF_TAG_BACKUP_TARGET_FOLDER_NAME = "TargetBackupFolderName";
		private static final String NAS_PREF_TAG_BACKUP_TARGET_FOLDER_TYPE = "TargetBackupFolderType";
		private static final String NAS_PREF_TAG_BACKUP_TARGET_FOLDER_FILEID = "TargetBackupFolderFileID";
		private static final String NAS_PREF_TAG_BACKUP_TARGET_FOLDER_SERVICEID = "TargetBackupFolderServiceID";
		private static final String NAS_PREF_TAG_BACKUP_TARGET_FOLDER_SERVICENAME = "TargetBackupFolderServiceName";
		private static final String NAS_PREF_TAG_BACKUP_TARGET_FOLDER_DEVICEID = "TargetBackupFolderDeviceID";
		private static final String NAS_PREF_TAG_BACKUP_TARGET_FOLDER_DEVICENAME = "TargetBackupFolderDeviceName";
		private static final String NAS_PREF_TAG_RESTORE_FOLDER = "Restore";
		private static final String NAS_PREF_TAG_BACKUP_NETWORK = "BackupNetwork";
		private static final String NAS_PREF_TAG_BACKUP_ESSID = "BackupEssid";
		private static final String NAS_PREF_TAG_BACKUP_FILE_SIZE = "BackupFileSize";
		private static final String NAS_PREF_TAG_BACKUP_ROMING = "BackupRoming";
		/**
		 * Key for mBackupPowerConnectOnly despite its Battery name. Both conversion methods pair
		 * this tag with that field.
		 */
		private static final String NAS_PREF_TAG_BACKUP_BATTERY = "BackupBattery";
		private static final String NAS_PREF_TAG_BACKUP_MOBILE_RUN = "BackupMobileRun";

		private static final String NAS_PREF_TAG_SYNC_STATUS = "SyncStatus";
		private static final String NAS_PREF_TAG_SYNC_FOLDER = "Sync";
		private static final String NAS_PREF_TAG_SYNC_DIRECTION = "sync_direction";
		private static final String NAS_PREF_TAG_SYNC_AUTO = "sync_auto";
		private static final String NAS_PREF_TAG_SYNC_INTERVAL = "sync_interval";
		private static final String NAS_PREF_TAG_SYNC_WIFI = "sync_wifi";
		private static final String NAS_PREF_TAG_SYNC_WIFI_TIME = "sync_wifi_time";
		private static final String NAS_PREF_TAG_SYNC_TARGET_FOLDER_LIST = "TargetSyncFolderList";
		private static final String NAS_PREF_TAG_SYNC_TARGET_FOLDER_INFO = "TargetSyncFolderInfo";
		private static final String NAS_PREF_TAG_SYNC_TARGET_FOLDER_PATH = "TargetSyncFolderPath";
		private static final String NAS_PREF_TAG_SYNC_TARGET_FOLDER_NAME = "TargetSyncFolderName";
		private static final String NAS_PREF_TAG_SYNC_TARGET_FOLDER_TYPE = "TargetSyncFolderType";
		private static final String NAS_PREF_TAG_SYNC_TARGET_FOLDER_FILEID = "TargetSyncFolderFileID";
		private static final String NAS_PREF_TAG_SYNC_TARGET_FOLDER_SERVICEID = "TargetSyncFolderServiceID";
		private static final String NAS_PREF_TAG_SYNC_TARGET_FOLDER_SERVICENAME = "TargetSyncFolderServiceName";
		private static final String NAS_PREF_TAG_SYNC_TARGET_FOLDER_DEVICEID = "TargetSyncFolderDeviceID";
		private static final String NAS_PREF_TAG_SYNC_TARGET_FOLDER_DEVICENAME = "TargetSyncFolderDeviceName";
		private static final String NAS_PREF_TAG_SYNC_NETWORK = "SyncNetwork";
		private static final String NAS_PREF_TAG_SYNC_ESSID = "SyncEssid";
		private static final String NAS_PREF_TAG_SYNC_FILE_SIZE = "SyncFileSize";
		private static final String NAS_PREF_TAG_SYNC_ROMING = "SyncRoming";
		/**
		 * Key for mSyncPowerConnectOnly, paired with that field in the same way as the backup
		 * battery tag.
		 */
		private static final String NAS_PREF_TAG_SYNC_BATTERY = "SyncBattery";
		private static final String NAS_PREF_TAG_SYNC_MOBILE_RUN = "SyncMobileRun";

		private static final String NAS_PREF_TAG_RESULT = "result";

		//TO BE DELETE
		private static final String NAS_PREF_TAG_BEFORE_BACKUP = "before_backup";
		private static final String NAS_PREF_TAG_AFTER_BACKUP = "after_backup";
		private static final String NAS_PREF_TAG_BEFORE_SYNC = "before_sync";
		private static final String NAS_PREF_TAG_AFTER_SYNC = "after_sync";

		private static final String NAS_PREF_TAG_BACKUP_EXC_FLAG_NAME = "NAS_PREF_TAG_BACKUP_EXC_FLAG_NAME";
		private static final String NAS_PREF_TAG_SYNC_EXC_FLAG_NAME = "NAS_PREF_TAG_SYNC_EXC_FLAG_NAME";

		private static final String NAS_PREF_TAG_BACKUP_INIT = "NAS_PREF_TAG_BACKUP_INIT";
		private static final String NAS_PREF_TAG_SYNC_INIT = "NAS_PREF_TAG_SYNC_INIT";

		/**
		 * Builds a new tree on each call. Scalar fields become direct entries of root, and each
		 * target-folder list becomes a nested node. fromPreference reads back exactly these tags,
		 * so a new persisted field needs a put here and a matching get there.
		 */
		@Override
		public PreferencesAccessor.Preference toPreference() {
			PreferencesAccessor.Preference root = new PreferencesAccessor.Preference();

			//NASの個別情報
			root.put(NAS_PREF_TAG_NAS_NO, mNasNo);
			root.put(NAS_PREF_TAG_NAS_REGISTERED_DATE, mRegisteredDate);

			//バックアップ・同期情報管理
			root.put(NAS_PREF_TAG_INDEX, mIndex);

			// Stamps the format version. Every tree produced here carries 2.0, and mVersion is
			// left out.
			root.put(NAS_PREF_TAG_XML_VERSION, XML_VERSION_NUMBER);

			//バックアップ共通
			root.put(NAS_PREF_TAG_BACKUP_STATUS, mBackupStatus);
			root.put(NAS_PREF_TAG_BACKUP_FOLDER, mBackupFolder); //★暫定版　コンピュータ上のバックアップ対象フォルダ(この後、削除する)
			root.put(NAS_PREF_TAG_BACKUP_FOLDER_FILEID, mBackupFolderFileId); //Nas側のフォルダPathに対するfileID
			root.put(NAS_PREF_TAG_BACKUP_FOLDER_SERVICEID, mBackupFolderServiceId);
			root.put(NAS_PREF_TAG_BACKUP_FOLDER_SERVICENAME, mBackupFolderServiceName);
			root.put(NAS_PREF_TAG_BACKUP_FOLDER_DEVICEID, mBackupFolderDeviceId);
			root.put(NAS_PREF_TAG_BACKUP_FOLDER_DEVICENAME, mBackupFolderDeviceName);
			//バックアップ詳細
			root.put(NAS_PREF_TAG_BACKUP_PHOTO, mBackupPhoto);
			root.put(NAS_PREF_TAG_BACKUP_PHOTO_AUTO, mBackupPhotoAuto);
			root.put(NAS_PREF_TAG_BACKUP_MOVIE, mBackupMovie);
			root.put(NAS_PREF_TAG_BACKUP_MUSIC, mBackupMusic);
			root.put(NAS_PREF_TAG_BACKUP_OTHER, mBackupOther);
			root.put(NAS_PREF_TAG_BACKUP_AUTO, mBackupAuto);
			root.put(NAS_PREF_TAG_BACKUP_INTERVAL, mBackupInterval);
			root.put(NAS_PREF_TAG_BACKUP_WIFI, mBackupWifi);
			root.put(NAS_PREF_TAG_BACKUP_WIFI_TIME, mBackupWifiTime);
			//バックアップ対象フォルダ
			PreferencesAccessor.Preference backup;
			// Created even when the list is null, so the LIST tag is always written, possibly with
			// no entries.
			PreferencesAccessor.Preference backupFolderList = new PreferencesAccessor.Preference(); //バックアップフォルダリスト
			if(mBackupTargetFolderList != null){
				// Each FolderInfo becomes its own node with eight fields, stored under the shared
				// INFO tag at its list position. Two folders, for example, give INFO entries at
				// indexes 0 and 1.
				for(int count = 0; mBackupTargetFolderList.size() > count; count++){
					backup = new PreferencesAccessor.Preference();
					backup.put(NAS_PREF_TAG_BACKUP_TARGET_FOLDER_PATH, mBackupTargetFolderList.get(count).getPath()); //FavoriteFolderPath
					backup.put(NAS_PREF_TAG_BACKUP_TARGET_FOLDER_NAME, mBackupTargetFolderList.get(count).getName());
					backup.put(NAS_PREF_TAG_BACKUP_TARGET_FOLDER_TYPE, mBackupTargetFolderList.get(count).getFolderType()); //FavoriteFolderType
					backup.put(NAS_PREF_TAG_BACKUP_TARGET_FOLDER_FILEID, mBackupTargetFolderList.get(count).getFileId());
					backup.put(NAS_PREF_TAG_BACKUP_TARGET_FOLDER_SERVICEID, mBackupTargetFolderList.get(count).getServiceId());
					backup.put(NAS_PREF_TAG_BACKUP_TARGET_FOLDER_SERVICENAME, mBackupTargetFolderList.get(count).getServiceName());
					backup.put(NAS_PREF_TAG_BACKUP_TARGET_FOLDER_DEVICEID, mBackupTargetFolderList.get(count).getDeviceId());
					backup.put(NAS_PREF_TAG_BACKUP_TARGET_FOLDER_DEVICENAME, mBackupTargetFolderList.get(count).getDeviceName());
					backupFolderList.put(NAS_PREF_TAG_BACKUP_TARGET_FOLDER_INFO, backup, count);
				}
			}
			// The whole folder list is the single LIST entry at index 0, the same index
			// fromPreference asks for when reading it back.
			root.put(NAS_PREF_TAG_BACKUP_TARGET_FOLDER_LIST, backupFolderList, 0);
			root.put(NAS_PREF_TAG_RESTORE_FOLDER, mRestoreFolder);
			root.put(NAS_PREF_TAG_BACKUP_NETWORK, mBackupNetwork);
			root.put(NAS_PREF_TAG_BACKUP_ESSID, mBackupEssid);
			root.put(NAS_PREF_TAG_BACKUP_FILE_SIZE, mBackupFileSize);
			root.put(NAS_PREF_TAG_BACKUP_ROMING, mBackupRoming);
			// mBackupPowerConnectOnly is saved under the Battery tag.
			root.put(NAS_PREF_TAG_BACKUP_BATTERY, mBackupPowerConnectOnly);
			root.put(NAS_PREF_TAG_BACKUP_MOBILE_RUN, mBackupMobileRun);

			//同期共通
			root.put(NAS_PREF_TAG_SYNC_STATUS, mSyncStatus);
			root.put(NAS_PREF_TAG_SYNC_FOLDER, mSyncFolder);
			root.put(NAS_PREF_TAG_SYNC_DIRECTION, mSyncDirection);
			//同期詳細
			root.put(NAS_PREF_TAG_SYNC_AUTO, mSyncAuto);
			root.put(NAS_PREF_TAG_SYNC_INTERVAL, mSyncInterval);
			root.put(NAS_PREF_TAG_SYNC_WIFI, mSyncWifi);
			root.put(NAS_PREF_TAG_SYNC_WIFI_TIME, mSyncWifiTime);
			//同期対象フォルダ
			PreferencesAccessor.Preference sync;
			// Uses the same layout as the backup folder list, but under the Sync tags.
			PreferencesAccessor.Preference syncFolderList = new PreferencesAccessor.Preference(); //同期フォルダリスト
			if(mSyncTargetFolderList != null){
				for(int count = 0; mSyncTargetFolderList.size() > count; count++){
					sync = new PreferencesAccessor.Preference();
					sync.put(NAS_PREF_TAG_SYNC_TARGET_FOLDER_PATH, mSyncTargetFolderList.get(count).getPath()); //FavoriteFolderPath
					sync.put(NAS_PREF_TAG_SYNC_TARGET_FOLDER_NAME, mSyncTargetFolderList.get(count).getName());
					sync.put(NAS_PREF_TAG_SYNC_TARGET_FOLDER_TYPE, mSyncTargetFolderList.get(count).getFolderType()); //FavoriteFolderType
					sync.put(NAS_PREF_TAG_SYNC_TARGET_FOLDER_FILEID, mSyncTargetFolderList.get(count).getFileId());
					sync.put(NAS_PREF_TAG_SYNC_TARGET_FOLDER_SERVICEID, mSyncTargetFolderList.get(count).getServiceId());
					sync.put(NAS_PREF_TAG_SYNC_TARGET_FOLDER_SERVICENAME, mSyncTargetFolderList.get(count).getServiceName());
					sync.put(NAS_PREF_TAG_SYNC_TARGET_FOLDER_DEVICEID, mSyncTargetFolderList.get(count).getDeviceId());
					sync.put(NAS_PREF_TAG_SYNC_TARGET_FOLDER_DEVICENAME, mSyncTargetFolderList.get(count).getDeviceName());
					syncFolderList.put(NAS_PREF_TAG_SYNC_TARGET_FOLDER_INFO, sync, count);
				}
			}
			// Stored at index 0, mirroring the backup list.
			root.put(NAS_PREF_TAG_SYNC_TARGET_FOLDER_LIST, syncFolderList, 0);
			root.put(NAS_PREF_TAG_SYNC_NETWORK, mSyncNetwork);
			root.put(NAS_PREF_TAG_SYNC_ESSID, mSyncEssid);
			root.put(NAS_PREF_TAG_SYNC_FILE_SIZE, mSyncFileSize);
			root.put(NAS_PREF_TAG_SYNC_ROMING, mSyncRoming);
			// mSyncPowerConnectOnly is saved under the Battery tag.
			root.put(NAS_PREF_TAG_SYNC_BATTERY, mSyncPowerConnectOnly);
			root.put(NAS_PREF_TAG_SYNC_MOBILE_RUN, mSyncMobileRun);

			//結果
			root.put(NAS_PREF_TAG_RESULT, mResult);

			//TO BE DELETE
			root.put(NAS_PREF_TAG_BEFORE_BACKUP, mBeforeBackup);
			root.put(NAS_PREF_TAG_AFTER_BACKUP, mAfterBackup);
			root.put(NAS_PREF_TAG_BEFORE_SYNC, mBeforeSync);
			root.put(NAS_PREF_TAG_AFTER_SYNC, mAfterSync);

			//排他制御判断をファイル名で行う
			root.put(NAS_PREF_TAG_BACKUP_EXC_FLAG_NAME, mBackupExcFlagName);
			root.put(NAS_PREF_TAG_SYNC_EXC_FLAG_NAME, mSyncExcFlagName);

			//初期化フラグ
			root.put(NAS_PREF_TAG_BACKUP_INIT, mBackupInitFlag);
			root.put(NAS_PREF_TAG_SYNC_INIT, mSyncInitFlag);

			return root;
		}

		@Override
		public void fromPreference(PreferencesAccessor.Preference root) {
			// Every scalar read passes the field's current value to get. Calling this method on a
			// constructor-fresh object therefore leaves constructor defaults behind for tags the
			// tree lacks. The two folder lists are handled differently, as described below.
			mNasNo = root.get(NAS_PREF_TAG_NAS_NO, mNasNo);
			mRegisteredDate = root.get(NAS_PREF_TAG_NAS_REGISTERED_DATE, mRegisteredDate);

			//バックアップ・同期情報管理
			mIndex = root.get(NAS_PREF_TAG_INDEX, mIndex);

			// mVersion takes the stamp stored in the tree; toPreference will still write 2.0
			// regardless of what is read here.
			mVersion = root.get(NAS_PREF_TAG_XML_VERSION, mVersion);

			//バックアップ共通
			mBackupStatus = root.get(NAS_PREF_TAG_BACKUP_STATUS, mBackupStatus);
			mBackupFolder = root.get(NAS_PREF_TAG_BACKUP_FOLDER, mBackupFolder);
			mBackupFolderFileId = root.get(NAS_PREF_TAG_BACKUP_FOLDER_FILEID, mBackupFolderFileId);
			mBackupFolderServiceId = root.get(NAS_PREF_TAG_BACKUP_FOLDER_SERVICEID, mBackupFolderServiceId);
			mBackupFolderServiceName = root.get(NAS_PREF_TAG_BACKUP_FOLDER_SERVICENAME, mBackupFolderServiceName);
			mBackupFolderDeviceId = root.get(NAS_PREF_TAG_BACKUP_FOLDER_DEVICEID, mBackupFolderDeviceId);
			mBackupFolderDeviceName = root.get(NAS_PREF_TAG_BACKUP_FOLDER_DEVICENAME, mBackupFolderDeviceName);
			//バックアップ詳細
			mBackupPhoto = root.get(NAS_PREF_TAG_BACKUP_PHOTO, mBackupPhoto);
			mBackupPhotoAuto = root.get(NAS_PREF_TAG_BACKUP_PHOTO_AUTO, mBackupPhotoAuto);
			mBackupMovie = root.get(NAS_PREF_TAG_BACKUP_MOVIE, mBackupMovie);
			mBackupMusic = root.get(NAS_PREF_TAG_BACKUP_MUSIC, mBackupMusic);
			mBackupOther = root.get(NAS_PREF_TAG_BACKUP_OTHER, mBackupOther);
			mBackupAuto = root.get(NAS_PREF_TAG_BACKUP_AUTO, mBackupAuto);
			mBackupInterval = root.get(NAS_PREF_TAG_BACKUP_INTERVAL, mBackupInterval);
			mBackupWifi = root.get(NAS_PREF_TAG_BACKUP_WIFI, mBackupWifi);
			mBackupWifiTime = root.get(NAS_PREF_TAG_BACKUP_WIFI_TIME, mBackupWifiTime);
			//バックアップ対象フォルダ
			ArrayList<FolderInfo> folderList = new ArrayList<FolderInfo>();
			PreferencesAccessor.Preference backupFolderList = new PreferencesAccessor.Preference();
			PreferencesAccessor.Preference backup;
			String path;
			String name;
			int folderType;
			String fileId;
			String serviceId;
			String serviceName;
			String deviceId;
			String deviceName;
			//バックアップ対象フォルダ
			backupFolderList = root.get(NAS_PREF_TAG_BACKUP_TARGET_FOLDER_LIST, 0, backupFolderList);
			// The loop bound is the number of entries held by the list node. For a node written by
			// toPreference, that is one INFO entry per folder.
			for(int count = 0; backupFolderList.items.size() > count; count++){
				// An entry that is absent at this index falls back to an empty node. The folder is
				// still added, with empty strings for the text fields and a folder type of -1.
				backup = backupFolderList.get(NAS_PREF_TAG_BACKUP_TARGET_FOLDER_INFO, count, new PreferencesAccessor.Preference());
				path = backup.get(NAS_PREF_TAG_BACKUP_TARGET_FOLDER_PATH, "");
				name = backup.get(NAS_PREF_TAG_BACKUP_TARGET_FOLDER_NAME, "");
				folderType = backup.get(NAS_PREF_TAG_BACKUP_TARGET_FOLDER_TYPE, -1);
				fileId = backup.get(NAS_PREF_TAG_BACKUP_TARGET_FOLDER_FILEID, "");
				serviceId = backup.get(NAS_PREF_TAG_BACKUP_TARGET_FOLDER_SERVICEID, "");
				serviceName = backup.get(NAS_PREF_TAG_BACKUP_TARGET_FOLDER_SERVICENAME, "");
				deviceId = backup.get(NAS_PREF_TAG_BACKUP_TARGET_FOLDER_DEVICEID, "");
				deviceName = backup.get(NAS_PREF_TAG_BACKUP_TARGET_FOLDER_DEVICENAME, "");
				//Favoritefolder(個別のバックアップフォルダ)をバックアップフォルダリストに追加
				folderList.add(new FolderInfo(path, name, folderType, fileId, serviceId, serviceName, deviceId, deviceName));
			}
			// Replaces any list that was set before, including one supplied by setBackupSettings.
			mBackupTargetFolderList = folderList;
			mRestoreFolder = root.get(NAS_PREF_TAG_RESTORE_FOLDER, mRestoreFolder);
			mBackupNetwork = root.get(NAS_PREF_TAG_BACKUP_NETWORK, mBackupNetwork);
			mBackupEssid = root.get(NAS_PREF_TAG_BACKUP_ESSID, mBackupEssid);
			mBackupFileSize = root.get(NAS_PREF_TAG_BACKUP_FILE_SIZE, mBackupFileSize);
			mBackupRoming = root.get(NAS_PREF_TAG_BACKUP_ROMING, mBackupRoming);
			// The Battery tag is read back into mBackupPowerConnectOnly.
			mBackupPowerConnectOnly = root.get(NAS_PREF_TAG_BACKUP_BATTERY, mBackupPowerConnectOnly);
			mBackupMobileRun = root.get(NAS_PREF_TAG_BACKUP_MOBILE_RUN, mBackupMobileRun);

			//同期共通
			mSyncStatus = root.get(NAS_PREF_TAG_SYNC_STATUS, mSyncStatus);
			mSyncFolder = root.get(NAS_PREF_TAG_SYNC_FOLDER, mSyncFolder);
			mSyncDirection = root.get(NAS_PREF_TAG_SYNC_DIRECTION, mSyncDirection);
			//同期詳細
			mSyncAuto = root.get(NAS_PREF_TAG_SYNC_AUTO, mSyncAuto);
			mSyncInterval = root.get(NAS_PREF_TAG_SYNC_INTERVAL, mSyncInterval);
			mSyncWifi = root.get(NAS_PREF_TAG_SYNC_WIFI, mSyncWifi);
			mSyncWifiTime = root.get(NAS_PREF_TAG_SYNC_WIFI_TIME, mSyncWifiTime);
			//同期対象フォルダ
			ArrayList<FolderInfo> syncFolderList = new ArrayList<FolderInfo>();
			PreferencesAccessor.Preference syncFolderList2 = new PreferencesAccessor.Preference();
			PreferencesAccessor.Preference sync;
			String syncPath;
			String syncName;
			int syncFolderType;
			String syncFileId;
			String syncServiceId;
			String syncServiceName;
			String syncDeviceId;
			String syncDeviceName;
			//同期対象フォルダ
			syncFolderList2 = root.get(NAS_PREF_TAG_SYNC_TARGET_FOLDER_LIST, 0, syncFolderList2);
			for(int count = 0; syncFolderList2.items.size() > count; count++){
				sync = syncFolderList2.get(NAS_PREF_TAG_SYNC_TARGET_FOLDER_INFO, count, new PreferencesAccessor.Preference());
				syncPath = sync.get(NAS_PREF_TAG_SYNC_TARGET_FOLDER_PATH, "");
				syncName = sync.get(NAS_PREF_TAG_SYNC_TARGET_FOLDER_NAME, "");
				// -1 is the folder type given to an entry whose type tag is absent, matching the
				// backup side.
				syncFolderType = sync.get(NAS_PREF_TAG_SYNC_TARGET_FOLDER_TYPE, -1);
				syncFileId = sync.get(NAS_PREF_TAG_SYNC_TARGET_FOLDER_FILEID, "");
				syncServiceId = sync.get(NAS_PREF_TAG_SYNC_TARGET_FOLDER_SERVICEID, "");
				syncServiceName = sync.get(NAS_PREF_TAG_SYNC_TARGET_FOLDER_SERVICENAME, "");
				syncDeviceId = sync.get(NAS_PREF_TAG_SYNC_TARGET_FOLDER_DEVICEID, "");
				syncDeviceName = sync.get(NAS_PREF_TAG_SYNC_TARGET_FOLDER_DEVICENAME, "");
				//個別の同期フォルダを同期フォルダリストに追加
				syncFolderList.add(new FolderInfo(syncPath, syncName, syncFolderType, syncFileId, syncServiceId, syncServiceName, syncDeviceId, syncDeviceName));
			}
			// Replaces any list that was set before.
			mSyncTargetFolderList = syncFolderList;
			mSyncNetwork = root.get(NAS_PREF_TAG_SYNC_NETWORK, mSyncNetwork);
			mSyncEssid = root.get(NAS_PREF_TAG_SYNC_ESSID, mSyncEssid);
			mSyncFileSize = root.get(NAS_PREF_TAG_SYNC_FILE_SIZE, mSyncFileSize);
			mSyncRoming = root.get(NAS_PREF_TAG_SYNC_ROMING, mSyncRoming);
			// The Battery tag is read back into mSyncPowerConnectOnly.
			mSyncPowerConnectOnly = root.get(NAS_PREF_TAG_SYNC_BATTERY, mSyncPowerConnectOnly);
			mSyncMobileRun = root.get(NAS_PREF_TAG_SYNC_MOBILE_RUN, mSyncMobileRun);

			//結果
			mResult = root.get(NAS_PREF_TAG_RESULT, mResult);

			//TO BE DELETE
			mBeforeBackup = root.get(NAS_PREF_TAG_BEFORE_BACKUP, mBeforeBackup);
			mAfterBackup = root.get(NAS_PREF_TAG_AFTER_BACKUP, mAfterBackup);
			mBeforeSync = root.get(NAS_PREF_TAG_BEFORE_SYNC, mBeforeSync);
			mAfterSync = root.get(NAS_PREF_TAG_AFTER_SYNC, mAfterSync);

			//排他制御判断をファイル名で行う
			mBackupExcFlagName = root.get(NAS_PREF_TAG_BACKUP_EXC_FLAG_NAME, mBackupExcFlagName);
			mSyncExcFlagName = root.get(NAS_PREF_TAG_SYNC_EXC_FLAG_NAME, mSyncExcFlagName);

			// Restores both init flags, which the constructor had set to true.
			mBackupInitFlag = root.get(NAS_PREF_TAG_BACKUP_INIT, mBackupInitFlag);
			mSyncInitFlag = root.get(NAS_PREF_TAG_SYNC_INIT, mSyncInitFlag);
		}
	}

	//------------------------------------------
	// Preferenceファイルのロード
	//------------------------------------------
	public static StorageCommonPreference loadPrefFile(Context context, String filename) {
		// Delegates entirely to NasPreferenceAccessor.loadPrefFile. Because the declared type is
		// the abstract base, any non-null result is an instance of some concrete subclass built by
		// that method.
		return NasPreferenceAccessor.loadPrefFile(context, filename);
	}

	//------------------------------------------
	// 設定の保存
	//------------------------------------------
	public static void setBackupSettings(Context context, StorageCommonPreference spref,
										 int mBackupFlg, String mBackupFolder, boolean mBackupPhoto,
										 boolean mBackupPhotoAuto, boolean mBackupMovie, boolean mBackupMusic,
										 boolean mBackupOther, boolean mBackupAuto, int mBackupInterval,
										 boolean mBackupWifi, int mBackupWifiTime,
										 int mBackupNetwork, String mBackupEssid, boolean mBackupRoming,
										 boolean mBackupPowerConnectOnly, int mBackupFileSize,
										 boolean mBackupMobileRun,
										 ArrayList<FolderInfo> mBackupTargetFolderList)
	{
		// A null spref is ignored without any error: no field changes and nothing is logged.
		if(spref != null) {
			//バックアップ
			spref.mBackupStatus = mBackupFlg;
			// Only this folder path is set. mBackupFolderFileId, the service and device fields,
			// mRestoreFolder, the init flags and all sync fields keep their current values.
			spref.mBackupFolder = mBackupFolder;
			spref.mBackupPhoto = mBackupPhoto;
			spref.mBackupPhotoAuto = mBackupPhotoAuto;
			spref.mBackupMovie = mBackupMovie;
			spref.mBackupMusic = mBackupMusic;
			spref.mBackupOther = mBackupOther;
			spref.mBackupAuto = mBackupAuto;
			spref.mBackupInterval = mBackupInterval;
			spref.mBackupWifi = mBackupWifi;
			spref.mBackupWifiTime = mBackupWifiTime;

			// Stored by reference, not copied, so later changes the caller makes to this list
			// appear in spref and in the next toPreference output. A null list is allowed, because
			// toPreference checks for it.
			spref.mBackupTargetFolderList = mBackupTargetFolderList;

			//内部でのみ使用
			spref.mBackupNetwork = mBackupNetwork;
			spref.mBackupEssid = mBackupEssid;
			spref.mBackupRoming = mBackupRoming;
			spref.mBackupPowerConnectOnly = mBackupPowerConnectOnly;
			spref.mBackupFileSize = mBackupFileSize;
			spref.mBackupMobileRun = mBackupMobileRun;

			// Logs the values after assignment, as read back from spref. The network, ESSID,
			// roaming, power, file-size and mobile-run values set above are not logged.
			Log.d(TAG, "mBackupFlg = " + spref.mBackupStatus);
			Log.d(TAG, "mBackupFolder = " + spref.mBackupFolder);
			Log.d(TAG, "mBackupPhoto = " + spref.mBackupPhoto);
			Log.d(TAG, "mBackupPhotoAuto = " + spref.mBackupPhotoAuto);
			Log.d(TAG, "mBackupMovie = " + spref.mBackupMovie);
			Log.d(TAG, "mBackupMusic = " + spref.mBackupMusic);
			Log.d(TAG, "mBackupOther = " + spref.mBackupOther);
			Log.d(TAG, "mBackupAuto = " + spref.mBackupAuto);
			Log.d(TAG, "mBackupInterval = " + spref.mBackupInterval);
			Log.d(TAG, "mBackupWifi = " + spref.mBackupWifi);
			Log.d(TAG, "mBackupWifiTime = " + spref.mBackupWifiTime);
			// The list is logged through its toString, so the output depends on how FolderInfo
			// renders itself.
			Log.d(TAG, "mBackupTargetFolder = " + spref.mBackupTargetFolderList);
		}
	}
}
