/*
 * Sends whole byte arrays as single UDP datagrams to one address and port fixed at construction,
 * through a socket the caller supplies.
 */
package jp.co.belviren.NasNavigator.AcpProtocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpClient {

    private DatagramSocket mSocket;
    private InetAddress mAddress;
    private int mPort;

    public UdpClient(int port, String addr, DatagramSocket soc)
            throws SocketException, UnknownHostException {
        mPort = port;
        // Resolves the name once here, so a bad host fails the constructor with
        // UnknownHostException rather than failing later in send.
        mAddress = InetAddress.getByName(addr);
        mSocket = soc;
    }

    public void send(byte[] buf) throws IOException {
        DatagramPacket packet = new DatagramPacket(buf, 0, buf.length, mAddress , mPort);
        mSocket.send(packet);
    }

    public void close() {
        mPort = 0;
        mAddress = null;
        // Closes the caller's socket too; any send after close hits the nulled field.
        mSocket.close();
        mSocket = null;
    }
}
