/*
 * Changes a NAS user's password in two requests through the shared HttpPostClient. getUserSettings
 * fetches the user's current settings, and setUserSettings writes them back with the new password
 * in both pwd and confPwd. The name, id, description and primary group are copied from the first
 * fetched entry, and both quota fields are sent empty. execute() returns true only when the second
 * reply reports success. In every other case it returns false, and errorMessage holds the server's
 * first error string or stays empty.
 */
package app.http2;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import app.dialog.NasSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PasswordSetTask {
    /**
     * Empty after construction and reset to empty at the start of each execute(), so it never
     * carries text from an earlier run.
     */
    public String errorMessage;
    public final String password;
    public final NasSettings server;
    public final String username;

    public PasswordSetTask(NasSettings server, String username, String newPassword) {
        this.server = server;
        this.password = newPassword;
        this.username = username;
        this.errorMessage = "";
    }

    public final boolean execute() {
        Log.d("OldUi.PasswordSet","OldUi.PasswordSet.execute() execute.");

        this.errorMessage = "";
        // ユーザ情報を取得
        try {

            // The encoded username is appended directly to the action name with no separator; for
            // example, user "bob" gives "bufaction=getUserSettingsbob". The third post argument is
            // fixed text whatever the user.
            String bufaction = String.format(Locale.US, "bufaction=getUserSettings%s", encode(this.username));

            HttpPostClient client = HttpPostClient.instance;
            JSONObject response = client.post(this.server.ipAddress, bufaction, "getUserSettingsadmin");

            List<String> errors = new ArrayList();
            List<Hashtable<String, String>> data = new ArrayList();

            // Every data entry must hold all nine keys. One missing key throws JSONException, and
            // the task returns false with an empty errorMessage.
            String[] keys = new String[9];
            keys[0] = "quota";
            keys[1] = "userMode";
            keys[2] = "userId";
            keys[3] = "primGroup";
            keys[4] = "quota_hard";
            keys[5] = "quota_soft";
            keys[6] = "memberOf";
            keys[7] = "userName";
            keys[8] = "userDesc";

            boolean success =  response.getBoolean("success");
            Log.d("OldUi.PasswordSet", "success : " + success);

            JSONArray errorsJson = response.getJSONArray("errors");
            for(int i=0; i<errorsJson.length(); i++){
                errors.add(errorsJson.getString(i));

                Log.d("OldUi.PasswordSet", "errors : " + errors.get(i));
            }
            JSONArray dataJson = response.getJSONArray("data");
            for(int i=0; i<dataJson.length(); i++){

                Hashtable<String, String> table = new Hashtable();

                for(int k=0; k<keys.length; k++) {
                    table.put(keys[k], dataJson.getJSONObject(i).getString(keys[k]));
                    Log.d("OldUi.PasswordSet", keys[k] + " : " + table.get(keys[k]));
                }

                data.add(table);

            }

            // The settings call runs even when the first response reports failure, as long as
            // data came back; otherwise the task ends with the server's first error string.
            if(data.isEmpty()){
                if(errors.size() > 0){
                    this.errorMessage = errors.get(0);
                }
                return false;
            }
            // All values come from the first fetched entry only. userName is used both as the
            // action suffix and as the userName field, and the new password fills both pwd and
            // confPwd so that they always match.
            bufaction = String.format(Locale.US, "bufaction=setUserSettings%s&quota_soft=&quota_hard=&userName=%s&userId=%s&userDesc=%s&pwd=%s&confPwd=%s&primGroup=%s", encode(data.get(0).get("userName")), encode(data.get(0).get("userName")), encode(data.get(0).get("userId")), encode(data.get(0).get("userDesc")), encode(this.password), encode(this.password), encode(data.get(0).get("primGroup")));

            JSONObject response2 = client.post(this.server.ipAddress, bufaction, "setUserSettingsadmin");

            List<String> errors2 = new ArrayList();
            List<String> data2 = new ArrayList();

            boolean success2 =  response2.getBoolean("success");
            Log.d("OldUi.PasswordSet", "success : " + success2);

            JSONArray errorsJson2 = response2.getJSONArray("errors");
            for(int i=0; i<errorsJson2.length(); i++){
                errors2.add(errorsJson2.getString(i));

                Log.d("OldUi.PasswordSet", "errors : " + errors2.get(i));
            }
            // data2 is collected only for logging; the result depends on success2 alone.
            JSONArray dataJson2 = response2.getJSONArray("data");
            for(int i=0; i<dataJson2.length(); i++){
                data2.add(dataJson2.getString(i));

                Log.d("OldUi.PasswordSet", "data : " + data2.get(i));
            }

            if(success2){
                Log.d("OldUi.PasswordSet", "success");
                return true;
            }

            // With an empty errors array the message stays empty, even though the task fails.
            if(errors2.size() > 0){
                this.errorMessage = errors2.get(0);
            }

            Log.d("OldUi.PasswordSet", "setting fail");
            return false;

        } catch (JSONException e) {
            // JSONのパースに失敗した場合
            Log.d("OldUi.PasswordSet","response error");

            this.errorMessage = "";
            return false;

        } catch (SocketException e) {

            // 接続に失敗した場合
            Log.d("OldUi.PasswordSet", e.toString());

            // A socket failure in either request keeps the empty errorMessage set at the start.
            return false;
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
