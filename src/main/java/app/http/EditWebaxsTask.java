/*
 * Switches remote web access for one share through a webaxs.edit JSON-RPC call. The constructor
 * stores an enable type, and execute maps it through ProtocolMode.ordinal. Modes 1, 2 and 3 send
 * enable 1 with that same enable_type, while any other mode sends enable 0 with enable_type 1. The
 * reply is judged like the other edit calls: 0 for an error-free reply that echoes the request id,
 * and -1 for a server error or id mismatch. A JSON problem gives -2 and a SocketException gives
 * -3. The server's error code is kept in errorCode.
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
import app.protocol.ProtocolMode;

public final class EditWebaxsTask {
    final static String TAG = "NewUi.EditWebaxs";

    public final NasSettings session;
    public final int shareId;
    public int requestId = 0;
    /**
     * This is the raw value passed to ProtocolMode.ordinal; the request uses the mode that call
     * returns, not this number.
     */
    public final int enableType;
    public int errorCode = 0;

    public EditWebaxsTask(NasSettings session, int shareId, int enableType) {
        this.session = session;
        this.shareId = shareId;

        Random rand = new Random();
        this.requestId = rand.nextInt(100000000);

        this.enableType = enableType;
    }

    public int execute() {
        Log.d(TAG, "NewUi.EditWebaxs.execute() execute.");
        this.errorCode = 0;
        int rc = 0;
        try {
            // Computed inside the try block, but only JSONException and SocketException are
            // caught, so anything else it throws reaches the caller.
            int mode = ProtocolMode.ordinal(this.enableType);
            int requestId = this.requestId;
            int shareId = this.shareId;
            NasSettings session = this.session;

            String jsonRequest;
            // Modes 1 to 3 enable access with that type; any other mode disables it.
            switch (mode) {
                case 1: {
                    jsonRequest = String.format(Locale.US,
                            "{\"jsonrpc\":\"2.0\",\"method\":\"webaxs.edit\",\"params\":{\"share_id\":%d,\"enable\":%d,\"enable_type\":%d,\"sid\":\"%s\"},\"id\":\"%d\"}",
                            shareId, 1, 1, HttpPostClient.instance.getSession(session.macAddress), requestId);
                    break;
                }
                case 2: {
                    jsonRequest = String.format(Locale.US,
                            "{\"jsonrpc\":\"2.0\",\"method\":\"webaxs.edit\",\"params\":{\"share_id\":%d,\"enable\":%d,\"enable_type\":%d,\"sid\":\"%s\"},\"id\":\"%d\"}",
                            shareId, 1, 2, HttpPostClient.instance.getSession(session.macAddress), requestId);
                    break;
                }
                case 3: {
                    jsonRequest = String.format(Locale.US,
                            "{\"jsonrpc\":\"2.0\",\"method\":\"webaxs.edit\",\"params\":{\"share_id\":%d,\"enable\":%d,\"enable_type\":%d,\"sid\":\"%s\"},\"id\":\"%d\"}",
                            shareId, 1, 3, HttpPostClient.instance.getSession(session.macAddress), requestId);
                    break;
                }
                default: {
                    // A mode of 0, for example, sends enable 0 with enable_type 1: the same type
                    // as mode 1, but switched off.
                    jsonRequest = String.format(Locale.US,
                            "{\"jsonrpc\":\"2.0\",\"method\":\"webaxs.edit\",\"params\":{\"share_id\":%d,\"enable\":%d,\"enable_type\":%d,\"sid\":\"%s\"},\"id\":\"%d\"}",
                            shareId, 0, 1, HttpPostClient.instance.getSession(session.macAddress), requestId);
                    break;
                }
            }

            JSONObject resObj = HttpPostClient.instance.postJson(
                    session.ipAddress, jsonRequest, "webaxs.edit");

            boolean isSuccess = true;
            int id = 0;
            List<String> messages = new ArrayList<String>();

            if (!resObj.has("error")) {
                // Only the echoed id is checked on a successful reply; the result body is not
                // read.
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

            // An error reply always ends as -1, since either id stays 0 or isSuccess is false.
            if (id == requestId) {
                if (!isSuccess) {
                    rc = -1;
                }
            } else {
                rc = -1;
            }

        } catch (JSONException je) {
            // JSON problems include a reply with neither an id nor an error object, which makes
            // getInt throw.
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
