/*
 * Fetches the NAS's groups with a "group.get_list" request carrying the session id and returns
 * them as (name, gid) pairs. execute() posts through the shared HttpPost instance. The inner
 * response class reads the "groups" array, and the list is handed out only when the reply is a
 * success and echoes the random request id.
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

public class GetGroupList extends Thread {
	private static String TAG = "NewUi.GetGroupList";
	
	private NasInfo mNasInfo;
	private int mId = 0;
	private static String mPostDataFormat = 	
			"{\"jsonrpc\":\"2.0\",\"method\":\"group.get_list\",\"params\":{\"sid\":\"%s\"},\"id\":\"%d\"}";
	private static String mMethod = "group.get_list";
	
	public GetGroupList(NasInfo nas) {
		mNasInfo = nas;
		// Random request id in 0..99999999, set once, so every execute() call on one object sends
		// the same id.
		mId = new Random().nextInt(100000000);
	}
	
	/**
	 * Returns the pairs in reply order, or an empty list when "groups" is empty. It returns null
	 * for an error reply, an id mismatch or any exception.
	 */
	public List<Pair<String, Integer>> execute() {
		List<Pair<String, Integer>> userList = null;

		try {
			String postData =
					String.format(Locale.US, mPostDataFormat, 
							HttpPost.getInstance().getSid(mNasInfo.mac_address), mId);
			JSONObject json = HttpPost.getInstance().Execute(mNasInfo.ip_char, postData, mMethod);
			GetGroupListResponse response = new GetGroupListResponse(json);
			if (response.id == mId && response.success == true) {
				userList = response.userList;
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			userList = null;
		}
		
		return userList;
	}
	
	private class GetGroupListResponse {
		public List<String> errors;
		/**
		 * Holds one (name, gid) pair per entry of the reply's "groups" array.
		 */
		public List<Pair<String, Integer>> userList;
		public boolean success;
		public int id;
		
		public GetGroupListResponse(JSONObject json) throws JSONException {
			errors = new ArrayList<String>();
			userList = new ArrayList<Pair<String, Integer>>();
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
				JSONArray sharesArray = result.getJSONArray("groups");
				for (int i = 0; i < sharesArray.length(); ++i) {
					JSONObject shareObject = sharesArray.getJSONObject(i);
					// Each entry must have "name" and "gid". A missing field throws a
					// JSONException, which execute() catches, so it returns null.
					userList.add(new Pair<String, Integer>(shareObject.getString("name"), shareObject.getInt("gid")));
					Log.d(TAG, "user : " + shareObject.getString("name"));
				}
				id = json.getInt("id");
				Log.d(TAG, "id : " + id);
			}
		}
	}
}
