/*
 * Fetches the NAS's user list over JSON-RPC. getUserList sends user.get_list with the sid
 * HttpPostClient holds for the NAS's MAC address and this object's requestId. It then parses the
 * reply inline into Pairs of (name, uid as Integer), in reply order.
 */
package app.http;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import app.dialog.NasSettings;

public final class UserListThread extends Thread {
    private static final String TAG = "NewUi.GetUserList";

    public final NasSettings session;
    public int requestId = 0;

    public UserListThread(NasSettings session) {
        this.session = session;
        this.requestId = new Random().nextInt(100000000);
    }

    public final ArrayList getUserList() {
        int requestId = this.requestId;
        NasSettings session = this.session;
        Log.d(TAG, "NewUi.GetUserList.execute() execute.");
        try {
            String jsonText = String.format(Locale.US, "{\"jsonrpc\":\"2.0\",\"method\":\"%s\",\"params\":{\"sid\":\"%s\"},\"id\":\"%d\"}", "user.get_list", HttpPostClient.instance.getSession(session.macAddress), requestId);
            JSONObject json = HttpPostClient.instance.postJson(session.ipAddress, jsonText, "user.get_list");
            ArrayList messages = new ArrayList();
            ArrayList results = new ArrayList();
            // success and id decide the result together: an error reply leaves id 0, so both
            // checks reject it.
            boolean success;
            int id = 0;
            JSONArray users;
            if (json.has("error")) {
                JSONObject error = json.getJSONObject("error");
                messages.add(error.getString("message"));
                Log.v(TAG, "success : false");
                Log.v(TAG, "message : " + error.getString("message"));
                success = false;
            } else {
                success = true;
                JSONObject result = json.getJSONObject("result");
                users = result.getJSONArray("users");
                // A user entry missing name or uid throws, and the whole call returns null.
                for (int index = 0; index < users.length(); ++index) {
                    JSONObject user = users.getJSONObject(index);
                    results.add(new Pair(user.getString("name"), user.getInt("uid")));
                    Log.v(TAG, "user : " + user.getString("name"));
                }
                // The id is read after all entries; for example, a reply with id 42 to request 17
                // is parsed fully and then discarded.
                id = json.getInt("id");
                Log.v(TAG, "id : " + id);
            }

            // A successful reply with no users still returns an empty, non-null list; null means
            // an error reply, an id mismatch or an exception.
            if (id != requestId || !success) {
                results = null;
            }
            return results;
        } catch (Exception ex) {
            Log.d(TAG, ex.toString());
            return null;
        }
    }
}
