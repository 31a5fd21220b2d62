/*
 * Checks whether a name is still unregistered on the buffalonas.com relay by passing it to the
 * HttpGet singleton's IsUnregisteredName. execute returns that code, or -3 when a socket failure
 * comes back as an exception. The fixed bufaction and post data are passed through, and HttpGet
 * uses the bufaction only to choose its read timeout. The inner parser describes the old UI reply
 * shape of a success flag, an error list and rows of settings.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.OldUi;

import android.util.Log;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import jp.co.belviren.NasNavigator.NasInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckBuffaloNameResponce {

    private static String TAG = "OldUi.CheckBuffaloNameResponce";

    // bufaction
    private static String mGetBufaction = "getWebaxsSettings";
    // post data
    private static String mGetPostDataFormat = "bufaction=getWebaxsSettings";

    private NasInfo mNasInfo;
    private String mBuffaloName;

    public CheckBuffaloNameResponce(NasInfo nasInfo, String aBuffaloName) {
        mNasInfo = nasInfo;
        mBuffaloName = aBuffaloName;
    }

    /**
     * The codes are 0 for unregistered, -1 when the relay answered with a redirect, -2 or -4 for
     * URL or I/O failures from HttpGet, and -3 for a rethrown SocketException.
     */
    public int execute() {
        Log.d(TAG, "OldUi.CheckBuffaloNameResponce.execute() execute.");
        int errorCode = 0;

        // This is cleared at the start of every call, so getErrorMessageId reports an empty string
        // after execute.
        mErrorMessageId = "";

        try {
            // send
            errorCode = HttpGet.getInstance().IsUnregisteredName(mBuffaloName,
                    mGetPostDataFormat, mGetBufaction);

            if (errorCode == 0) {
                Log.d(TAG, "success");
                errorCode = 0;
            } else {
                Log.d(TAG, "setting fail");
            }
        } catch (SocketException e) {
            Log.d(TAG, e.toString());
            errorCode = -3;
        }

        return errorCode;
    }

    private String mErrorMessageId;

    public String getErrorMessageId() {
        return mErrorMessageId;
    }

    /**
     * Expects a boolean "success", an "errors" array of strings and a "data" array. Each object in
     * "data" must carry all six dataList keys, otherwise JSONException is thrown from the
     * constructor.
     */
    private class getWebaxsSettingsResponse {
        private boolean success;
        private List<String> errors = new ArrayList<String>();
        private List<Hashtable<String, String>> data = new ArrayList<Hashtable<String, String>>();
        private String[] dataList = { "service", "server", "name", "ddns",
                "port", "inner_port" };

        public getWebaxsSettingsResponse(JSONObject jsonobj)
                throws JSONException {
            success = jsonobj.getBoolean("success");
            Log.d(TAG, "success : " + success);

            // errors
            JSONArray jsonarray = jsonobj.getJSONArray("errors");

            for (int i = 0; i < jsonarray.length(); i++) {
                errors.add(jsonarray.getString(i));
                Log.d(TAG, "errors : " + errors.get(i));
            }

            // data
            JSONArray jsonArray = jsonobj.getJSONArray("data");

            // Each data element becomes one Hashtable keyed by the dataList names. The rows keep
            // the order they have in the JSON array.
            for (int i = 0; i < jsonArray.length(); i++) {
                Hashtable<String, String> map = new Hashtable<String, String>();

                for (int j = 0; j < dataList.length; j++) {
                    map.put(dataList[j], jsonArray.getJSONObject(i).getString(
                            dataList[j]));
                    Log.d(TAG,
                            dataList[j] + " : " + map.get(dataList[j]));
                }
                data.add(map);
            }
        }

        public boolean getSuccess() {
            return success;
        }

        public List<String> getErrors() {
            return errors;
        }

        public List<Hashtable<String, String>> getData() {
            return data;
        }
    }
}
