/*
 * Queries a device at a given IP for its portal information with a get_portal_info JSON-RPC call
 * that needs no session id. It parses the reply into the product name, the host name, the setup
 * state and the ethaddr of each interface. The constructor picks a random request id, and
 * execute() formats it into the body, posts it through the shared HttpPost instance and wraps the
 * reply in GetPortalInfoResponse. Any exception, including a reply without a result object, and
 * any reply whose id differs from the one sent give null, so callers only ever receive a complete,
 * matching answer.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.NewUi;

import android.util.Log;

import java.util.Locale;
import java.util.Random;

import jp.co.belviren.NasNavigator.NasInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPortalInfo extends Thread {

	private static String TAG = "NewUi.GetPortalInfo";
	private static String mPostDataFormat = "" +
			"{" +
				"\"jsonrpc\":" 		+ 		"\"2.0\"" 				+ ","+
				"\"method\":"		+ 		"\"get_portal_info\""	+ "," +
				"\"id\":\"%d\"" +
			"}" ;
	private static String mMethod = "get_portal_info";
	private String mIp;
	private int mId = 0;

	public GetPortalInfo(String ip) {
		mIp = ip;

		Random rand = new Random();
		// The request id lies in 0..99999999 and the reply must echo it, which lets execute()
		// reject an answer meant for a different request.
		mId = rand.nextInt(100000000);
	}

	public GetPortalInfo(NasInfo nasInfo) {
		this(nasInfo.ip_char);
	}

	// Synchronous.
	public GetPortalInfoResponse execute() {
		Log.d(TAG, "NewUi.GetPortalInfo.execute() execute.");

		GetPortalInfoResponse response = null;
		try {
			// Locale.US keeps %d in ASCII digits on any device locale, e.g. id 4711 gives
			// "id":"4711".
			String body = String.format(Locale.US, mPostDataFormat, mId);
			Log.v(TAG, "-----Execute" + mIp + body + mMethod);
			JSONObject result = HttpPost.getInstance().Execute(mIp, body, mMethod);
			Log.v(TAG, "-----Execute" + mIp + body + mMethod + " return");
			response = new GetPortalInfoResponse(result);
			Log.v(TAG, "-----GetPortalInfoResponse" + response);
			// A well-formed reply is still discarded when its id does not match the one sent.
			if  (response.getId() != mId) {
				return null;
			}
		} catch (Exception e) {
			return null;
		}

		return response;
	}


	/**
	 * Parsed view of a successful reply; the constructor throws JSONException when any required
	 * key is missing, and execute() turns that into null.
	 */
	public class GetPortalInfoResponse {
		private int is_initial_setting_completed =  -1;
		private String mProductName;
		private String mHostName;
		private String[] macAddress;
		private int id = 0;


		// コンストラクタ
		public GetPortalInfoResponse(JSONObject result) throws JSONException {

			JSONObject returnResult = result.getJSONObject("result");
			int is_initial_setting_completed = returnResult.getInt("is_initial_setting_completed");
			Log.v(TAG, "is_initial_setting_completed : " + is_initial_setting_completed );
			this.is_initial_setting_completed = is_initial_setting_completed;

			String productName = returnResult.getString("product_name");
			this.mProductName = productName;

			String hostName = returnResult.getString("hostname");
			this.mHostName = hostName;

			// One MAC entry per interface, in the same order; an empty interfaces array gives an
			// empty array, not null.
			JSONArray interfaces = returnResult.getJSONArray("interfaces");
			String[] macAddress = new String[interfaces.length()];
			for (int j = 0; j < interfaces.length(); j++) {
				JSONObject element = interfaces.getJSONObject(j);
				macAddress[j] = element.getString("ethaddr");
			}
			this.macAddress = macAddress;

			id = result.getInt("id");
			Log.v(TAG, "id : " + id );
		}

		public int getIsInitialSettingCompleted() {
			return this.is_initial_setting_completed;
		}

		public String getProductName() {
			return this.mProductName;
		}

		public String getHostName() {
			return this.mHostName;
		}

		public String[] getMacAddressList() {
			return this.macAddress;
		}

		public int getId() {
			return this.id;
		}
	}
}
