/*
 * Groups a UDP port and a socket with a broadcast address. The address is resolved from the
 * nasnavigator.broadcastAddress system property, defaulting to 255.255.255.255.
 */
package app.util;

import java.io.Serializable;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class BroadcastTarget {
    public Serializable address;
    public Object socket;
    public int port;

    public BroadcastTarget(int port, DatagramSocket socket) throws UnknownHostException{
        this.port = port;
        // An unresolvable property value makes the constructor throw UnknownHostException.
        this.address = InetAddress.getByName(System.getProperty("nasnavigator.broadcastAddress", "255.255.255.255"));
        this.socket = socket;
    }
}
