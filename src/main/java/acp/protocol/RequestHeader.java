/*
 * Holds the fields of an outgoing request header and packs them into the 32-byte little-endian
 * form that ReplyHeader reads back at the same offsets.
 */
package acp.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestHeader {
	public short headerSize;
	public short reserve;
	public int version;
	public short command;
	public short optionSize;
	public int sequence;
	public byte[] srcMac = new byte[6];
	public byte[] dstMac = new byte[6];
	public int result;

	/**
	 * Builds the 32-byte request header in little-endian order; the fields add up to exactly 32
	 * bytes, so the buffer is filled completely.
	 */
	public byte[] serialize(){
		ByteBuffer bb = ByteBuffer.allocate(32);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putShort(headerSize);
		bb.putShort(reserve);
		bb.putInt(version);
		bb.putShort(command);
		bb.putShort(optionSize);
		bb.putInt(sequence);
		// Both MAC arrays must be exactly 6 bytes. A longer one overflows the buffer with
		// BufferOverflowException; a shorter one shifts result and leaves zeros at the end.
		bb.put(srcMac);
		bb.put(dstMac);
		bb.putInt(result);
		byte[] buf = new byte[32];
		// rewind moves the position back to 0, so get copies all 32 bytes into the new array.
		bb.rewind();
		bb.get(buf);
		return buf;
	}
}
