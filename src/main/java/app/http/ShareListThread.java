/*
 * Fetches the NAS's share list over JSON-RPC on the calling thread. getShareList sends
 * share.get_list with the sid HttpPostClient holds for the NAS's MAC address and this object's
 * requestId. It parses the reply into ShareListResult and returns it only when the reply succeeded
 * and echoes the same id; otherwise, or on any exception, it returns null.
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

public final class ShareListThread extends Thread {
    private static final String TAG = "NewUi.GetShareList";

    public static final int defaultValue = 0;
    public final NasSettings session;
    public int requestId = defaultValue;

    public final class ShareListResult {
        public int id = defaultValue;
        /**
         * Pairs of (name, share_id as Integer), in reply order.
         */
        public final ArrayList shares;
        /**
         * Pairs of (device_id, device_name), in that order, one per share that has a device_id, so
         * a device shared twice appears twice.
         */
        public final ArrayList devices;
        public final boolean success;

        public ShareListResult(JSONObject response) throws JSONException {
            ArrayList messages = new ArrayList();
            this.shares = new ArrayList();
            this.devices = new ArrayList();
            if (response.has("error")) {
                this.success = false;
                JSONObject error = response.getJSONObject("error");
                messages.add(error.getString("message"));
                Log.d(TAG, "success : false");
                Log.d(TAG, "message : " + error.getString("message"));
            } else {
                this.success = true;
                JSONObject result = response.getJSONObject("result");
                JSONArray shareArray = result.getJSONArray("shares");
                for (int index = 0; index < shareArray.length(); ++index) {
                    JSONObject share = shareArray.getJSONObject(index);
                    this.shares.add(new Pair(share.getString("name"), share.getInt("share_id")));
                    // A share with a device_id but no device_name throws here and fails the whole
                    // parse.
                    if (share.has("device_id")) {
                        this.devices.add(new Pair(share.getString("device_id"), share.getString("device_name")));
                    }
                    Log.d(TAG, "share : " + share.getString("name"));
                    // optString logs an empty name for shares without a device rather than
                    // throwing.
                    Log.d(TAG, "device_name : " + share.optString("device_name"));
                }

                // Set only on success, so an error reply keeps id 0 and fails the caller's check.
                this.id = response.getInt("id");
                Log.d(TAG, "id : " + this.id);
            }
        }
    };

    public ShareListThread(NasSettings session) {
        this.session = session;
        this.requestId = new Random().nextInt(100000000);
    }

    public final ShareListResult getShareList() {
        int requestId = this.requestId;
        NasSettings session = this.session;
        // Starts null, so an exception before assignment returns null.
        ShareListResult result = null;
        Log.d(TAG, "NewUi.GetShareList.execute() execute.");

        try {
            String jsonText = String.format(Locale.US, "{\"jsonrpc\":\"2.0\",\"method\":\"%s\",\"params\":{\"sid\":\"%s\"},\"id\":\"%d\"}", "share.get_list", HttpPostClient.instance.getSession(session.macAddress), requestId);
            JSONObject json = HttpPostClient.instance.postJson(session.ipAddress, jsonText, "share.get_list");
            result = new ShareListResult(json);
            if (result.id != requestId || !result.success) {
                result = null;
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        return result;
    }

}
