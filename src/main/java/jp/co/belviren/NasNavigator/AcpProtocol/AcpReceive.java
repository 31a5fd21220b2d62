/*
 * Reads one incoming packet without sending anything and sorts it by the command in its header.
 * Discover replies become a NasInfo and error-state replies a PacketErrorStateReply. Each is
 * parsed by the static getReply of AcpDiscover or AcpErrorStateRequest and wrapped in an AcpReply.
 */
package jp.co.belviren.NasNavigator.AcpProtocol;

import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;

import jp.co.belviren.NasNavigator.NasInfo;

/**
 * UDPリクエストを調べたいときに叩いてください。
 * 
 */
public class AcpReceive {

	/**
	 * ログ出力用TAG
	 */
	private static String TAG = "AcpReceive";

	/**
	 * UDPリクエストを調べます。<BR><BR>
	 * 
	 * DiscoverReplyを受信したときはnasInfoが、ErrorStateのリプライを受信したときはerrorStateReplyが詰まったものが帰ります。
	 * 
	 * @param timeout タイムアウト
	 * @return 受信結果。受信に失敗したときはnull
	 */
	public AcpReply receiveCommand(int timeout) throws SocketTimeoutException {

		UdpSocket socket = UdpSocket.getInstace();
		boolean receive;
		int retryCount;

		retryCount = 0;

		if (socket == null) {
			Log.e(TAG, "udp get fail");
			return null;
		}

		// The timeout is set on the shared socket and is not reset when this returns.
		socket.setTimeOut(timeout);

		do {
			receive = true;
			try {

				byte[] buf = socket.receive();

				// The header is parsed here only to choose a parser; each getReply parses it again
				// and also checks the option size.
				PacketHeaderReply replyH = socket.headerAnaly(buf);

				Log.d(TAG, "receiveCommand() command=0x"+Integer.toHexString(replyH.command));

				if(replyH.command == 0xC020) {
					PacketDiscoverReply replyD = AcpDiscover.getReply(buf);

					AcpReply reply = new AcpReply();
					reply.nasInfo = new NasInfo();
					reply.nasInfo.setDiscoverReply(replyD);
					reply.nasInfo.setHeaderReply(replyD.header);

					return reply;
				}
				else if(replyH.command == 0xCD30) {
					AcpReply reply = new AcpReply();
					reply.errorStateReply = AcpErrorStateRequest.getReply(buf);

					return reply;
				}
				else{
					// Any other command yields an AcpReply with both fields null, which a caller
					// must tell apart from a null return.
					return new AcpReply();
				}

			} catch (ReceiveBufferException e) {
				Log.d(TAG, e.toString());
				// Only rejected packets count here; the third rejection in one call returns null.
				retryCount++;
				if (retryCount < 3)
					receive = true;
				else {
					Log.e(TAG, "receive buffer size error");
					return null;
				}
			} catch (SocketTimeoutException e) {
				// Timeouts are passed to the caller instead of being counted as retries, unlike
				// AcpDiscover.
				throw e;
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				return null;
			}
		} while (receive);

		return null;
	}

	/**
	 * Non-static inner class, so each instance belongs to an AcpReceive; receiveCommand creates
	 * them.
	 */
	public class AcpReply {

		/**
		 * receiveCommand()で返されたDiscoverReplyが返すNasInfo<BR><BR>
		 * receiveCommand()がError_State_Requestを受信したときはnullです
		 */
		public NasInfo						nasInfo;

		/**
		 * receiveCommand()で返されたError_State_Requestのリプライ<BR><BR>
		 * receiveCommand()がDiscoverReplyを受信したときはnullです
		 */
		public PacketErrorStateReply		errorStateReply;
	}
}
