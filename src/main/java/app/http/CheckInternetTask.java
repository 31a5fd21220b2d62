/*
 * Asks the NAS whether it has internet access, sending the session id that the shared client keeps
 * for its MAC address. execute returns 0 only when the reply has no error object, echoes this
 * task's random request id and reports is_available as something other than "0". Otherwise it
 * returns -1, with -2 for a JSON parse problem and -3 for a SocketException. When the server
 * answers with an error object, its code is left in errorCode for the caller to read after
 * execute.
 */
package app.http;

import android.util.Log;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.NasSettings;

public final class CheckInternetTask {
    final static String TAG = "NewUi.CheckInternet";

    public final NasSettings session;
    public int requestId = 0;
    /**
     * Cleared to 0 at the start of each execute. Afterwards it holds the server's error code, or 0
     * if the reply had none.
     */
    public int errorCode = 0;

    public CheckInternetTask(NasSettings session) {
        this.session = session;

        Random rand = new Random();
        // The id is drawn from 0 to 99,999,999 and sent as a quoted string, but the reply's id is
        // read back and compared as an int.
        requestId = rand.nextInt(100000000);
    }

    public int execute() {
        int requestId = this.requestId;
        NasSettings session = this.session;
        Log.d(TAG, "NewUi.CheckInternet.execute() execute.");
        this.errorCode = 0;
        int rc = 0;
        try {

            String jsonRequest = String.format(Locale.US,
                    "{\"jsonrpc\":\"2.0\",\"method\":\"webaxs.is_internet_available\",\"params\":{\"sid\":\"%s\"},\"id\":\"%d\"}",
                    HttpPostClient.instance.getSession(session.macAddress), requestId);

            JSONObject resObj = HttpPostClient.instance.postJson(
                    session.ipAddress, jsonRequest, "webaxs.is_internet_available");

            boolean isSuccess = true;
            int id = 0;
            List<String> messages = new ArrayList<String>();
            boolean is_available = false;

            if (!resObj.has("error")) {
                JSONObject result = resObj.getJSONObject("result");
                String strAvailable = result.getString("is_available");
                // Any value other than the exact string "0" counts as available, for example "1".
                if (!strAvailable.equals("0")) {
                    is_available = true;
                }

                id = resObj.getInt("id");
                Log.d(TAG, "id : " + id);

            } else {
                JSONObject errObj = resObj.getJSONObject("error");
                messages.add(errObj.getString("message"));
                isSuccess = false;
                Log.d(TAG, "success : " + isSuccess);
                Log.d(TAG, "message : " + errObj.getString("message"));

                int code = errObj.getInt("code");
                Log.d(TAG, "code : " + code);
                this.errorCode = code;
            }

            // An error reply leaves id at 0 and isSuccess false, so it always ends as -1,
            // whichever branch it takes.
            if (id == this.requestId) {
                if (!isSuccess || !is_available) {
                    rc = -1;
                }
            } else {
                rc = -1;
            }

        } catch (JSONException je) {
            je.printStackTrace();
            Log.d(TAG, "JSONException" + je.toString());

            rc = -2;
        } catch (SocketException se) {
            se.printStackTrace();
            Log.d(TAG, "SocketException" + se.toString());

            rc = -3;
        }

        return rc;
    }
}
