/*
 * Requests a device's error state with a header-only packet and decodes the reply into a
 * PacketErrorStateReply. doCommand broadcasts and then waits on the shared UdpSocket for a
 * matching reply. sendCommand only broadcasts and leaves the reply to another reader: AcpReceive
 * passes packets with command 0xCD30 to the static getReply here. getReply rejects a wrong command
 * or an option size that does not fit the buffer, then copies the option bytes that follow the
 * 32-byte header.
 */
package jp.co.belviren.NasNavigator.AcpProtocol;

import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class AcpErrorStateRequest {
	
	private static String TAG = "AcpProtocol.AcpErrorStateRequest";
	
	static final int HEADER_SIZE = 32;
	private PacketHeader mSendPacketHeader;
	private byte[] mSendMessage;
	
	
	/**
	 * @param destinationId :送信先のID
	 */
	public AcpErrorStateRequest(String[] connectionId, String[] destinationId){
		
		// create error state packet
		mSendPacketHeader = new PacketHeader();
		mSendPacketHeader.header_size = HEADER_SIZE;
		mSendPacketHeader.reserve = 0x00;
		mSendPacketHeader.packet_version = 0x10008;
		mSendPacketHeader.command = (short) 0x8D30;
		mSendPacketHeader.sequence_number = 0x0000;
		mSendPacketHeader.option_size = 0x0000;
		mSendPacketHeader.result = 0;
		for(int i = 0; i < connectionId.length; i++)
			mSendPacketHeader.connection_id[i] = (byte) Short.parseShort(connectionId[i], 16);
		// Bounded by connectionId.length, so destinationId needs at least that many entries: fewer
		// throw ArrayIndexOutOfBoundsException, and extra ones are ignored.
		for(int i = 0; i < connectionId.length; i++)
			mSendPacketHeader.distination_id[i] = (byte) Short.parseShort(destinationId[i], 16);
		
		mSendMessage = mSendPacketHeader.getByte();
		
	}
	
	/*
	 * エラーステートを要求し、リプライを受信する
	 */
	public PacketErrorStateReply doCommand(){
		
		PacketErrorStateReply reply = new PacketErrorStateReply();
		
		UdpSocket socket = UdpSocket.getInstace();
		// No timeout is set here, so the socket's current timeout decides how long each receive
		// waits.
		if(socket.send("255.255.255.255", mSendMessage)){
			// Rejected packets are skipped with no limit. Only an accepted reply, a timeout or an
			// I/O error ends the loop, and the last two return the empty reply created above.
			while(true){
				try {
					byte[] buf = socket.receive();
					reply = getReply(buf);
					break;
				} catch (ReceiveBufferException e) {
					Log.d(TAG, e.toString());
				} catch (SocketTimeoutException e) {
					Log.d(TAG, e.toString());
					break;
				} catch (IOException e) {
					Log.e(TAG, e.toString());
					break;
				}
			}
		}else{
			Log.e(TAG, "udp send fail");
		}
		
		return reply;
	}
	
	/**
	 * リプライを待たない
	 */
	public boolean sendCommand() {
		Log.d(TAG, "AcpErrorStateRequest.sendCommand() execute.");
		
		boolean receive = false;
		
		UdpSocket socket = UdpSocket.getInstace();
		
		// true only means the packet was handed to the socket; no reply is read.
		receive = socket.send("255.255.255.255", mSendMessage);
		
		return receive;
	}

	public static PacketErrorStateReply getReply(byte[] buff) throws ReceiveBufferException {
		
		Log.v(TAG, " -- get reply -- ");
		
		UdpSocket socket = UdpSocket.getInstace();
		PacketHeaderReply replyHeader = new PacketHeaderReply();
		PacketErrorStateReply reply = new PacketErrorStateReply();
		
		// header解析
		replyHeader = socket.headerAnaly(buff);
		
		// コマンドのタイプをチェック
		if(replyHeader.command != 0xCD30){
			Log.d(TAG, "AcpErrorStateRequest() receive packet type error command=0x" + Integer.toString(replyHeader.command, 16).toUpperCase());
			throw new ReceiveBufferException("receive packet type error");
		}
		
		// オプション部の解析
		if(replyHeader.option_size < 0 || buff.length < HEADER_SIZE
				|| replyHeader.option_size > buff.length - HEADER_SIZE){
			Log.d(TAG, "AcpErrorStateRequest() receive option size error size=" + replyHeader.option_size);
			throw new ReceiveBufferException("receive option size error");
		}
		byte[] optBuf = new byte[replyHeader.option_size];
		System.arraycopy(buff, HEADER_SIZE, optBuf, 0, replyHeader.option_size);
		reply.setReply(optBuf);
		
		// エラーステートリプライのheaderにセット
		reply.header = replyHeader;
		
		return reply;
	}
}
