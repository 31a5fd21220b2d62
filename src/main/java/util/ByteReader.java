/*
 * Reads unsigned little-endian 16-bit and 32-bit values from a byte array at a given offset.
 */
package util;

/**
 * Reads little-endian numbers out of ACP packets (the old AcpProtocol.ConvertByte); 32-bit values
 * come back unsigned in a long.
 */
public final class ByteReader {

	/**
	 * Masking each byte with 0xFF keeps the sign from spreading. For example, bytes 01 00 00 80
	 * give 0x80000001, which is 2147483649 in the long. The offset must leave four bytes, or an
	 * ArrayIndexOutOfBoundsException follows.
	 */
	public static long readInt(byte[] buf, int offset) {
		return ((long) (buf[offset] & 0xFF))
				| ((long) (buf[offset + 1] & 0xFF) << 8)
				| ((long) (buf[offset + 2] & 0xFF) << 16)
				| ((long) (buf[offset + 3] & 0xFF) << 24);
	}

	public static int readUnsignedShort(byte[] buf, int offset) {
		return (buf[offset] & 0xFF) | ((buf[offset + 1] & 0xFF) << 8);
	}

	/**
	 * The same two bytes read as signed: FF FF gives 65535 unsigned, and -1 here.
	 */
	public static short readShort(byte[] buf, int offset) {
		return (short) readUnsignedShort(buf, offset);
	}
}
