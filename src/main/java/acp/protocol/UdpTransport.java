/*
 * Sends requests as UDP broadcasts to port 0x5998 (22936) and receives the replies on one static
 * DatagramSocket shared by the single UdpTransport instance. Callers get the instance from
 * getInstance, which reopens a missing or closed socket, and may change the timeout with
 * setTimeOut. They then call sendPacket, receivePacket and parseHeader in that order. The timeout
 * is applied to the socket again on every send and receive, so a new value takes effect on the
 * next call; resetTimeout restores the 2000 ms default. close nulls the socket, so the next
 * getInstance opens a fresh one.
 */
package acp.protocol;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import app.util.BroadcastTarget;
import jp.co.belviren.NasNavigator.MyApplication;

/**
 * A single shared UDP socket used both for sending requests and for receiving replies on port
 * 0x5998.
 */
public class UdpTransport {

	static final int HEADER_SIZE = 32;
	private static String TAG = "AcpProtocol.UdpSocket";

	/**
	 * This initializer runs before socket's null initializer, so the socket opened here is then
	 * reset to null. The first getInstance call therefore always opens it again.
	 */
	private static UdpTransport instance = new UdpTransport();

	/**
	 * Public and static, so any code can use or close it; after close it stays null until
	 * reSoketOpen runs again.
	 */
	public static DatagramSocket socket = null;
	private BroadcastTarget mTarget;
	private UdpServer mServer;

	static int mDistPort = 0x5998;

	/**
	 * Copied into timeoutMs only by resetTimeout; the socket sees the value at the next reopen,
	 * send or receive.
	 */
	public static int defaultTimeoutMs = 2000; //ミリ秒
	public int timeoutMs = 2000;

	private UdpTransport(){
		reSoketOpen();
	}

	public static UdpTransport getInstance(){
		// A closed or missing socket is reopened, and a failed reopen returns null; callers must
		// check for it.
		if(socket == null || socket.isClosed()){
			if(instance.reSoketOpen())
				return instance;
			return null;
		}
		else{
			return instance;
		}
	}
	
	public void setTimeOut(int timeout){
		timeoutMs = timeout;
	}
	
	//defaultTimeoutMsに戻す
	public void resetTimeout(){
		timeoutMs = defaultTimeoutMs;
	}

	private boolean reSoketOpen(){
		Log.d(TAG, "reSoketOpen()");
		try{
			// Closing first keeps at most one socket open. On failure socket ends up null and
			// getInstance returns null.
			close();
			socket = new DatagramSocket();
			// On reopen the socket takes the current timeoutMs, which may be a custom value rather
			// than defaultTimeoutMs.
			socket.setSoTimeout(timeoutMs);
			return true;
		} catch (SocketException e1) {
			Log.e(TAG, "can not socket open : " + e1.toString());
			socket = null;
			return false;
		}
	}

	public ReplyHeader parseHeader(byte[] recvBuffer) throws ProtocolException {

		ReplyHeader header = new ReplyHeader();

		// Checked before parsing, so a short buffer never reaches setReply, which would return
		// false and leave the header zeroed.
		if(recvBuffer.length < HEADER_SIZE){
			Log.d(TAG, "header buffer size error");
			throw new ProtocolException("header buffer size error");
		}
		byte[] wk = new byte[HEADER_SIZE];
		System.arraycopy(recvBuffer, 0, wk, 0, wk.length);
		// Only the first 32 bytes are copied, so setReply sees exactly the header. Its result
		// needs no check, because the length test above already guarantees enough bytes.
		header.setReply(wk);	
		
		{
			String n = "";
			n += String.format("header_size : 0x%x\n" , header.headerSize);
			n += String.format("packet_version : 0x%x\n" , header.version);
			n += String.format("command : 0x%X\n" , header.command);
			n += String.format("option_size : 0x%x\n" , header.optionSize);
			n += String.format("sequence_number : 0x%x\n" , header.sequence);
			n += String.format("connection_id : %s\n" , header.srcMacText);
			n += String.format("distination_id : %s\n" , header.dstMacText);
			n += String.format("result : %x\n" , header.result);
			Log.v(TAG, n);
		}
		
		// The whole body declared in option_size must be present, or the reply is rejected.
		if(recvBuffer.length < HEADER_SIZE + header.optionSize){
			Log.d(TAG, "body buffer size error : " + recvBuffer.length);
			throw new ProtocolException("body buffer size error");
		}

		return header;
	}

	public Boolean sendPacket(byte[] output) {
		try {
			// Setting the timeout here makes any setTimeOut call since the last open apply to this
			// send.
			socket.setSoTimeout(timeoutMs);
			// The broadcast address is a setting (nasnavigator.broadcastAddress), read by
			// BroadcastTarget on every send.
			mTarget = new BroadcastTarget(mDistPort, socket);
			socket.setBroadcast(true);
			Log.v(TAG, "udp send to " + mTarget.address + "[" + mDistPort + "] timeout: " + timeoutMs);
			socket.send(new DatagramPacket(output, 0, output.length, (InetAddress) mTarget.address, mTarget.port));

			{
				StringBuilder sb = new StringBuilder();
				for(int i =0; i < output.length; i++){
					sb.append(String.format("%02x ", output[i]));
				}
				Log.v(TAG,  "send[hex] : " + sb);
			}
		} catch (IOException e) {
			Log.e(TAG, "can not send packet : " + e.toString());
			return false;
		}
		return true;
	}

	public byte[] receivePacket() throws SocketTimeoutException, IOException {
		// If the timeout cannot be set, an empty array is returned instead of throwing; a timeout
		// during receive is still thrown.
		byte[] ret = {};
		try {
			socket.setSoTimeout(timeoutMs);
			// A new UdpServer wraps the shared socket on each call, so replies arrive on the same
			// local port the request was sent from.
			mServer = new UdpServer(socket);
			ret = mServer.receive();
		} catch (SocketException e) {
			Log.v(TAG, "can not socket open : " + e.toString());
		}
		return ret;
	}

	public void close() {
		// The socket is nulled after closing, so a second close does nothing and getInstance knows
		// to reopen.
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	/**
	 * Returns null if the Wi-Fi service is missing; the caller must acquire and release the lock.
	 */
	static public WifiManager.MulticastLock acquireMulticastLock(){
		WifiManager.MulticastLock lock = null;
		WifiManager manager = (WifiManager) MyApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (manager != null) {
			lock = manager.createMulticastLock("lock");
		}
		if (lock == null) {
			Log.e(TAG, "MulticastLock is null");
		}
		
		return lock;
	}
}
