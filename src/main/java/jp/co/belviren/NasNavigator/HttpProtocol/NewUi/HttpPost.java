/*
 * Sends a JSON request body by HTTPS POST to the /nasapi/ path of a given host, and returns either
 * the parsed reply or a success flag. A single shared instance, reached through getInstance, holds
 * the timeout used by Execute_HTTPS and a per-host session id table kept by setSid, getSid and
 * resetSid. Execute and ExecuteNoReply forward to their HTTPS variants. Each variant builds the
 * connection, installs a host name verifier and a trust manager, writes the body and checks for
 * HTTP 200. Execute_HTTPS tries up to three times and parses the body, while ExecuteNoReply_HTTPS
 * makes one short attempt and never reads the body.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.NewUi;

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
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpPost {
    /**
     * Default timeout in milliseconds for both connect and read in Execute_HTTPS; resetTimeout
     * restores it.
     */
    public static final int DEFAULT_TIMEOUT = 30000;
    /**
     * Fixed timeout in milliseconds for connect and read in ExecuteNoReply_HTTPS, which uses it
     * regardless of mTimeout.
     */
    public static final int NOREPLY_TIMEOUT = 5000;
    /**
     * Created eagerly, and every caller shares it through getInstance, so mTimeout and mSids are
     * shared by all callers.
     */
    private static HttpPost instance = new HttpPost();
    private static String TAG = "NewUi.HttpPost";
    public static String HTTP_POST = "POST";
    /**
     * Read at the start of each attempt in Execute_HTTPS, so a value set by setTimeout stays in
     * force for every later caller until it is set or reset again.
     */
    private int mTimeout = DEFAULT_TIMEOUT;
    /**
     * Each Hashtable method is synchronized on its own, and Hashtable rejects null keys and values
     * with NullPointerException, so setSid needs a non-null ip and sid.
     */
    private Hashtable<String, String> mSids = new Hashtable<String, String>();    // session id per host

    /*******************************************************************
     * Function Name : setTimeout
     * param:mTimeout
     * <T_T> Description:<T_T> This function is set Timeout
     */
    public void setTimeout(int mTimeout) {
        // There is no range check; the value goes straight to setConnectTimeout and
        // setReadTimeout, where 0 means wait without limit and a negative value makes those calls
        // throw IllegalArgumentException.
        this.mTimeout = mTimeout;
    }

    /*******************************************************************
     * Function Name : resetTimeout
     * <T_T> Description:<T_T> This function is reset Timeout
     */
    public void resetTimeout(){
        Log.d(TAG, "resetTimeout");
        // Only the timeout is restored; the session ids in mSids are kept.
        this.mTimeout = DEFAULT_TIMEOUT;
    }

    /*******************************************************************
     * Function Name : getInstance
     * return HttpPost
     * <T_T> Description:<T_T> This function is get Instance
     */
    public static HttpPost getInstance() {
        return instance;
    }

    /*******************************************************************
     * Function Name : Execute
     * param:ip
     * param:str
     * param:command
     * return JSONObject
     * <T_T> Description:<T_T> This function is Execute HTTP_Post
     */
    public JSONObject Execute(String ip, String str,String command) throws SocketException {
        // Forwards the arguments unchanged, so a SocketException from Execute_HTTPS reaches the
        // caller.
        return Execute_HTTPS(ip, str, command);
    }

    /*******************************************************************
     * Function Name : Execute_HTTPS
     * param:ip
     * param:str
     * param:command
     * return JSONObject
     * <T_T> Description:<T_T> This function is Execute HTTP_Post
     */
    public JSONObject Execute_HTTPS(String ip, String str, String command) throws SocketException {
        Log.v(TAG, "NewUi.HttpPost.Execute_HTTPS() postData = " + str);

        // Starts empty and is replaced only when a reply parses, so after three failed attempts
        // the caller gets an empty JSONObject rather than null.
        JSONObject json = new JSONObject();
        // Each pass opens a new connection. A non-200 status, a malformed URL, unparsable JSON or
        // any IOException moves on to the next pass; this includes timeouts, because
        // SocketTimeoutException is not a SocketException. A SocketException ends the method at
        // once.
        int retryCount = 3;
        for (int i = 0; i < retryCount; i++) {
            HttpsURLConnection con = null;
            OutputStreamWriter osw = null;
            BufferedReader br = null;
            try {
                String urlStr = String.format(Locale.US, "https://%s/nasapi/", ip);
                Log.v(TAG, "url : " + urlStr);
                URL url = new URL(urlStr);
                con = (HttpsURLConnection) url.openConnection();
                int responce = -1;
                con.setConnectTimeout(mTimeout);
                // The read timeout depends on command, which must not be null. With the default
                // 30000 ms, setIPsettings gets 15000 ms, webaxs.edit_service gets 60000 ms and any
                // other command gets 30000 ms; the connect timeout is always mTimeout.
                if(command.equals("setIPsettings")){
                    con.setReadTimeout(mTimeout /2);
                }else if(command.equals("webaxs.edit_service")){
                    con.setReadTimeout(mTimeout * 2);
                }else{
                    con.setReadTimeout(mTimeout);
                }

                con.setDoOutput(true);
                con.setRequestMethod(HTTP_POST);
                con.setRequestProperty("Host", ip);
                con.setRequestProperty("Content-Type", "application/json");
                // str.getBytes() and the OutputStreamWriter below both use the platform default
                // charset, so the declared length matches the bytes actually written.
                con.setRequestProperty("Content-Length",
                        String.valueOf(str.getBytes().length));

                // Accept any host name
                con.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String arg0, SSLSession arg1) {
                        return true;
                    }
                });

                // Trust manager that only checks the validity period of the server certificate
                TrustManager[] tmList = new TrustManager[] {
                        new X509TrustManager() {

                            @Override
                            public void checkClientTrusted(X509Certificate[] chain,
                                                           String authType) throws CertificateException {
                            }

                            @Override
                            public void checkServerTrusted(X509Certificate[] chain,
                                                           String authType) throws CertificateException {
                                if (null == chain || 0 == chain.length) {
                                    throw new IllegalArgumentException("Certificate is null or empty");
                                }

                                if (null == authType || 0 == authType.length()) {
                                    throw new IllegalArgumentException("Authtype is null or empty");
                                }

                                try {
                                    chain[0].checkValidity();
                                } catch (Exception e) {
                                    throw new CertificateException("Certificate not valid or trusted.");
                                }
                            }

                            @Override
                            public X509Certificate[] getAcceptedIssuers() {
                                return null;
                            }
                        }
                };

                SSLContext sc = null;
                try {
                    // A new SSLContext is built on every attempt and given only to this connection
                    // through setSSLSocketFactory, so other connections keep the default socket
                    // factory.
                    sc = SSLContext.getInstance("SSL");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.toString());
                }
                try {
                    sc.init(null, tmList, new java.security.SecureRandom());
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.toString());
                }

                con.setSSLSocketFactory(sc.getSocketFactory());
                // getOutputStream connects and performs the TLS handshake. A certificate the trust
                // manager rejects therefore surfaces here as an SSLException, which is an
                // IOException, and leads to another attempt.
                osw = new OutputStreamWriter(con.getOutputStream());
                osw.write(str);
                // Closing here sends the whole body before getResponseCode is called. The finally
                // block closes the writer again, which has no effect once it is closed, and also
                // covers a write that throws.
                osw.close();

                responce = con.getResponseCode();

                Log.v(TAG, "ResponseCode:" + responce);

                if (responce == HttpURLConnection.HTTP_OK) {
                    InputStream is = con.getInputStream();
                    InputStreamReader sr = new InputStreamReader(is);
                    br = new BufferedReader(sr);
                } else {
                    // Non-200 replies are dropped without reading the error stream; the finally
                    // block still runs before the next pass.
                    if (con != null) con.disconnect();
                    continue;
                }

                // Read the response body
                StringBuilder strJson = new StringBuilder();
                String value;
                Log.v(TAG, " read start ");

                // For setIPsettings and getIPSettings the body is read one character at a time
                // until end of stream, so line breaks are kept. A false ready() only means the
                // next read may block, and it is just logged.
                if(command.equals("setIPsettings")) {
                    while(true){
                        int d = br.read();
                        if(d < 0) {
                            break;
                        }
                        // Formatting a char with %s appends exactly that one character.
                        strJson.append(String.format(Locale.US, "%s", (char)d));
                        if(!br.ready()){
                            Log.d(TAG, "read block!");
                        }
                    }
                }
                else if(command.equals("getIPSettings") ){
                    while(true){
                        int d = br.read();
                        if(d < 0) {
                            break;
                        }
                        strJson.append(String.format(Locale.US, "%s", (char)d));
                        if(!br.ready()){
                            Log.d(TAG, "read block!");
                        }
                    }
                }
                else {
                    // readLine strips line terminators, so a reply spread over several lines is
                    // joined into one string before parsing.
                    while ((value = br.readLine()) != null) {
                        strJson.append(value);
                    }
                }
                Log.v(TAG, "strJson = " + strJson);

                String strNo = strJson.toString();

                // An empty body, or a body that is not a JSON object, throws JSONException; it is
                // logged and the loop makes another attempt.
                json = new JSONObject(strNo);
                Log.v(TAG, "reader close ");
                br.close();
                return json;
            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException : " + e.toString());
            } catch (SocketException e) {
                Log.d(TAG, "SocketException : " + e.toString());
                // Rethrown, so no further attempts are made, but the finally block still closes
                // the streams and disconnects.
                throw e;
            } catch (IOException e){
                Log.e(TAG, "-----IOException xx:" + i);
                Log.e(TAG, "IOException : " + e.toString());
                e.printStackTrace();
            } catch (JSONException e2) {
                Log.v(TAG, "JSONException : " + e2.toString());
            } finally  {
                if (osw != null) {
                    try {
                        osw.close();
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

        // Reached only when all three attempts failed, so this is the empty object created before
        // the loop.
        return json;
    }

    /*******************************************************************
     * Function Name : ExecuteNoReply
     * param:ip
     * param:str
     * param:command
     * return boolean
     * <T_T> Description:<T_T> This function is ExecuteNoReply
     */
    public boolean ExecuteNoReply(String ip, String str,String command) throws SocketException {
        // Forwards the arguments unchanged, so a SocketException reaches the caller.
        return ExecuteNoReply_HTTPS(ip, str, command);
    }

    /*******************************************************************
     * Function Name : ExecuteNoReply_HTTPS
     * param:ip
     * param:str
     * param:command
     * return boolean
     * <T_T> Description:<T_T> This function is ExecuteNoReply_HTTPS
     */
    public boolean ExecuteNoReply_HTTPS(String ip, String str,String command) throws SocketException {
        Log.v(TAG, "NewUi.HttpPost.ExecuteNoReply_HTTPS() postData = " + str);

        // Stays false unless the server answers 200; any caught error other than a SocketException
        // also leaves it false.
        boolean val = false;
        HttpsURLConnection con = null;
        OutputStreamWriter osw = null;

        try {
            String urlStr = String.format(Locale.US, "https://%s/nasapi/", ip);
            Log.v(TAG, "url : " + urlStr);

            URL url = new URL(urlStr);
            con = (HttpsURLConnection) url.openConnection();
            int responce = -1;
            // A single attempt with fixed 5000 ms timeouts; neither mTimeout nor command changes
            // them.
            con.setConnectTimeout(NOREPLY_TIMEOUT);
            con.setReadTimeout(NOREPLY_TIMEOUT);

            con.setDoOutput(true);
            con.setRequestMethod(HTTP_POST);
            con.setRequestProperty("Host", ip);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Content-Length",
                    String.valueOf(str.getBytes().length));

            // Accept any host name
            con.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String arg0, SSLSession arg1) {
                    return true;
                }
            });

            // Trust manager that only checks the validity period of the server certificate
            TrustManager[] tmList = new TrustManager[] {
                    new X509TrustManager() {

                        @Override
                        public void checkClientTrusted(X509Certificate[] chain,
                                                       String authType) throws CertificateException {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain,
                                                       String authType) throws CertificateException {
                            if (null == chain || 0 == chain.length) {
                                throw new IllegalArgumentException("Certificate is null or empty");
                            }

                            if (null == authType || 0 == authType.length()) {
                                throw new IllegalArgumentException("Authtype is null or empty");
                            }

                            try {
                                chain[0].checkValidity();
                            } catch (Exception e) {
                                throw new CertificateException("Certificate not valid or trusted.");
                            }
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }
                    }
            };

            SSLContext sc = null;
            try {
                sc = SSLContext.getInstance("SSL");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }
            try {
                sc.init(null, tmList, new java.security.SecureRandom());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }

            // As in Execute_HTTPS, the TLS handshake happens at getOutputStream, so a rejected
            // certificate ends up in the IOException branch and the method returns false.
            con.setSSLSocketFactory(sc.getSocketFactory());
            osw = new OutputStreamWriter(con.getOutputStream());
            osw.write(str);
            osw.close();

            responce = con.getResponseCode();

            Log.v(TAG, "ResponseCode:" + responce);

            // Only the status code is read; the response body is never consumed before the
            // connection is disconnected.
            if (responce == HttpURLConnection.HTTP_OK) {
                val = true;
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException : " + e.toString());
        } catch (SocketException e) {
            Log.d(TAG, "SocketException : " + e.toString());
            // Rethrown to the caller after the finally block closes the writer and disconnects.
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "IOException : " + e.toString());
            e.printStackTrace();
        } finally {
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException e) {
                    Log.v(TAG, "writer close error");
                }
            }

            if (con != null) {
                con.disconnect();
            }
        }

        return val;
    }

    /*******************************************************************
     * Function Name : setSid
     * @param ip
     * @param sid
     * <T_T> Description:<T_T> This function is set Session ID
     */
    public void setSid(String ip, String sid) {
        Log.v(TAG, "setSid " + ip);
        // Each ip keeps only the most recently set sid; an existing entry is replaced.
        if (mSids.containsKey(ip)) {
            mSids.remove(ip);
        }
        mSids.put(ip, sid);
    }

    /*******************************************************************
     * Function Name : getSid
     * @param ip
     * return String
     * <T_T> Description:<T_T> This function is get Session ID
     */
    public String getSid(String ip) {
        // An unknown ip gives an empty string, never null, so a caller can use the result
        // directly.
        if (mSids.containsKey(ip)) {
            return mSids.get(ip);
        }
        return "";
    }

    /*******************************************************************
     * Function Name : resetSid
     * <T_T> Description:<T_T> This function is reset Session ID
     */
    public void resetSid() {
        Log.v(TAG, "resetSID");
        // Drops the session ids of all hosts at once; the timeout is left as it is.
        mSids.clear();
    }
}
