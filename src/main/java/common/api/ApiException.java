/*
 * Exception wrapping a Status, with a message built from the status int, a colon and the status
 * text.
 */
package common.api;

import com.google.android.gms.common.api.Status;

public class ApiException extends Exception {
    public ApiException(Status status) {
        super(describe(status));
    }

    private static String describe(Status status) {
        int statusCode = status.f;
        String statusMessage = status.g;
        // A null text becomes empty, so f = 8 with g null gives "8: ".
        if (statusMessage == null) {
            statusMessage = "";
        }
        String str = String.valueOf(statusMessage);
        return new StringBuilder(str.length() + 13).append(statusCode).append(": ").append(statusMessage).toString();
    }
}
