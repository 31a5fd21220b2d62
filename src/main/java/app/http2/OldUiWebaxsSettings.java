/*
 * setWebaxs and checkUpnp build the same form-encoded setWebaxsSettings body, differing only in
 * the name and UPnP part. They post it through HttpPostClient.instance and read success, errors
 * and data from the JSON reply. Both methods write upnpParam and lastError, so each call
 * overwrites what the previous one left, and nothing synchronizes them. setWebaxs reports a
 * boolean, while checkUpnp maps the same outcomes to integer codes and retries once on a socket
 * failure.
 */
package app.http2;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.dialog.NasSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends setWebaxsSettings requests to settings.ipAddress and keeps the last server name, UPnP parameter
 * and first server error for the caller to read.
 */
public final class OldUiWebaxsSettings {
    private static final String TAG = "OldUi.WebaxsSettings";
    public final NasSettings settings;
    public String serverName;
    public String lastError;
    /**
     * Starts empty; every call to setWebaxs or checkUpnp replaces it.
     */
    public String upnpParam = "";

    public OldUiWebaxsSettings(NasSettings settings) {
        this.settings = settings;
    }

    public boolean setWebaxs(String name, String port, boolean upnpOn) {
        Log.d(TAG, "OldUi.WebaxsSettings.setWebaxs() execute.");
        serverName = name;
        // The port is sent only when UPnP is off: port "8080" with upnpOn false gives
        // "&upnp=off&port=8080", and with upnpOn true the port is dropped.
        upnpParam = upnpOn? "&upnp=on" : String.format(Locale.US, "&upnp=off&port=%s", formEncode(port));

        // Cleared before the request, so after the call it holds only an error from this request.
        lastError = "";
        try {
            // The key is the MAC with every colon removed, so "a:b" is sent as "ab".
            String passwdNoColon = settings.macAddress.replaceAll(":", "");
            // Fixed values include inner_port 9000, ssl off and a 30-minute session expiry; only
            // the name, the key and the UPnP part vary.
            String param = String.format(Locale.US,
                    "bufaction=setWebaxsSettings&service=on&ssl=off&server=on&name=%s&key=%s&inner_port=9000&session_exclusive=off&session_expire_min=30&detail_settings=on%s",
                    formEncode(serverName),
                    formEncode(passwdNoColon),
                    upnpParam
            );
            // post may throw SocketException, caught below; a reply that lacks success, errors or
            // data makes the getters throw JSONException.
            JSONObject json = HttpPostClient.instance.post(settings.ipAddress, param, "setWebaxsSettings");
            List<String> errorList = new ArrayList<>();
            List<String> dataList = new ArrayList<>();

            boolean success = json.getBoolean("success");
            Log.v(TAG, "success : " + success);
            JSONArray errors = json.getJSONArray("errors");
            for (int i = 0; i < errors.length(); i++) {
                errorList.add(errors.getString(i));
                Log.d(TAG, "errors : " + errorList.get(i));
            }
            JSONArray datas = json.getJSONArray("data");
            for (int i = 0; i < datas.length(); i++) {
                dataList.add(datas.getString(i));
                Log.v(TAG, "data : " + dataList.get(i));
            }

            if (success) {
                Log.v(TAG, "success");
                return true;
            } else {
                // Only the first server error is kept; a failed reply with an empty errors array
                // leaves lastError empty.
                if (errorList.size() > 0) {
                    lastError = errorList.get(0);
                }
                Log.e(TAG, "setting fail");
                return false;
            }
        } catch (JSONException e) {
            Log.e(TAG, "response error");
            // A malformed reply clears lastError, so it reads the same as a failure that listed no
            // errors.
            lastError = "";
            return false;
        } catch (SocketException e) {
            // A socket error returns false with no retry and leaves lastError empty.
            Log.d(TAG, e.toString());
            return false;
        }
    }

    /**
     * Returns 1 when the server accepts the UPnP setting, 0 when it refuses it, -2 on a malformed
     * reply and -3 when both attempts hit a SocketException.
     */
    public int checkUpnp() {
        Log.d(TAG, "OldUi.WebaxsSettings.checkUpnp() execute.");

        // The probe always asks for UPnP on, which leaves upnpParam as "&upnp=on" for later reads.
        upnpParam = "&upnp=on";
        lastError = "";
        // up to two attempts when the connection fails
        for (int conCnt = 0; conCnt < 2; conCnt++) {
            try {
                // A fixed placeholder name is sent; serverName is not changed.
                String bufName = "aaaaaaaaaaaaaaaaaaaaaaaaa";
                String passwdNoColon = settings.macAddress.replaceAll(":", "");
                String param = String.format(Locale.US,
                        "bufaction=setWebaxsSettings&service=on&ssl=off&server=on&name=%s&key=%s&inner_port=9000&session_exclusive=off&session_expire_min=30&detail_settings=on%s",
                        formEncode(bufName),
                        formEncode(passwdNoColon),
                        upnpParam
                );
                JSONObject json = HttpPostClient.instance.post(settings.ipAddress, param, "setWebaxsSettings");
                List<String> errorList = new ArrayList<>();
                List<String> dataList = new ArrayList<>();

                boolean success = json.getBoolean("success");
                Log.v(TAG, "success : " + success);
                JSONArray errors = json.getJSONArray("errors");
                for (int i = 0; i < errors.length(); i++) {
                    errorList.add(errors.getString(i));
                    Log.d(TAG, "errors : " + errorList.get(i));
                }
                JSONArray datas = json.getJSONArray("data");
                for (int i = 0; i < datas.length(); i++) {
                    dataList.add(datas.getString(i));
                    Log.v(TAG, "data : " + dataList.get(i));
                }

                if (success) {
                    Log.v(TAG, "success");
                    Log.v(TAG, "checkUpnp: can use upnp");
                    return 1;
                }
                else {
                    if (errorList.size() > 0) {
                        lastError = errorList.get(0);
                    }
                    Log.e(TAG, "setting fail");
                    Log.v(TAG, "checkUpnp: can not use upnp");
                    return 0;
                }
            } catch (JSONException e) {
                Log.e(TAG, "response error");
                Log.v(TAG, "checkUpnp: can not use upnp");
                lastError = "";
                return -2;
            } catch (SocketException e) {
                // Only a SocketException leads to the second attempt; a JSON error or a server
                // failure returns at once.
                Log.d(TAG, e.toString());
            }
        }
        // Reached only after two SocketExceptions in a row, with lastError still empty.
        return -3;
    }

    private static String formEncode(String value) {
        try {
            // String.valueOf turns a null value into the text "null" before encoding, and spaces
            // are encoded as '+'.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    public final class OldUiValueConverter {
        /**
         * Only the exact string "on" maps to "1"; anything else, null included, gives "0".
         */
        public static String toFlag(String service) {
            return "on".equals(service)? "1" : "0";
        }
    }
}
