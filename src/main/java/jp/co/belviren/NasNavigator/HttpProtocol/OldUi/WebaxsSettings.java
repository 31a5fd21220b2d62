/*
 * Reads and writes the NAS web access settings through getWebaxsSettings and setWebaxsSettings
 * posts to mNasInfo.ip_char. getWebaxs parses the first data object of the read reply into a map
 * with renamed keys, turning on/off flags into "1"/"0". setWebaxs and checkUpnp both build the set
 * request from one format string, using a key made from the MAC address and a UPnP suffix stored
 * in mUpnpPostData; each call overwrites that suffix before use. Each of getWebaxs, setWebaxs and
 * checkUpnp resets mErrorMessageId and sets it to the first NAS error when a reply reports
 * failure.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.OldUi;

import android.util.Log;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.belviren.NasNavigator.NasInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebaxsSettings {
	private static String TAG = "OldUi.WebaxsSettings";
	private NasInfo mNasInfo;
	/**
	 * Holds the name from the last setWebaxs call; checkUpnp sends a fixed placeholder name
	 * instead.
	 */
	private String mBuffName;
	/**
	 * Suffix filled into the last %s of mSetPostDataFormat; shared by setWebaxs and checkUpnp.
	 */
	private String mUpnpPostData = ""; //$NON-NLS-1$
	private String mErrorMessageId;
	private static String mGetBufaction = "getWebaxsSettings"; //$NON-NLS-1$
	private static String mGetPostDataFormat = "bufaction=getWebaxsSettings"; //$NON-NLS-1$
	private static String mSetBufaction = "setWebaxsSettings"; //$NON-NLS-1$
	/**
	 * Three placeholders in order: name, key, then the UPnP suffix, which either turns upnp on or
	 * turns it off and adds a port.
	 */
	private static String mSetPostDataFormat = 
			"bufaction=setWebaxsSettings&service=on&ssl=off&server=on&name=%s&key=%s&inner_port=9000&session_exclusive=off&session_expire_min=30&detail_settings=on%s";
	private static String mSetPostDataFormatUPNPOn = "&upnp=on";
	/**
	 * Only the off suffix carries a port, so with upnp on no port is sent.
	 */
	private static String mSetPostDataFormatUPNPOf = "&upnp=off&port=%s";

	/**
	 * Parses the set reply; a missing or mistyped success, errors or data throws JSONException to
	 * the caller.
	 */
	private class setWebaxsSettingsResponse {
		private boolean success;
		private List<String> errors;
		private List<String> data;

		// コンストラクタ(jsonオブジェクトから生成)
		public setWebaxsSettingsResponse(JSONObject jsonResult) throws JSONException {
			// 初期化
			this.errors = new ArrayList<String>();
			this.data = new ArrayList<String>();

			// 要素解析
			this.success = jsonResult.getBoolean("success"); // success
			Log.v(TAG, "success : " + this.success);

			JSONArray jsonErrors = jsonResult.getJSONArray("errors"); // errors
			for (int index = 0; index < jsonErrors.length(); index++) {
				this.errors.add(jsonErrors.getString(index));
				Log.d(TAG, "errors : " + this.errors.get(index));
			}

			JSONArray jsonData = jsonResult.getJSONArray("data"); // data
			for (int index = 0; index < jsonData.length(); index++) {
				this.data.add(jsonData.getString(index));
				Log.v(TAG, "data : " + this.data.get(index));
			}
		}

		// メンバ変数のゲッター
		public boolean getSuccess() {
			return this.success;
		}

		public List<String> getErrors() {
			return this.errors;
		}

		public List<String> getData() {
			return this.data;
		}
	}

	/**
	 * Parses the read reply into a flat map; only the first element of data is read.
	 */
	private class getWebaxsSettingsResponse {
		private boolean success;
		private List<String> errors;
		private Map<String, String> data;

		// コンストラクタ(jsonオブジェクトから生成)
		public getWebaxsSettingsResponse(JSONObject jsonResult) throws JSONException {
			// 初期化
			this.errors = new ArrayList<String>();
			this.data = new HashMap<String, String>();

			// 要素解析
			this.success = jsonResult.getBoolean("success"); // success : BOOL
			Log.v(TAG, "success : " + this.success);

			JSONArray jsonErrors = jsonResult.getJSONArray("errors"); // errors
			for (int index = 0; index < jsonErrors.length(); index++) {
				this.errors.add(jsonErrors.getString(index));
				Log.d(TAG, "errors : " + this.errors.get(index));
			}

			JSONArray jsonData = jsonResult.getJSONArray("data"); // data
			// getJSONObject(0) throws JSONException when data is empty, and getWebaxs then returns
			// an empty map.
			JSONObject jsondata = jsonData.getJSONObject(0);
			Log.v(TAG, jsondata.toString());
			this.data.put("service", jsondata.getString("service"));
			this.data.put("name", jsondata.getString("name"));
			// Map keys differ from the JSON keys: key, ddns, server, ssl, upnp, port, inner_port,
			// session_exclusive and session_expire_min are stored under new names.
			this.data.put("buffalonas_key", jsondata.getString("key"));
			this.data.put("dns_hostname", jsondata.getString("ddns"));
			// server, ssl, upnp and session_exclusive become "1" for "on" and "0" for any other
			// value.
			this.data.put("use_name", convertONOFFto10(jsondata.getString("server")));
			this.data.put("use_ssl", convertONOFFto10(jsondata.getString("ssl")));
			this.data.put("use_upnp", convertONOFFto10(jsondata.getString("upnp")));
			this.data.put("external_port", jsondata.getString("port"));
			this.data.put("internal_port", jsondata.getString("inner_port"));
			this.data.put("exclusive_session", convertONOFFto10(jsondata.getString("session_exclusive")));
			this.data.put("expiration_time", jsondata.getString("session_expire_min"));
		}

		/**
		 * Exact, case-sensitive match: "on" gives "1", while "ON", "off", an empty string or null
		 * give "0".
		 */
		private String convertONOFFto10(String onoff) {
			if ("on".equals(onoff)) {
				return "1";
			} else {
				return "0";
			}
		}

		// メンバ変数のゲッター
		public boolean getSuccess() {
			return this.success;
		}

		public List<String> getErrors() {
			return this.errors;
		}

		public Map<String, String> getData() {
			return this.data;
		}
	}

	public WebaxsSettings(NasInfo nasInfo) {
		mNasInfo = nasInfo;
	}

	/**
	 * Returns the parsed map on success. On a failed reply, a parse error or a SocketException it
	 * returns the empty map made below; getErrorMessageId then holds the NAS error if there was
	 * one.
	 */
	public Map<String, String> getWebaxs() {
		Log.d(TAG, "OldUi.WebaxsSettings.getWebaxs() execute.");
		Map<String, String> result = new HashMap<String, String>();
		mErrorMessageId = "";
		try {
			JSONObject jsonResult = HttpPost.getInstance().Execute(mNasInfo.ip_char, mGetPostDataFormat, mGetBufaction);
			getWebaxsSettingsResponse localWebacsGetResponse = new getWebaxsSettingsResponse(jsonResult);
			if (localWebacsGetResponse.getSuccess()) {
				Log.v(TAG, "success");
				// The reply's own map replaces the empty one made above.
				result = localWebacsGetResponse.getData();
			} else {
				if (localWebacsGetResponse.getErrors().size() > 0) {
					mErrorMessageId = localWebacsGetResponse.getErrors().get(0);
				}
				Log.e(TAG, "setting fail");
			}
		} catch (JSONException e) {
			Log.e(TAG, "response error");
			mErrorMessageId = ""; //$NON-NLS-1$
		} catch (SocketException se) {
			Log.d(TAG, se.toString());
		}
		return result;
	}

	public String getErrorMessageId() {
		return mErrorMessageId;
	}

	/**
	 * Returns true only when the NAS reports success. With isUpnp true the port argument is not
	 * used.
	 */
	public boolean setWebaxs(String buffName, boolean isUpnp, String port) {
		Log.d(TAG, "OldUi.WebaxsSettings.setWebaxs() execute.");
		mBuffName = buffName;
		boolean result = false;
		if (isUpnp) {
			mUpnpPostData = mSetPostDataFormatUPNPOn;
		} else {
			// For example, port "8080" gives "&upnp=off&port=8080".
			mUpnpPostData = String.format(Locale.US, mSetPostDataFormatUPNPOf, port);
		}
		mErrorMessageId = ""; // $NON-NLS-1$
		try {
			// The key is the MAC with colons removed; for example, "12:34:56:78:9A:BC" becomes
			// "123456789ABC".
			String key = mNasInfo.mac_address.replaceAll(":", "");
			// For isUpnp true the body ends in "detail_settings=on&upnp=on".
			String postData = String.format(Locale.US, mSetPostDataFormat, mBuffName, key, mUpnpPostData); // $NON-NLS-1$
			JSONObject jsonResult = HttpPost.getInstance().Execute(mNasInfo.ip_char, postData, mSetBufaction);
			setWebaxsSettingsResponse localWebacsSetupResponse = new setWebaxsSettingsResponse(jsonResult);
			if (localWebacsSetupResponse.getSuccess()) {
				Log.v(TAG, "success");
				result = true;
			} else {
				// Guards get(0): a failure reply with an empty errors array leaves the id empty.
				if (localWebacsSetupResponse.getErrors().size() > 0) {
					mErrorMessageId = localWebacsSetupResponse.getErrors().get(0);
				}
				Log.e(TAG, "setting fail");
			}
		} catch (JSONException e) {
			Log.e(TAG, "response error");
			mErrorMessageId = ""; // $NON-NLS-1$
		} catch (SocketException e) {
			Log.d(TAG, e.toString());
		}
		return result;
	}

	/**
	 * Probes UPnP by sending a setWebaxsSettings request with upnp on. Returns 1 when the NAS
	 * accepts it, 0 when it refuses, -2 on a parse error and -3 after a second SocketException.
	 * The key argument is replaced by the MAC-derived key before it is used.
	 */
	public int checkUpnp(String key) {
		int result;
		Log.d(TAG, "OldUi.WebaxsSettings.checkUpnp() execute.");
		mUpnpPostData = mSetPostDataFormatUPNPOn;
		mErrorMessageId = ""; // $NON-NLS-1$
		// Counts SocketExceptions; the loop repeats only after one.
		int retry_count=0;
		// ダミー名でUPnP有効の設定を送り、UPnPが使えるかを確認する
		while (true) {
			try {
				key = mNasInfo.mac_address.replaceAll(":", "");
				String postData = String.format(Locale.US, mSetPostDataFormat, "aaaaaaaaaaaaaaaaaaaaaaaaa", key, mUpnpPostData); // $NON-NLS-1$
				JSONObject jsonResult = HttpPost.getInstance().Execute(mNasInfo.ip_char, postData, mSetBufaction);
				setWebaxsSettingsResponse localWebacsSetupResponse = new setWebaxsSettingsResponse(jsonResult);
				if (localWebacsSetupResponse.getSuccess()) {
					Log.v(TAG, "success");
					Log.v(TAG, "checkUpnp: can use upnp");
					result = 1;
				} else {
					if (localWebacsSetupResponse.getErrors().size() > 0) {
						mErrorMessageId = localWebacsSetupResponse.getErrors().get(0);
					}
					Log.e(TAG, "setting fail");
					Log.v(TAG, "checkUpnp: can not use upnp");
					result = 0;
				}
				// Any reply that parses ends the loop, whether or not it reports success.
				return result;
			} catch (JSONException e) {
				Log.e(TAG, "response error");
				Log.v(TAG, "checkUpnp: can not use upnp");
				mErrorMessageId = ""; // $NON-NLS-1$
				// A parse failure is not retried.
				return -2;
			} catch (SocketException e) {
				Log.d(TAG, e.toString());
				retry_count++;
				// The first SocketException makes retry_count 1 and loops for a second attempt.
				// The second makes it 2 and returns -3, so at most two posts are sent.
				if ( retry_count > 1 ) {
					return -3;//retrycount excess
				} 
			}
		}
	}
}
