/*
 * Sends JSON bodies by HTTPS POST to the /nasapi/ path of a given host, and keeps per-host session
 * entries and a table of uid keys in memory. postNoReply makes one attempt with fixed 5-second
 * timeouts and reports only whether the status was 200. postJson tries up to three times, picks
 * its read timeout from the action name and parses the reply into a JSONObject. Both build a fresh
 * connection and TLS socket factory on every attempt, pass SocketException on to the caller and
 * log other I/O failures. The session and uid tables live on the instance and are changed only
 * through the Sid and Uid methods.
 */
package app.http;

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
import java.util.Hashtable;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpPostClient {
    static public final String logTag = "NewUi.HttpPost";
    public final static HttpPostClient instance = new HttpPostClient();
    /**
     * Connect timeout in milliseconds for postJson, and the base from which its read timeout is
     * derived; postNoReply uses its own fixed 5000 ms instead.
     */
    public int mConnectionTimeout = 30 * 1000;

	/**
	 * Holds the user and session strings stored for one host key by setSid; both fields are fixed
	 * once the entry is built.
	 */
	public static final class SessionEntry {
		public final String user;
		public final String session;
		
		public SessionEntry(String user, String session) {
			this.user = user;
			this.session = session;
		}
	}
	
	/**
	 * Carries no data; only its presence as a value in uids matters.
	 */
	public static final class UidState {
		
	}
	
    static public final String httpMethod = "POST";

    public static boolean postNoReply(String host, String postData) throws SocketException {
        Log.v(logTag, "NewUi.HttpPost.ExecuteNoReply_HTTPS() postData = " + postData);
        OutputStreamWriter writer = null;
        HttpsURLConnection urlConnection = null;
        boolean rtn = false;
        try {

            final String url = String.format(Locale.US, "https://%s/nasapi/", host); //port 사용하지 않은 경우
            Log.v(logTag, "url : " + url);

            final URL webUrl = new URL(url);

            urlConnection = (HttpsURLConnection) webUrl.openConnection();

            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setDoOutput(true);

            urlConnection.setRequestMethod(httpMethod);
            urlConnection.setRequestProperty("Host", host);
            urlConnection.setRequestProperty("Content-Type","application/json");
            // The length counts bytes in the platform default charset, which is also what the
            // OutputStreamWriter below encodes with, so the header matches the bytes actually
            // written.
            urlConnection.setRequestProperty("Content-Length",String.valueOf(postData.getBytes().length));

            HostnameVerifier hostnameVerifier = new AllowAllHostnameVerifier();
            urlConnection.setHostnameVerifier(hostnameVerifier);

            TrustManager[] trustAllCerts = { new PermissiveTrustManager() };
            SSLContext sc = null;

            try {
                sc = SSLContext.getInstance("SSL");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                Log.e(logTag, e.toString());
            }

            try {
                sc.init(null, trustAllCerts, new SecureRandom());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                Log.e(logTag, e.toString());
            }

            urlConnection.setSSLSocketFactory(sc.getSocketFactory());

            writer = new OutputStreamWriter(urlConnection.getOutputStream());
            writer.write(postData);
            writer.close();

            // Only 200 counts as success; any other code, including other 2xx codes, leaves rtn
            // false, and the response body is never read.
            int rspCode = urlConnection.getResponseCode();
            Log.v(logTag, "ResponseCode:" + rspCode);
            if(rspCode == HttpURLConnection.HTTP_OK) {
                rtn = true;
            }

        } catch (MalformedURLException exception) {
            Log.e(logTag, "MalformedURLException : " + exception.toString());
        } catch (SocketException exception) {
            Log.d(logTag, "SocketException : " + exception.toString());
            throw exception;
        } catch (IOException exception) {
            Log.e(logTag, "IOException : " + exception.toString());
            exception.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException exception) {
                    Log.v(logTag, "writer close error");
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }

        }

        // False for any non-200 status, a malformed URL or any other IOException.
        return rtn;
    }


	public final JSONObject postJson(String host, String postData, String action) throws SocketException {
        Log.v(logTag, "NewUi.HttpPost.Execute_HTTPS() action = " + action);
		BufferedReader reader = null;
        OutputStreamWriter writer = null;
        HttpsURLConnection urlConnection = null;
        // Starts empty so that a caller gets an empty object, not null, when every attempt fails.
        JSONObject jsonRslt = new JSONObject();
        int retry = 3;
        boolean isSetIp;

        // Each pass opens a new connection; the loop ends early only on a parsed reply (break) or
        // a SocketException (rethrown).
        for(int i=0;i<retry;i++)
        {

            try {

                final String url = String.format(Locale.US, "https://%s/nasapi/", host); //port 사용하지 않은 경우
                Log.v(logTag, "url : " + url);

                final URL webUrl = new URL(url);

                urlConnection = (HttpsURLConnection) webUrl.openConnection();

                urlConnection.setConnectTimeout(mConnectionTimeout);

                // With the default 30000 ms, setIPsettings gets a 15000 ms read timeout,
                // webaxs.edit_service 60000 ms and any other action 30000 ms.
                if(action.equals("setIPsettings"))
                    urlConnection.setReadTimeout(mConnectionTimeout / 2);
                else if(action.equals("webaxs.edit_service"))
                    urlConnection.setReadTimeout(mConnectionTimeout * 2);
                else
                    urlConnection.setReadTimeout(mConnectionTimeout);

                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod(httpMethod);
                urlConnection.setRequestProperty("Host", host);

                urlConnection.setRequestProperty("Content-Type","application/json");
                urlConnection.setRequestProperty("Content-Length",String.valueOf(postData.getBytes().length));

                HostnameVerifier hostnameVerifier = new AcceptAllHostnameVerifier();
                urlConnection.setHostnameVerifier(hostnameVerifier);

                TrustManager[] trustAllCerts = {new ValidityTrustManager()};
                SSLContext sc = null;
                try {
                    sc = SSLContext.getInstance("SSL");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    Log.e(logTag, e.toString());
                }
                try {
                    sc.init(null, trustAllCerts, new SecureRandom());
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                    Log.e(logTag, e.toString());
                }
                //Factory Setter for this class：
                urlConnection.setSSLSocketFactory(sc.getSocketFactory());
                writer = new OutputStreamWriter(urlConnection.getOutputStream());
                writer.write(postData);
                writer.close();

                int rspCode = urlConnection.getResponseCode();
                Log.v(logTag, "ResponseCode:" + rspCode);

                // A non-200 reply uses up one of the three attempts without reading the body; the
                // finally block still runs on continue.
                if(rspCode != HttpURLConnection.HTTP_OK) {
                    urlConnection.disconnect();
                    continue;
                }

                InputStream inputstream = urlConnection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(inputstream));

                StringBuilder strJson = new StringBuilder();
                Log.v(logTag, " read start ");
                isSetIp = action.equals("setIPsettings");
                String line;

                // For these two actions the reply is read one char at a time instead of waiting
                // for the end of the stream.
                if(isSetIp || action.equals("getIPSettings")) {
                    // read char by char; stop once no more data is ready and the JSON read so far is whole
                    int in;
                    while((in = reader.read()) >= 0) {
                        strJson.append(String.format(Locale.US, "%s", ((char) in)));

                        if(!reader.ready() && isCompleteJson(strJson)) {
                            Log.d(logTag, "read block!");
                            break;
                        }
                    }
                } else {
                    // readLine drops line breaks, so a body spread over several lines is joined
                    // without them before parsing.
                    while ((line = reader.readLine()) != null) {
                        strJson.append(line);
                    }
                }

                Log.v(logTag, "strJson = " + strJson);
                // A body that is not a JSON object throws JSONException, which is caught below and
                // leads on to the next attempt.
                jsonRslt = new JSONObject(strJson.toString());
                Log.v(logTag, "reader close ");
                reader.close();

                break;
            } catch (MalformedURLException exception) {
                Log.e(logTag, "MalformedURLException : " + exception.toString());
            } catch (SocketException exception) {
                Log.d(logTag, "SocketException : " + exception.toString());
                // The helper throws the original SocketException itself; the throw keyword here
                // only satisfies the compiler, and no further attempts are made.
                throw rethrowUnchecked(exception);
            } catch (IOException exception) {
                // An IOException, including a read timeout, logs the attempt index and falls
                // through to the next attempt.
                Log.e(logTag, "-----IOException xx:" + i);
                Log.e(logTag, "IOException : " + exception.toString());
                exception.printStackTrace();

            } catch (JSONException exception) {
                Log.v(logTag, "JSONException : " + exception.toString());
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException exception) {
                        Log.v(logTag, "writer close error");
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException exception) {
                        Log.v(logTag, "reader close error");
                    }
                }
                // Disconnect runs after every attempt, whether it succeeded or not, so each retry
                // starts from a fresh connection.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

		// Holds the parsed reply from the first successful attempt, or the empty object if all
		// three attempts failed.
		return jsonRslt;
	}
	
	/**
	 * Hashtable rejects null keys and values, so a null host key or uid passed to the methods
	 * below throws NullPointerException.
	 */
	public final Hashtable<String, SessionEntry> sessions = new Hashtable<String, SessionEntry>();
	public final Hashtable<String, UidState> uids = new Hashtable<String, UidState>();

	/**
	 * Returns null when the host key has no entry.
	 */
	public final String getSession(String hostKey) {
		if (sessions.containsKey(hostKey)) {
			final SessionEntry entry = sessions.get(hostKey);
			if (entry != null) {
				return entry.session;
			}
		}
		return null;
	}

	/**
	 * Clears only the session table; uids are left as they are.
	 */
	public final void resetSid() {
        Log.v(logTag, "resetSID");
        sessions.clear();
	}
	
	/**
	 * After this call hostKey maps to a new entry holding valUser and valSession, whether or not
	 * one existed before.
	 */
	public final void setSid(String hostKey, String valUser, String valSession) {
        Log.v(logTag, "setSid " + hostKey);
		if(sessions.containsKey(hostKey)) {
			sessions.remove(hostKey);
		}
		sessions.put(hostKey, new SessionEntry(valUser, valSession));
	}
	
	/**
	 * Records uid as a key with an empty UidState, replacing any earlier entry for the same uid.
	 */
	public final void setUid(int mBoxIndex, String uid) {
        Log.v(logTag, "setUid " + uid);
		if(uids.containsKey(uid)) {
			uids.remove(uid);
		}
		uids.put(uid, new UidState());
	}

	/**
	 * Text counts as complete when org.json can parse it as an object; a truncated body such as
	 * {"a":1 fails to parse and gives false, while {"a":1} gives true.
	 */
	private static boolean isCompleteJson(CharSequence text) {
		try {
			new JSONObject(text.toString());
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	// lets a checked exception pass through a method that does not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// Because T is erased, the cast is not checked at run time and the original throwable
		// leaves unchanged; the declared return type lets callers write throw in front of the
		// call.
		throw (T) thrown;
	}
}
