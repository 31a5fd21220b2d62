package acp.protocol;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class UdpServer {

	static final int ACP_DISCOVER_REPLY = 0xC020;
	private static String TAG = "NASNavigatorA[ReceiveThread]";

	public Boolean mLoop;
	public Boolean mFinished;

	private DatagramSocket mSocket;

	private int mMaxBufferSize = 1024 * 1;

	public UdpServer(DatagramSocket soc) throws SocketException {
		mSocket = soc;
	}

	/**
	 * Returns just the received bytes, so a datagram shorter than its header's option size fails
	 * the size check in UdpTransport.parseHeader; larger datagrams are cut off at 1024 bytes.
	 */
	public byte[] receive() throws SocketTimeoutException, IOException {
		byte[] buffer = new byte[mMaxBufferSize];
		DatagramPacket recv = new DatagramPacket(buffer, buffer.length);

		mSocket.receive(recv);
		Log.d(TAG, String.format("receive size = 0x%x", recv.getLength()));

		return java.util.Arrays.copyOf(buffer, recv.getLength());
	}

	public void close() {
		mSocket.close();
		mSocket = null;
	}
}
