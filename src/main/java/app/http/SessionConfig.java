/*
 * Pairs a NAS's settings with a random request id from 0 to 99,999,999 drawn at construction.
 */
package app.http;

import java.util.Random;

import app.dialog.NasSettings;

public final class SessionConfig {
    public final NasSettings session;
    public int requestId = 0;

    public SessionConfig(NasSettings session) {
        this.session = session;
        this.requestId = new Random().nextInt(100000000);
    }
}
