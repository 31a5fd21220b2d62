/*
 * Turns on the remote-access service with use_buffalonas_com and UPnP enabled through
 * webaxs.edit_service, taking the ssl, DNS host name, external port, exclusive-session and expiry
 * settings from the NasInfo. It works in two steps: EnableBuffaloNasName() builds and stores the
 * request body, reading the session id that HttpPost keeps for the MAC address at that moment.
 * execute() then posts that stored body and maps the reply to a status code. Calling execute()
 * before EnableBuffaloNasName() hands HttpPost a null body.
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

public class SetupWebaxsService {
	private static String TAG = "NewUi.SetupWebaxsService";
	private static String mMethod = "webaxs.edit_service";
	private NasInfo mNasInfo;
	private int mId = 0;
	private String mPostData;
	private int mErrorCode = 0;


	public SetupWebaxsService(NasInfo nasInfo) {
		mNasInfo = nasInfo;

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
	 * The three %d slots need integral values for use_ssl, exclusive_session and expiration_time,
	 * or String.format throws IllegalFormatConversionException. The host name goes through
	 * String.valueOf and escapeJson, and the port goes through jsonNumber, so the unquoted
	 * external_port slot holds either a number or a quoted string.
	 */
	public void EnableBuffaloNasName(String buffaloNasName, String buffaloNasKey) {
		mPostData = String.format(Locale.US,
								"{" +
								"\"jsonrpc\":" 		+ 		"\"2.0\"" 				+ ","+
								"\"method\":"		+ 		"\"webaxs.edit_service\""	+ ","+
								"\"params\":{" +
									"\"enable_service\":1,"+
									"\"use_ssl\":%d,"+
									"\"use_buffalonas_com\":1,"+
									"\"buffalonas_name\":\"%s\","+
									"\"buffalonas_key\":\"%s\","+
									"\"dns_hostname\":\"%s\","+
									"\"use_upnp\":1,"+
									"\"external_port\":%s,"+
									"\"exclusive_session\":%d,"+
									"\"expiration_time\":%d,"+
								    "\"sid\":\"%s\""+
								"}," +
								"\"id\":\"%d\"" +
								"}" ,
								mNasInfo.use_ssl, escapeJson(buffaloNasName), escapeJson(buffaloNasKey),
								escapeJson(String.valueOf(mNasInfo.dns_hostname)), jsonNumber(String.valueOf(mNasInfo.external_port)),
								mNasInfo.exclusive_session , mNasInfo.expiration_time
								, HttpPost.getInstance().getSid(mNasInfo.mac_address), mId);
	}

	/**
	 * Returns 0 on a matching success and -1 on an error reply or id mismatch, with the device's
	 * code kept for getErrorCode(). It returns -2 on an unparsable reply and -3 on a socket error.
	 */
	public int execute() {
		Log.d(TAG, "NewUi.SetupWebaxsService.execute() execute.");

		mErrorCode = 0;
		int ret = 0;
		try {
			// Sends the body from the latest EnableBuffaloNasName() call, so its sid and settings
			// are the ones current when it was built, not when it is sent.
			JSONObject result = HttpPost.getInstance().Execute(mNasInfo.ip_char, mPostData, mMethod);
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

			// An error reply must carry a numeric code; without one the JSONException makes
			// execute() return -2.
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
