package jp.co.belviren.NasNavigator.AcpProtocol;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import jp.co.belviren.NasNavigator.MyApplication;

/**
 * A single shared UDP socket used both for sending requests and for receiving replies on port
 * 0x5998.
 */
public class UdpSocket {

	static final int HEADER_SIZE = 32;
	private static String TAG = "AcpProtocol.UdpSocket";

	/**
	 * This initializer runs before mSocket's null initializer, so the socket opened here is then
	 * reset to null. The first getInstace call therefore always opens it again.
	 */
	private static UdpSocket instance = new UdpSocket();

	private static DatagramSocket mSocket = null;
	private UdpClient mClient;
	private UdpServer mServer;

	static int mDistPort = 0x5998;

	private static int TIME_OUT = 2000; //ミリ秒
	private int mTimeout = 2000;

	private String mDestIp = "";

	private UdpSocket(){
		reSoketOpen();
	}

	public static UdpSocket getInstace(){
		// A closed or missing socket is reopened, and a failed reopen returns null; callers must
		// check for it.
		if(mSocket == null || mSocket.isClosed()){
			if(instance.reSoketOpen())
				return instance;
			return null;
		}
		else{
			return instance;
		}
	}
	
	public void setTimeOut(int timeout){
		mTimeout = timeout;
	}
	
	//TIME_OUTに戻す
	public void resetTimeout(){
		mTimeout = TIME_OUT;
	}

	private boolean reSoketOpen(){
		Log.d(TAG, "reSoketOpen()");
		try{
			close();
			mSocket = new DatagramSocket();
			// On reopen the socket takes the current mTimeout, which may be a custom value rather
			// than TIME_OUT.
			mSocket.setSoTimeout(mTimeout);
			// Clearing mDestIp forces send to build a new UdpClient for the new socket.
			mDestIp = "";
			return true;
		} catch (SocketException e1) {
			Log.e(TAG, "can not socket open : " + e1.toString());
			mSocket = null;
			return false;
		}
	}

	public PacketHeaderReply headerAnaly(byte[] recvBuffer) throws ReceiveBufferException {

		PacketHeaderReply header = new PacketHeaderReply();

		if(recvBuffer.length < HEADER_SIZE){
			Log.d(TAG, "header buffer size error");
			throw new ReceiveBufferException("header buffer size error");
		}
		byte[] wk = new byte[HEADER_SIZE];
		System.arraycopy(recvBuffer, 0, wk, 0, wk.length);
		header.setReply(wk);	
		
		{
			String n = "";
			n += String.format("header_size : 0x%x\n" , header.header_size);
			n += String.format("packet_version : 0x%x\n" , header.packet_version);
			n += String.format("command : 0x%X\n" , header.command);
			n += String.format("option_size : 0x%x\n" , header.option_size);
			n += String.format("sequence_number : 0x%x\n" , header.sequence_number);
			n += String.format("connection_id : %s\n" , header.connection_id_char);
			n += String.format("distination_id : %s\n" , header.destination_id_char);
			n += String.format("result : %x\n" , header.result);
			Log.v(TAG, n);
		}
		
		// The whole body declared in option_size must be present, or the reply is rejected.
		if(recvBuffer.length < HEADER_SIZE + header.option_size){
			Log.d(TAG, "body buffer size error : " + recvBuffer.length);
			throw new ReceiveBufferException("body buffer size error");
		}

		return header;
	}

	public Boolean send(String dest_ip, byte[] output) {
		try {
			Log.v(TAG, "udp send to " + dest_ip + "[" + mDistPort + "] timeout: " + mTimeout);
			mSocket.setSoTimeout(mTimeout);
			if(!mDestIp.equals(dest_ip)){
				mClient = new UdpClient(mDistPort, dest_ip, mSocket);
				mDestIp = dest_ip;
				if(dest_ip.equals("255.255.255.255")){
					mSocket.setBroadcast(true);
				}
			}
			mClient.send(output);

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

	public byte[] receive() throws SocketTimeoutException, IOException {
		// If the timeout cannot be set, an empty array is returned instead of throwing; a timeout
		// during receive is still thrown.
		byte[] ret = {};
		try {
			mSocket.setSoTimeout(mTimeout);
			mServer = new UdpServer(mSocket);
			ret = mServer.receive();
		} catch (SocketException e) {
			Log.v(TAG, "can not socket open : " + e.toString());
		}
		return ret;
	}

	public void close() {
		if (mSocket != null) {
			mSocket.close();
			mSocket = null;
		}
	}

	/**
	 * Returns null if the Wi-Fi service is missing; the caller must acquire and release the lock.
	 */
	static public WifiManager.MulticastLock getMulticastLock(){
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
