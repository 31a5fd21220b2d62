/*
 * Changes a NAS user's password in two requests through the shared HttpPost instance: first it
 * fetches the user's current settings, then it posts them back unchanged except for the new
 * password. The fetch must return at least one data entry before the update is sent, and that
 * first entry supplies every other field of the update. execute returns whether the update
 * succeeded, and getErrorMessageId then gives the first server error string, or an empty string
 * when none was reported.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordSet {
	private static String TAG = "OldUi.PasswordSet";
	private NasInfo mNasInfo;
	private String mPassword;
	/**
	 * Empty after construction and reset at the start of each execute; holds the first error
	 * string from whichever request failed.
	 */
	private String mErrorMessageId;
	private String mUserName;
	private static String mBufaction = "setUserSettingsadmin";
	private static String mBufactionGetInfo = "getUserSettingsadmin";
	private static String mPostDataFormat = "bufaction=setUserSettings%s&quota_soft=&quota_hard=&userName=%s&userId=%s&userDesc=%s&pwd=%s&confPwd=%s&primGroup=%s";
	/**
	 * The encoded user name is appended straight after getUserSettings inside the bufaction value,
	 * with no separator.
	 */
	private static String mPostDataGetInfoFormat = "bufaction=getUserSettings%s";
	
	public PasswordSet(NasInfo nasInfo, String UserName, String password) {
		mNasInfo = nasInfo;
		mPassword = password;
		mUserName = UserName;
		mErrorMessageId = "";
	}
	
	public String getErrorMessageId() {
		return mErrorMessageId;
	}

	/**
	 * Percent-encodes as UTF-8; null passes through as null, so String.format writes the text null
	 * for a missing setting.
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
	 * @return true : success, false : otherwise
	 */
	public boolean execute() {
		Log.d(TAG, "OldUi.PasswordSet.execute() execute."); 
		boolean isSetSuccess = false;
		mErrorMessageId = "";

		try {
			// 現在のユーザー設定を取得する
			String postData = String.format(Locale.US, mPostDataGetInfoFormat, encodeFormValue(mUserName));
			
			JSONObject result = HttpPost.getInstance().Execute(mNasInfo.ip_char, postData, mBufactionGetInfo);
			getUserSettingsadminResponse infoResponse = new getUserSettingsadminResponse(result);
			List<Hashtable<String, String>> info = infoResponse.getData();
		    // An empty data array ends the update here, with the server's first error string.
		    if (info.isEmpty()) {
		    	if (infoResponse.getErrors().size() > 0)
		    		mErrorMessageId = infoResponse.getErrors().get(0);
		    	Log.d(TAG, "get settings fail");
		    	return false;
		    }
		    Hashtable<String, String> d1 = info.get(0);
		
			// 取得した設定のままパスワードだけ変更する
			String mParam = String.format(Locale.US, mPostDataFormat, encodeFormValue(d1.get("userName")), encodeFormValue(d1.get("userName")), encodeFormValue(d1.get("userId")), encodeFormValue(d1.get("userDesc")), encodeFormValue(mPassword), encodeFormValue(mPassword), encodeFormValue(d1.get("primGroup")));
			JSONObject data = HttpPost.getInstance().Execute(mNasInfo.ip_char, mParam, mBufaction);

			setUserSettingsadminResponse  response = new setUserSettingsadminResponse (data);
			
			// Only success counts; the reply's data is parsed but not used.
			if(response .getSuccess()) {
				isSetSuccess = true;
				Log.d(TAG, "success");
			} else {
				if(response .getErrors().size() > 0)
					mErrorMessageId = response .getErrors().get(0);
				Log.d(TAG, "setting fail");
			}
		} catch (JSONException e) {
			Log.d(TAG, "response error");
			// A malformed reply from either request yields false with an empty error id. A socket
			// error also yields false and leaves the id as reset at the start.
			mErrorMessageId = "";
		} catch (SocketException e) {
			Log.d(TAG, e.toString());
		}
		return isSetSuccess;
	}

	private class setUserSettingsadminResponse {
		private boolean success;
		private List<String> errors;
		private List<String> data;
		/**
		 * Each data element is read as a string; a missing success, errors or data key throws
		 * JSONException.
		 */
		public setUserSettingsadminResponse(JSONObject result) throws JSONException {
			errors = new ArrayList<String>();
			data = new ArrayList<String>();
			
			success = result.getBoolean("success");
			Log.d(TAG, "success : " + success);
			
			JSONArray jArray = result.getJSONArray("errors");
			for(int i = 0; i < jArray.length(); i++) {
				errors.add(jArray.getString(i));
				Log.d(TAG, "errors : " + errors.get(i));
			}
			
			jArray = result.getJSONArray("data");
			for(int i = 0; i < jArray.length(); i++) {
				data.add(jArray.getString(i));
				Log.d(TAG, "data : " + data.get(i));
			}
		}
		
		public boolean getSuccess() {
			return success;
		}
		
		public List<String> getErrors() {
			return errors;
		}
		
		public List<String> getData() {
			return data;
		}
	}
	
	private class getUserSettingsadminResponse {
		private boolean success;
		private List<String> errors;
		private List<Hashtable<String, String>> data;
	    /**
	     * Every data entry must contain each of these keys, otherwise getString throws
	     * JSONException, and execute returns false without sending the update.
	     */
	    private String dataList[] = {
	    	    "quota",
	    	    "userMode",
	    	    "userId",
	    	    "primGroup",
	    	    "quota_hard",
	    	    "quota_soft",
	    	    "memberOf",
	    	    "userName",
	    	    "userDesc",
	    };

	    public getUserSettingsadminResponse(JSONObject result) throws JSONException {
			errors = new ArrayList<String>();
			data = new ArrayList<Hashtable<String, String>>();
			
			success = result.getBoolean("success");
			Log.d(TAG, "success : " + success);
			
			JSONArray jArray = result.getJSONArray("errors");
			for(int i = 0; i < jArray.length(); i++) {
				errors.add(jArray.getString(i));
				Log.d(TAG, "errors : " + errors.get(i));
			}
			
			jArray = result.getJSONArray("data");
			for(int i = 0; i < jArray.length(); i++) {
				Hashtable<String, String> d = new Hashtable<String, String>();
				for (int j = 0; j < dataList.length; j++) {
					d.put(dataList[j], jArray.getJSONObject(i).getString(dataList[j]));
					Log.d(TAG, dataList[j] + " : " + d.get(dataList[j]));
				}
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
