/*
 * Holds a NAS's address and a random request id, and parses its portal info reply into the initial
 * setup flag, the MAC address of each interface and the reply id.
 */
package app.http;

import android.util.Log;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.NasSettings;

public final class PortalInfoThread extends Thread {
    private static final String TAG = "NewUi.GetPortalInfo";

    public static final int defaultValue = 0;
    public final String host;
    public int requestId = defaultValue;

    public PortalInfoThread(final NasSettings session) {
        super();

        this.host = session.ipAddress;
        this.requestId = new Random().nextInt(100000000);
    }

    public final class PortalInfoResult {
        public int isInitialSetupCompleted = -1;
        public int id = defaultValue;
        public final String[] ethernetAddresses;

        /**
         * There is no error branch: a reply without result, or missing any field read here, throws
         * JSONException.
         */
        public PortalInfoResult(final JSONObject response) throws JSONException {
            final JSONObject value = response.getJSONObject("result");
            this.isInitialSetupCompleted = value.getInt("is_initial_setting_completed");
            Log.v(TAG, "is_initial_setting_completed : " + this.isInitialSetupCompleted);
            // product_name and hostname are read and discarded, so a reply lacking either is
            // rejected.
            value.getString("product_name");
            value.getString("hostname");

            final JSONArray interfaces = value.getJSONArray("interfaces");
            // One entry per interface in reply order; an empty interfaces array gives an empty
            // array.
            this.ethernetAddresses = new String[interfaces.length()];
            for (int index = 0; index < interfaces.length(); ++index) {
                final JSONObject interfaceObject = interfaces.getJSONObject(index);
                this.ethernetAddresses[index] = interfaceObject.getString("ethaddr");
            }

            this.id = response.getInt("id");
            Log.v(TAG, "id : " + this.id);
        }
    }
}
