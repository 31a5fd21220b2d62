/*
 * Checks a user name and password against a NAS by posting a verifyLogin request through the
 * shared HttpPost instance and parsing the JSON reply with VerifyLoginResponse. For an accepted
 * login it tests the product name and firmware version against four caller-supplied product lists
 * to choose the flag passed to setCookie with the returned sid. For a refused login it clears the
 * cookie. checkPassword reports the outcome as a numeric code, while execute, which run calls when
 * the object is started as a thread, reports it through the listener.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.OldUi;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import jp.co.belviren.NasNavigator.NasInfo;
import jp.co.belviren.NasNavigator.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Running it as a thread delivers every listener callback on that worker thread, not on the
 * caller's.
 */
public class PasswordConfirm extends Thread {
	private static String TAG = "OldUi.PasswordConfirm";
	private NasInfo mNasInfo;
	private String mPassword;
	private String mUser;
	private jp.co.belviren.NasNavigator.HttpProtocol.PasswordConfirm.onPasswordConfirmListener mListener = null;
	private static String mBufaction = "verifyLogin";
	private static String mPostDataFormat = "bufaction=verifyLogin&user=%s&password=%s";
	
	/**
	 * Product substrings for names starting with LS; tsWebaxsList1 and tsWebaxsList2 serve all
	 * other names. The pair that is used must be non-null, since the loops read its length.
	 */
	private String[] lsWebaxsList1;
	private String[] lsWebaxsList2;
	private String[] tsWebaxsList1;
	private String[] tsWebaxsList2;
	
	public PasswordConfirm(NasInfo nasInfo,
			jp.co.belviren.NasNavigator.HttpProtocol.PasswordConfirm.onPasswordConfirmListener listener,
			String user, String password, String[] ls1, String[] ls2,
			String[] ts1, String[] ts2) {
		mNasInfo = nasInfo;
		mPassword = password;
		mListener = listener;
		mUser = user;
		lsWebaxsList1 = ls1;
		lsWebaxsList2 = ls2;
		tsWebaxsList1 = ts1;
		tsWebaxsList2 = ts2;
	}
	
	@Override
	public void run() {
		execute();
	}

