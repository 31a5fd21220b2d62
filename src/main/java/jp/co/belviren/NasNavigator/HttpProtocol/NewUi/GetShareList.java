/*
 * Fetches a device's share folders with the share.get_list JSON-RPC call, authenticated by the
 * session id that HttpPost keeps for the device's MAC address, so a login that stores that sid has
 * to come first. execute() builds the body from the sid and a random request id, posts it and
 * parses the reply into GetShareListResponse. It returns that response only when the reply carries
 * no error and echoes the same id; otherwise, or on any exception, it logs and returns null.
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

public class GetShareList extends Thread {

	private static String TAG = "NewUi.GetShareList";
	private static String mPostDataFormat = "" +
			"{" +
			"\"jsonrpc\":" 		+ 		"\"2.0\"" 				+ ","+
			"\"method\":"		+ 		"\"share.get_list\""	+ ","+
			"\"params\":{" +
			"\"sid\":\"%s\"" +
			"}," +
			"\"id\":\"%d\"" +
			"}" ;
	private static String mMethod = "share.get_list";
	private NasInfo mNasInfo;
	private int mId = 0;

	public GetShareList(NasInfo nasInfo) {
		mNasInfo = nasInfo;

		Random rand = new Random();
		mId = rand.nextInt(100000000);
	}

	// Synchronous.
	public GetShareListResponse execute() {
		Log.d(TAG, "NewUi.GetShareList.execute() execute.");

		GetShareListResponse response = null;
		try {
			String sid = HttpPost.getInstance().getSid(mNasInfo.mac_address);
			String body = String.format(Locale.US, mPostDataFormat, sid, mId);
			JSONObject result = HttpPost.getInstance().Execute(mNasInfo.ip_char, body, mMethod);
			response = new GetShareListResponse(result);
			// Both checks are needed: an error reply leaves id at 0, and a result reply for
			// another request carries a different id.
			if  (response.success && response.id == mId) {
				return response;
			}
		} catch ( Exception  e) {
			Log.d(TAG, e.toString());
		}

		return null;
	}

	/**
	 * The public lists start empty; an error reply fills only errors, while a result reply fills
	 * shareList and deviceNameList.
	 */
	public class GetShareListResponse {

		public List<String> errors = new ArrayList<String>();
		public List<Pair<String, Integer>> shareList = new ArrayList<Pair<String, Integer>>();
		public List<Pair<String, String>> deviceNameList = new ArrayList<Pair<String, String>>();

		public boolean success;
		public int id = 0;

		// コンストラクタ
		public GetShareListResponse(JSONObject result) throws JSONException {

			if (result.has("error")) {
				success = false;
				JSONObject errorObject = result.getJSONObject("error");
				errors.add(errorObject.getString("message"));
				Log.d(TAG, "success : " + success);
				Log.d(TAG, "message : " + errorObject.getString("message"));
			} else {
				success = true;

				JSONObject returnResult = result.getJSONObject("result");
				JSONArray shares = returnResult.getJSONArray("shares");
				for (int j = 0; j < shares.length(); j++) {
					JSONObject share_info = shares.getJSONObject(j);

					// 共有フォルダ一覧
					shareList.add(new Pair<String, Integer>(share_info.getString("name"),share_info.getInt("share_id")));
					// Only shares that have a device_id get a device entry, so deviceNameList can
					// be shorter than shareList and their indices need not line up; such a share
					// must also have device_name or getString throws.
					if (share_info.has("device_id")) {
						deviceNameList.add(new Pair<String, String>(share_info.getString("device_id"),share_info.getString("device_name")));
					}
					Log.d(TAG, "share : " + share_info.getString("name"));
					// device_name may be absent; optString then yields an empty string.
					Log.d(TAG, "device_name : " + share_info.optString("device_name"));
				}

				// The id is read only on success; a missing id throws JSONException, which
				// execute() catches and turns into null.
				id = result.getInt("id");
				Log.d(TAG, "id : " + id );
			}
		}
	}
}
