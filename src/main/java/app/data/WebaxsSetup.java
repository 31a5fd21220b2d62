/*
 * Sends fixed remote-access settings to the device and reduces the outcome to a boolean. The
 * constructor builds either ConnectionParams or ConnectionInfo from the given hosts.
 * setupLocalWebaxs reads that object's credentials to fill the request. Inside, an int status
 * tracks the result: -1 means the device answered without success, -2 a JSON error, -3 a socket
 * error and 0 success. jsonEscape protects string values inserted into the JSON-RPC template.
 */
package app.data;

import android.util.Log;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Locale;

import app.dialog.NasSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.ConnectionParams;
import app.http.HttpPostClient;

import app.http2.ConnectionInfo;

/**
 * Enables the device's remote-access service with fixed settings, using the JSON-RPC client when
 * apiVersion is positive and the form-post client otherwise.
 */
public final class WebaxsSetup {
    /**
     * Only the field matching apiVersion is set; setupLocalWebaxs uses the same test, so the one
     * it reads is never null.
     */
    public ConnectionInfo oldUi;
    public ConnectionParams newUi;
    public final NasSettings info;

    public WebaxsSetup(NasSettings info, String host, String host2) {
        this.info = info;
        if (this.info.apiVersion > 0) {
            // Only the JSON-RPC path receives info.buffaloName in addition to the two host
            // strings.
            this.newUi = new ConnectionParams(info, info.buffaloName, host, host2);
        } else {
            this.oldUi = new ConnectionInfo(info, host, host2);
        }
    }