	/**
	 * Percent-encodes as UTF-8, which every Java platform supports, so the IllegalStateException
	 * branch is not expected to run. A null value comes back as null, and String.format then
	 * writes it as the text null.
	 */
	private static String encodeFormValue(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 内部データを更新し，認証が通るか確認する
	 * @return 成功時は1、失敗時はエラーコード
	 */
	public int checkPassword() {
		Log.d(TAG, "OldUi.PasswordConfirm.checkPassword() execute."); 
		try {
			String mParam = String.format(Locale.US, mPostDataFormat, encodeFormValue(mUser), encodeFormValue(mPassword));
			JSONObject result = HttpPost.getInstance().Execute(mNasInfo.ip_char, mParam, mBufaction);

			VerifyLoginResponse response = new VerifyLoginResponse(result);
			// Unlike execute, this check also needs the first data entry's pageMode to be 0. A
			// refused login or any other pageMode clears the cookie and falls through to 129.
			if(response.getSuccess()
					&& response.getData().size() > 0
					&& response.getData().get(0).get("pageMode").equals("0")) {

				boolean isWebAxs = false;
				// Any product not starting with "LS", a name shorter than two characters too, uses
				// the second pair of lists.
				if(mNasInfo.product_char.startsWith("LS")) {
					// A product matches when its name contains a list entry; a match in this list
					// counts only while major_ver is below 1.
					for(int i = 0; i < lsWebaxsList1.length; i++) {
						if(mNasInfo.product_char.contains(lsWebaxsList1[i])) {
							if (mNasInfo.major_ver < 1) {
								isWebAxs = true;
							}
						}
					}

					// No loop breaks or clears the flag, so one qualifying match in either list is
					// enough. Example: major_ver 1 and minor_ver 25 pass (25 < 26, 1 <= 1), while
					// minor_ver 26 does not.
					for(int i = 0; i < lsWebaxsList2.length; i++) {
						if(mNasInfo.product_char.contains(lsWebaxsList2[i])) {
							if (mNasInfo.minor_ver < 26 && mNasInfo.major_ver <= 1) {
								isWebAxs = true;
							}
						}
					}
				} else {
					for(int i = 0; i < tsWebaxsList1.length; i++) {
						if(mNasInfo.product_char.contains(tsWebaxsList1[i])) {
							if (mNasInfo.major_ver < 1) {
								isWebAxs = true;
							}
						}
					}
					if (!isWebAxs) {
						for(int i = 0; i < tsWebaxsList2.length; i++) {
							if(mNasInfo.product_char.contains(tsWebaxsList2[i])) {
								if (mNasInfo.minor_ver < 32 && mNasInfo.major_ver <= 1) {
									isWebAxs = true;
								}
							}
						}
					}
				}
				// A matched product sets the cookie with false, and every other accepted login
				// sets it with true.
				if(isWebAxs) {
					HttpPost.getInstance().setCookie(mNasInfo.ip_char, mUser, response.getData().get(0).get("sid"), false);
				} else {
					HttpPost.getInstance().setCookie(mNasInfo.ip_char, mUser, response.getData().get(0).get("sid"), true);
				}
				return 1;
			} else {
				HttpPost.getInstance().resetCookie();
			}
			return 129;
		} catch (JSONException e) {
			Log.d(TAG, "response error");
			return 130;
		} catch (SocketException e) {
			Log.d(TAG, e.toString());
			return 131;
		}
	}

	
	public void execute() {
		Log.d(TAG, "OldUi.PasswordConfirm.execute() execute."); 
		try {
			String mParam = String.format(Locale.US, mPostDataFormat, encodeFormValue(mUser), encodeFormValue(mPassword));
			JSONObject result = HttpPost.getInstance().Execute(mNasInfo.ip_char, mParam, mBufaction);

			VerifyLoginResponse response = new VerifyLoginResponse(result);
			// Success and a non-empty data array are both required before get(0) is used.
			if(response.getSuccess() && response.getData().size() > 0) {

				boolean isWebAxs = false;
				if(mNasInfo.product_char.startsWith("LS")) {
					for(int i = 0; i < lsWebaxsList1.length; i++) {
						if(mNasInfo.product_char.contains(lsWebaxsList1[i])) {
							if (mNasInfo.major_ver < 1) {
								isWebAxs = true;
							}
						}
					}

					for(int i = 0; i < lsWebaxsList2.length; i++) {
						if(mNasInfo.product_char.contains(lsWebaxsList2[i])) {
							if (mNasInfo.minor_ver < 26 && mNasInfo.major_ver <= 1) {
								isWebAxs = true;
							}
						}
					}
				} else {
					for(int i = 0; i < tsWebaxsList1.length; i++) {
						if(mNasInfo.product_char.contains(tsWebaxsList1[i])) {
							if (mNasInfo.major_ver < 1) {
								isWebAxs = true;
							}
						}
					}
					if (!isWebAxs) {
						for(int i = 0; i < tsWebaxsList2.length; i++) {
							if(mNasInfo.product_char.contains(tsWebaxsList2[i])) {
								if (mNasInfo.minor_ver < 32 && mNasInfo.major_ver <= 1) {
									isWebAxs = true;
								}
							}
						}
					}
				}
				if(isWebAxs) {
					HttpPost.getInstance().setCookie(mNasInfo.ip_char, mUser, response.getData().get(0).get("sid"), false);
				} else {
					HttpPost.getInstance().setCookie(mNasInfo.ip_char, mUser, response.getData().get(0).get("sid"), true);
				}
				mListener.onSuccess(mNasInfo.mac_address);
			} else {
				HttpPost.getInstance().resetCookie();
				// Reached when success is false or data is empty; the cookie is cleared before the
				// listener hears of the failure.
				mListener.onFail(R.string.text_password_alert_inputError);
			}
		} catch (JSONException e) {
			Log.d(TAG, "response error");
			// A malformed reply also clears the cookie, but it is reported with a different
			// message resource than a refused login.
			HttpPost.getInstance().resetCookie();
			mListener.onFail(R.string.text_password_alert_response);
		} catch (SocketException e) {
			Log.d(TAG, e.toString());
			// A socket error skips resetCookie and hands the MAC address to onSocketError instead
			// of a message resource.
			mListener.onSocketError(mNasInfo.mac_address);
		}
	}
	
	/**
	 * Parses the reply eagerly. A missing success, errors or data key, or a data entry without sid
	 * or pageMode, throws JSONException out of the constructor into the caller's catch, so every
	 * entry of a built object holds both keys.
	 */
	private class VerifyLoginResponse {
		private boolean success;
		private List<String> errors;
		private List<Hashtable<String, String>> data;
		
		public VerifyLoginResponse(JSONObject result) throws JSONException {
			errors = new ArrayList<String>();
			data = new ArrayList<Hashtable<String, String>>();
			
			success = result.getBoolean("success");
			Log.v(TAG, "success : " + success);
			
			JSONArray jArray = result.getJSONArray("errors");
			for(int i = 0; i < jArray.length(); i++) {
				errors.add(jArray.getString(i));
				Log.d(TAG, "errors : " + errors.get(i));
			}
			
			jArray = result.getJSONArray("data");
			for(int i = 0; i < jArray.length(); i++) {
				Hashtable<String, String> d = new Hashtable<String, String>();
				d.put("sid", jArray.getJSONObject(i).getString("sid"));
				Log.v(TAG, "sid : received");
				d.put("pageMode", jArray.getJSONObject(i).getString("pageMode"));
				Log.v(TAG, "pageMode : " + d.get("pageMode"));
				data.add(d);
			}
		}
		
		public boolean getSuccess() {
			return success;
		}
		
		public List<String> getErrors() {
			return errors;
		}
		
		public List<Hashtable<String, String>> getData() {
			return data;
		}
	}
}
