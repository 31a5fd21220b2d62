/*
 * Broadcasts a header-only discovery request and decodes device replies into DeviceRecord values.
 * The constructor serializes a 32-byte header with the caller's MAC as source and 0xFF bytes as
 * destination. discover sends it through the shared UdpTransport under a multicast lock and reads
 * replies until one comes from the wanted MAC or it gives up. parseReply is static, so
 * ReplyReceiver reuses it for replies that arrive outside discover. discover changes the
 * transport's shared timeout and sets it back to the default afterwards.
 */
package acp.protocol;

import android.net.wifi.WifiManager;
import android.util.Log;

import app.dialog.NasSettings;

import util.ByteReader;

import java.io.IOException;
import java.net.SocketTimeoutException;

public final class DiscoverPacket {
	
	public final RequestHeader template;
	public final byte[] packet;
	/**
	 * Despite its name, this counts receive timeouts inside discover; it is reset to zero once the
	 * request has been sent.
	 */
	public int command;

	public DiscoverPacket(String[] macAddress) {

		command = 0; // timeout retry count

		template = new RequestHeader();
		
		// make packet
		template.headerSize = 32;
		template.version = 0x00010008;
		template.command = (short) 0x8020;
		template.optionSize = 0;

		for (int i = 0; i < macAddress.length; i++) {
			template.srcMac[i] = (byte) (Short.parseShort(macAddress[i], 16));
		}

		for (int i = 0; i < macAddress.length; i++) {
			// Destination is broadcast, with one 0xFF byte per source MAC entry.
			template.dstMac[i] = (byte) 0xFF;
		}

		packet = template.serialize();
	}

	public static DeviceRecord parseReply(byte[] receiveBuffer) throws ProtocolException {
		// check reply packet header
		{
			Log.v("AcpProtocol.AcpDiscover", " -- get reply -- ");

			UdpTransport transport = UdpTransport.getInstance();

			// packet header parse.
			ReplyHeader replyHeader = transport.parseHeader(receiveBuffer);

			if (replyHeader.command != 49184) {
				Log.d("AcpProtocol.AcpDiscover",
						"AcpDiscover() receive packet type error type = "
								+ replyHeader.command);
				throw new ProtocolException("receive packet type error");
			}

			// optionSize must fit in the bytes after the 32-byte header, so the copy below cannot
			// read past the buffer.
			if (replyHeader.optionSize < 0
					|| replyHeader.optionSize > receiveBuffer.length - 32) {
				Log.d("AcpProtocol.AcpDiscover",
						"AcpDiscover() receive packet size error size = "
								+ replyHeader.optionSize);
				throw new ProtocolException("receive buffer size error");
			}

			DeviceRecord nasInfo = new DeviceRecord();

			byte[] receive = new byte[replyHeader.optionSize];
			System.arraycopy(receiveBuffer, 32, receive, 0,
					receive.length);

			// Replies with fewer than 288 option bytes give a record with only reply set; 288
			// covers the last byte read here, index 287.
			if (replyHeader.optionSize >= 288) {
				nasInfo.ipAddressBits = ByteReader.readInt(receive, 0);
				nasInfo.ipAddress = (receive[3] & 0xFF) + "."
						+ (receive[2] & 0xFF) + "." + (receive[1] & 0xFF)
						+ "." + (receive[0] & 0xFF);

				nasInfo.subnetMaskBits = ByteReader.readInt(receive, 4);

				nasInfo.subnetMask = (receive[7] & 0xFF) + "."
						+ (receive[6] & 0xFF) + "." + (receive[5] & 0xFF)
						+ "." + (receive[4] & 0xFF);

				nasInfo.flag = ByteReader.readInt(receive, 8);

				nasInfo.sessionKey = ByteReader.readInt(receive, 12);

				System.arraycopy(receive, 16, nasInfo.hostNameBytes, 0, 16);

				// Fixed-width text fields are padded with NUL characters, which are stripped.
				nasInfo.hostName = new String(nasInfo.hostNameBytes).replaceAll(
						"\0", "");

				System.arraycopy(receive, 32, nasInfo.groupNameBytes, 0, 16);

				new String(nasInfo.groupNameBytes).replaceAll("\0", "");

				System.arraycopy(receive, 48, nasInfo.productBytes, 0, 64);

				nasInfo.modelName = new String(nasInfo.productBytes).replaceAll("\0",
						"");

				short state1 = ByteReader.readShort(receive, 112); // state1
				short state2 = ByteReader.readShort(receive, 114); // state2

				long net_info1 = ByteReader.readInt(receive, 116);
				long net_info2 = ByteReader.readInt(receive, 120);

				int RAMSlot = 0;
				int USBSlot = 0;
				int VideoOUTSlot = 0;
				int AudioSlot = 0;
				int USBSlot3 = 0;
				int USBSlot4 = 0;

				RAMSlot = (byte) (ByteReader.readUnsignedShort(receive, 124)); // RAMSlot

				USBSlot = (byte) (ByteReader.readUnsignedShort(receive, 126)); // USBSlot

				VideoOUTSlot = (byte) (ByteReader.readUnsignedShort(receive, 128)); // VideoOUTSlot
				AudioSlot = (byte) (ByteReader.readUnsignedShort(receive, 130)); // AudioSlot
				USBSlot3 = (byte) (ByteReader.readUnsignedShort(receive, 132)); // USBSlot3
				USBSlot4 = (byte) (ByteReader.readUnsignedShort(receive, 134)); // USBSlot4
				long MACtoIP = (int) ByteReader.readInt(receive, 136);

				// Bytes 136 to 139, reversed the same way as the IP address.
				nasInfo.gatewayAddress = (receive[139] & 0xFF) + "."
						+ (receive[138] & 0xFF) + "."
						+ (receive[137] & 0xFF) + "."
						+ (receive[136] & 0xFF);

				long count = ByteReader.readInt(receive, 140);

				long count1 = ByteReader.readInt(receive, 144);

				long update_time = ByteReader.readInt(receive, 148);

				long connect_time = ByteReader.readInt(receive, 152);

				nasInfo.majorVersion = receive[156]; // model1

				nasInfo.minorVersion = receive[157]; // model2

				ByteReader.readUnsignedShort(receive, 158);

				nasInfo.productId = ByteReader.readInt(receive, 160);

				System.arraycopy(receive, 164, nasInfo.buildDate, 0, 24);
				String HDD_SERIAL = new String(nasInfo.buildDate).replaceAll(
						"\0", "");

				System.arraycopy(receive, 188, nasInfo.subVersion, 0, 32);
				new String(nasInfo.subVersion).replaceAll("\0", "");

				byte videoQuality = receive[220];

				byte audioQuality = receive[221];
				nasInfo.startingMode = receive[222];

				System.arraycopy(receive, 223, nasInfo.flashSubVersion, 0, 32);
				new String(nasInfo.flashSubVersion).replaceAll("\0", "");

				System.arraycopy(receive, 255, nasInfo.flashBuildDate, 0, 24);
				new String(nasInfo.flashBuildDate).replaceAll("\0", "");

				int TimeZone = receive[279];

				System.arraycopy(receive, 280, nasInfo.macAddr, 0, 6);
				int macaddr3 = receive[286];
				int macaddr4 = receive[287];

			}

			nasInfo.reply = replyHeader;

			return nasInfo;
		}
	}

