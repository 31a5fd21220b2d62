/*
 * Asks the NAS for its API version with a "get_api_version" request that carries no session id,
 * and turns the version string into an integer. execute() posts through the shared HttpPost
 * instance with a short timeout. It returns the number only when the reply echoes the random
 * request id, and a status value otherwise.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.NewUi;

import android.util.Log;

import java.net.ConnectException;
import java.util.Locale;
import java.util.Random;

import jp.co.belviren.NasNavigator.NasInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class GetApiVersion extends Thread {
	private static String TAG = "NewUi.GetApiVersion";
	
	private NasInfo mNasInfo;
	private int mId = 0;
	private static String mPostDataFormat = 
			"{\"jsonrpc\":\"2.0\",\"method\":\"get_api_version\",\"id\":\"%d\"}";
	private static String mMethod = "get_api_version";
	
	public GetApiVersion(NasInfo nas) {
		mNasInfo = nas;
		mId = new Random().nextInt(100000000);
	}
	
	public int execute() {
		Log.d(TAG, "NewUi.GetApiVersion.execute() execute.");
		try {
			String postData =
					String.format(Locale.US, mPostDataFormat,
							mId);
			
			// Sets a 5000 ms timeout on the shared HttpPost instance before the post.
			HttpPost.getInstance().setTimeout(5000);
			JSONObject json = HttpPost.getInstance().Execute(mNasInfo.ip_char, postData, mMethod);
			
			GetApiVersionResponse response = new GetApiVersionResponse(json);
			// If the reply's id differs, control falls through to -1.
			if (response.getId() == mId) {
				return response.getVersion();
			}
		} catch (ConnectException e) {
			Log.d(TAG, "get api version error");
			return -2;
		} catch (Exception e) {
			Log.d(TAG, "get api version error");
			return 0;
		}
		return -1;
	}
	
	private class GetApiVersionResponse {
		private String version = "";
		private int id = 0;
		
		public GetApiVersionResponse(JSONObject json) throws JSONException {
			JSONObject result = json.getJSONObject("result");
			version = result.getString("version");
			id = json.getInt("id");
		}
		
		/**
		 * Removes the dots and parses the rest in base 10, so "1.2.3" becomes "123" and then 123.
		 * An empty version gives 0.
		 */
		public int getVersion() {
			int ver = 0;
			if (version.length() >= 1) {
				version = version.replace(".", "");
				ver = Integer.parseInt(version, 10);
				Log.d(TAG, "api version: " + ver);
			}
			return ver;
		}
		
		public int getId() {
			return id;
		}
	}
}
