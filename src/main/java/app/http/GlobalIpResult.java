/*
 * Parses a global address reply into a success flag, the reply id and isValidGlobalIp, which is
 * true only for a dotted address whose first octets fall in the accepted ranges.
 */
package app.http;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class GlobalIpResult {
    private static final String TAG = "NewUi.GetGlobalIpAddress";

    public boolean isValidGlobalIp;
    public int id = 0;
    public final boolean success;

    public GlobalIpResult(JSONObject response) throws JSONException {
        ArrayList messages = new ArrayList();
        if (response.has("error")) {
            success = false;
            JSONObject error = response.getJSONObject("error");
            messages.add(error.getString("message"));
            Log.d(TAG, "success : false");
            Log.d(TAG, "message : " + error.getString("message"));
        } else {
            success = true;
            String address = response
                    .getJSONObject("result")
                    .getString("global_ipaddress");
            // A "-1" address, or one with fewer than four parts, leaves the flag false; a
            // non-numeric part throws NumberFormatException from parseInt.
            isValidGlobalIp = false;
            if (!address.equals("-1")) {
                String[] octetTexts = address.split("\\.", 0);
                if (octetTexts.length >= 4) {
                    int[] octets = new int[octetTexts.length];
                    for (int index = 0; index < octetTexts.length; ++index) {
                        octets[index] = Integer.parseInt(octetTexts[index]);
                    }
                    isValidGlobalIp = ((1 <= octets[0] && octets[0] <= 9) ||
                            (11 <= octets[0] && octets[0] <= 126) ||
                            (128 <= octets[0] && octets[0] <= 171) ||
                            (172 == octets[0] && ((0 <= octets[1] && octets[1] <= 15) || (32 <= octets[1] && octets[1] <= 255))) ||
                            (173 <= octets[0] && octets[0] <= 191) ||
                            (192 == octets[0] && ((0 <= octets[1] && octets[1] <= 167) || (169 <= octets[1] && octets[1] <= 255))) ||
                            (193 <= octets[0] && octets[0] <= 223));
                }
            }
            // Set only on success; an error reply keeps id 0.
            this.id = response.getInt("id");
            Log.v(TAG, "id : " + this.id);
        }
    }
}