	public NasSettings discover(String targetMac) {
		boolean found = false;

		// Lowercased because it is compared case-sensitively with each reply's srcMacText below.
		targetMac = targetMac.toLowerCase();
		// Returned unchanged when no matching device answers, so the caller gets an empty settings
		// object rather than null.
		NasSettings nasInfo = new NasSettings();

		UdpTransport transport = UdpTransport.getInstance();
		WifiManager.MulticastLock multicastLock = UdpTransport.acquireMulticastLock();
		
		try {
			// acquireMulticastLock may return null, so both acquire and release are guarded.
			if (multicastLock != null)
				multicastLock.acquire();

			// 1. send packet
			byte[] packetBuffer = this.packet;

			if (transport.sendPacket(packetBuffer)) {
			
				command = 0;

				transport.timeoutMs = 3000; // 3 second
				// The loop ends when a reply's source MAC matches, on the second timeout, or on an
				// I/O error. Replies from other devices and malformed packets keep it waiting.
				while (!found) {

					try {
						// 3. receive packet

						packetBuffer = transport.receivePacket();

						// check reply packet header

						{

							DeviceRecord nasInfoEx = DiscoverPacket.parseReply(packetBuffer);

							NasSettings candidate = new NasSettings();
							candidate.loadFromInfo(nasInfoEx);
							candidate.macAddress = nasInfoEx.reply.srcMacText;

							if (targetMac.equals(candidate.macAddress)) {
								Log.d("AcpProtocol.AcpDiscover",
										"find nas on doCommandFindTarget");

								nasInfo = candidate;
								found = true;
							}

						}

					} catch (ProtocolException e) {

						// A malformed or unrelated packet is logged and skipped without counting
						// toward the timeout limit.
						Log.d("AcpProtocol.AcpDiscover", e.toString());

					} catch (SocketTimeoutException e) {
						command++;

						Log.d("AcpProtocol.AcpDiscover", "timeout : "
								+ e.toString());

						// The request is not sent again; a timeout only starts another 3-second
						// wait, so with no traffic at all discover gives up after two waits.
						if (command > 1) {
							Log.d("AcpProtocol.AcpDiscover", "retry end. mRetryRimit=" + 1);
							break;
						}

						Log.d("AcpProtocol.AcpDiscover", "packet retry. (" + command + ")");

					} catch (IOException e) {
						Log.e("AcpProtocol.AcpDiscover", e.toString());
						break;
					}

				} // while packet
			} else {
				Log.e("AcpProtocol.AcpDiscover", "udp send fail");
			}

		} finally {
			if (multicastLock != null)
				multicastLock.release();
		}
		
		// The transport is a singleton, so its timeout goes back to the default for other users.
		transport.timeoutMs = UdpTransport.defaultTimeoutMs;
		
		return nasInfo;
	}
}
