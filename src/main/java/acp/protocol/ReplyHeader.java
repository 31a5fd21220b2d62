/*
 * Parses the fixed 32-byte reply header into public fields and formats both MAC addresses as
 * lowercase, colon-separated hex. A fresh object has zero-filled MAC arrays and timedOut false;
 * setReply overwrites every field except timedOut.
 */
package acp.protocol;

import util.ByteReader;

/**
 * Header fields are read as unsigned values into wider types, so the top bits never turn negative.
 */
public class ReplyHeader {
	public int headerSize;
	public int reserve;
	public long version;
	public int command;
	public int optionSize;
	public long sequence;
	public byte[] srcMac;
	public byte[] dstMac;
	public String srcMacText;
	public String dstMacText;
	public long result;
	public boolean timedOut;

	public ReplyHeader(){
		srcMac = new byte[6];
		dstMac = new byte[6];
		timedOut = false;
	}

	/**
	 * Needs at least HEADER_SIZE (32) bytes. The offsets mirror the RequestHeader layout, with
	 * result at offset 28.
	 */
	public Boolean setReply(byte[] recvBuffer) {
		if(recvBuffer.length < UdpTransport.HEADER_SIZE){
			// Returns false without touching any field, so a short buffer leaves the earlier or
			// default values in place.
			return false;
		}
		headerSize = ByteReader.readUnsignedShort(recvBuffer, 0);
		reserve = ByteReader.readUnsignedShort(recvBuffer, 2);
		version = ByteReader.readInt(recvBuffer, 4);
		command = ByteReader.readUnsignedShort(recvBuffer, 8);
		optionSize = ByteReader.readUnsignedShort(recvBuffer, 10);
		sequence = ByteReader.readInt(recvBuffer, 12);
		// Source MAC is bytes 16 to 21 and destination MAC bytes 22 to 27. %02x prints a byte as
		// unsigned, so 0xAB gives ab rather than a negative number.
		System.arraycopy(recvBuffer, 16, srcMac, 0, srcMac.length);
		srcMacText = String.format("%02x:%02x:%02x:%02x:%02x:%02x", 
				srcMac[0],srcMac[1],srcMac[2],srcMac[3],srcMac[4],srcMac[5]);
		System.arraycopy(recvBuffer, 22, dstMac, 0, dstMac.length);
		dstMacText = String.format("%02x:%02x:%02x:%02x:%02x:%02x", 
				dstMac[0],dstMac[1],dstMac[2],dstMac[3],dstMac[4],dstMac[5]);
		result = ByteReader.readInt(recvBuffer, 28);

		return true;
	}
}
