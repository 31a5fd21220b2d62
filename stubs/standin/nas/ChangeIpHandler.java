// Stand-in for the NAS side of the ACP change-IP command (request 0x8030, reply 0xC030): checks the
// encoded password bytes, then takes the new address, mask, gateway and DHCP flag, which the next
// discover reports; a static address is also answered on from then on.
package standin.nas;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class ChangeIpHandler implements NasStandIn.Handler {
    public static final int REQUEST = 0x8030;
    public static final int REPLY = 0xC030;

    /** A responder for the NAS on its new static address, once changed (stop it with stop()). */
    public NasStandIn moved;

    @Override
    public byte[] handle(NasDevice nas, byte[] request, int command) {
        if (command != REQUEST || request.length < 32 + 112) {
            return null;
        }
        ByteBuffer body = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
        byte[] reply = NasStandIn.reply(nas, request, REPLY, new byte[0]);
        // @8: the first 8 bytes of the admin password, encoded with the session key
        String given = SpecialCommandHandler.decode(request, 40, 8, (int) nas.key);
        String expected = new String(Arrays.copyOf(nas.adminPassword.getBytes(StandardCharsets.UTF_8), 8), StandardCharsets.UTF_8);
        if (!given.equals(expected)) {
            reply[28] = 1;
            return reply;
        }
        nas.dhcp = body.getInt(32) == 1;
        if (!nas.dhcp) {
            nas.ip = ipText(request, 48);
            nas.mask = ipText(request, 52);
            nas.gateway = ipText(request, 56);
            try {
                stop();
                // The responder that took this request keeps running on the old address, so the
                // NAS answers on both, unlike a real device, which leaves its old address once it
                // changes.
                moved = new NasStandIn(nas.ip, nas);
                moved.start();
            } catch (IOException e) {
                moved = null;
            }
        }
        return reply;
    }

    public void stop() {
        if (moved != null) {
            moved.stop();
            moved = null;
        }
    }

    /** The bytes d, c, b, a as a.b.c.d. */
    private static String ipText(byte[] b, int offset) {
        return (b[offset + 3] & 0xFF) + "." + (b[offset + 2] & 0xFF) + "." + (b[offset + 1] & 0xFF) + "." + (b[offset] & 0xFF);
    }
}
