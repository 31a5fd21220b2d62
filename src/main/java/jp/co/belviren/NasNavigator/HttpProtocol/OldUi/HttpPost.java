/*
 * Process-wide singleton that POSTs form data to a NAS's dynamic.pl endpoint and parses the reply
 * body as one JSON object. Callers pass the NAS address, the body and the bufaction name. The
 * bufaction chooses the read timeout and how the body is read. The timeout and a per-host cookie
 * table are shared across all callers: setCookie stores a cookie that every later POST to that
 * exact host sends, and resetCookie drops them all. Execute rethrows SocketException, and every
 * other failure returns an empty JSONObject.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.OldUi;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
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

public class HttpPost {

    private static HttpPost instance = new HttpPost();

    private static String TAG = "OldUi.HttpPost";

    public static String HTTP_POST = "POST";

    // デフォルトのタイムアウト(ミリ秒)
    public final static int DEFAULT_TIMEOUT = 30000;

    private static String COOKIE_FORMAT = "webui_session_%s=%s_ja_0";
    private static String COOKIE_FORMAT_OLD = "%s=%s_ja_0";

    // post先
    private String mUrlFromat = "http://%s/dynamic.pl";

    /**
     * Set this before issuing a request, because Execute reads it when opening each connection.
     */
    private int mTimeout = DEFAULT_TIMEOUT;

    /**
     * Keys are the address strings passed to Execute, so an IP and a hostname for the same NAS are
     * separate entries.
     */
    private Hashtable<String, String> mCookies = new Hashtable<String, String>();

    /**
     * Timeout(ミリ秒)のセット 通信を発行する前に実行すること
     * 
     * @param timeout Timeout(ミリ秒)
     */
    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    /**
     * Timeout(ミリ秒)のリセット 通信を発行する前に実行すること
     * デフォルトのタイムアウトに設定します。
     */
    public void resetTimeout() {
        mTimeout = DEFAULT_TIMEOUT;
    }

    public static HttpPost getInstance() {
        return instance;
    }

    public JSONObject Execute(String mIpChar, String postData, String mBufaction)
            throws SocketException {
        Log.v(TAG, "HttpPost.Execute() postData = " + postData);

        JSONObject returnJson = null;

        OutputStreamWriter out = null;
        Log.v(TAG, "mNasInfo.ip_char = " + mIpChar
                + "| postData = " + postData
                + "| mBufaction = " + mBufaction);

        // URLに接続
        BufferedReader reader = null;
        HttpURLConnection con = null;

        // Starting from an empty object means a non-200 status and the URL, I/O and JSON failures
        // all return {} rather than null.
        returnJson = new JSONObject();

        try {
            // url format
            String url = String.format(Locale.US, mUrlFromat, mIpChar);
            Log.v(TAG, "url : " + url);
            Log.v(TAG, "post : " + postData);

            URL urlImpl = new URL(url);
            con = (HttpURLConnection) urlImpl.openConnection();
            con.setConnectTimeout(mTimeout);

            // With the default 30000 ms, the read timeout becomes 15000 ms for setIPsettings and
            // 240000 ms for setWebaxsSettings. The connect timeout is not changed.
            if (mBufaction.equals("setIPsettings")) {
                // IP設定時は読み込みタイムアウトを半分にする
                con.setReadTimeout(mTimeout / 2);
            } else if (mBufaction.equals("setWebaxsSettings")) {
                // WebAccess設定時は読み込みタイムアウトを8倍にする
                con.setReadTimeout(mTimeout * 8);
            } else {
                con.setReadTimeout(mTimeout);
            }

            con.setDoOutput(true);
            con.setRequestMethod(HTTP_POST);
            con.setRequestProperty("Host", mIpChar);
            con.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            // The length counts chars, so it equals the bytes written only when postData is plain
            // ASCII, as URL-encoded form data is.
            con.setRequestProperty("Content-Length",
                    String.valueOf(postData.length()));

            if (mCookies.containsKey(mIpChar)) {
                Log.v(TAG, "set cookie");
                con.setRequestProperty("Cookie", mCookies.get(mIpChar));
            }

            out = new OutputStreamWriter(con.getOutputStream());
            out.write(postData);
            // The body must be written completely and closed before getResponseCode, which
            // finishes the request and waits for the status.
            out.close();

            // レスポンスコード取得
            final int rescode = con.getResponseCode();
            Log.v(TAG, "ResponseCode:" + rescode);
            switch (rescode) {
                case HttpURLConnection.HTTP_OK:
                    // 入力ストリームを取得
                    InputStream responseStream = con.getInputStream();
                    // InputStreamからBufferedReaderへ
                    InputStreamReader isr = new InputStreamReader(
                            responseStream);
                    reader = new BufferedReader(isr);

                    StringBuilder strBuf = new StringBuilder();

                    int intBuf;
                    String strJson = null;

                    Log.v(TAG, " read start ");
                    // For the two IP settings actions the body is read one char at a time until
                    // the end of the stream, keeping line breaks. Other actions read line by line
                    // and drop the terminators, which JSON parsing tolerates.
                    if (mBufaction.equals("setIPsettings")
                            || mBufaction.equals("getIPSettings")) {
                        // 文字単位で読み込む
                        while ((intBuf = reader.read()) >= 0) {
                            strBuf.append(String.format(Locale.US, "%s",
                                    (char) intBuf));
                            // This only logs when no buffered input is waiting, and the loop keeps
                            // reading until read returns -1.
                            if (reader.ready() == false) {
                                Log.d(TAG, "read block!");
                            }
                        }
                    } else {
                        // 行単位で読み込み
                        while ((strJson = reader.readLine()) != null) {
                            strBuf.append(strJson);
                        }
                    }

                    Log.v(TAG, "strJson = " + strBuf);
                    // The whole body must be a single JSON object. Any other text raises
                    // JSONException, and the empty object is returned.
                    returnJson = new JSONObject(strBuf.toString());

                    Log.v(TAG, "reader close ");
                    reader.close();

                    break;
                // Any status other than 200 skips reading and returns the empty object.
                default:
                    break;
            }

        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException : " + e.toString());
        } catch (SocketException e) {
            Log.d(TAG, "SocketException : " + e.toString());
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "IOException : " + e.toString());
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e(TAG, "JSONException : " + e.toString());
        } finally {
            // 後処理
            if (out != null) {
                // This matters when writing failed before the normal close. Closing a writer that
                // is already closed has no effect.
                try {
                    // 出力ストリームのクローズ
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "writer close error");
                }
            }

            // Also releases the reader when parsing threw before the close inside the switch.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "reader close error");
                }
            }

            if (con != null) {
                con.disconnect();
            }
        }

        return returnJson;
    }

    /**
     * Builds "webui_session_<key>=<value>_ja_0" or "<key>=<value>_ja_0" and stores it as the only
     * cookie for target. Execute attaches it to every later POST whose address equals target.
     */
    public void setCookie(String target, String sessionKey, String cookie,
            boolean isNewFormat) {
        String cookieStr = null;

        if (isNewFormat) {
            cookieStr = String.format(Locale.US, COOKIE_FORMAT, sessionKey,
                    cookie);
        } else {
            cookieStr = String.format(Locale.US, COOKIE_FORMAT_OLD, sessionKey,
                    cookie);
        }

        if (mCookies.containsKey(target)) {
            mCookies.remove(target);
        }

        mCookies.put(target, cookieStr);
    }

    public void resetCookie() {
        mCookies.clear();
    }
}
