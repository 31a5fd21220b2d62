/*
 * Turns the AFP service on or off for one share through the afp.edit JSON-RPC method. execute
 * fills the template with the share id, the 1/0 flag, the session id from the shared HttpPost and
 * a per-instance request id, then posts it and checks the reply. It returns 0 on success, -1 for
 * an error reply or id mismatch, -2 for an unparsable reply and -3 for a socket failure.
 * getErrorCode returns the server's code from the last error reply.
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

public class EditAfp {
    private static String TAG = "NewUi.EditAfp";

    private static String mMethod = "afp.edit";
    private NasInfo mNasInfo = null;
    private int mShareId = 0;
    /**
     * Placeholders in order: share id, service flag, session id, request id; the id is sent as a
     * quoted string.
     */
    private static String mPostDataFormat =
                    "{\"jsonrpc\":\"2.0\"," +
                    "\"method\":\"" + mMethod + "\"," +
                    "\"params\":{\"share_id\":%d," +
                    	"\"enableService\":%d," +
                    	"\"sid\":\"%s\"}," +
                    	"\"id\":\"%d\"}";
    private int mId = 0;
    private int mErrorCode = 0;
    private boolean m_bEnableService = true;

    public EditAfp(NasInfo nasinfo, int share_id, boolean bEnableService) {
        mNasInfo = nasinfo;
        mShareId = share_id;
        // A random id in 0..99,999,999, used to match the reply.
        mId = new Random().nextInt(100000000);
        m_bEnableService = bEnableService;
    }

    public int execute() {
        Log.d(TAG, "NewUi.EditAfp.execute() execute.");
        // Reset so that only an error reply from this call leaves a non-zero code.
        mErrorCode = 0;

        try {
            // true becomes 1 and false becomes 0 for enableService, and Locale.US keeps the digits
            // ASCII.
            String data = String.format(Locale.US, mPostDataFormat, mShareId, m_bEnableService?1:0, HttpPost.getInstance().getSid(
                            mNasInfo.mac_address), mId);
            JSONObject jsonObj = HttpPost.getInstance().Execute(mNasInfo.ip_char, data, mMethod);

            EditAfpResponse response = new EditAfpResponse(jsonObj);
            // success is false for any error reply, so such a reply reaches -1 whatever its id is.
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

    private class EditAfpResponse {
        public boolean success = false;
        public List<String> errors = new ArrayList<String>();
        public int id = 0;
        public int errorCode = 0;

        public EditAfpResponse(JSONObject response) throws JSONException {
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
                // A success reply is judged only by its id; the result body is not read.
                this.id = response.getInt("id");
            }
        }
    }

}
