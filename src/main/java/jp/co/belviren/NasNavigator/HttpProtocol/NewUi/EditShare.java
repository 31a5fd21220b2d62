/*
 * Updates a share's restriction flag and grants one local user access through Share.edit. execute
 * formats the request with the share id, the 1/0 restriction flag, the user as account_id with
 * permission 1, the session id from the shared HttpPost and a per-instance request id, then posts
 * it and parses the reply. It returns 0 on success, -1 for an error reply or id mismatch, -2 for
 * an unparsable reply and -3 for a socket failure. getErrorCode keeps the server code of the last
 * error reply.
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

public class EditShare {
    private static String TAG = "NewUi.EditShare";

    private static String mMethod = "Share.edit";
    private NasInfo mNasInfo = null;
    private int mShareId = 0;
    private int mUid = 0;
    /**
     * Placeholders in order: share id, restriction, account id, session id, request id.
     * access_restrictions holds a single entry, for the given uid.
     */
    private static String mPostDataFormat =
                    "{\"jsonrpc\":\"2.0\"," +
                    "\"method\":\"" + mMethod + "\"," +
                    "\"params\":{\"share_id\":%d," +
                    	"\"attribute\":{\"writable\":1,\"restriction\":%d}," +
                    	"\"access_restrictions\":[{\"account_type\":\"local_user\",\"account_id\":%d,\"permission\":1}]," +
                    	"\"sid\":\"%s\"}," +
                    	"\"id\":\"%d\"}";
    private int mId = 0;
    private int mErrorCode = 0;
    private boolean m_bRestriction = true;

    public EditShare(NasInfo nasinfo, int share_id, int uid, boolean bRestriction) {
        mNasInfo = nasinfo;
        mShareId = share_id;
        mUid = uid;
        // Fixed for the instance, so repeated execute calls reuse the same id.
        mId = new Random().nextInt(100000000);
        m_bRestriction = bRestriction;
    }

    public int execute() {
        Log.d(TAG, "NewUi.EditShare.execute() execute.");
        // Cleared so that codes from an earlier call do not carry over.
        mErrorCode = 0;

        try {
            // For share 3, uid 1001 and restriction true, this writes "share_id":3,
            // "restriction":1 and "account_id":1001.
            String data = String.format(Locale.US, mPostDataFormat, mShareId, m_bRestriction?1:0, mUid, HttpPost.getInstance().getSid(
                            mNasInfo.mac_address), mId);
            JSONObject jsonObj = HttpPost.getInstance().Execute(mNasInfo.ip_char, data, mMethod);

            EditShareResponse response = new EditShareResponse(jsonObj);
            // An error reply leaves success false, so it returns -1 with the server code stored.
            if (response.id == mId && response.success) {
                return 0;
            } else {
            	mErrorCode = response.errorCode;
                return -1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "JSONException" + e.toString());
            return -2;
        } catch (SocketException e) {
            e.printStackTrace();
            Log.d(TAG, "SocketException" + e.toString());
            return -3;
        }
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    private class EditShareResponse {
        public boolean success = false;
        public List<String> errors = new ArrayList<String>();
        public int id = 0;
        public int errorCode = 0;

        public EditShareResponse(JSONObject response) throws JSONException {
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
                // getInt also accepts a numeric string, so an id echoed back as "123" still
                // matches 123.
                this.id = response.getInt("id");
                Log.d(TAG, "id : " + this.id);
            }
        }
    }

}
