/*
 * Persists per-NAS settings as key-value preference files and locates the local web access
 * settings file. NasPreference extends the common storage record with login, icon, share and DNS
 * fields, and maps each field to a fixed tag in both directions, so a record written by
 * toPreference reads back through fromPreference with the same values. loadPrefFile builds a
 * record from an existing file and keeps the File on it. The two static helpers derive the web
 * access file name from the NAS MAC address and make sure the preference directory exists.
 */
package jp.co.belviren.NasNavigator.Preference;

import android.content.Context;
import android.util.Log;

import java.io.File;

import jp.co.belviren.NasNavigator.NasInfo;

public class NasPreferenceAccessor extends StorageCommonPreferenceAccessor {

    /**
     * Prefix of the per-NAS web access file name; the MAC digits and .xml follow it.
     */
    private static final String LOCAL_WEBACCESS_SETTING_FILE_PREF   = "webaccess_preference";

	public static class NasPreference extends StorageCommonPreference {

		private static final String TAG = "NasPreferenceAccessor";

		private static final String NAS_PREF_TAG_NAME = "Name";
		private static final String NAS_PREF_TAG_NAS_NAME = "NasName";
		private static final String NAS_PREF_TAG_ICON = "Icon";
		private static final String NAS_PREF_TAG_ICON_NAME = "IconName";
		private static final String NAS_PREF_TAG_USER = "login";
		private static final String NAS_PREF_TAG_PASS = "password";
		public static final String NAS_PREF_TAG_LOGIN_FLG = "login_flg";
		public static final String NAS_PREF_TAG_PASS_FLG = "password_flg";
		public static final String NAS_PREF_TAG_AUTO_LOGIN_FLG = "autologin_flg";
		private static final String NAS_PREF_TAG_NAS_SHARE_NAME = "Nas_Share_Name";
		public static final String NAS_PREF_TAG_DNS_CHECK = "DnsCheck";
		public static final String NAS_PREF_TAG_DNS_NAME = "DnsName";

		/**
		 * Set by loadPrefFile to the file the record came from; it stays null for records built in
		 * memory.
		 */
		public File mFile = null;

		/**
		 * These defaults also serve as the fallbacks fromPreference uses when a tag is absent.
		 */
		public String mName = "";
		public String mNasName = "";
		public int mIcon = 0;
		public String mIconName = "";
		public String mUser = "";
		public String mPass = "";
		public boolean mLoginFlg = false;
		public boolean mPassFlg = false;
		public boolean mAutoFlg = false;
		public String mNasShareFullPath = "";
		public boolean mDnsCheck = false;
		public String mDnsName = "";

		public NasPreference(Context context) {
			super(context);
		}

		@Override
		public void fromPreference(PreferencesAccessor.Preference pref) {
			// The base fields load first; each read below passes the current field as its default,
			// so a missing tag keeps the previous value instead of clearing it.
			super.fromPreference(pref);
			mName = pref.get(NAS_PREF_TAG_NAME, mName);
			mNasName = pref.get(NAS_PREF_TAG_NAS_NAME, mNasName);
			mIcon = pref.get(NAS_PREF_TAG_ICON, mIcon);
			mIconName = pref.get(NAS_PREF_TAG_ICON_NAME, mIconName);
			mUser = pref.get(NAS_PREF_TAG_USER, mUser);
			mPass = pref.get(NAS_PREF_TAG_PASS, mPass);
			mLoginFlg = pref.get(NAS_PREF_TAG_LOGIN_FLG, mLoginFlg);
			mPassFlg = pref.get(NAS_PREF_TAG_PASS_FLG, mPassFlg);
			mAutoFlg = pref.get(NAS_PREF_TAG_AUTO_LOGIN_FLG, mAutoFlg);
			mNasShareFullPath = pref.get(NAS_PREF_TAG_NAS_SHARE_NAME, mNasShareFullPath);
			mDnsCheck = pref.get(NAS_PREF_TAG_DNS_CHECK, mDnsCheck);
			mDnsName = pref.get(NAS_PREF_TAG_DNS_NAME, mDnsName);
		}

		@Override
		public PreferencesAccessor.Preference toPreference() {
			// Starts from the base class map so the common fields and these tags end up in one
			// Preference; the tags must stay identical to those in fromPreference for a round trip
			// to work.
			PreferencesAccessor.Preference pref = super.toPreference();
			pref.put(NAS_PREF_TAG_NAME, mName);
			pref.put(NAS_PREF_TAG_NAS_NAME, mNasName);
			pref.put(NAS_PREF_TAG_ICON, mIcon);
			pref.put(NAS_PREF_TAG_ICON_NAME, mIconName);
			pref.put(NAS_PREF_TAG_USER, mUser);
			pref.put(NAS_PREF_TAG_PASS, mPass);
			pref.put(NAS_PREF_TAG_LOGIN_FLG, mLoginFlg);
			pref.put(NAS_PREF_TAG_PASS_FLG, mPassFlg);
			pref.put(NAS_PREF_TAG_AUTO_LOGIN_FLG, mAutoFlg);
			pref.put(NAS_PREF_TAG_NAS_SHARE_NAME, mNasShareFullPath);
			pref.put(NAS_PREF_TAG_DNS_CHECK, mDnsCheck);
			pref.put(NAS_PREF_TAG_DNS_NAME, mDnsName);
			return pref;
		}
	}

    public static NasPreference loadPrefFile(final Context context, final String fullPath) {
        File prefFile = new File(fullPath);
        // Returns null, not an empty record, when the file is missing, so callers must check the
        // result.
        if (!prefFile.exists()) {
            return null;
        }

        NasPreference pref = new NasPreference(context);
        pref.mFile = prefFile;
        loadPrefFile(fullPath, pref);
        return pref;
    }

    /**
     * ローカルにWEBアクセス設定を保存するファイルの名前を返却する
     */
    public static String getLocalWebAccessFileName(final Context context, NasInfo nasInfo) {
        // Joins the directory string and the name with no separator added, and strips colons from
        // the MAC; for example, MAC 00:11:22:33:44:55 yields webaccess_preference001122334455.xml
        // after the directory string. A null mac_address throws here.
        String localWebAccessFilePath = PreferencesAccessor.getPrefDir(context)
                +LOCAL_WEBACCESS_SETTING_FILE_PREF
                +nasInfo.mac_address.replaceAll(":", "")+".xml";

        return localWebAccessFilePath;
    }

    /**
     * ローカルのWEBアクセス設定を保存するディレクトリが存在するか確認
     * 設定ファイルを保存するディレクトリが存在しない場合は、作成する。
     * ディレクトリの作成に失敗した場合はfalseを返す。
     */
    public static boolean checkLocalWebAccessDir(Context context) {
        String webAccessSettingString = PreferencesAccessor.getPrefDir(context);

        File localWebAccessDir = new File(webAccessSettingString);
        if(!localWebAccessDir.exists()) {
            // mkdir creates only the last directory level, so it succeeds only when the parent
            // already exists; an existing directory skips creation and returns true.
            if (!localWebAccessDir.mkdir()) {
                Log.e("NasPreference", "Can not mkdir : " + localWebAccessDir.getPath());
                return false;
            }
        }

        return true;
    }
}
