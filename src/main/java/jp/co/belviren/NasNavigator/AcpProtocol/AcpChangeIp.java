/*
 * Builds one IP-change request for a device and exchanges it over the shared UdpSocket singleton.
 * The request can ask for DHCP or a static address. The constructor does all the encoding up
 * front: it serializes a header and a PacketBodyChangeIp and joins them into mSendMessage, so
 * every later send reuses the same bytes. doCommand broadcasts that message and reads packets
 * until one of three things happens: getReply accepts a packet with command 0xC030, the socket
 * times out, or an I/O error occurs. It reports the outcome in a PacketHeaderReply, whose result
 * is -1 on each failure path.
 */
package jp.co.belviren.NasNavigator.AcpProtocol;

import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class AcpChangeIp {
	
	private static String TAG = "AcpProtocol.AcpChangeIp";
	
	static final int HEADER_SIZE = 32;
	private PacketHeader mSendPacketHeader;
	private byte[] mSendMessage;
	private PacketBodyChangeIp mSendBody;
	
	public AcpChangeIp(String[] connectionId, String[] distinationId, String ip, String netmask,
			String gateway, boolean dhcpFlg, byte[] password){
		
		// create change ip packet
		mSendPacketHeader = new PacketHeader();
		mSendPacketHeader.header_size = HEADER_SIZE;
		mSendPacketHeader.reserve = 0x00;
		mSendPacketHeader.packet_version = 0x10008;
		mSendPacketHeader.command = (short) 0x8030;
		mSendPacketHeader.sequence_number = 0x0000;
		// The declared option size is the same whether DHCP or static addressing is chosen below.
		mSendPacketHeader.option_size = 0x0070;
		mSendPacketHeader.result = 0;
		// Each id part is a hex string parsed as a short and then truncated to a byte, so "FF"
		// yields 255 and is stored as (byte) -1. connectionId must not have more entries than the
		// header's connection_id array, or indexing throws.
		for(int i = 0; i < connectionId.length; i++)
			mSendPacketHeader.connection_id[i] = (byte) Short.parseShort(connectionId[i], 16);
		for(int i = 0; i < distinationId.length; i++)
			mSendPacketHeader.distination_id[i] = (byte) Short.parseShort(distinationId[i], 16);
		
		mSendBody = new PacketBodyChangeIp();
		
		// With DHCP, only flag, change_mask and the password are set. The ip, netmask and gateway
		// arguments are not read, and the body's address fields keep their initial values.
		if(dhcpFlg){
			Log.d(TAG, "ip change : use dhcp");
			mSendBody.flag = 0x01;
			mSendBody.change_mask = 0x01;
			mSendBody.passwd = password;
		}else{
			Log.d(TAG, "ip change : unuse dhcp");
			mSendBody.flag = 0x00;
			mSendBody.change_mask = 0x41;
			mSendBody.passwd = password;
			byte[] temp;
			String[] _ip = ip.split("\\.");
			temp = new byte[4];
			// Octets are written in reverse: for "a.b.c.d", a goes to temp[3] and d to temp[0].
			// Fewer than four parts leave the low slots zero. More than four drive k below zero
			// and throw ArrayIndexOutOfBoundsException. A non-numeric part throws
			// NumberFormatException, and values above 127 wrap in the byte cast but keep their bit
			// pattern.
			for(int i = 0, k = 3; i < _ip.length; i++, k--)
				temp[k] = (byte)Integer.parseInt(_ip[i]);
			mSendBody.ip = (int) ConvertByte.toUnsignedInt(temp, 0);
			String[] _netmask = netmask.split("\\.");
			temp = new byte[4];
			for(int i = 0, k = 3; i < _netmask.length; i++, k--)
				temp[k] = (byte)Integer.parseInt(_netmask[i]);
			mSendBody.mask = (int) ConvertByte.toUnsignedInt(temp, 0);
			
			temp = new byte[4];
			// An empty gateway is encoded as all-zero bytes instead of being split, because
			// "".split yields one empty part that parseInt would reject.
			if(gateway.length() == 0){
				temp[0] = 0;
				temp[1] = 0;
				temp[2] = 0;
				temp[3] = 0;
			}else{
				String[] _gateway = gateway.split("\\.");
				for(int i = 0, k = 3; i < _gateway.length; i++, k--)
					temp[k] = (byte)Integer.parseInt(_gateway[i]);
			}
			mSendBody.gateway = (int) ConvertByte.toUnsignedInt(temp, 0);
		}
		
		byte[] bodyPacket = mSendBody.getByte();
		
		byte[] headerPacket = mSendPacketHeader.getByte();
		
		// Header bytes come first, then the body, with nothing between them.
		mSendMessage = new byte[headerPacket.length + bodyPacket.length];
		System.arraycopy(headerPacket, 0, mSendMessage, 0, headerPacket.length);
		System.arraycopy(bodyPacket, 0, mSendMessage, headerPacket.length, bodyPacket.length);
	}
	
	public PacketHeaderReply doCommand(){
		
		PacketHeaderReply reply = new PacketHeaderReply();
		
		// No timeout is set here, so the receive calls use whatever timeout the shared socket
		// currently has.
		UdpSocket socket = UdpSocket.getInstace();
		
		if(socket.send("255.255.255.255", mSendMessage)){
			
			// A packet that getReply rejects does not end the exchange; the loop keeps reading, so
			// only an accepted reply, a timeout or an I/O error stops it.
			do{
				try {
					byte[] buf = socket.receive();
					reply = getReply(buf);
					// A result other than 0 or -1 is returned unchanged without a log line.
					if(reply.result == 0){
						Log.d(TAG, "doCommand ok");
					}else if(reply.result == -1){
						Log.d(TAG, "doCommand failure");
					}
					break;
				} catch (ReceiveBufferException e) {
					// 受信し直す
					Log.e(TAG, "result change ACP_STATE_FAILURE " + e.toString());
					reply.result = -1;
				} catch (SocketTimeoutException e) {
					Log.e(TAG, "result change ACP_STATE_FAILURE timeout : " + e.toString());
					reply.result = -1;
					// isTimeout lets the caller tell a silent device apart from a rejected or
					// failed exchange.
					reply.isTimeout = true;
					break;
				} catch (IOException e) {
					Log.e(TAG, "result change ACP_STATE_FAILURE " + e.toString());
					reply.result = -1;
					break;
				}
			}while(true);
			
		}else{
			Log.e(TAG, "udp send fail");
			reply.result = -1;
		}
		
		return reply;
	}
	
	private PacketHeaderReply getReply(byte[] buff) throws ReceiveBufferException {
		
		Log.d(TAG, " -- get reply -- ");
		
		UdpSocket socket = UdpSocket.getInstace();
		PacketHeaderReply replyHeader = new PacketHeaderReply();
		
		// header解析
		replyHeader = socket.headerAnaly(buff);
		
		// Only the header is parsed; no option bytes are read for this command.
		if(replyHeader.command != 0xC030){
			Log.d(TAG, "AcpChangeIp() receive packet type error");
			throw new ReceiveBufferException("receive packet type error");
		}
		
		return replyHeader;
	}
}
