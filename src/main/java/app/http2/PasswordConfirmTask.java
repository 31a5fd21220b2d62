/*
 * Sends a verifyLogin request with the URL-encoded user and password to the NAS at the server's
 * ipAddress, then reads the JSON reply's success flag, errors array and data array. On an accepted
 * login it stores the first data entry's sid in the shared HttpPostClient through setCookie. The
 * last setCookie argument comes from matching the server's modelName against the tag arrays
 * together with its version numbers. execute() keeps no result, while checkPassword() also checks
 * the reply's pageMode and returns a status code: 1 for success, 129 to 132 for failures. Both
 * methods clear the shared client's cookies after a rejected login.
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

/**
 * Holds one login check against a NAS; execute() (run() on a thread) only logs in, checkPassword()
 * also returns the result.
 */
public final class PasswordConfirmTask extends Thread {
    public final NasSettings server;
    /**
     * Written only by checkPassword from the reply's pageMode: 0 or 1 when the login is accepted,
     * 2 for a non-administrator login; otherwise it keeps its previous value, starting at 0.
     */
    public int pageMode = 0;
    public final String password;
    public final String username;
    public final String[] lsAdminTags;
    public final String[] lsRestrictedTags;
    public final String[] adminTags;
    public final String[] restrictedTags;

    /**
     * ls1 and ls2 are matched when the model name starts with "LS"; n1 and n2 are matched for every
     * other model name.
     */
    public PasswordConfirmTask(NasSettings set, String username, String pwd, String[] ls1, String[] ls2, String[] n1, String[] n2) {
        this.server = set;
        this.password = pwd;
        this.username = username;
        this.lsAdminTags = ls1;
        this.lsRestrictedTags = ls2;
        this.adminTags = n1;
        this.restrictedTags = n2;
    }

    /**
     * execute() returns nothing, so a run on this thread reports only through the cookies it sets
     * or clears on HttpPostClient.instance.
     */
    @Override
    public final void run() {
        this.execute();
    }

