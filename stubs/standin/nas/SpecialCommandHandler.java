// Stand-in for the NAS side of the ACP special commands (request 0x80A0, reply 0xC0A0): 13 switches
// the one-line command mode, 12 checks the password the app encodes with the discover key (the
// encoding of udp.UdpCommand: data XOR key, u32 little-endian, repeating).
package standin.nas;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SpecialCommandHandler implements NasStandIn.Handler {
    public static final int REQUEST = 0x80A0;
    public static final int REPLY = 0xC0A0;

    /** "cmd:arg" of each special command received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    /**
     * Checks the password against nas.adminPassword with nas.key. Returns the whole reply
     * datagram, or null when the request is not a special command.
     */
    @Override
    public byte[] handle(NasDevice nas, byte[] request, int command) {
        if (command != REQUEST || request.length < 36) {
            return null;
        }
        int cmd = request[32] & 0xff;
        int arg = request[33] & 0xff;
        int length = (request[34] & 0xff) | (request[35] & 0xff) << 8;
        received.add(cmd + ":" + arg);
        int result = 0;
        if (cmd == 12) {
            String given = decode(request, 36, Math.min(length, request.length - 36), (int) nas.key);
            result = nas.adminPassword.equals(given) ? 0 : 1;
        }
        byte[] reply = NasStandIn.reply(nas, request, REPLY, new byte[0]);
        reply[28] = (byte) result;
        return reply;
    }

    public static String decode(byte[] buffer, int offset, int length, int key) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (buffer[offset + i] ^ (key >> (8 * (i % 4))));
        }
        return new String(data, StandardCharsets.UTF_8);
    }
}