    public final boolean setupLocalWebaxs() {
        boolean success = false;
        // Starts at -1 so that any path not reaching success, such as an error reply, reports
        // false.
        int status = -1;
        if (this.info.apiVersion > 0) {
            ConnectionParams newUiParams = this.newUi;
            int requestId = newUiParams.requestId;
            NasSettings info = newUiParams.session;
            Log.d("NewUi.SetupLocalWebaxs", "NewUi.SetupLocalWebaxs.execute() execute.");
            try {
                // Colons are stripped from the MAC address before it is sent as buffalonas_key.
                String convPassword = info.macAddress.replaceAll(":", "");
                // Arguments fill the placeholders in order: username goes to buffalonas_name, the
                // colon-free MAC address to buffalonas_key, password to dns_hostname, sid to
                // external_port unquoted, the session to sid and requestId to id. The service is
                // always enabled on internal port 9000 with a 30-minute expiry.
                String buffer = String.format(Locale.US, "{\"jsonrpc\":\"2.0\",\"method\":\"webaxs.edit_service\",\"params\":{\"enable_service\":1,\"use_ssl\":0,\"use_buffalonas_com\":0,\"buffalonas_name\":\"%s\",\"buffalonas_key\":\"%s\",\"dns_hostname\":\"%s\",\"use_upnp\":0,\"external_port\":%s,\"internal_port\":9000,\"expiration_time\":30,\"exclusive_session\":0,\"sid\":\"%s\"},\"id\":\"%d\"}",
                        jsonEscape(newUiParams.username), jsonEscape(convPassword), jsonEscape(newUiParams.password), newUiParams.sid, HttpPostClient.instance.getSession(info.macAddress), requestId);
                HttpPostClient httpPostClient = HttpPostClient.instance;
                // The third argument names the method, as in the detail request in WebaxsSettings.
                JSONObject retVal = httpPostClient.postJson(info.ipAddress, buffer, "webaxs.edit_service");
                ArrayList arrayList = new ArrayList();
                int responseId;
                int succeeded;
                // responseId is set to requestId here so that only the zero succeeded flag decides
                // the outcome; the error code is logged only.
                if (retVal.has("error")) {
                    JSONObject error = retVal.getJSONObject("error");
                    arrayList.add(error.getString("message"));
                    Log.d("NewUi.SetupLocalWebaxs", "success : false");
                    Log.d("NewUi.SetupLocalWebaxs", "message : " + error.getString("message"));
                    int code = error.getInt("code");
                    Log.d("NewUi.SetupLocalWebaxs", "code : " + code);
                    succeeded = 0;
                    responseId = requestId;
                } else {
                    responseId = retVal.getInt("id");
                    Log.d("NewUi.SetupLocalWebaxs", "id : " + responseId);
                    succeeded = 1;
                }
                // Both conditions are needed: requestId 7 with a reply id of 7 and no error gives
                // status 0, while a reply id of 8 leaves -1 and a false result.
                if (responseId == requestId && succeeded != 0) {
                    status = 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("NewUi.SetupLocalWebaxs", "JSONException" + e.toString());
                status = -2;
            } catch (SocketException e) {
                e.printStackTrace();
                Log.d("NewUi.SetupLocalWebaxs", "SocketException" + e.toString());
                status = -3;
            }
        } else {
            // The form fills ddns with the password field and port with the username field, in
            // placeholder order.
            String oldUiParams = this.oldUi.password;
            String oldUiPort = this.oldUi.username;
            Log.d("OldUi.SetupLocalWebaxs", "OldUi.SetupLocalWebaxs.execute() execute.");
            try {
                // As in the JSON-RPC path, the service is switched on with SSL, UPnP and exclusive
                // sessions off, internal port 9000 and a 30-minute expiry.
                String oldUiRetVal = String.format(Locale.US, "bufaction=setWebaxsSettings&service=on&ssl=off&server=off&ddns=%s&inner_port=9000&session_exclusive=off&session_expire_min=30&detail_settings=on&upnp=off&port=%s", oldUiParams, oldUiPort);
                app.http2.HttpPostClient httpPostClient2 = app.http2.HttpPostClient.instance;
                JSONObject json = httpPostClient2.post(this.oldUi.server.ipAddress, oldUiRetVal, "setWebaxsSettings");

                ArrayList errors = new ArrayList();
                ArrayList results = new ArrayList();
                // Only the "success" flag decides the result. Missing "errors" or "data" arrays
                // throw JSONException and give status -2.
                boolean succeeded = json.getBoolean("success");
                Log.d("OldUi.SetupLocalWebaxs", "success : " + succeeded);
                JSONArray errorArray = json.getJSONArray("errors");
                for (int i = 0; i < errorArray.length(); ++i) {
                    errors.add(errorArray.getString(i));
                    Log.d("OldUi.SetupLocalWebaxs", "errors : " + (String) errors.get(i));
                }
                JSONArray dataArray = json.getJSONArray("data");
                for (int i = 0; i < dataArray.length(); ++i) {
                    results.add(dataArray.getString(i));
                    Log.d("OldUi.SetupLocalWebaxs", "data : " + (String) results.get(i));
                }
                if (succeeded) {
                    Log.d("OldUi.SetupLocalWebaxs", "success");
                    status = 0;
                } else {
                    if (errors.size() > 0) {
                        String firstError = (String) errors.get(0);
                    }
                    Log.d("OldUi.SetupLocalWebaxs", "setting fail");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("OldUi.SetupLocalWebaxs", "response error");
                status = -2;
            } catch (SocketException e) {
                e.printStackTrace();
                Log.d("OldUi.SetupLocalWebaxs", e.toString());
                status = -3;
            }
        }
        // The failure codes -1, -2 and -3 all collapse to false, so callers cannot tell them
        // apart.
        if (status == 0) {
            success = true;
        }

        return success;
    }

    /**
     * JSONObject.quote wraps the value in quotes and escapes it; dropping the first and last
     * characters leaves the escaped body for the template's own quotes. For example, a"b becomes
     * a\"b. null stays null and String.format prints it as null.
     */
    private static String jsonEscape(String value) {
        if (value == null) {
            return null;
        }
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }
}
