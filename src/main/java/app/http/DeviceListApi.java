/*
 * Fetches the NAS's storage devices over JSON-RPC. getDeviceList sends device.get_list with the
 * sid that HttpPostClient holds for the NAS's MAC address. It parses the reply into
 * DeviceListResult and accepts it only if it succeeded and echoes this object's requestId. If the
 * server rejects the call with an "Invalid Params" message, it retries once through
 * getDeviceListNoSid, which sends no sid and draws a fresh requestId. Every failure, including any
 * exception, yields null.
 */
package app.http;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.NasSettings;

public final class DeviceListApi {
    private static final String TAG = "NewUi.GetDeviceList";

    /**
     * Parsed reply; id stays 0 on an error reply, so the caller's id check also fails then.
     */
    public final class DeviceListResult {
        public int id = 0;
        public final ArrayList messages;
        public final ArrayList devices;
        public final boolean success;

        /**
         * On an error reply only the error message is kept. Otherwise only devices whose name
         * starts with array, disk or lvm are kept, as Pair(name, id); for example disk1 is kept
         * and usb1 is skipped.
         */
        public DeviceListResult(JSONObject response) throws JSONException {
            this.messages = new ArrayList();
            this.devices = new ArrayList();
            JSONArray entryArray;
            if (response.has("error")) {
                this.success = false;
                JSONObject error = response.getJSONObject("error");
                this.messages.add(error.getString("message"));
                Log.v(TAG, "success : false");
                Log.v(TAG, "message : " + error.getString("message"));
            } else {
                this.success = true;
                JSONObject result = response.getJSONObject("result");
                entryArray = result.getJSONArray("devices");
                for (int index = 0; index < entryArray.length(); ++index) {
                    JSONObject entry = entryArray.getJSONObject(index);
                    String deviceName = entry.getString("device_name");
                    if (deviceName.indexOf("array") == 0 ||
                            deviceName.indexOf("disk") == 0 ||
                            deviceName.indexOf("lvm") == 0) {
                        Log.v(TAG, "device : " + entry.getString("device_name") +
                                " " + entry.getString("device_id"));
                        this.devices.add(new Pair(entry.getString("device_name"), entry.getString("device_id")));
                    } else {
                        Log.v(TAG, "other device");
                    }
                }
                // Read after the loop, so a missing field in any device entry throws before id is
                // set.
                this.id = response.getInt("id");
            }
        }
    }
    public final NasSettings session;
    public int requestId = 0;

    public DeviceListApi(NasSettings session) {
        this.session = session;
        this.requestId = new Random().nextInt(100000000);
    }

    public final DeviceListResult getDeviceList() {
        Log.d(TAG, "NewUi.GetDeviceList.getList() execute.");
        try {
            String jsonText = String.format(Locale.US, "{\"jsonrpc\":\"2.0\",\"method\":\"%s\",\"params\":{\"sid\":\"%s\"},\"id\":\"%d\"}", "device.get_list", HttpPostClient.instance.getSession(session.macAddress), this.requestId);
            JSONObject json = HttpPostClient.instance.postJson(session.ipAddress, jsonText, "share.get_list");
            DeviceListResult result = new DeviceListResult(json);
            // An id mismatch on a successful reply leaves messages empty, so it returns null
            // without retrying.
            if (result.id != this.requestId || !result.success) {
                for (String message : (ArrayList<String>) result.messages) {
                    if (message.equalsIgnoreCase("Invalid Params")) {
                        result = getDeviceListNoSid();
                        return result;
                    }
                }
                return null;
            }
            return result;
        } catch (Exception error) {
            // Exceptions from posting or parsing, such as a missing result field, end here as
            // null.
            Log.d(TAG, error.toString());
            return null;
        }
    }

    public final DeviceListResult getDeviceListNoSid() {
        Log.d(TAG, "NewUi.GetDeviceList.getListNoSid() execute.");
        // Overwrites requestId, so after a retry this object's id is the one sent without a sid.
        this.requestId = new Random().nextInt(100000000);
        try {
            String jsonText = String.format(Locale.US, "{\"jsonrpc\":\"2.0\",\"method\":\"%s\",\"params\":{},\"id\":\"%d\"}", "device.get_list", this.requestId);
            JSONObject json = HttpPostClient.instance.postJson(session.ipAddress, jsonText, "share.get_list");
            DeviceListResult result = new DeviceListResult(json);
            if (result.id != this.requestId || !result.success) {
                return null;
            }
            Log.d(TAG, "get device list: success (no sid)");
            return result;
        } catch (Exception error) {
            Log.d(TAG, error.toString());
            return null;
        }
    }
}
