/*
 * Thread holding a NAS's settings and a random request id from 0 to 99,999,999 set at
 * construction.
 */
package app.http;

import java.util.Random;

import app.dialog.NasSettings;

public final class SessionThread extends Thread {
    public final NasSettings session;
    public int requestId = 0;

    public SessionThread(NasSettings session) {
        this.session = session;
        this.requestId = new Random().nextInt(100000000);
    }
}
