/*
 * Waits for one reply on the shared UdpTransport and dispatches it by header command to the
 * discovery or error-state parser. The outcome is wrapped in a ReceiveResult in which only the
 * field matching the reply is set.
 */
package acp.protocol;

import android.util.Log;

import app.dialog.NasSettings;

import java.io.IOException;
import java.net.SocketTimeoutException;

public final class ReplyReceiver {

	public static ReceiveResult receive() throws SocketTimeoutException {
		ReceiveResult result = new ReceiveResult();

		byte[] receiveBuffer = null;
			
			UdpTransport transport = UdpTransport.getInstance();
			if (transport == null) {
				Log.e("AcpReceive", "udp get fail");
				return null;
			}

			// Sets the singleton's timeout to one second and leaves it there after returning.
			transport.timeoutMs = 1 * 1000; // 1초
			for (int _try = 0; true; _try++) {
				try {
					// 3. receive packet
					receiveBuffer = transport.receivePacket();

					// check reply packet header
					ReplyHeader replyHeader = transport.parseHeader(receiveBuffer);

					Log.d("AcpReceive",
							"receiveCommand() command=0x"
									+ Integer.toHexString(replyHeader.command));

					switch (replyHeader.command) {
					case 49184:
						DeviceRecord nasInfoEx = DiscoverPacket.parseReply(receiveBuffer);
						result.scanResult = new NasSettings();
						result.scanResult.loadFromInfo(nasInfoEx);
						result.scanResult.macAddress = nasInfoEx.reply.srcMacText;
						return result;

					case 52528:
						result.errorState = ErrorStateRequest.parseReply(receiveBuffer);
						return result;

					// Any other command gives a ReceiveResult with both fields null.
					default:
						return result;
					}

				} catch (ProtocolException e) {
					// A packet that fails parsing is dropped and the next one is read. After the
					// third failure (_try 0, 1, 2) null is returned.
					Log.d("AcpReceive", e.toString());

					// at most three attempts
					if (_try >= 2)
					{
						Log.e("AcpReceive", "receive buffer size error");
						return null;
					}
					continue;
				} catch (SocketTimeoutException e) {
					// Timeouts go to the caller rather than being retried here.
					throw e;
				} catch (IOException e) {
					Log.e("AcpReceive", e.toString());
				}

				// Reached only after an IOException, which ends the loop and returns null.
				break;
			} // while packet

			return null;
		}
	
	public static final class ReceiveResult {
		public NasSettings scanResult;
		public ErrorMessageDecoder errorState;
	}
}
