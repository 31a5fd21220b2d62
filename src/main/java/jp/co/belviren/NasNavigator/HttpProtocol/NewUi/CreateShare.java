/*
 * Creates a shared folder on the NAS through the Share.create JSON-RPC method and returns its
 * share id, or -1 on any failure. The constructor chosen decides the request body. With a uid, the
 * share gets an access restriction entry for that local user. Without one, uid is set to -1 and
 * the template without access_restrictions is used. execute formats the chosen template, posts it
 * through the shared HttpPost instance, and lets the inner parser pull out share_id and the reply
 * id; getErrorCode exposes the server's error code from the last call.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.NewUi;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import jp.co.belviren.NasNavigator.NasInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateShare {
    private static String TAG = "NewUi.CreateShare";

    private static String mMethod = "Share.create";
    private NasInfo mNasInfo = null;
    private String mName = null;
    private int mUid = 0;
    /**
     * Placeholders in order: quoted name, device id, restriction flag 1/0, account id, session id,
     * request id. The name slot has no surrounding quotes because its value comes from
     * JSONObject.quote.
     */
    private static String mPostDataFormat =
                    "{\"jsonrpc\":\"2.0\"," +
                    "\"method\":\"" + mMethod + "\"," +
                    "\"params\":{\"name\":%s," +
                        "\"description\":\"\"," +
                        "\"device_id\":\"%s\"," +
                        "\"attribute\":{\"writable\":1,\"restriction\":%d}," +
                        "\"access_restrictions\":[{\"account_type\":\"local_user\",\"account_id\":%d,\"permission\":1}]," +
                        "\"sid\":\"%s\"}," +
                    "\"id\":\"%d\"}";
    /**
     * The same as the template above minus the access_restrictions entry, so it takes one fewer %d
     * argument.
     */
    private static String mPostDataFormat_NoUser =
                    "{\"jsonrpc\":\"2.0\"," +
                    "\"method\":\"" + mMethod + "\"," +
                    "\"params\":{\"name\":%s," +
                        "\"description\":\"\"," +
                        "\"device_id\":\"%s\"," +
                        "\"attribute\":{\"writable\":1,\"restriction\":%d}," +
                        "\"sid\":\"%s\"}," +
                    "\"id\":\"%d\"}";
    private int mId = 0;
    private int mErrorCode = 0;
    private String mDeviceId;
    /**
     * Sent as "restriction": 1 when true and 0 when false.
     */
    private boolean m_bRestriction = true;

    public CreateShare(NasInfo nasinfo, String name, int uid, String deviceId, boolean bRestriction) {
        mNasInfo = nasinfo;
        mName = name;
        mUid = uid;
        mId = new Random().nextInt(100000000);
        mDeviceId = deviceId;
        m_bRestriction = bRestriction;
    }
    public CreateShare(NasInfo nasinfo, String name, String deviceId, boolean bRestriction) {
        mNasInfo = nasinfo;
        mName = name;
        // -1 marks "no user" and selects the template without access_restrictions in execute.
        mUid = -1;
        mId = new Random().nextInt(100000000);
        mDeviceId = deviceId;
        m_bRestriction = bRestriction;
    }

    public int execute() {
        Log.d(TAG, "NewUi.CreateShare.execute() execute.");
        // Reset so that a failure which never reaches a server reply leaves 0 rather than an
        // earlier code.
        mErrorCode = 0;

        try {
        	String data;
        	// Any uid other than -1 is written as account_id with permission 1.
        	if( mUid != -1 ){
        		// JSONObject.quote escapes the name and adds the quotes, so names containing
        		// quotes or backslashes stay valid JSON.
        		data = String.format(Locale.US, mPostDataFormat, JSONObject.quote(mName), mDeviceId, m_bRestriction?1:0, mUid, HttpPost.getInstance().getSid(mNasInfo.mac_address), mId);
        	}
        	else{
        		data = String.format(Locale.US, mPostDataFormat_NoUser, JSONObject.quote(mName), mDeviceId, m_bRestriction?1:0, HttpPost.getInstance().getSid(mNasInfo.mac_address), mId);
        	}
            JSONObject jsonObj = HttpPost.getInstance().Execute(mNasInfo.ip_char, data, mMethod);

            CreateShareResponse response = new CreateShareResponse(jsonObj);
            // An error reply leaves id at 0 and success false, so it is never taken for success.
            if (response.id == mId && response.success) {
                 return response.shareId;
            } else {
                 mErrorCode = response.errorCode;
            }
        } catch (Exception e) {
            // Every exception, including JSON parse and socket errors, ends in -1 with the error
            // code left at 0.
            Log.d(TAG, e.toString());
        }
        return -1;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    private class CreateShareResponse {
        public boolean success = false;
        public List<String> errors = new ArrayList<String>();
        /**
         * Stays -1 when the reply is an error.
         */
        public int shareId = -1;
        public int id = 0;
        public int errorCode = 0;

        public CreateShareResponse(JSONObject response) throws JSONException {
            if (response.has("error")) {
                this.success = false;
                JSONObject error = response.getJSONObject("error");
                this.errors.add(error.getString("message"));
                Log.d(TAG, "success : " + this.success);
                Log.d(TAG, "message : " + error.getString("message"));
                errorCode = error.getInt("code");
                Log.d(TAG, "code : " + errorCode);
            } else {
                this.success = true;
                JSONObject result = response.getJSONObject("result");
                this.shareId = result.getInt("share_id");
                this.id = response.getInt("id");
            }
        }
    }

}
