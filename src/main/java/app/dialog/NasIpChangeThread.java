/*
 * Holds the MAC addresses, password and wait time for changing a NAS's IP settings, and sends one
 * UDP command addressed by the two MAC addresses. sendChangeCommand uses commandMode as the
 * payload mode, so that field has to be set before the call.
 */
package app.dialog;

import acp.protocol.ReplyHeader;
import android.util.Log;

import udp.CommandBytes;
import udp.UdpCommand;

public final class NasIpChangeThread extends Thread {
    public final byte[] buffer;
    public int commandMode;
    public String oldAddress;
    public String newAddress;
    public String newMask;
    public boolean applied;
    public final String macAddress;
    public final String peerMacAddress;
    public final String tag;
    public final String password;
    public final long waitMillis;
    public final NasSettings settings;

    public NasIpChangeThread(String macAddress, String peerMacAddress, String password, long waitMillis, NasSettings settings) {
        this.tag = "NASNavigatorA[NasChangeIp]";
        this.buffer = new byte[8];
        this.macAddress = macAddress;
        this.peerMacAddress = peerMacAddress;
        this.settings = settings;
        this.password = password;
        // The wait is at least 40 s: 10,000 ms becomes 40,000 ms, while 50,000 ms becomes 90,000
        // ms because larger values get 40 s added.
        if (waitMillis < 40000L) {
            this.waitMillis = 40000L;
        } else {
            this.waitMillis = waitMillis + 40000L;
        }
    }

    public final ReplyHeader sendChangeCommand() {
        Log.d(this.tag, "disenable 1line command");
        // Both MAC strings are split on colons into their parts for the command.
        UdpCommand session = new UdpCommand(this.macAddress.split(":"), this.peerMacAddress.split(":"), (byte) 13, 1);
        session.setPayload(CommandBytes.defaultBytes(), this.commandMode);
        return session.send();
    }

    public static final class ChangeResult {
        public final int status;
        public final long result;
        public final int step;

        public ChangeResult(int status, long result, int step) {
            this.status = status;
            this.result = result;
            this.step = step;
        }
    }
}
