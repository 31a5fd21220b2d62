/*
 * Sends a bare "bufaction=<name>" form POST to the NAS through the OldUi HttpPost singleton and
 * returns its JSON reply, so any old UI command without parameters can be issued by name.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.OldUi;

import android.util.Log;

import java.net.SocketException;

import jp.co.belviren.NasNavigator.NasInfo;

import org.json.JSONObject;

public class GeneralPurposeGetCommand {
    private static final String TAG = "GeneralPurposeGetCmd";

    private String mGetPostDataFormat;
    private String mGetBufaction;

    private NasInfo mNasInfo;

    public GeneralPurposeGetCommand(NasInfo nasInfo, String bufaction) {
        mNasInfo = nasInfo;
        // The action name is appended without URL encoding, so it must already be safe for a form
        // body.
        mGetPostDataFormat = "bufaction=" + bufaction;
        mGetBufaction = bufaction;
    }

    /**
     * Returns null only on a socket failure. Other failures inside HttpPost yield an empty
     * JSONObject, so callers must handle both.
     */
    public JSONObject execute() {
        JSONObject responseJson = null;

        try {
            responseJson = HttpPost.getInstance().Execute(mNasInfo.ip_char,
                    mGetPostDataFormat, mGetBufaction);
        } catch (SocketException e) {
            Log.d(TAG, e.toString());
            return null;
        }

        return responseJson;
    }
}
