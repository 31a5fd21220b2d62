/*
 * Asks a remote registry over HTTPS whether a name is free by POSTing an empty body to a URL that
 * ends with the raw name. The reply text is searched for known phrases and mapped to a small code.
 * execute() turns the code into an error code and keeps it for getErrorCode(). Execute_HTTPS makes
 * up to three attempts, and any unrecognised or failed reply leads to another try. A
 * SocketException stops the attempts at once.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.NewUi;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import jp.co.belviren.NasNavigator.NasInfo;

public class CheckBuffaloName {

    private static String TAG = "NewUi.CheckBuffaloName";
    private NasInfo mNasInfo = null;
    private String mBuffaloName = null;
    /**
     * Every phrase below is matched as a plain substring of the whole reply body.
     */
    private static final String IS_NOT_DATABASE_ACCESS = "The database could not be accessed";
    private static final String IS_ALREADY_USED = "is already in use";
    private static final String IS_NOT_YET_REGISTERD = "is not yet registered";
    private static final String IS_RESERVED_FOR_SYSTEM = "is currently reserved for system use";
    private static final String IS_INVALID = "Invalid entry";
    private int mErrorCode = 0;
    public final static int DEFAULT_TIMEOUT = 30 * 1000;
    private int mTimeout = DEFAULT_TIMEOUT;
    public static String HTTP_POST = "POST";

    // コンストラクタ
    public CheckBuffaloName(NasInfo nasInfo, String buffaloName) {
        mNasInfo = nasInfo;
        mBuffaloName = buffaloName;
    }

    // 処理実行
    public int execute() {
        Log.d(TAG, "NewUi.CheckBuffaloName.execute() execute.");
        // If Execute throws, result stays -3 but mErrorCode stays 0, so callers can tell a socket
        // failure apart from exhausted retries (-3 with -108).
        int result = -3;

        // The error code is cleared on each call, so a later successful run does not report an
        // earlier failure.
        mErrorCode = 0;
        try {
            // 実行
            // The registry is a setting (a stand-in on this machine for runs and tests).
            String sendUrl = System.getProperty("nasnavigator.nameRegistryUrl", "https://name-registry.example/confirm.php?name=") + mBuffaloName;
            // The name is appended as given, so the caller must supply text that is already valid
            // in a URL.
            result = Execute(sendUrl);
            // -2: invalid entry, -3: no usable answer after all retries
            if (result == -2) {
                mErrorCode = -104;
            } else if (result == -3) {
                mErrorCode = -108;
            }
        } catch (SocketException e) {
            e.printStackTrace();
            Log.d(TAG, "SocketException" + e.toString());
        }
        return result;
    }

    // エラーコード取得
    public int getErrorCode() {
        return mErrorCode;
    }

    private int Execute(String sendUrl) throws SocketException {
        return Execute_HTTPS(sendUrl);
    }

    // http接続をする
    // Returns 0 if the name is free, -1 if taken or reserved, -2 if invalid, -3 otherwise
    private int Execute_HTTPS(String sendUrl) throws SocketException {
        Log.v(TAG, "NewUi.HttpPost.Execute_HTTPS()");
        int result = -3;
        int returnRet = -3;
        // This allows three attempts in all. continue, a failed read or an unrecognised body moves
        // to the next one, and the finally block below still closes and disconnects each time.
        for (int i = 0; i < 3; i++) {
            BufferedReader br = null;
            OutputStreamWriter out = null;
            HttpsURLConnection con = null;
            try {
                // コネクションを開く
                URL url = new URL(sendUrl);
                Log.v(TAG, "url : " + url);
                con = (HttpsURLConnection) url.openConnection();
                con.setConnectTimeout(mTimeout);
                con.setReadTimeout(mTimeout);

                // HTTPヘッダを設定する
                con.setDoOutput(true);
                con.setRequestMethod(HTTP_POST);

                SSLContext sc = null;
                try {
                    sc = SSLContext.getInstance("SSL");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.toString());
                }

                try {
                    // null trust managers: the platform's default certificate validation is used
                    sc.init(null, null, new SecureRandom());
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.toString());
                }
                // The socket factory must be set before getOutputStream(), which opens the
                // connection.
                con.setSSLSocketFactory(sc.getSocketFactory());

                // 送信データを書き込む
                out = new OutputStreamWriter(con.getOutputStream());
                // The request carries no payload. The name travels only in the query string, but
                // POST with doOutput still needs the body stream opened and closed.
                String body = "";
                out.write(body);
                // ストリームを閉じる
                out.close();

                int responseCode = con.getResponseCode();
                Log.v(TAG, "ResponseCode:" + String.valueOf(responseCode));

                // A non-200 status is treated like an unrecognised reply and simply retried.
                if (responseCode != HttpsURLConnection.HTTP_OK) {
                    continue;
                } else {
                    InputStream in = con.getInputStream();
                    // 結果を取得する
                    InputStreamReader inputStreamReader = new InputStreamReader(in);
                    br = new BufferedReader(inputStreamReader);
                    StringBuilder strbJson = new StringBuilder();
                    String line;
                    Log.v(TAG, " read start ");
                    while ((line = br.readLine()) != null) {
                        // Lines are rejoined with "\n", so a phrase split across two lines would
                        // not be found.
                        strbJson.append(line + "\n");
                    }
                    Log.v(TAG, "strJson = " + strbJson);

                    // The order of the checks decides ties. A body holding both "is not yet
                    // registered" and "is already in use" yields 0, because the free case is
                    // tested first.
                    int wOrd = strbJson.indexOf(IS_NOT_YET_REGISTERD);
                    if (wOrd != -1) {
                        Log.v(TAG, "reader close ");
                        br.close();
                        result = 0;
                        return result;
                    }

                    wOrd = strbJson.indexOf(IS_ALREADY_USED);
                    if (wOrd != -1) {
                        Log.v(TAG, "reader close ");
                        br.close();
                        result = -1;
                        return result;
                    }
                    // A name reserved for the system maps to the same -1 as a name that is already
                    // taken, so callers cannot tell the two apart.
                    wOrd = strbJson.indexOf(IS_RESERVED_FOR_SYSTEM);
                    if (wOrd != -1) {
                        Log.v(TAG, "reader close ");
                        br.close();
                        result = -1;
                        return result;
                    }
                    // Only this case gives -2, which execute() turns into error code -104.
                    wOrd = strbJson.indexOf(IS_INVALID);
                    if (wOrd != -1) {
                        Log.v(TAG, "reader close ");
                        br.close();
                        result = -2;
                        return result;
                    }
                    // A 200 reply with no known phrase falls through here and triggers the next
                    // attempt. After the third such reply the method returns -3.
                    Log.d(TAG, "-----Databese access failed xx:" + String.valueOf(i));
                }
            } catch (MalformedURLException e) {
                // A bad URL is logged and retried, though each retry builds the same URL and fails
                // the same way.
                Log.e(TAG, "MalformedURLException : " + e.toString());

            } catch (SocketException e) {
                Log.d(TAG, "SocketException : " + e.toString());
                // The exception is rethrown, so no further attempts run. finally still releases
                // the writer, reader and connection first.
                throw e;
            } catch (IOException e) {
                Log.e(TAG, "-----IOException xx:" + String.valueOf(i));
                Log.e(TAG, "IOException : " + e.toString());
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.v(TAG, "writer close error");
                    }
                }
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        Log.v(TAG, "reader close error");
                    }
                }
                if (con != null) {
                    con.disconnect();
                }
            }
        }
        // This is reached only when every attempt failed, and result is then still its initial -3.
        returnRet = result;
        return returnRet;
    }
}
