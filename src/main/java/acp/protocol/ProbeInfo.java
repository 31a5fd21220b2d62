/*
 * Holds the change-IP request fields under generic names and packs them into the 112-byte
 * little-endian body; callers set the fields, then call serialize.
 */
package acp.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Body of the change-IP request (0x8030), 112 bytes, little-endian like the header:
 * @0 u32 DHCP flag, @4 u32 change mask, @8 the 8 encoded password bytes, @16 u32 ip, @20 u32 mask,
 * @24 u32 gateway (each address with its octets reversed), the rest zero.
 */
public final class ProbeInfo {
	public int kind;	// 1 DHCP, 0 static
	public int code;	// change mask: 0x01 DHCP, 0x41 static
	public byte[] salt = new byte[8];	// encoded password
	public int size;	// ip
	public int count;	// mask
	public int index;	// gateway

	public byte[] serialize() {
		ByteBuffer body = ByteBuffer.allocate(112).order(ByteOrder.LITTLE_ENDIAN);
		body.putInt(kind);
		body.putInt(code);
		body.put(salt, 0, 8);
		body.putInt(size);
		body.putInt(count);
		body.putInt(index);
		// Only the first 28 bytes are written, and the remaining 84 stay zero from allocate.
		return body.array();
	}
}
