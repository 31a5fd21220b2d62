/*
 * Sends form-encoded POST requests to a device's dynamic.pl endpoint and turns the response body
 * into a JSONObject. A shared instance keeps one Cookie header string per IP address: setCookie
 * fills that table and post reads it, so a cookie set for an IP goes with every later request to
 * that IP. URL, IO and JSON errors are logged and yield an empty JSONObject, while a
 * SocketException reaches the caller.
 */
package app.http2;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpPostClient {

    public static final String logTag = "OldUi.HttpPost";

    /**
     * Single shared client; cookies set through it are only seen by posts made through the same
     * instance.
     */
    public final static HttpPostClient instance = new HttpPostClient();

    public final static String postMethod = "POST";

    public static final String sessionCookieFormat = "webui_session_%s=%s_ja_0";
    public static final String cookieFormat = "%s=%s_ja_0";

    /**
     * Maps an IP string to the full Cookie header value; Hashtable methods are synchronized.
     */
    public final Hashtable<String, String> cookies = new Hashtable<>();

    /**
     * Http Post実行
     *
     * @param ip         接続先NASのIPアドレス
     * @param postData   Postデータ
     * @param bufAction  アクション
     * @return JSONObject Json文字列
     */
    public JSONObject post(String ip, String postData, String bufAction) throws SocketException {
        Log.v(logTag, "HttpPost.Execute() postData length = " + postData.length());

        Log.v(logTag, "mNasInfo.ip_char = " + ip + "| mBufaction = "+bufAction);

        HttpURLConnection connection = null;
        BufferedReader reader = null;
        OutputStreamWriter writer = null;
        // Starts empty, so every path that doesn't parse a 200 response returns an empty object
        // rather than null.
        JSONObject json = new JSONObject();

        try {
            String strUrl = String.format(Locale.US,"http://%s/dynamic.pl", ip);
            Log.v(logTag, "url : " + strUrl);
            Log.v(logTag, "post length : " + postData.length());

            URL url = new URL(strUrl);
            connection = (HttpURLConnection) url.openConnection();

            // set timeout by mode
            connection.setConnectTimeout(30 * 1000);
            // "setIPsettings" gets a 15 s read timeout, "setWebaxsSettings" 4 minutes, any other
            // action 30 s; bufAction must not be null here.
            if(bufAction.equals("setIPsettings")){
                connection.setReadTimeout(15 * 1000);
            }else if(!bufAction.equals("setWebaxsSettings")){
                connection.setReadTimeout(30 * 1000);
            } else {
                connection.setReadTimeout(4 * 60 * 1000); //4min
            }

            // set method
            connection.setDoOutput(true);

            connection.setRequestMethod(postMethod);
            connection.setRequestProperty("Host", ip);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(postData.length()));

            // set cookie
            if(cookies.containsKey(ip)) {
                Log.v(logTag, "set cookie");
                // The stored value is sent unchanged as the Cookie header for this IP.
                connection.setRequestProperty("Cookie", cookies.get(ip));
            }

            // write data
            writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(postData);
            writer.close();

            // getResponseCode sends the request and waits for the status; any status other than
            // 200 skips reading and leaves json empty.
            int iRet = connection.getResponseCode();
            Log.v(logTag, "ResponseCode:" + iRet);
            if (iRet == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder strJson = new StringBuilder();

                Log.v(logTag, " read start ");
                // For these two IP-settings actions the body is read one character at a time until
                // end of stream, logging whenever the next read could block.
                if (bufAction.equals("setIPsettings")
				|| bufAction.equals("getIPSettings")) {
                    int ch;
                    while ((ch = reader.read()) >= 0) {
                        strJson.append(String.format(Locale.US,"%s", (char) ch));
                        if (!reader.ready()) {
                            Log.d(logTag, "read block!");
                        }
                    }
                } else {
                    String line;
                    // readLine drops line terminators, so a multi-line body is joined into one
                    // string before parsing.
                    while ((line = reader.readLine()) != null) {
                        strJson.append(line);
                    }
                }

                Log.v(logTag, "strJson length = " + strJson.length());

                // A body that isn't a JSON object throws JSONException, caught below, and the
                // empty object is returned.
                json = new JSONObject(strJson.toString());

                Log.v(logTag, "reader close ");
                reader.close();
            }


        } catch (MalformedURLException e) {
            Log.e(logTag, "MalformedURLException : " + e.toString());
        } catch (SocketException e) {
            Log.d(logTag, "SocketException : " + e.toString());
            // The SocketException is rethrown unchanged, matching the method's throws clause.
            throw sneakyThrow(e);
        } catch (IOException e) {
            Log.e(logTag, "IOException : " + e.toString());
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e(logTag, "JSONException : " + e.toString());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(logTag, "writer close error");
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(logTag, "reader close error");
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return json;
    }

    /**
     * Cookieにセット
     *
     * @param ip      接続先NASのIPアドレス
     * @param sid     Cookie名側に入れる値
     * @param user    Cookie値側に入れる値
     * @param session trueならwebui_session_形式
     */
    public void setCookie(String ip, String sid, String user, boolean session) {
        String value;
        if (session) {
            // With sid "abc" and user "u1", session true gives "webui_session_abc=u1_ja_0" and
            // false gives "abc=u1_ja_0".
            value = String.format(Locale.US, sessionCookieFormat, sid, user);
        } else {
            value = String.format(Locale.US, cookieFormat, sid, user);
        }
        // Any earlier cookie for the IP is replaced, so each IP holds at most one cookie string.
        if (cookies.containsKey(ip)) {
            cookies.remove(ip);
        }
        cookies.put(ip, value);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked Throwable escape undeclared; the method never returns
        // normally, and its return type only lets callers write it after throw.
        throw (T) thrown;
    }
}
