/*
 * Logs a user in to a NAS over JSON-RPC and records the result in HttpPostClient's shared session
 * state. Both execute, which run calls, and checkPassword first log out any session HttpPostClient
 * holds for this NAS's MAC address under the same user. They then send Auth.login with the
 * JSON-quoted credentials and this object's requestId. The parsed LoginResult is left in
 * loginResult for the caller; when rememberSession is set, a successful login with a matching id
 * stores the sid and any other reply clears it. checkPassword also stores the uid and reports the
 * outcome as a numeric code.
 */
package app.http;

import android.util.Log;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.NasSettings;

public final class PasswordConfirmThread extends Thread {
    private static final String TAG = "NewUi.PasswordConfirm";

    public static final int defaultValue = 0;
    public final NasSettings session;
    public final String username;
    /**
     * Defaults to true, but the constructor always overwrites it.
     */
    public boolean rememberSession = true;
    public final String password;
    public int requestId = defaultValue;
    /**
     * Null until a login reply parses; stays null if the post or the parsing fails.
     */
    public LoginResult loginResult = null;

    @Override
    public final void run() {
        execute();
    }

    public final void execute() {
        int requestId = this.requestId;
        Log.d(TAG, "NewUi.PasswordConfirm.execute() execute.");
        Hashtable<String, HttpPostClient.SessionEntry> sessions = HttpPostClient.instance.sessions;
        HttpPostClient.SessionEntry sessionEntry = null;
        if (sessions.containsKey(this.session.macAddress)) {
            sessionEntry = sessions.get(this.session.macAddress);
        }
        // Logout is only tried for a stored session owned by the same user. Its reply id is not
        // checked and any failure is only logged, so login always proceeds.
        if (sessionEntry != null && sessionEntry.user.equals(this.username)) {
            try {
                Log.v(TAG, "Try Logout");
                int requestId2 = new Random().nextInt(100000000);
                String jsonText = String.format(Locale.US, "{\"jsonrpc\":\"2.0\",\"method\":\"%s\",\"params\":{\"sid\":\"%s\"},\"id\":\"%d\"}", "Auth.logout", sessionEntry.session, Integer.valueOf(requestId2));
                JSONObject json = HttpPostClient.instance.postJson(this.session.ipAddress, jsonText, "Auth.logout");
                Log.v(TAG, "Logout Result:" + json);
            } catch (Exception ex) {
                Log.e(TAG, "Logout Error:", ex);
            }
        }

        try {
            String jsonText = String.format(Locale.US, "{\"jsonrpc\":\"2.0\",\"method\":\"%s\",\"params\":{\"username\":%s,\"password\":%s},\"id\":\"%d\"}", "Auth.login", JSONObject.quote(this.username), JSONObject.quote(this.password), Integer.valueOf(requestId));
            JSONObject json = HttpPostClient.instance.postJson(this.session.ipAddress, jsonText, "Auth.login");
            LoginResult loginResult = new LoginResult(json);
            this.loginResult = loginResult;
            // The reply must both succeed and echo requestId; a success with another id counts as
            // failure.
            if (loginResult.success && loginResult.id == requestId) {
                if (rememberSession) {
                    HttpPostClient.instance.setSid(this.session.macAddress, this.username, loginResult.sid);
                }
            } else {
                if (rememberSession) {
                    HttpPostClient.instance.resetSid();
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "response error");
            // An unparsable reply clears the stored sid even when rememberSession is false.
            HttpPostClient.instance.resetSid();
        } catch (SocketException ex) {
            // A socket failure leaves the stored session state untouched.
            Log.d(TAG, ex.toString());
        }
    }

    /**
     * Returns 1 on a successful login with a matching id, 129 on a rejected or mismatched reply,
     * 130 on an unparsable reply and 131 on a socket failure.
     */
    public final int checkPassword() {
        int requestId = this.requestId;
        Log.d(TAG, "NewUi.PasswordConfirm.checkPassword() execute.");
        Hashtable<String, HttpPostClient.SessionEntry> sessions = HttpPostClient.instance.sessions;
        HttpPostClient.SessionEntry sessionEntry = null;
        if (sessions.containsKey(this.session.macAddress)) {
            sessionEntry = sessions.get(this.session.macAddress);
        }
        if (sessionEntry != null && sessionEntry.user.equals(this.username)) {
            try {
                Log.v(TAG, "Try Logout");
                int requestId2 = new Random().nextInt(100000000);
                String jsonText = String.format(Locale.US, "{\"jsonrpc\":\"2.0\",\"method\":\"%s\",\"params\":{\"sid\":\"%s\"},\"id\":\"%d\"}", "Auth.logout", sessionEntry.session, Integer.valueOf(requestId2));
                JSONObject json = HttpPostClient.instance.postJson(this.session.ipAddress, jsonText, "Auth.logout");
                Log.v(TAG, "Logout Result:" + json);
                // Unlike execute, a completed logout clears the stored sid here, before the login
                // decides whether to store a new one.
                HttpPostClient.instance.resetSid();
            } catch (Exception ex) {
                Log.e(TAG, "Logout Error:", ex);
            }
        }

        try {
            String jsonText = String.format(Locale.US, "{\"jsonrpc\":\"2.0\",\"method\":\"%s\",\"params\":{\"username\":%s,\"password\":%s},\"id\":\"%d\"}", "Auth.login", JSONObject.quote(this.username), JSONObject.quote(this.password), Integer.valueOf(requestId));
            JSONObject json = HttpPostClient.instance.postJson(this.session.ipAddress, jsonText, "Auth.login");
            LoginResult loginResult = new LoginResult(json);
            this.loginResult = loginResult;
            if (loginResult.success) {
                if (loginResult.id == requestId) {
                    if (rememberSession) {
                        HttpPostClient.instance.setSid(this.session.macAddress, this.username, loginResult.sid);
                        // The uid is stored alongside the sid only on this path; execute never
                        // stores it.
                        HttpPostClient.instance.setUid(this.loginResult.uid, this.session.macAddress);
                    }
                    return 1;
                }
            }
            if (rememberSession) {
                HttpPostClient.instance.resetSid();
            }
            return 129;
        } catch (JSONException e) {
            Log.e(TAG, "response error");
            // Unlike execute, this catch does not clear the stored sid itself.
            return 130;
        } catch (SocketException e) {
            Log.d(TAG, e.toString());
            return 131;
        }
    }

    public PasswordConfirmThread(NasSettings session, String username, String password, boolean rememberSession) {
        this.session = session;
        this.password = password;
        this.username = username;
        this.requestId = new Random().nextInt(100000000);
        this.rememberSession = rememberSession;
    }

    /**
     * Parsed Auth.login reply. On an error reply uid, id and sid keep 0, 0 and the empty string;
     * otherwise a missing uid, sid or id throws JSONException.
     */
    public final class LoginResult {
        public int uid = 0;
        public String sid = "";
        public int id = 0;
        public final boolean success;

        public LoginResult(JSONObject response) throws JSONException {
            ArrayList messages = new ArrayList();
            if (response.has("error")) {
                this.success = false;
                JSONObject error = response.getJSONObject("error");
                messages.add(error.getString("message"));
                Log.d(TAG, "success : false");
                Log.d(TAG, "message : " + error.getString("message"));
            } else {
                this.success = true;
                JSONObject result = response.getJSONObject("result");
                this.uid = result.getInt("uid");
                this.sid = result.getString("sid");
                this.id = response.getInt("id");
                Log.v(TAG, "success : true");
                Log.v(TAG, "uid : " + this.uid);
                Log.v(TAG, "sid : ***");
                Log.v(TAG, "id : " + this.id);
            }
        }
    };
}
