/*
 * Switches the AFP service for one share through an afp.edit JSON-RPC call. execute returns 0 when
 * the reply has no error object and echoes the random request id. It returns -1 on a server error
 * or id mismatch, -2 on a JSON parse problem and -3 on a SocketException. The server's error code
 * is saved in errorCode, which is cleared at the start of each call.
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

public final class EditAfpTask {
    final static String TAG = "NewUi.EditAfp";

    public final NasSettings session;
    public final int shareId;
    public int requestId = 0;
    /**
     * Sent as enableService 1 or 0. It starts as true and can be changed by the caller before
     * execute.
     */
    public boolean enabled = true;
    public int errorCode = 0;

    public EditAfpTask(NasSettings session, int shareId) {
        this.session = session;
        this.shareId = shareId;

        Random rand = new Random();
        this.requestId = rand.nextInt(100000000);
        this.enabled = true;
    }

    public int execute() {
        int requestId = this.requestId;
        NasSettings session = this.session;
        Log.d(TAG, "NewUi.EditAfp.execute() execute.");
        this.errorCode = 0;
        int rc = 0;
        try {
            int shareId = this.shareId;
            int enableService = this.enabled ? 1 : 0;

            String jsonRequest = String.format(Locale.US,
                    "{\"jsonrpc\":\"2.0\",\"method\":\"afp.edit\",\"params\":{\"share_id\":%d,\"enableService\":%d,\"sid\":\"%s\"},\"id\":\"%d\"}",
                    shareId, enableService, HttpPostClient.instance.getSession(session.macAddress), requestId);

            JSONObject resObj = HttpPostClient.instance.postJson(
                    session.ipAddress, jsonRequest, "afp.edit");

            boolean isSuccess = true;
            int id = 0;
            List<String> messages = new ArrayList<String>();

            if (!resObj.has("error")) {
                // Only the echoed id is read from a successful reply; its result content is not
                // checked.
                id = resObj.getInt("id");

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

            if (id == requestId) {
                if (!isSuccess) {
                    // An error reply always ends as -1 here, because either id stays 0 or
                    // isSuccess is false.
                    rc = -1;
                }
            } else {
                rc = -1;
            }

        } catch (JSONException je) {
            je.printStackTrace();
            Log.d(TAG, "JSONException" + je.toString());

            // Only JSONException and SocketException are caught, so any unchecked exception thrown
            // while building or posting the request reaches the caller.
            rc = -2;
        } catch (SocketException se) {
            se.printStackTrace();
            Log.d(TAG, "SocketException" + se.toString());

            rc = -3;
        }

        return rc;
    }
}
