/*
 * Holds a NAS's settings together with a username and password as public final fields, set once by
 * the constructor.
 */
package app.http2;

import app.dialog.NasSettings;

/**
 * リクエストに必要な接続情報の保持
 */
public final class ConnectionInfo {
    public final NasSettings server;
    public final String password;
    public final String username;

    //region "constructor"
    public ConnectionInfo(NasSettings server, String username, String password) {
        this.server = server;
        this.password = password;
        this.username = username;
    }
    //endregion
}
