// Stand-in for the NAS devices' ACP service (UDP port 22936): a plain responder on loopback that
// answers discover (0x8020 -> 0xC020) and error state (0x8D30 -> 0xCD30) for each NasDevice it is
// told to be, to the datagram's source address and port. Other commands go to added handlers.
package standin.nas;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NasStandIn {
    public static final int PORT = 22936;

    /** Handles one command for one NAS; returns the whole reply datagram, or null if not its own. */
    public interface Handler {
        byte[] handle(NasDevice nas, byte[] request, int command);
    }

    public final List<NasDevice> devices = new CopyOnWriteArrayList<>();
    /** Command codes received, in order. */
    public final List<Integer> received = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final String bindAddress;
    private DatagramSocket socket;
    private Thread thread;

    public NasStandIn(NasDevice... devices) {
        this("127.0.0.1", devices);
    }

    public NasStandIn(String bindAddress, NasDevice... devices) {
        this.bindAddress = bindAddress;
        this.devices.addAll(Arrays.asList(devices));
    }

    /** The address to point nasnavigator.broadcastAddress at. */
    public String address() {
        return bindAddress;
    }

    /** Handlers are tried, in order, before the built-in discover and error-state replies. */
    public void addHandler(Handler handler) {
        handlers.add(handler);
    }

    public synchronized void start() throws IOException {
        // Listens on this one address only, so datagrams sent to a broadcast address never reach
        // it, unlike a NAS on a LAN, which answers broadcasts on this port.
        socket = new DatagramSocket(new InetSocketAddress(bindAddress, PORT));
        thread = new Thread(this::serve, "nas-standin");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        if (thread != null) {
            try {
                thread.join(2000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    private void serve() {
        DatagramSocket s = socket;
        byte[] buf = new byte[2048];
        while (!s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                s.receive(packet);
            } catch (IOException e) {
                return;
            }
            byte[] request = Arrays.copyOf(packet.getData(), packet.getLength());
            if (request.length < 32) {
                continue;
            }
            int command = u16(request, 8);
            received.add(command);
            String dst = macText(request, 22);
            for (NasDevice nas : devices) {
                if (!dst.equals("ff:ff:ff:ff:ff:ff") && !dst.equalsIgnoreCase(nas.mac)) {
                    continue;
                }
                byte[] reply = null;
                for (Handler handler : handlers) {
                    reply = handler.handle(nas, request, command);
                    if (reply != null) {
                        break;
                    }
                }
                if (reply == null && command == 0x8020) {
                    reply = reply(nas, request, 0xC020, discoverBody(nas));
                } else if (reply == null && command == 0x8D30) {
                    reply = reply(nas, request, 0xCD30, errorStateBody(nas));
                }
                if (reply != null) {
                    try {
                        s.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    } catch (SocketException e) {
                        return;
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /** A reply datagram: 32-byte header (the NAS MAC as sender, the requester as destination) + body. */
    public static byte[] reply(NasDevice nas, byte[] request, int command, byte[] body) {
        ByteBuffer bb = ByteBuffer.allocate(32 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short) 32);
        bb.putShort((short) 0);
        bb.putInt(0x00010008);
        bb.putShort((short) command);
        bb.putShort((short) body.length);
        bb.putInt(0);
        bb.put(macBytes(nas.mac));
        bb.put(request, 16, 6);
        bb.putInt(0);
        bb.put(body);
        return bb.array();
    }

    /** The 288-byte discover body (layout: shared/notes/main-list.md section 5). */
    public static byte[] discoverBody(NasDevice nas) {
        ByteBuffer bb = ByteBuffer.allocate(288).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(0, ipBytes(nas.ip));
        bb.put(4, ipBytes(nas.mask));
        bb.putInt(8, nas.dhcp ? 3 : 0);
        bb.putInt(12, (int) nas.key);
        bb.put(16, text(nas.name, 16));
        bb.put(32, text(nas.group, 16));
        bb.put(48, text(nas.product, 64));
        bb.put(136, ipBytes(nas.gateway));
        bb.put(156, (byte) nas.majorVersion);
        bb.put(157, (byte) nas.minorVersion);
        bb.putInt(160, (int) nas.productId);
        bb.put(222, (byte) nas.startingMode);
        bb.put(280, macBytes(nas.mac));
        return bb.array();
    }

    /** The 586-byte error-state body: control block, 3 legacy texts, 10 errors, 10 notices. */
    public static byte[] errorStateBody(NasDevice nas) {
        ByteBuffer bb = ByteBuffer.allocate(586).order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort(0, (short) nas.pcbVersion);
        for (int i = 0; i < nas.legacyErrors.length && i < 3; i++) {
            bb.put(8 + 46 * i, text(nas.legacyErrors[i], 33));
            time(bb, 8 + 46 * i + 34);
        }
        for (int i = 0; i < nas.errors.length && i < 10; i++) {
            detail(bb, 146 + 22 * i, nas.errors[i]);
        }
        for (int i = 0; i < nas.notices.length && i < 10; i++) {
            detail(bb, 366 + 22 * i, nas.notices[i]);
        }
        return bb.array();
    }

    private static void detail(ByteBuffer bb, int offset, int code) {
        bb.put(offset, (byte) code);
        bb.put(offset + 1, text("disk1", 8));
        time(bb, offset + 9);
    }

    private static void time(ByteBuffer bb, int offset) {
        // Every entry gets this same fixed time, where a real NAS records when each event
        // happened.
        int[] t = {2026, 12, 1, 10, 0, 0};
        for (int i = 0; i < t.length; i++) {
            bb.putShort(offset + 2 * i, (short) t[i]);
        }
    }

    private static byte[] text(String s, int size) {
        return Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), size);
    }

    /** a.b.c.d as the bytes d, c, b, a. */
    public static byte[] ipBytes(String ip) {
        String[] parts = ip.split("\\.");
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            b[3 - i] = (byte) Integer.parseInt(parts[i]);
        }
        return b;
    }

    public static byte[] macBytes(String mac) {
        String[] parts = mac.split(":");
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    private static String macText(byte[] b, int offset) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            parts.add(String.format("%02x", b[offset + i]));
        }
        return String.join(":", parts);
    }

    private static int u16(byte[] b, int offset) {
        return (b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8);
    }
}
