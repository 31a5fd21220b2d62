/*
 * Fetches the NAS's device list with a "device.get_list" request and keeps only devices whose
 * names start with "array", "disk" or "lvm", as (device_name, device_id) pairs. getList() first
 * sends the request with the session id from HttpPost. If the NAS answers with an "Invalid Params"
 * error, it sends it again with empty params through getListNoSid(). Each attempt's reply must
 * echo that attempt's random request id, and the public response class is handed back to the
 * caller as is.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.NewUi;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import jp.co.belviren.NasNavigator.NasInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceList {
	private static String TAG = "NewUi.GetDeviceList";
	
	private NasInfo mNasInfo;
	private int mId = 0;
	private static String mPostDataFormat = 	
			"{\"jsonrpc\":\"2.0\",\"method\":\"device.get_list\",\"params\":{\"sid\":\"%s\"},\"id\":\"%d\"}";
	/**
	 * The same request with empty params, used only by the getListNoSid() fallback.
	 */
	private static String mNoSidPostDataFormat = 	
			"{\"jsonrpc\":\"2.0\",\"method\":\"device.get_list\",\"params\":{},\"id\":\"%d\"}";
	private static String mMethod = "share.get_list";
	
	public GetDeviceList(NasInfo nas) {
		mNasInfo = nas;
		mId = new Random().nextInt(100000000);
	}
	
	/**
	 * Returns the response only when it succeeded and its id matches. An "Invalid Params" error
	 * gets one retry without a session id. Any other outcome, or any exception, gives null.
	 */
	public GetDeviceListResponse getList() {
		GetDeviceListResponse result = null;
		Log.d(TAG, "NewUi.GetDeviceList.getList() execute.");
		try {
			String postData =
					String.format(Locale.US, mPostDataFormat, 
							HttpPost.getInstance().getSid(mNasInfo.mac_address), mId);
			JSONObject json = HttpPost.getInstance().Execute(mNasInfo.ip_char, postData, mMethod);
			
			GetDeviceListResponse response = new GetDeviceListResponse(json);
			if (response.id == mId && response.success == true) {
				result = response;
			}else if (response.success == false) {
				// Retry without a session id when the NAS rejects the params
				Boolean isNoSid = false;
				// Compares each error message without regard to case, and any match sets the retry
				// flag.
				for (String errorMessage : response.errors) {
					if (errorMessage.equalsIgnoreCase("Invalid Params")) {
						isNoSid = true;
					}
				}
				
				if (isNoSid) {					
					result = getListNoSid();
				}
			}
			return result;
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		return null;
	}
	
	private GetDeviceListResponse getListNoSid() {
		Log.d(TAG, "NewUi.GetDeviceList.getListNoSid() execute.");
		// The retry gets a fresh id, which replaces mId, so a later getList() call sends this new
		// id.
		mId = new Random().nextInt(100000000);

		try {
			String postData =
					String.format(Locale.US, mNoSidPostDataFormat, 
							mId);
			
			JSONObject json = HttpPost.getInstance().Execute(mNasInfo.ip_char, postData, mMethod);
			
			GetDeviceListResponse response = new GetDeviceListResponse(json);
			
			if (response.id == mId && response.success == true) {
				Log.d(TAG, "get device list: success (no sid)");
				return response;
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		return null;
	}
	
	/**
	 * Public because getList() returns it to callers. deviceList keeps the order of the reply's
	 * "devices" array.
	 */
	public class GetDeviceListResponse {
		public List<String> errors;
		public boolean success;
		public int id;
		public List<Pair<String, String>> deviceList;
		
		public GetDeviceListResponse(JSONObject json) throws JSONException {
			errors = new ArrayList<String>();
			deviceList = new ArrayList<Pair<String, String>>();
			id = 0;
			
			if (json.has("error") == true) {
				success = false;
				JSONObject error = json.getJSONObject("error");
				errors.add(error.getString("message"));
				
				Log.v(TAG, "success : " + success);
				Log.v(TAG, "message : " + error.getString("message"));
			}else {
				success = true;
				JSONObject result = json.getJSONObject("result");
				JSONArray sharesArray = result.getJSONArray("devices");
				for (int i = 0; i < sharesArray.length(); ++i) {
					JSONObject shareObject = sharesArray.getJSONObject(i);
					String device_name_prefix = shareObject.getString("device_name");
					// indexOf equal to 0 is a prefix test: "disk1" is kept, while "usbdisk1" is
					// logged as another device and dropped.
					if (device_name_prefix.indexOf("array") == 0 || device_name_prefix.indexOf("disk") == 0 || device_name_prefix.indexOf("lvm") == 0) {
						Log.v(TAG, "device : " + shareObject.getString("device_name") + " " + shareObject.getString("device_id"));
						deviceList.add(new Pair<String, String>(shareObject.getString("device_name"), shareObject.getString("device_id")));
					}else {
						Log.v(TAG, "other device");
					}
				}
				// The id is read only after the loop, so an entry missing "device_name" or
				// "device_id" throws first, and getList() then returns null.
				id = json.getInt("id");
			}
		}
	}
}