    /**
     * 処理の実行
     */
    public final void execute() {

        Log.d("OldUi.PasswordConfirm","OldUi.PasswordConfirm.execute() execute.");

        // The server's ipAddress is passed unchanged as the post target.
        String url = this.server.ipAddress;

        try {
            String bufaction = "";
            // The body is form-encoded; for example, a password "a b&c" is sent as "a+b%26c".
            bufaction = String.format(Locale.US, "bufaction=verifyLogin&user=%s&password=%s", encode(this.username), encode(this.password));

            // The setCookie and cookies.clear calls below change the state of this one shared
            // client object.
            HttpPostClient client = HttpPostClient.instance;
            JSONObject response = client.post(url, bufaction, "verifyLogin");

            List<String> errors = new ArrayList<>();
            List<Hashtable<String, String>> data = new ArrayList<>();

            // getBoolean and getJSONArray throw JSONException when the reply lacks success, errors
            // or data, which sends control to the JSON catch below.
            boolean success =  response.getBoolean("success");
            Log.v("OldUi.PasswordConfirm", "success : " + success);

            // The collected errors are only logged; the outcome of the login depends on success
            // and data alone.
            JSONArray errorsJson = response.getJSONArray("errors");
            for(int i=0; i<errorsJson.length(); i++){
                errors.add(errorsJson.getString(i));

                Log.d("OldUi.PasswordConfirm", "errors : " + errors.get(i));
            }
            JSONArray dataJson = response.getJSONArray("data");
            // Each data entry must be an object holding sid and pageMode; a missing key throws
            // JSONException and abandons the whole check.
            for(int i=0; i<dataJson.length(); i++){

                Hashtable<String, String> table = new Hashtable<>();

                table.put("sid", dataJson.getJSONObject(i).getString("sid"));
                Log.v("OldUi.PasswordConfirm","sid : " + table.get("sid"));
                table.put("pageMode", dataJson.getJSONObject(i).getString("pageMode"));
                Log.v("OldUi.PasswordConfirm","pageMode : " + table.get("pageMode"));

                data.add(table);

            }

            // The login counts only when success is true and at least one data entry came back,
            // and only the first entry's sid is ever used.
            if(success && data.size() > 0){

                // パスワード認証成功
                boolean adminFlag = false;

                // A model name shorter than two characters does not start with "LS" and takes the
                // other branch.
                if(this.server.modelName.startsWith("LS")){

                    for(int i = 0; i < this.lsAdminTags.length; i++){
                        if(this.server.modelName.contains(this.lsAdminTags[i])){
                            // An admin tag counts only when majorVersion is below 1; for example
                            // majorVersion 1 with a matching tag leaves the flag false.
                            if(this.server.majorVersion < 1) adminFlag = true;
                        }
                    }
                    for(int i = 0; i < this.lsRestrictedTags.length; i++){
                        if(this.server.modelName.contains(this.lsRestrictedTags[i])){
                            // For LS models the restricted tags count when minorVersion is below 26
                            // and majorVersion is at most 1, e.g. minorVersion 25 and majorVersion 1.
                            if((this.server.minorVersion < 26) && (this.server.majorVersion <= 1))adminFlag = true;
                        }
                    }


                }else{

                    // The restricted tags are consulted only when no admin tag has already set the
                    // flag. The LS branch checks both lists, but the result is the same, because
                    // the flag is only ever set to true.
                    for(int i = 0; i < this.adminTags.length; i++){
                        if(this.server.modelName.contains(this.adminTags[i])){
                            if(this.server.majorVersion < 1) adminFlag = true;
                        }
                    }
                    if(!adminFlag){
                        for(int i = 0; i < this.restrictedTags.length; i++){
                            if(this.server.modelName.contains(this.restrictedTags[i])){
                                // The minorVersion limit here is 32, not the LS limit of 26.
                                if((this.server.minorVersion < 32) && (this.server.majorVersion <= 1))adminFlag = true;

                            }
                        }
                    }

                }

                // セッションIDをHttpPostClientに登録する
                if(adminFlag) {
                    // The last argument is false when a tag and version rule matched and true
                    // otherwise.
                    HttpPostClient.instance.setCookie(this.server.ipAddress, this.username, data.get(0).get("sid"), false);
                } else {
                    HttpPostClient.instance.setCookie(this.server.ipAddress, this.username, data.get(0).get("sid"), true);
                }
                // Returning here skips the cookie clearing below, which belongs only to the
                // rejected-login path.
                return;
            }

            // ログインに失敗したのでCookieはクリアしておく
            client.cookies.clear();

        } catch (JSONException e) {
            // JSONのパースに失敗した場合
            Log.d("OldUi.PasswordConfirm","response error");

            // ログインに失敗したのでCookieはクリアしておく
            HttpPostClient.instance.cookies.clear();

        } catch (SocketException e) {

            // 接続に失敗した場合
            Log.d("OldUi.PasswordConfirm", e.toString());

            String msg = server.macAddress;
        }
    }

