/*
 * Builds a fixed 144-byte request that tells a device, addressed by MAC, to switch to DHCP or to a
 * given static IP, netmask and gateway, and checks the header of the matching reply. The
 * constructor fills a RequestHeader and a ProbeInfo, serializes both and copies them back to back
 * into packet. parseReply is static and checks only the reply header, through the shared
 * UdpTransport.
 */
package acp.protocol;

import android.util.Log;

import util.ByteReader;

public final class ChangeIpPacket {
	public final RequestHeader template;
	public final byte[] packet;
	
	public final ProbeInfo params;

	public ChangeIpPacket(String[] srcMac, String[] dstMac,
			String ip, String netmask, String gateway,
			boolean isDhcp, byte[] nonce) {

		template = new RequestHeader();

		template.headerSize = 32;
		template.version = 0x00010008;
		template.command = (short) 0x8030;
		template.optionSize = 112;

		// Each MAC entry is one hex octet string, so "a4" becomes (byte) 0xA4.
		for (int i = 0; i < srcMac.length; i++)
			template.srcMac[i] = (byte) (Short.parseShort(srcMac[i], 16));
		for (int i = 0; i < dstMac.length; i++)
			template.dstMac[i] = (byte) (Short.parseShort(dstMac[i], 16));

		params = new ProbeInfo();

		if (isDhcp == true) {
			Log.d("AcpProtocol.AcpChangeIp", "ip change : use dhcp");
			params.kind = 0x0001;
			params.code = 0x0001;

			// The DHCP branch sets only kind, code and salt; size, count and index keep whatever
			// ProbeInfo starts with.
			params.salt = nonce;
		} else {
			Log.d("AcpProtocol.AcpChangeIp", "ip change : unuse dhcp");

			params.kind = 0x0000;
			params.code = 0x0041;

			params.salt = nonce;

			// addresses are stored with the bytes in reverse order
			String[] ips = ip.split("\\.");
			byte[] addr = new byte[4];
			int j = 3;
			for (int i = 0; i < ips.length; i++, j--)
				addr[j] = (byte) (Integer.parseInt(ips[i]));
			params.size = (int) ByteReader.readInt(addr, 0);

			String[] mask = netmask.split("\\.");
			addr = new byte[4];
			j = 3;
			for (int i = 0; i < mask.length; i++, j--)
				addr[j] = (byte) (Integer.parseInt(mask[i]));

			params.count = (int) ByteReader.readInt(addr, 0);

			addr = new byte[4];
			if (gateway.length() == 0) {
				addr[0] = 0;
				addr[1] = 0;
				addr[2] = 0;
				addr[3] = 0;
			} else {
				String[] gate = gateway.split("\\.");
				j = 3;
				for (int i = 0; i < gate.length; i++, j--)
					addr[j] = (byte) (Integer.parseInt(gate[i]));
			}

			params.index = (int) ByteReader.readInt(addr, 0);
		}

		byte[] temp1 = params.serialize();

		// make packet
		byte[] packetHeader = template.serialize();

		// 32 header bytes plus 112 option bytes, matching the headerSize and optionSize set above.
		packet = new byte[144];
		System.arraycopy(packetHeader, 0, packet, 0, 32);
		System.arraycopy(temp1, 0, packet, 32, 112);
	}

	public static ReplyHeader parseReply(byte[] receiveBuffer) throws ProtocolException {
		// check reply packet header
		{
			Log.d("AcpProtocol.AcpChangeIp", " -- get reply -- ");

			UdpTransport transport = UdpTransport.getInstance();

			// packet header parse.
			ReplyHeader replyHeader = transport.parseHeader(receiveBuffer);

			// Only the header is validated; a command mismatch reaches the caller as
			// ProtocolException.
			if (replyHeader.command != 0xC030)
			{
				Log.d("AcpProtocol.AcpChangeIp",
						"AcpChangeIp() receive packet type error");
				throw new ProtocolException("receive packet type error");
			}

			return replyHeader;
		}
	}
}
