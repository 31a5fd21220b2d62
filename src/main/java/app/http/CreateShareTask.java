/*
 * Creates a share on the NAS through a Share.create JSON-RPC call and returns the new share id, or
 * -1 when anything goes wrong. The two constructors decide the request shape. The short one names
 * the share "webaxs" and sets restriction to -1, which leaves out the access_restrictions list.
 * The long one sends a local_user access entry as well. String values are escaped before being
 * placed into hand-built format strings. A server error code, if any, is kept in errorCode.
 */
package app.http;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

import app.dialog.NasSettings;

public final class CreateShareTask {
    final static String TAG = "NewUi.CreateShare";

    public final NasSettings session;
    public final String    name;
    public final String    deviceId;
    /**
     * A value of -1 selects the request without access_restrictions. Any other value is sent as
     * the local_user account_id.
     */
    public final int    restriction;
    public int    requestId = 0;
    /**
     * Sent as 0 or 1 in the restriction attribute slot of the request. The short constructor sets
     * it to false and the long one to true.
     */
    public boolean    writable = true;
    public int errorCode = 0;

    public CreateShareTask(NasSettings session, String deviceId) {
        this.session = session;
        this.name    = "webaxs";
        this.writable = false;
        this.restriction = -1;

        Random rand = new Random();
        this.requestId = rand.nextInt(100000000);

        this.deviceId = deviceId;
    }

    public CreateShareTask(NasSettings session, String name, int restriction, String deviceId) {
        this.session = session;
        this.name    = name;
        this.restriction = restriction;

        Random rand = new Random();
        this.requestId = rand.nextInt(100000000);

        this.deviceId = deviceId;
        this.writable = true;
    }

    // Escapes a value for use inside a JSON string literal.
    private static String escapeJson(String value) {
        if (value == null) {
            // Null passes through unchanged, and String.format then writes it as the text null.
            return null;
        }
        String quoted = JSONObject.quote(value);
        // JSONObject.quote wraps its output in double quotes. Cutting off the first and last
        // character leaves only the escaped body, so a"b becomes a\"b.
        return quoted.substring(1, quoted.length() - 1);
    }

    public int execute() {
        Log.d(TAG, "NewUi.CreateShare.execute() execute.");

        this.errorCode = 0;
        try {
            int requestId = this.requestId;
            int restriction = this.restriction;
            int writable = this.writable ? 1 : 0;
            String deviceId = escapeJson(this.deviceId);
            String name = escapeJson(this.name);

            NasSettings session = this.session;
            // Placeholders are filled in order. The third %d, the restriction attribute, takes the
            // writable flag as 0 or 1, and account_id takes restriction. The writable attribute
            // itself is always the literal 1.
            String jsonRequest = restriction != -1 ? String.format(Locale.US,
                    "{\"jsonrpc\":\"2.0\",\"method\":\"Share.create\",\"params\":" +
                            "{\"name\":\"%s\",\"description\":\"\",\"device_id\":\"%s\"," +
                            "\"attribute\":{\"writable\":1,\"restriction\":%d}," +
                            "\"access_restrictions\":[{\"account_type\":\"local_user\"," +
                            "\"account_id\":%d,\"permission\":1}]," +
                            "\"sid\":\"%s\"},\"id\":\"%d\"}",
                    name, deviceId, writable, restriction,
                    HttpPostClient.instance.getSession(session.macAddress), requestId) : String.format(Locale.US,
                    "{\"jsonrpc\":\"2.0\",\"method\":\"Share.create\",\"params\":" +
                            "{\"name\":\"%s\",\"description\":\"\",\"device_id\":\"%s\"," +
                            "\"attribute\":{\"writable\":1,\"restriction\":%d}," +
                            "\"sid\":\"%s\"},\"id\":\"%d\"}",
                    name, deviceId, writable,
                    HttpPostClient.instance.getSession(session.macAddress), requestId);

            JSONObject resObj = HttpPostClient.instance.postJson(
                    session.ipAddress, jsonRequest, "Share.create");

            boolean isSuccess = true;
            int id = 0;
            List<String> messages = new ArrayList<String>();
            int shareId = 0;

            if (!resObj.has("error")) {
                JSONObject obj = resObj.getJSONObject("result");
                shareId = obj.getInt("share_id");

                id = resObj.getInt("id");

            } else {
                isSuccess = false;
                JSONObject errObj = resObj.getJSONObject("error");
                messages.add(errObj.getString("message"));
                Log.d(TAG, "success : " + isSuccess);
                Log.d(TAG, "message : " + errObj.getString("message"));

                int code = errObj.getInt("code");
                Log.d(TAG, "code : " + code);
                this.errorCode = code;
            }

            // An error reply leaves id at 0 and isSuccess false, so it falls through to -1.
            if (id == requestId && isSuccess) {
                return shareId;
            }

        } catch (Exception e) {
            // Any exception, from the network or from JSON parsing, ends in -1. errorCode keeps
            // whatever was set before the failure.
            Log.d(TAG, e.toString());
        }

        return -1;
    }

}
