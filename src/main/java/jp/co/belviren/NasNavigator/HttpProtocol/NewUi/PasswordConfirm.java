/*
 * Logs in to a device with the Auth.login JSON-RPC call, sending the escaped user name and
 * password with a random request id. On success it can store the returned session id in HttpPost
 * under the device's MAC address, where the other calls in this package read it. checkPassword()
 * runs on the caller's thread and returns a status code, while execute(), which run() also calls
 * when the thread is started, reports through the listener. With isSetSid false a login only
 * checks the credentials and leaves stored sessions alone, except that execute() still resets them
 * on a JSON error.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.NewUi;

import android.util.Log;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import jp.co.belviren.NasNavigator.HttpProtocol.PasswordConfirm.onPasswordConfirmListener;
import jp.co.belviren.NasNavigator.NasInfo;
import jp.co.belviren.NasNavigator.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordConfirm extends Thread{

	private static String TAG = "NewUi.PasswordConfirm";
	private static String mPostDataFormat = "" +
		"{" +
		    "\"jsonrpc\":" 	+ "\"2.0\"" 	+ ","+
		    "\"method\":"		+ "\"Auth.login\""	+ ","+
		    "\"params\":{" +
				"\"username\":\"%s\","+
				"\"password\":\"%s\""+
			"}," +
			"\"id\":\"%d\"" +
		"}" ;

	private static String mBufaction = "Auth.login";
	private NasInfo mNasInfo;
	private int mId = 0;
	private onPasswordConfirmListener mListener = null;
	private String mPassword;
	private String mUser;
	private boolean mIsSetSid = true;

	// コンストラクタ
	public PasswordConfirm(NasInfo nasInfo, onPasswordConfirmListener l, String user, String password, boolean isSetSid) {

		mNasInfo = nasInfo;
		mPassword = password;
		mListener = l;
		mUser = user;

		Random rand = new Random();
		mId = rand.nextInt(100000000);

		mIsSetSid = isSetSid;
	}

	// Escapes a value for use inside a JSON string literal.
	private static String escapeJson(String value) {
		if (value == null) {
			return null;
		}
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}

	@Override
	public void run() {
		execute();
	}

	/**
	 * Returns 1 when the login succeeds and the reply echoes the request id, 0x81 on an error
	 * reply or id mismatch, 0x82 when the reply cannot be parsed and 0x83 on a socket error.
	 */
	public int checkPassword() {
		Log.d(TAG, "NewUi.PasswordConfirm.checkPassword() execute.");

		int ret = 1;
		try {
			String body = String.format(Locale.US, mPostDataFormat, escapeJson(mUser), escapeJson(mPassword), mId);
			JSONObject result = HttpPost.getInstance().Execute(mNasInfo.ip_char, body,
					mBufaction);
			AuthLoginResponse response = new AuthLoginResponse(result);
			if (response.getSuccess() && response.getId() == mId)
			{
				// Save sid.
				if (mIsSetSid) {
					HttpPost.getInstance().setSid(mNasInfo.mac_address, response.getSid());
				}
				return ret;
			}
			else
			{
				// Failure.
				if (mIsSetSid) {
					HttpPost.getInstance().resetSid();
				}
				// 0x81 covers both an error reply and a successful reply whose id is not this
				// request's.
				ret = 0x81;
				return ret;
			}

		} catch (JSONException e) {
			Log.e(TAG, "response error");
			ret = 0x82;
			return ret;
		} catch (SocketException e) {
			Log.d(TAG, e.toString());
			ret = 0x83;
			return ret;
		}
	}

	/**
	 * Needs a non-null listener. Success passes the MAC address, a rejected login or an unparsable
	 * reply passes a string resource id to onFail, and a socket error calls onSocketError; any
	 * other exception reaches the caller.
	 */
	public void execute() {
		Log.d(TAG, "NewUi.PasswordConfirm.execute() execute.");

		try {
			String body = String.format(Locale.US, mPostDataFormat, escapeJson(mUser), escapeJson(mPassword), mId);
			JSONObject result = HttpPost.getInstance().Execute(mNasInfo.ip_char, body, mBufaction);
			AuthLoginResponse response = new AuthLoginResponse(result);
			if (response.getSuccess() && response.getId() == mId)
			{
				// Save sid.
				if (mIsSetSid) {
					HttpPost.getInstance().setSid(mNasInfo.mac_address, response.getSid());
				}

				// Notify result.
				mListener.onSuccess(mNasInfo.mac_address);
			}
			else
			{
				if (mIsSetSid) {
					HttpPost.getInstance().resetSid();
				}

				// Notify result.
				mListener.onFail(R.string.text_password_alert_inputError);
			}

		} catch (JSONException e) {
			// Notify result.
			HttpPost.getInstance().resetSid();

			Log.e(TAG, "response error");
			mListener.onFail(R.string.text_password_alert_response);
		} catch (SocketException e) {
			Log.d(TAG, e.toString());
			mListener.onSocketError(mNasInfo.mac_address);
		}
	}

	/**
	 * On an error reply success is false and id, uid and sid keep their defaults; a result reply
	 * must contain uid, sid and id or the constructor throws.
	 */
	private class AuthLoginResponse {
		private List<String> errors = new ArrayList<String>();
		private int id = 0;
		private int uid = 0;
		private String sid = "";
		private boolean success;

		public AuthLoginResponse(JSONObject result) throws JSONException {

			if (result.has("error")) {
				success = false;
				JSONObject errorObject = result.getJSONObject("error");
				errors.add(errorObject.getString("message"));
				Log.d(TAG, "success : " + success);
				Log.d(TAG, "message : " + errorObject.getString("message"));
			} else {
				success = true;

				JSONObject returnResult = result.getJSONObject("result");
				uid     = returnResult.getInt("uid");
				sid     = returnResult.getString("sid");
				id 	    = result.getInt("id");
				Log.v(TAG, "success : " + success);
				Log.v(TAG, "uid : " + uid);
				Log.v(TAG, "id : " + id);
			}
		}

		public String getSid() {
			return sid;
		}

		public int getId() {
			return id;
		}

		public int getUid() {
			return uid;
		}

		public boolean getSuccess() {
			return success;
		}

		public List<String> getErrors(){
			return errors;
		}
	}

}
