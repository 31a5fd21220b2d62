/*
 * Runs the webaxs.easy_setup JSON-RPC call, which turns on the remote-access service under a
 * chosen name, authenticated by the session id that HttpPost holds for the device's MAC address.
 * execute() posts the body with a random request id and turns the reply into a status code.
 * Afterwards, getErrorCode() returns the code taken from an error reply.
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

public class SetupWebaxs {
	private static String TAG = "NewUi.SetupWebaxs";
	private static String mPostDataFormat = "" +
			"{" +
			"\"jsonrpc\":" 		+ 		"\"2.0\"" 				+ ","+
			"\"method\":"		+ 		"\"webaxs.easy_setup\""	+ ","+
			"\"params\":{" +
				"\"buffalonas_name\":\"%s\"," +
				"\"enable_service\":1," +
				"\"sid\":\"%s\"" +
			"}," +
			"\"id\":\"%d\"" +
			"}" ;
	private static String mMethod = "webaxs.easy_setup";
	private NasInfo mNasInfo;
	private int mId = 0;
	private int mErrorCode = 0;
	private String mBuffaloName;

	public SetupWebaxs(NasInfo nasInfo, String BuffaloName) {
		mNasInfo = nasInfo;
		mBuffaloName = BuffaloName;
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

	/**
	 * Returns 0 on a matching success, -1 on an error reply or id mismatch, -2 on an unparsable
	 * reply and -3 on a socket error. mErrorCode is cleared first, so it reflects only this call.
	 */
	public int execute() {
		Log.d(TAG, "NewUi.SetupWebaxs.execute() execute.");

		mErrorCode = 0;
		int ret = 0;
		try {
			String sid = HttpPost.getInstance().getSid(mNasInfo.mac_address);
			String body = String.format(Locale.US, mPostDataFormat, escapeJson(mBuffaloName), sid, mId);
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
			Log.d(TAG, "JSONException" + e.toString());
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
