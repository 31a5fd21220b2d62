/*
 * Holds one NAS's settings, a user's credentials and sid, and a random request id from 0 to
 * 99,999,999.
 */
package app.http;

import java.util.Random;

import app.dialog.NasSettings;

public final class ConnectionParams {
    public final NasSettings session;
    public final String username;
    public final String password;
    public final String sid;
    public int requestId = 0;

    /**
     * Arguments come as session, username, sid, password, so sid precedes password here, unlike
     * the field order.
     */
    public ConnectionParams(NasSettings session, String username, String sid, String password) {
        this.session = session;
        this.username = username;
        this.password = password;
        this.sid = sid;
        this.requestId = new Random().nextInt(100000000);
    }
}
