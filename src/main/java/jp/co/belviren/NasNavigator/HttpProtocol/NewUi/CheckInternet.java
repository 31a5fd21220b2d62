/*
 * Asks the NAS over JSON-RPC whether it reports internet access as available, returning 0 when it
 * does and a negative code otherwise. execute builds the request from the session id that HttpPost
 * holds for the NAS's MAC address, posts it to the NAS IP, and hands the reply to the inner
 * response parser. The request id is fixed at construction, so every execute call on one instance
 * sends the same id and checks the reply against it. getErrorCode holds the server's error code
 * from the last execute.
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

public class CheckInternet {
    private static String TAG = "NewUi.CheckInternet";

    /**
     * The method name is spliced into the request template and is also passed to Execute alongside
     * the body.
     */
    private static String mMethod = "webaxs.is_internet_available";
    private NasInfo mNasInfo = null;
    /**
     * The id is sent as a quoted string, and the reply's id is read back with getInt and compared
     * as a number.
     */
    private static String mPostDataFormat =
                    "{\"jsonrpc\":\"2.0\"," +
                    "\"method\":\"" + mMethod + "\"," +
                    "\"params\":{\"sid\":\"%s\"}," +
                    "\"id\":\"%d\"}";
    private int mId = 0;
    private int mErrorCode = 0;

    public CheckInternet(NasInfo nasinfo) {
        mNasInfo = nasinfo;
        // A random id in 0..99,999,999, used to match the reply to this request.
        mId = new Random().nextInt(100000000);
    }

    public int execute() {
        Log.d(TAG, "NewUi.CheckInternet.execute() execute.");
        // Cleared so that a code from an earlier call never survives a call that fails for another
        // reason.
        mErrorCode = 0;

        try {
            HttpPost post = HttpPost.getInstance();
            String sid = post.getSid(mNasInfo.mac_address);
            // Locale.US keeps %d rendered as ASCII digits whatever the device locale is.
            String data = String.format(Locale.US, mPostDataFormat, sid, mId);
            JSONObject jsonObj = post.Execute(mNasInfo.ip_char, data, mMethod);

            CreateShareResponse response = new CreateShareResponse(jsonObj);
            // An error reply leaves id at 0 and success false, so it lands in the -1 branch with
            // its error code stored.
            if (response.id == mId && response.success && response.isUse) {
                return 0;
            } else {
                mErrorCode = response.errorCode;
                return -1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "JSONException" + e.toString());
        } catch (SocketException e) {
            e.printStackTrace();
            Log.d(TAG, "SocketException" + e.toString());
            return -3;
        }
        // Reached only after a JSONException, which therefore yields -2.
        return -2;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Parses either the "error" object or the "result" object; a reply with neither throws
     * JSONException from getJSONObject("result").
     */
    private class CreateShareResponse {
        public boolean success = false;
        public List<String> errors = new ArrayList<String>();
        public int id = 0;
        public int errorCode = 0;
        public boolean isUse;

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
                // Any value other than the string "0" counts as available.
                if(result.getString("is_available").equals("0")){
                    isUse = false;
                }else{
                    isUse = true;
                }
                this.id = response.getInt("id");
                Log.d(TAG, "id : " + this.id);
            }
        }
    }

}
