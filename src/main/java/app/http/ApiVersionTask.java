/*
 * Asks the NAS for its API version through a get_api_version JSON-RPC call and turns the dotted
 * version string into an integer. A random request id is chosen once, at construction, and the
 * response must echo it. execute returns the parsed number on success, -1 when the ids differ, -2
 * on a ConnectException, and 0 for an empty version or any other failure.
 */
package app.http;

import android.util.Log;

import java.net.ConnectException;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

import app.dialog.NasSettings;

public final class ApiVersionTask extends Thread {

    final static String TAG = "NewUi.GetApiVersion";

    public final NasSettings session;
    public int requestId = 0;

    public ApiVersionTask(NasSettings session) {
        this.session = session;

        Random rand = new Random();
        this.requestId = rand.nextInt(100000000);
    }

    public int execute() {
        int requestId = this.requestId;
        Log.d(TAG, "NewUi.GetApiVersion.execute() execute.");
        int rc = 0;
        try
        {
            String jsonRequest = String.format(Locale.US, "{\"jsonrpc\":\"2.0\",\"method\":\"get_api_version\",\"id\":\"%d\"}", requestId);
            HttpPostClient client = HttpPostClient.instance;
            // This changes the shared singleton, so the timeout stays in force for every later
            // request made through it.
            client.mConnectionTimeout = 5000;
            JSONObject resObj = client.postJson(this.session.ipAddress, jsonRequest, "get_api_version");
            JSONObject result = resObj.getJSONObject("result");
            String version = result.getString("version");
            int id = resObj.getInt("id");
            if (id == requestId) {
                if (version.length() >= 1) {
                    // Dots are removed before parsing, so "1.2.3" becomes 123. Any other non-digit
                    // character makes parseInt throw, which returns 0.
                    version = version.replace(".", "");
                    int isNumeric = Integer.parseInt(version, 10);

                    Log.d(TAG, "api version: " + isNumeric);
                    rc = isNumeric;
                }
            } else {
                rc = -1;
            }
        } catch (ConnectException ioe) {
            Log.d(TAG, "get api version error");
            rc = -2;
        } catch (Exception e) {
            Log.d(TAG, "get api version error");
            rc = 0;
        }
        return rc;
    }

}
