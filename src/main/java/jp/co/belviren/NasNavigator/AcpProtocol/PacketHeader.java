package jp.co.belviren.NasNavigator.AcpProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketHeader {
	public short header_size;
	public short reserve;
	public int packet_version;
	public short command;
	public short option_size;
	public int sequence_number;
	public byte[] connection_id = new byte[6];
	public byte[] distination_id = new byte[6];
	public int result;

	/**
	 * Builds the 32-byte request header in little-endian order; the fields add up to exactly 32
	 * bytes, so the buffer is filled completely.
	 */
	public byte[] getByte(){
		ByteBuffer bb = ByteBuffer.allocate(32);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putShort(header_size);
		bb.putShort(reserve);
		bb.putInt(packet_version);
		bb.putShort(command);
		bb.putShort(option_size);
		bb.putInt(sequence_number);
		bb.put(connection_id);
		bb.put(distination_id);
		bb.putInt(result);
		byte[] buf = new byte[32];
		bb.rewind();
		bb.get(buf);
		return buf;
	}
}
