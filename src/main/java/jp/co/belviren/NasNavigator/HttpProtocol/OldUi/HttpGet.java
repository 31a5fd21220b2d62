/*
 * Process-wide singleton that probes the buffalonas.com relay with HTTP GET. IsUnregisteredName
 * puts a name into the relay URL and sends a GET with redirects disabled. A Location header in the
 * reply means the name is already registered. The timeout and the cookie table are shared state of
 * the single instance, so a setTimeout or setCookie call affects every later caller until it is
 * reset.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.OldUi;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;

public class HttpGet {

    private static HttpGet instance = new HttpGet();

    private static String TAG = "OldUi.HttpGet";

    public static String HTTP_GET = "GET";

    // デフォルトのタイムアウト(ミリ秒)
    public final static int DEFAULT_TIMEOUT = 30000;

    /**
     * Both formats produce "<key>=<value>_ja_0", and the new one prefixes the key. For example,
     * key "abc" and cookie "123" give "webui_session_abc=123_ja_0" or "abc=123_ja_0".
     */
    private static String COOKIE_FORMAT = "webui_session_%s=%s_ja_0";
    private static String COOKIE_FORMAT_OLD = "%s=%s_ja_0";

    // 接続先
    private String mUrlFromat = "http://buffalonas.com/%s/";

    private int mTimeout = DEFAULT_TIMEOUT;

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

    public static HttpGet getInstance() {
        return instance;
    }

    /**
     * 与えられたNAME未登録の有無を確認
     * 
     * @param nasInfo 確認するNAME
     * @param postDataFormat 未使用
     * @param bufaction
     * @return 返却値 未登録なら0 登録済みなら-1 失敗すればエラーコード
     * @throws SocketException
     */
    public int IsUnregisteredName(String nasInfo, String postDataFormat,
            String bufaction) throws SocketException {
        Log.d(TAG, "OldUi.HttpGet.IsUnregisteredName() execute.");

        int errorCode = 0;

        // URLに接続
        java.net.HttpURLConnection con = null;

        try {
            // url format
            String url = String.format(Locale.US, mUrlFromat, nasInfo);
            Log.d(TAG, "url : " + url);

            URL urlImpl = new URL(url);
            con = (HttpURLConnection) urlImpl.openConnection();

            // Redirects are not followed so that the relay's Location header stays readable.
            // Following them would hide whether the name is registered.
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(mTimeout);

            if (bufaction.equals("setIPsettings")) {
                // Only for "setIPsettings" is the read timeout halved, for example from 30000 ms
                // to 15000 ms. The connect timeout always stays at the full value.
                con.setReadTimeout(mTimeout / 2);
            } else {
                con.setReadTimeout(mTimeout);
            }

            con.setRequestMethod(HTTP_GET);
            con.setRequestProperty("Host", "buffalonas.com");
            con.connect();

            // レスポンスコード取得
            final int rescode = con.getResponseCode();

            Log.e(TAG, "ResponseCode:" + rescode);

            // リダイレクト時の転送先URLを取得
            String mIpChar = con.getHeaderField("Location");

            Log.e(TAG, "Location:" + mIpChar);

            // The response code is only logged. The result rests on the Location header alone, so
            // any reply without one, even an error status, gives 0.
            if (mIpChar != null) {
                errorCode = -1;
            } else {
                errorCode = 0;
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException : " + e.toString());
            errorCode = -2;
            return errorCode;
        } catch (SocketException e) {
            Log.d(TAG, "SocketException : " + e.toString());
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "IOException : " + e.toString());
            e.printStackTrace();
            errorCode = -4;
            return errorCode;
        } finally {
            // 接続を切断
            if (con != null) {
                con.disconnect();
            }
        }

        return errorCode;
    }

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

        // There is one cookie string per target, and a new call replaces the earlier one.
        if (mCookies.containsKey(target)) {
            mCookies.remove(target);
        }

        mCookies.put(target, cookieStr);
    }

    public void resetCookie() {
        mCookies.clear();
    }
}
