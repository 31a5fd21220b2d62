/*
 * Builds a header-only error-state request and decodes the reply into an ErrorMessageDecoder.
 * parseReply checks the command and length, then reads an 8-byte counter block and three 46-byte
 * text entries. When the reply is long enough it also reads two runs of ten 22-byte records.
 * Shorter replies leave the decoder's lists empty and only reply set.
 */
package acp.protocol;

import android.util.Log;

import util.ByteReader;

public final class ErrorStateRequest {
	public final RequestHeader template;
	public final byte[] packet;

	public ErrorStateRequest(String[] srcMac, String[] dstMac) {

		template = new RequestHeader();
		// make packet
		template.headerSize = 32;
		template.version = 0x00010008;
		template.command = (short) 0x8D30;

		template.optionSize = 0;

		for (int i = 0; i < srcMac.length; i++)
			template.srcMac[i] = (byte) (Short.parseShort(srcMac[i], 16));
		for (int i = 0; i < srcMac.length; i++)
			template.dstMac[i] = (byte) (Short.parseShort(dstMac[i], 16));

		packet = template.serialize();

	}

	public static ErrorMessageDecoder parseReply(byte[] receiveBuffer) throws ProtocolException {
		// check reply packet header
		{
			Log.v("AcpProtocol.AcpErrorStateRequest", " -- get reply -- ");

			UdpTransport transport = UdpTransport.getInstance();

			// packet header parse.
			ReplyHeader replyHeader = transport.parseHeader(receiveBuffer);

			if (replyHeader.command != 52528) // 0xCD30
			{
				Log.d("AcpProtocol.AcpErrorStateRequest",
						"AcpErrorStateRequest() receive packet type error command="
								+ "0x"
								+ Integer.toString(replyHeader.command, 16).toUpperCase());

				throw new ProtocolException("receive packet type error");
			}

			// Same bound as for the discovery reply: optionSize cannot exceed the bytes after the
			// 32-byte header.
			if (replyHeader.optionSize < 0
					|| replyHeader.optionSize > receiveBuffer.length - 32) {
				Log.d("AcpProtocol.AcpErrorStateRequest",
						"AcpErrorStateRequest() receive packet size error size="
								+ replyHeader.optionSize);
				throw new ProtocolException("receive buffer size error");
			}

			ErrorMessageDecoder errorMessage = new ErrorMessageDecoder();

			int messageSize;
			{

				int codeCount;

				byte[] receive = new byte[replyHeader.optionSize];
				System.arraycopy(receiveBuffer, 32, receive, 0,
						receive.length);

				messageSize = replyHeader.optionSize;

				// counters followed by three 46-byte entries
				if (messageSize >= 8 + 46 * 3)
				{
					byte[] structure;
					structure = new byte[8];
					System.arraycopy(receive, 0, structure, 0, 8);
					// Only the first of the four counters is kept, and it is stored both as
					// counter.value and as counter.owner.pcbVersion.
					errorMessage.counter.value = ByteReader.readShort(structure,
							0);
					short system = ByteReader.readShort(structure, 2);
					short storage = ByteReader.readShort(structure, 4);
					short share = ByteReader.readShort(structure, 6);

					codeCount = errorMessage.counter.value;
					
					errorMessage.counter.owner.pcbVersion = codeCount;
					for (int i = 0; i < 3; i++) {

						ErrorMessageDecoder.ErrorEntry errorEntry = errorMessage.new ErrorEntry();

						structure = new byte[46];
						// Entry i starts at 8 + 46*i, so the three entries start at offsets 8, 54
						// and 100.
						System.arraycopy(receive, 8 + 46 * i, structure, 0, 46);

						StringBuilder builder = new StringBuilder();
						for (int a = 0; a < structure.length; a++) {
							builder.append(Byte.toString(structure[a])).append(" ");
						}
						Log.v("AcpProtocol.PacketErrorStateReply",
								"BuffaloErrorStruct setBuffer : " + builder);

						// Text takes the first 33 bytes. Byte 33 of each entry is not copied, and
						// the 12-byte time field starts at byte 34.
						System.arraycopy(structure, 0, errorEntry.text, 0, 33);
						
						structure = new byte[12];
						System.arraycopy(receive, 8 + 46 * i + 34, structure, 0, 12);
						
						errorEntry.time.parse(structure);

						builder = new StringBuilder();
						for (int a = 0; a < errorEntry.text.length; a++)
							builder.append(Byte.toString(errorEntry.text[a])).append(" ");							
						
						Log.v("AcpProtocol.PacketErrorStateReply", "code["
								+ (new String(errorEntry.text).replace("\0", "")) + "] : "
								+ builder);
						
						// lines gets the text with newlines removed but NULs kept, unlike the
						// logged form, which drops NULs.
						errorEntry.lines.add( (new String(errorEntry.text)).replaceAll("\n", "") );

						errorMessage.entries.add(errorEntry);
					}

					// two blocks of ten 22-byte records
					if (messageSize >= 8 + 46 * 3 + 22 * 10 + 22 * 10) {
						for (int i = 0; i < 10; i++) {
							ErrorMessageDecoder.ErrorDetail ignore = errorMessage.new ErrorDetail();

							byte[] checkSum = new byte[22];
							// The first block, at 146 + 22*i, goes to details; the second, at 366
							// + 22*i, goes to errors.
							System.arraycopy(receive, 8 + 46 * 3 + 22 * i, checkSum, 0,
									22);

							ignore.parse(checkSum);

							errorMessage.details.add(ignore);
						}

						for (int i = 0; i < 10; i++) {
							ErrorMessageDecoder.ErrorDetail ignore = errorMessage.new ErrorDetail();

							byte[] checkSum = new byte[22];
							System.arraycopy(receive, 8 + 46 * 3 + 22 * 10 + 22 * i, checkSum, 0,
									22);

							ignore.parse(checkSum);

							errorMessage.errors.add(ignore);
						}
					}
				}
			}

			errorMessage.reply = replyHeader;
			return errorMessage;
		}
	}
}
