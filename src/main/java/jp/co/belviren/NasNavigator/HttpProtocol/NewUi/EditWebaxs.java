/*
 * Sends one JSON-RPC "webaxs.edit" request that sets how a share, picked by share_id, may be
 * reached through the NAS's web access. The constructor takes a WebAxsType and a random request
 * id. execute() turns the type into an "enable" and "enable_type" pair, posts the body through the
 * shared HttpPost instance, and checks the reply's id and error member. execute() returns a
 * status, and getErrorCode() holds the server's code after a rejected request.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.NewUi;

import android.util.Log;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import jp.co.belviren.NasNavigator.NasInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class EditWebaxs {
	private static String TAG = "NewUi.EditWebaxs";
	
	/**
	 * execute() maps each value to a fixed pair of "enable" and "enable_type": DISABLE sends 0 and
	 * 1, ENABLE_ALL sends 1 and 1, ENABLE_ALLUSER sends 1 and 2, and ENABLE_LIMITUSER sends 1 and
	 * 3.
	 */
	public enum WebAxsType {
		DISABLE, ENABLE_ALL, ENABLE_ALLUSER, ENABLE_LIMITUSER
	};
	
	private NasInfo mNasInfo;
	private int mShareId = 0;
	/**
	 * Random request id in 0..99999999. The reply must echo it or the call counts as failed.
	 */
	private int mId = 0;
	private int mErrorCode = 0;
	private static String mPostDataFormat =
			"{\"jsonrpc\":\"2.0\",\"method\":\"webaxs.edit\",\"params\":{\"share_id\":%d,\"enable\":%d,\"enable_type\":%d,\"sid\":\"%s\"},\"id\":\"%d\"}";
	private static String mMethod = "webaxs.edit";
	private WebAxsType mType;
	
	public EditWebaxs(NasInfo nas, int shareId, WebAxsType type) {
		mNasInfo = nas;
		mShareId = shareId;
		mId = new Random().nextInt(100000000);
		mType = type;
	}
	
	public int execute() {
		Log.d(TAG, "NewUi.EditWebaxs.execute() execute.");

		int ret = 0;
		mErrorCode = 0;
		
		try {
			String postData = "";
			
			// Only the two numbers after share_id differ between the branches. The share id, the
			// session id from HttpPost and the request id are the same in every branch.
			switch(mType){
				case DISABLE:
					postData = 
					String.format(Locale.US, mPostDataFormat,
							mShareId,
							0,
							1,
							HttpPost.getInstance().getSid(mNasInfo.mac_address),
							mId);
					break;
				case ENABLE_ALL:
					postData = 
					String.format(Locale.US, mPostDataFormat,
							mShareId,
							1,
							1,
							HttpPost.getInstance().getSid(mNasInfo.mac_address),
							mId);
					break;
				case ENABLE_ALLUSER:
					postData = 
					String.format(Locale.US, mPostDataFormat,
							mShareId,
							1,
							2,
							HttpPost.getInstance().getSid(mNasInfo.mac_address),
							mId);
					break;
				case ENABLE_LIMITUSER:
					postData = 
					String.format(Locale.US, mPostDataFormat,
							mShareId,
							1,
							3,
							HttpPost.getInstance().getSid(mNasInfo.mac_address),
							mId);
					break;
				// The default branch sends the same pair as DISABLE.
				default:
					postData = 
					String.format(Locale.US, mPostDataFormat,
							mShareId,
							0,
							1,
							HttpPost.getInstance().getSid(mNasInfo.mac_address),
							mId);
					break;
			}

			JSONObject json = HttpPost.getInstance().Execute(mNasInfo.ip_char, postData, mMethod);
			EditWebaxsResponse response = new EditWebaxsResponse(json);
			// Return codes are 0 on success, -1 when the reply is an error or its id differs, -2
			// on a JSONException, and -3 on a SocketException.
			if (response.id != mId || response.success != true) {
				ret = -1;
				mErrorCode = response.errorCode;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG, "JSONException" + e.toString());
			ret = -2;
		} catch (SocketException e) {
			e.printStackTrace();
			Log.d(TAG, "SocketException" + e.toString());
			ret = -3;
		}
		
		return ret;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	private class EditWebaxsResponse {
		public List<String> errors;
		public boolean success;
		public int id;
		public int errorCode;

		public EditWebaxsResponse(JSONObject json) throws JSONException {
			errors = new ArrayList<String>();
			id = 0;
			errorCode = 0;

			// An "error" object marks failure, and its code is kept for getErrorCode(). Otherwise
			// the reply's "id" is read for the check in execute().
			if (json.has("error") == true) {
				success = false;
				JSONObject error = json.getJSONObject("error");
				errors.add(error.getString("message"));

				Log.d(TAG, "success : " + success);
				Log.d(TAG, "message : " + error.getString("message"));
				errorCode = error.getInt("code");
				Log.d(TAG, "code : " + errorCode);
			} else {
				success = true;
				id = json.getInt("id");
			}
		}
	}
}
