/*
 * Asks the NAS through "webaxs.get_global_ipaddress" whether it has a global IP address, and
 * returns that as a small integer status. execute() posts with the session id and a long timeout
 * on the shared HttpPost instance. It retries once after a socket failure, and judges the reply
 * with the inner response class, which applies NetworkUtil.isGlobalIpAddress to the address.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.NewUi;

import android.util.Log;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import jp.co.belviren.NasNavigator.NasInfo;
import jp.co.belviren.NasNavigator.util.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GetGlobalIpAddress {
	private static String TAG = "NewUi.GetGlobalIpAddress";
	
	private NasInfo mNasInfo;
	private int mId = 0;
	private static String mPostDataFormat =
			"{\"jsonrpc\":\"2.0\",\"method\":\"webaxs.get_global_ipaddress\",\"params\":{\"sid\":\"%s\"},\"id\":\"%d\"}";
	private static String mMethod = "webaxs.get_global_ipaddress";
	
	public GetGlobalIpAddress(NasInfo nas) {
		mNasInfo = nas;
		mId = new Random().nextInt(100000000);
	}
	
	public int execute() {
		Log.d(TAG, "NewUi.GetGlobalIpAddress.execute() execute.");
		
		int retryCount = 0;
		// The loop repeats only after a SocketException. The first one sends the same body again
		// with the same request id, and the second returns -3.
		while (true) {
			try {
				String postData = 
				String.format(Locale.US, mPostDataFormat,
						HttpPost.getInstance().getSid(mNasInfo.mac_address),
						mId);
				
				// A 60000 ms timeout is set on the shared instance for this request and reset
				// right after Execute returns.
				HttpPost.getInstance().setTimeout(60000);
				JSONObject json = HttpPost.getInstance().Execute(mNasInfo.ip_char, postData, mMethod);
				HttpPost.getInstance().resetTimeout();
				GetGlobalIpAddressResponse response = new GetGlobalIpAddressResponse(json);
				// Returns 1 when a global address is in use, 0 when the reply has none, and -1 for
				// an error reply or an id mismatch. A JSONException gives -2.
				if (response.id == mId && response.success == true) {
					if (response.isUse) {
						return 1;
					}else {
						return 0;
					}
				}else {
					return -1;
				}
			} catch (JSONException e) {
				Log.d(TAG, "response error");
				return -2;
			} catch (SocketException e) {
				Log.d(TAG, e.toString());
				retryCount++;
				if (retryCount > 1) {
					return -3;
				}
			}
		}
	}
	
	private class GetGlobalIpAddressResponse {
		public List<String> errors;
		public boolean success;
		public int id;
		public boolean isUse;

		public GetGlobalIpAddressResponse(JSONObject json) throws JSONException {
			errors = new ArrayList<String>();
			id = 0;

			if (json.has("error") == true) {
				success = false;
				JSONObject error = json.getJSONObject("error");
				errors.add(error.getString("message"));

				Log.d(TAG, "success : " + success);
				Log.d(TAG, "message : " + error.getString("message"));
			} else {
				success = true;
				JSONObject result = json.getJSONObject("result");
				String global_ipaddress = result.getString("global_ipaddress");
				// The string "-1" counts as no address before NetworkUtil is asked. For example, a
				// reply of "-1" gives isUse false, and execute() then returns 0.
				if (!global_ipaddress.equals("-1") && NetworkUtil.isGlobalIpAddress(global_ipaddress)) {
					isUse = true;
				}else {
					isUse = false;
				}
				id = json.getInt("id");
				Log.v(TAG, "id : " + id);
			}
		}
	}
}
