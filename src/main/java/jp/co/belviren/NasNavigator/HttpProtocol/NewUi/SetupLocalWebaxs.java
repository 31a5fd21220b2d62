/*
 * Sets up the device's remote-access service for local use through the webaxs.edit_service
 * JSON-RPC call, with ssl, UPnP and use_buffalonas_com turned off and fixed internal port, expiry
 * and session values. Only the name, the key, the DNS host name, the external port, the session id
 * and the request id vary. execute() builds the body, posts it with the sid stored for the
 * device's MAC address and maps the outcome to a status code. It keeps the device's error code for
 * getErrorCode().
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

public class SetupLocalWebaxs {
	private static String TAG = "NewUi.SetupLocalWebaxs";
	private static String mPostDataFormat = "" +
			"{" +
			"\"jsonrpc\":" 		+ 		"\"2.0\"" 				+ ","+
			"\"method\":"		+ 		"\"webaxs.edit_service\""	+ ","+
			"\"params\":{" +
				"\"enable_service\":1,"+
				"\"use_ssl\":0,"+
				"\"use_buffalonas_com\":0,"+
				"\"buffalonas_name\":\"%s\","+
				"\"buffalonas_key\":\"%s\","+
				"\"dns_hostname\":\"%s\","+
				"\"use_upnp\":0,"+
				"\"external_port\":%s,"+
				"\"internal_port\":9000,"+
				"\"expiration_time\":30,"+
				"\"exclusive_session\":0,"+
			    "\"sid\":\"%s\""+
			"}," +
			"\"id\":\"%d\"" +
			"}" ;
	private static String mMethod = "webaxs.edit_service";
	private NasInfo mNasInfo;
	private int mId = 0;
	private int mErrorCode = 0;

	private String mBuffaloName;
	private String mDns;
	private String mPort;

	public SetupLocalWebaxs(NasInfo nasInfo, String BuffaloName, String port, String dns) {
		mNasInfo = nasInfo;
		mBuffaloName = BuffaloName;
		mDns	    = dns;
		mPort       = port;
		Random rand = new Random();
		mId = rand.nextInt(100000000);
	}

	// Escapes a value for use inside a JSON string literal.
	private static String escapeJson(String value) {
		if (value == null) {
			return null;
		}
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}

	// Renders a value as a JSON number, or as a JSON string if it is not numeric.
	private static String jsonNumber(String value) {
		if (value == null) {
			return "null";
		}
		try {
			return String.valueOf(Long.parseLong(value.trim()));
		} catch (NumberFormatException e) {
			return JSONObject.quote(value);
		}
	}

	/**
	 * Returns 0 when the reply has no error and echoes the request id, and -1 otherwise, with
	 * getErrorCode() holding the device's code (0 if the reply succeeded but carried another id).
	 * It returns -2 when the reply cannot be parsed and -3 on a socket error.
	 */
	public int execute() {
		Log.d(TAG, "NewUi.SetupLocalWebaxs.execute() execute.");

		// Reset here so that a code from an earlier call is not reported after this one.
		mErrorCode = 0;
		int ret = 0;
		try {
			// The key is the MAC address with its colons removed, e.g. AA:BB:CC becomes AABBCC.
			String buffalonas_key = mNasInfo.mac_address.replaceAll(":", "");
			String sid = HttpPost.getInstance().getSid(mNasInfo.mac_address);
			String body = String.format(Locale.US, mPostDataFormat, escapeJson(mBuffaloName), escapeJson(buffalonas_key),
					escapeJson(mDns), jsonNumber(mPort), sid, mId);
			JSONObject result = HttpPost.getInstance().Execute(mNasInfo.ip_char, body, mMethod);
			SetupResponse response = new SetupResponse(result);
			if  (response.id == mId && response.success) {
				return 0;
			}

			mErrorCode = response.errorCode;
			return -1;

		} catch (JSONException e) {
			ret = -2;
			e.printStackTrace();
			Log.e(TAG, "JSONException" + e.toString());
		} catch (SocketException e) {
			ret = -3;
			e.printStackTrace();
			Log.d(TAG, "SocketException" + e.toString());
		}
		return ret;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	/**
	 * Response data.
	 */
	private class SetupResponse {
		public List<String> errors;
		public boolean success;
		public int id;
		public int errorCode;

		/**
		 * コンストラクタ.
		 *
		 * @param result HttpPost.Execute()の戻り値
		 */
		public SetupResponse(JSONObject result) throws JSONException {

			errors = new ArrayList<String>();
			id = 0;
			errorCode = 0;

			if (result.has("error")) {
				success = false;
				JSONObject errorObject = result.getJSONObject("error");
				errors.add(errorObject.getString("message"));
				Log.d(TAG, "success : " + success);
				Log.d(TAG, "message : " + errorObject.getString("message"));

				// If the code is missing a JSONException is thrown, so execute() returns -2 rather
				// than -1 for that error reply.
				errorCode = errorObject.getInt("code");
				Log.d(TAG, "code : " + errorCode);
			} else {
				success = true;

				id = result.getInt("id");
				Log.d(TAG, "id : " + id );
			}
		}
	}
}