    /**
     * Repeats execute()'s request and tag logic but returns a status: 1 once the sid is stored,
     * 129 for a rejected login or an unknown pageMode, 130 for an unreadable reply, 131 for a
     * socket failure, and 132 for pageMode 2.
     */
    public final int checkPassword(){

        Log.d("OldUi.PasswordConfirm","OldUi.PasswordConfirm.checkPassword() execute.");

        try {

            String url = this.server.ipAddress;

            String bufaction = String.format(Locale.US, "bufaction=verifyLogin&user=%s&password=%s",encode(username), encode(this.password));

            HttpPostClient client = HttpPostClient.instance;
            JSONObject response = client.post(url, bufaction, "verifyLogin");

            List<String> errors = new ArrayList<>();
            List<Hashtable<String, String>> data = new ArrayList<>();

            boolean success =  response.getBoolean("success");
            Log.v("OldUi.PasswordConfirm", "success : " + success);

            JSONArray errorsJson = response.getJSONArray("errors");
            for(int i=0; i<errorsJson.length(); i++){
                errors.add(errorsJson.getString(i));

                Log.d("OldUi.PasswordConfirm", "errors : " + errors.get(i));
            }
            JSONArray dataJson = response.getJSONArray("data");
            for(int i=0; i<dataJson.length(); i++){

                Hashtable<String, String> table = new Hashtable<>();

                table.put("sid", dataJson.getJSONObject(i).getString("sid"));
                Log.v("OldUi.PasswordConfirm","sid : " + table.get("sid"));
                table.put("pageMode", dataJson.getJSONObject(i).getString("pageMode"));
                Log.v("OldUi.PasswordConfirm","pageMode : " + table.get("pageMode"));

                data.add(table);

            }

            // This is a reference to the shared client's own table, so clearing it empties the
            // cookies held by HttpPostClient.instance.
            Hashtable<String, String> cookies = client.cookies;

            if(success && data.size() > 0){

                // アカウントのClass識別
                if(data.get(0).get("pageMode").equals("0")){
                    // pageMode "0" and "1" fall through to the tag checks and the cookie is set.
                    // For example, a reply with pageMode "2" returns 132 before any sid is stored.
                    this.pageMode = 0;
                }else if(data.get(0).get("pageMode").equals("1")){
                    this.pageMode = 1;
                }else if(data.get(0).get("pageMode").equals("2")){
                    // 一般ユーザでログイン
                    this.pageMode = 2;

                    // Cookieはクリアして復帰
                    cookies.clear();

                    // 不許可
                    Log.d("OldUi.PasswordConfirm","Login as non-administrator");
                    // Returns with the cookies cleared and pageMode left at 2 for the caller to
                    // read.
                    return 132;
                }else{
                    // 想定しない数値

                    // Cookieはクリアして復帰
                    cookies.clear();

                    // 不許可
                    Log.d("OldUi.PasswordConfirm","Unexpected PageModeID");
                    // Any other text, such as "3", lands here, because the match is on exact
                    // strings.
                    return 129;
                }

                // パスワード認証成功
                boolean adminFlag = false;

                // These are the same tag and version rules as in execute(); a change in one method
                // must be copied to the other to keep the two in agreement.
                if(this.server.modelName.startsWith("LS")){

                    for(int i = 0; i < this.lsAdminTags.length; i++){
                        if(this.server.modelName.contains(this.lsAdminTags[i])){
                            if(this.server.majorVersion < 1) adminFlag = true;
                        }
                    }
                    for(int i = 0; i < this.lsRestrictedTags.length; i++){
                        if(this.server.modelName.contains(this.lsRestrictedTags[i])){
                            if((this.server.minorVersion < 26) && (this.server.majorVersion <= 1))adminFlag = true;
                        }
                    }


                }else{

                    for(int i = 0; i < this.adminTags.length; i++){
                        if(this.server.modelName.contains(this.adminTags[i])){
                            if(this.server.majorVersion < 1) adminFlag = true;
                        }
                    }
                    if(!adminFlag){
                        for(int i = 0; i < this.restrictedTags.length; i++){
                            if(this.server.modelName.contains(this.restrictedTags[i])){
                                if((this.server.minorVersion < 32) && (this.server.majorVersion <= 1))adminFlag = true;

                            }
                        }
                    }

                }

                // セッションIDをHttpPostClientに登録する
                if(adminFlag) {
                    HttpPostClient.instance.setCookie(this.server.ipAddress, username, data.get(0).get("sid"), false);
                } else {
                    HttpPostClient.instance.setCookie(this.server.ipAddress, username, data.get(0).get("sid"), true);
                }

                return 1;
            }

            // ログイン失敗

            // ログインに失敗したのでCookieはクリアしておく
            cookies.clear();

            return 129;

        } catch (JSONException e) {
            // JSONのパースに失敗した場合
            Log.d("OldUi.PasswordConfirm","response error");
            // In this method a parse failure leaves the shared cookies as they were and returns
            // 130.
            return 130;

        } catch (SocketException e) {

            // 接続に失敗した場合
            Log.d("OldUi.PasswordConfirm", e.toString());
            // A SocketException from post maps to 131, and the cookies are likewise left
            // untouched.
            return 131;
        }

    }

    /**
     * String.valueOf turns null into the text "null" before encoding. The platform always supports
     * UTF-8, so the catch exists only to satisfy the checked exception.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
