/*
 * Fetches the NAS web access service settings with a JSON-RPC 2.0 call to "webaxs.detail_service"
 * and flattens the reply into a string map. The constructor picks one random request id. getWebaxs
 * fills the request with that id and with the session id looked up by the NAS MAC address, then
 * posts it to the NAS IP through the HttpPost singleton. The inner parser turns the JSON reply
 * into the map. Callers get the map on success, and null on an error reply, a malformed reply or a
 * socket failure.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.NewUi;

import android.util.Log;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import jp.co.belviren.NasNavigator.NasInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class WebaxsSettings {

    private static String TAG = "NewUi.WebaxsSettings";

    // json request
    private NasInfo mNasInfo;
    /**
     * The first argument is the integer request id, written inside quotes so the JSON carries it
     * as a string. The second is the session id, inserted as is with no JSON escaping.
     */
    private static String mGetPostDataFormat = "{" + "\"jsonrpc\":\"2.0\","
            + "\"id\":\"%d\"," + "\"method\":\"webaxs.detail_service\","
            + "\"params\":" + "{" + "\"sid\":\"%s\"" + "}" + "}";

    // id: random request id
    private int mId = 0;

    // bufaction
    private static String mGetBufaction = "webaxs.detail_service";

    public WebaxsSettings(NasInfo nasInfo) {
        mNasInfo = nasInfo;
        // The id lies in 0..99,999,999 and is chosen once per object, so every getWebaxs call on
        // the same instance sends the same id.
        mId = new Random().nextInt(100000000);
    }

    /**
     * The presence of "error" marks failure, and only its message is kept. Otherwise every result
     * field read below must exist, or the JSONException propagates to getWebaxs.
     */
    private class getWebaxsSettingsResponse {
        public boolean success = false;
        public List<String> errors = new ArrayList<String>();
        public Map<String, String> data = new HashMap<String, String>();
        public int id = 0;

        public getWebaxsSettingsResponse(JSONObject jsonobj)
                throws JSONException {
            if (jsonobj.has("error")) {
                success = false;
                Log.e(TAG, "success : " + success);
                JSONObject error = jsonobj.getJSONObject("error");
                errors.add(error.getString("message"));
                Log.e(TAG, "success : " + success);
                Log.e(TAG, "message : " + error.getString("message"));
            } else {
                success = true;
                Log.v(TAG, "success : " + success);
                id = jsonobj.getInt("id");
                Log.v(TAG, "id : " + id);

                // data
                JSONObject result = jsonobj.getJSONObject("result");
                // enable_service is read as a number: 0 becomes "off", and any other value, for
                // example 1, becomes "on".
                String temp = result.getInt("enable_service") == 0 ? "off"
                        : "on";
                data.put("service", temp);
                // Two keys are renamed in the map: buffalonas_name becomes "name" and
                // use_buffalonas_com becomes "use_name". The other fields keep their JSON key.
                data.put("name", result.getString("buffalonas_name"));
                data.put("buffalonas_key", result.getString("buffalonas_key"));
                data.put("dns_hostname", result.getString("dns_hostname"));
                data.put("use_name", result.getString("use_buffalonas_com"));
                data.put("use_ssl", result.getString("use_ssl"));
                data.put("use_upnp", result.getString("use_upnp"));
                data.put("external_port", result.getString("external_port"));
                data.put("internal_port", result.getString("internal_port"));
                data.put("exclusive_session",
                        result.getString("exclusive_session"));
                data.put("expiration_time",
                        result.getString("expiration_time"));
            }
        }
    }

    public Map<String, String> getWebaxs() {
        Log.d(TAG, "NewUi.WebaxsSettings.getWebaxs() execute.");
        // This stays null unless a reply without "error" is parsed completely.
        Map<String, String> resultList = null;

        try {
            // send
            String postData = String.format(Locale.US, mGetPostDataFormat,
                    mId, HttpPost.getInstance().getSid(mNasInfo.mac_address));
            JSONObject jsonobj = HttpPost.getInstance().Execute(
                    mNasInfo.ip_char, postData, mGetBufaction);

            getWebaxsSettingsResponse res = new getWebaxsSettingsResponse(
                    jsonobj);

            if (res.success) {
                Log.v(TAG, "success");
                resultList = res.data;
            } else {
                Log.e(TAG, "setting fail");
                resultList = null;
            }
        } catch (JSONException e) {
            Log.e(TAG, "response error");

        } catch (SocketException e) {
            Log.d(TAG, e.toString());
        }

        return resultList;
    }
}
