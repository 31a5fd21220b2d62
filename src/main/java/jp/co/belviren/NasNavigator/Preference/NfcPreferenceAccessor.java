/*
 * Maps network and device fields (SSID, key, BSSID, IP, MAC, name and ids) to and from a flat
 * key-value preference and loads them from a file. NfcPreference holds the values as public
 * fields, with the three IP and three MAC entries in fixed-size arrays whose slots 0 to 2 pair
 * with the tags IP1 to IP3 and MAC1 to MAC3. fromPreference and toPreference use the same tag set,
 * so a written record reads back unchanged. loadPrefFile creates a fresh record and fills it from
 * an existing file.
 */
package jp.co.belviren.NasNavigator.Preference;

import android.content.Context;

import java.io.File;

public class NfcPreferenceAccessor extends DefinePreferenceAccessor {

	private static final String NFC_PREF_TAG_VERSION = "VERSION";
	private static final String NFC_PREF_TAG_SSID = "SSID";
	private static final String NFC_PREF_TAG_KEY = "KEY";
	private static final String NFC_PREF_TAG_NETINDEX = "NETINDEX";
	private static final String NFC_PREF_TAG_AUTHTYPE = "AUTHTYPE";
	private static final String NFC_PREF_TAG_ENCTYPE = "ENCTYPE";
	private static final String NFC_PREF_TAG_BSSID = "BSSID";
	private static final String NFC_PREF_TAG_IP1 = "IP1";
	private static final String NFC_PREF_TAG_IP2 = "IP2";
	private static final String NFC_PREF_TAG_IP3 = "IP3";
	private static final String NFC_PREF_TAG_MAC1 = "MAC1";
	private static final String NFC_PREF_TAG_MAC2 = "MAC2";
	private static final String NFC_PREF_TAG_MAC3 = "MAC3";
	private static final String NFC_PREF_TAG_NAME = "NAME";
	private static final String NFC_PREF_TAG_PID = "PID";
	private static final String NFC_PREF_TAG_FLAGS = "FLAGS";
	private static final String NFC_PREF_TAG_SID = "SID";

	public static class NfcPreference implements TransDefinePreference {
		public String mVersion = "";
		public String mSsid = "";
		public String mKey = "";
		/**
		 * The network index, auth type and enc type default to -1, and that value is kept when
		 * their tags are missing; PID and FLAGS default to 0.
		 */
		public int mNetworkIndex = -1;
		public int mAuthType = -1;
		public int mEncType = -1;
		public String mBssid = "";
		/**
		 * Must keep three slots, because the tag mapping indexes 0 to 2 directly; a shorter array
		 * assigned here would throw on load or save.
		 */
		public String mIp[] = {"", "", ""};
		public String mMac[] = {"", "", ""};
		public String mName = "";
		public int mPid = 0;
		public int mFlags = 0;
		public String mSid = "";

		public NfcPreference() {
		}

		@Override
		public void fromPreference(PreferencesAccessor.Preference pref) {
			// Every read falls back to the current field value, so missing tags leave the defaults
			// in place; unlike the NAS record, no base class fields load first.
			mVersion = pref.get(NFC_PREF_TAG_VERSION, mVersion);
			mSsid = pref.get(NFC_PREF_TAG_SSID, mSsid);
			mKey = pref.get(NFC_PREF_TAG_KEY, mKey);
			mNetworkIndex = pref.get(NFC_PREF_TAG_NETINDEX, mNetworkIndex);
			mAuthType = pref.get(NFC_PREF_TAG_AUTHTYPE, mAuthType);
			mEncType = pref.get(NFC_PREF_TAG_ENCTYPE, mEncType);
			mBssid = pref.get(NFC_PREF_TAG_BSSID, mBssid);
			mIp[0] = pref.get(NFC_PREF_TAG_IP1, mIp[0]);
			mIp[1] = pref.get(NFC_PREF_TAG_IP2, mIp[1]);
			mIp[2] = pref.get(NFC_PREF_TAG_IP3, mIp[2]);
			mMac[0] = pref.get(NFC_PREF_TAG_MAC1, mMac[0]);
			mMac[1] = pref.get(NFC_PREF_TAG_MAC2, mMac[1]);
			mMac[2] = pref.get(NFC_PREF_TAG_MAC3, mMac[2]);
			mName = pref.get(NFC_PREF_TAG_NAME, mName);
			mPid = pref.get(NFC_PREF_TAG_PID, mPid);
			mFlags = pref.get(NFC_PREF_TAG_FLAGS, mFlags);
			mSid = pref.get(NFC_PREF_TAG_SID, mSid);
		}

		@Override
		public PreferencesAccessor.Preference toPreference() {
			// Starts from an empty Preference, so the output holds exactly these seventeen tags
			// and nothing else.
			PreferencesAccessor.Preference pref = new PreferencesAccessor.Preference();
			pref.put(NFC_PREF_TAG_VERSION, mVersion);
			pref.put(NFC_PREF_TAG_SSID, mSsid);
			pref.put(NFC_PREF_TAG_KEY, mKey);
			pref.put(NFC_PREF_TAG_NETINDEX, mNetworkIndex);
			pref.put(NFC_PREF_TAG_AUTHTYPE, mAuthType);
			pref.put(NFC_PREF_TAG_ENCTYPE, mEncType);
			pref.put(NFC_PREF_TAG_BSSID, mBssid);
			pref.put(NFC_PREF_TAG_IP1, mIp[0]);
			pref.put(NFC_PREF_TAG_IP2, mIp[1]);
			pref.put(NFC_PREF_TAG_IP3, mIp[2]);
			pref.put(NFC_PREF_TAG_MAC1, mMac[0]);
			pref.put(NFC_PREF_TAG_MAC2, mMac[1]);
			pref.put(NFC_PREF_TAG_MAC3, mMac[2]);
			pref.put(NFC_PREF_TAG_NAME, mName);
			pref.put(NFC_PREF_TAG_PID, mPid);
			pref.put(NFC_PREF_TAG_FLAGS, mFlags);
			pref.put(NFC_PREF_TAG_SID, mSid);
			return pref;
		}
	}

    public static NfcPreference loadPrefFile(final Context context, final String fullPath) {
        File prefFile = new File(fullPath);
        // A missing file yields null; unlike the NAS loader, the record keeps no reference to the
        // File it was read from.
        if (!prefFile.exists()) {
            return null;
        }

        NfcPreference pref = new NfcPreference();
        loadPrefFile(fullPath, pref);
        return pref;
    }
}
