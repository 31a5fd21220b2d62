/*
 * Builds and sends one special command packet over the shared UDP transport, then waits for a
 * matching reply. The constructor fills the request header from two six-part hex MAC arrays.
 * setPayload then replaces body with the command, argument, length and encoded data. send frames
 * whatever body holds at that moment, which before setPayload is 36 zero bytes.
 */
package udp;

import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;

import acp.protocol.ProtocolException;
import acp.protocol.ReplyHeader;
import acp.protocol.RequestHeader;
import acp.protocol.UdpTransport;

/**
 * Special ACP command (12 = password confirm, 13 = one-line command mode on/off) sent to one NAS by
 * MAC. Body: u8 command, u8 argument, u16 data length, then the data (zero-padded to 32 bytes)
 * XOR-ed with the discover key (u32 little-endian, repeating).
 */
public final class UdpCommand {
    private static final String TAG = "AcpProtocol.AcpSpecial";
    /**
     * The cast to short below keeps these 16 bits, so the header stores a negative short.
     */
    public static final int COMMAND = 0x80A0;
    /**
     * The only reply command accepted as the answer; replies with any other command are read past.
     */
    public static final int REPLY = 0xC0A0;
    public static final int DATA_SIZE = 32;

    public final RequestHeader header = new RequestHeader();
    public final byte command;
    public final int argument;
    /**
     * Sized for the 4 prefix bytes plus the 32-byte padded data.
     */
    public byte[] body = new byte[4 + DATA_SIZE];

    public UdpCommand(String[] myMac, String[] dstMac, byte command, int argument) {
        this.command = command;
        this.argument = argument;
        header.headerSize = 32;
        header.version = 0x10008;
        header.command = (short) COMMAND;
        // Each MAC must have at least six hex parts. For example "0a" gives byte 10; a non-hex
        // part throws NumberFormatException.
        for (int i = 0; i < 6; i++) {
            header.srcMac[i] = (byte) Integer.parseInt(myMac[i], 16);
            header.dstMac[i] = (byte) Integer.parseInt(dstMac[i], 16);
        }
    }

    /** Encodes data with the key into the body; returns the encoded data (DATA_SIZE bytes). */
    public byte[] setPayload(byte[] data, int key) {
        byte[] encoded = encode(data, key);
        body = new byte[4 + encoded.length];
        body[0] = command;
        body[1] = (byte) argument;
        // The length written is the unpadded data length, little-endian over two bytes. For
        // example, 7 bytes of data give body[2] = 7 and body[3] = 0, while the encoded part is 32
        // bytes and the body 36.
        body[2] = (byte) data.length;
        body[3] = (byte) (data.length >> 8);
        System.arraycopy(encoded, 0, body, 4, encoded.length);
        return encoded;
    }

    /**
     * Data shorter than 32 bytes is zero-padded first, so the padding is XOR-ed too. Longer data
     * keeps its length and makes the body longer than 36.
     */
    public static byte[] encode(byte[] data, int key) {
        byte[] out = new byte[Math.max(DATA_SIZE, data.length)];
        System.arraycopy(data, 0, out, 0, data.length);
        for (int i = 0; i < out.length; i++) {
            // Byte i takes key byte i % 4, lowest first. With key 0x11223344, bytes 0 to 4 are
            // XOR-ed with 0x44, 0x33, 0x22, 0x11, 0x44.
            out[i] ^= (byte) (key >> (8 * (i % 4)));
        }
        return out;
    }

    /** Sends the command and waits for its reply; a timeout gives result -1 and timedOut. */
    public ReplyHeader send() {
        ReplyHeader reply = new ReplyHeader();
        // Set just before serializing, so the header always announces the body as it stands now.
        header.optionSize = (short) body.length;
        byte[] head = header.serialize();
        byte[] packet = new byte[head.length + body.length];
        System.arraycopy(head, 0, packet, 0, head.length);
        System.arraycopy(body, 0, packet, head.length, body.length);

        UdpTransport socket = UdpTransport.getInstance();
        // A failed send returns at once with result -1, and timedOut stays unset.
        if (!socket.sendPacket(packet)) {
            Log.e(TAG, "udp send fail");
            reply.result = -1;
            return reply;
        }
        // A reply of another type is skipped and the loop reads again; only a timeout or an I/O
        // error ends the wait without a reply.
        while (true) {
            try {
                reply = socket.parseHeader(socket.receivePacket());
                if (reply.command != REPLY) {
                    continue;
                }
                return reply;
            } catch (ProtocolException e) {
                // A packet that fails to parse is logged and the loop reads the next one.
                Log.e(TAG, "receive error " + e);
            } catch (SocketTimeoutException e) {
                // SocketTimeoutException is a subclass of IOException, so it must be caught first
                // to set timedOut.
                Log.e(TAG, "timeout : " + e);
                reply = new ReplyHeader();
                reply.result = -1;
                reply.timedOut = true;
                return reply;
            } catch (IOException e) {
                Log.e(TAG, "receive error " + e);
                reply = new ReplyHeader();
                reply.result = -1;
                return reply;
            }
        }
    }
}
