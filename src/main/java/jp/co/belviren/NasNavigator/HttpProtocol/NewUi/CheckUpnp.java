/*
 * Asks the NAS whether UPnP is available and maps the answer to an int: 1 if available, 0 if not,
 * -1 for an error reply or id mismatch, -2 for an unparsable reply, and -3 when both attempts hit
 * a socket failure. Each attempt fetches the session id from the shared HttpPost, posts with a
 * 60-second timeout, then parses the reply with the inner response class. It keeps no server error
 * code.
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

public class CheckUpnp {
    private static String TAG = "NewUi.CheckUpnp";

    private static String mMethod = "webaxs.is_upnp_available";
    private NasInfo mNasInfo = null;
    private static String mPostDataFormat =
                    "{\"jsonrpc\":\"2.0\"," +
                    "\"method\":\"" + mMethod + "\"," +
                    "\"params\":{\"sid\":\"%s\"}," +
                    "\"id\":\"%d\"}";
    /**
     * Set once per instance, so a retry sends the same id as the first attempt.
     */
    private int mId = 0;

    public CheckUpnp(NasInfo nasinfo) {
        mNasInfo = nasinfo;
        mId = new Random().nextInt(100000000);
    }

    public int execute() {
        Log.d(TAG, "NewUi.CheckUpnp.execute() execute.");
        // Counts socket failures: the first one makes the loop run again, and the second returns
        // -3.
        int tryCount = 0;

        // retry once on a socket error
        while (true) {
            try {
                // Fetched inside the loop so that each attempt reads the current session id.
                HttpPost post = HttpPost.getInstance();
                String sid = post.getSid(mNasInfo.mac_address);
                String data = String.format(Locale.US, mPostDataFormat, sid, mId);
                // The 60 s timeout is set for this call only. It is reset even if Execute throws,
                // and the next attempt sets the timeout again.
                post.setTimeout(60000);
                JSONObject jsonObj;
                try {
                    jsonObj = post.Execute(mNasInfo.ip_char, data, mMethod);
                } finally {
                    post.resetTimeout();
                }

                CheckUpnpResponse response = new CheckUpnpResponse(jsonObj);
                // An error reply keeps id at 0 and success false, so it falls through to -1.
                if (response.id == mId && response.success) {
                    if(response.isUse){
                        return 1;
                    }else{
                        return 0;
                    }
                }
                return -1;
            } catch (JSONException e) {
                // A JSONException is not retried; only socket errors loop.
                Log.d(TAG, "response error");
                return -2;
            } catch (SocketException e) {
                Log.d(TAG, e.toString());
                tryCount++;
                // tryCount is 1 after the first failure, so the loop runs again, and 2 after the
                // second, so it gives up.
                if (tryCount > 1) {
                    return -3;
                }
            }
        }
    }

    /**
     * Reads "result.is_available" when there is no "error"; a missing "result" or "id" throws
     * JSONException, which execute turns into -2.
     */
    private class CheckUpnpResponse {
        public boolean success = false;
        public List<String> errors = new ArrayList<String>();
        public int id = 0;
        public boolean isUse;

        public CheckUpnpResponse(JSONObject response) throws JSONException {
            if (response.has("error")) {
                this.success = false;
                JSONObject error = response.getJSONObject("error");
                this.errors.add(error.getString("message"));
                Log.d(TAG, "success : " + this.success);
                Log.d(TAG, "message : " + error.getString("message"));
            } else {
                this.success = true;
                JSONObject result = response.getJSONObject("result");
                // Any value except the string "0" is treated as available.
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
