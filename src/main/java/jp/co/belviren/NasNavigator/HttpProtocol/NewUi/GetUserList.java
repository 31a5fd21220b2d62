/*
 * Reads a device's user accounts with the user.get_list JSON-RPC call, using the session id that
 * HttpPost stores for the device's MAC address. execute() posts the body with a random request id
 * and returns the (name, uid) pairs parsed from the reply. An error reply, an id mismatch or any
 * exception gives null, while a successful reply with no users gives an empty list.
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

public class GetUserList extends Thread {

	private static String TAG = "NewUi.GetUserList";
	private static String mPostDataFormat = "{\"jsonrpc\":\"2.0\",\"method\":\"user.get_list\",\"params\":{\"sid\":\"%s\"},\"id\":\"%d\"}";
	private static String mMethod = "user.get_list";
	private NasInfo mNasInfo;
	private int mId = 0;

	public GetUserList(NasInfo nasInfo) {
		mNasInfo = nasInfo;

		Random rand = new Random();
		mId = rand.nextInt(100000000);
	}

	// Synchronous.
	public List<Pair<String, Integer>> execute() {
		Log.d(TAG, "NewUi.GetUserList.execute() execute.");

		// This stays null, so every path that does not return the parsed list returns null.
		List<Pair<String, Integer>> userList = null;
		try {
			String sid = HttpPost.getInstance().getSid(mNasInfo.mac_address);
			String body = String.format(Locale.US, mPostDataFormat, sid, mId);
			JSONObject result = HttpPost.getInstance().Execute(mNasInfo.ip_char, body, mMethod);
			GetUserListResponse response = new GetUserListResponse(result);
			if  (response.success && response.id == mId) {
				return response.userList;
			}
		} catch ( Exception  e) {
			Log.d(TAG, e.toString());
			return null;
		}

		return userList;
	}


	/**
	 * Private, so callers only ever see the list that execute() returns.
	 */
	private class GetUserListResponse {
		public List<String> errors = new ArrayList<String>();
		public List<Pair<String, Integer>> userList = new ArrayList<Pair<String, Integer>>();

		public boolean success;
		public int id = 0;


		// コンストラクタ
		public GetUserListResponse(JSONObject result) throws JSONException {

			if (result.has("error")) {
				success = false;
				JSONObject errorObject = result.getJSONObject("error");
				errors.add(errorObject.getString("message"));
				Log.v(TAG, "success : " + success);
				Log.v(TAG, "message : " + errorObject.getString("message"));
			} else {
				success = true;

				JSONObject returnResult = result.getJSONObject("result");
				JSONArray users = returnResult.getJSONArray("users");
				for (int j = 0; j < users.length(); j++) {
					JSONObject user_info = users.getJSONObject(j);
					// Each user needs both name and uid; if either is missing a JSONException is
					// thrown and the whole call yields null.
					userList.add(new Pair<String, Integer>(user_info.getString("name"),user_info.getInt("uid")));
					Log.v(TAG, "user : " + user_info.getString("name"));
				}

				id = result.getInt("id");
				Log.v(TAG, "id : " + id );
			}
		}
	}
}
