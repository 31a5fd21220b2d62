/*
 * Finds devices by broadcasting a header-only packet whose destination id is all 0xFF, then
 * parsing each reply into a PacketDiscoverReply. doCommandFindTarget runs the whole exchange and
 * stops at the first reply whose MAC matches. sendCommand and receiveCommand split that work so a
 * caller can send once and collect replies one at a time. Both receive loops hold the multicast
 * lock while reading, set a 3000 ms socket timeout, and share mRetryCount and mRetryRimit: each
 * timeout counts as one retry, and the loop gives up once the count exceeds the limit. getReply
 * validates the command and the option length before copying the option bytes.
 */
package jp.co.belviren.NasNavigator.AcpProtocol;

import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;

import jp.co.belviren.NasNavigator.NasInfo;

public class AcpDiscover {

	private static String TAG = "AcpProtocol.AcpDiscover";

	static final int HEADER_SIZE = 32;
	/**
	 * Number of timeouts tolerated per receive loop; with the default of 1, the second timeout in
	 * a call ends it.
	 */
	private int mRetryRimit;
	/**
	 * Reset to zero at the start of each receive loop, so counts never carry over between calls.
	 */
	private int mRetryCount;
	private PacketHeader mSendPacketHeader;
	private byte[] mSendMessage;

	public AcpDiscover(String[] connectionId) {
		super();
		mRetryRimit = 1;
		mRetryCount = 0;

		// create discover packet
		mSendPacketHeader = new PacketHeader();
		mSendPacketHeader.header_size = HEADER_SIZE;
		mSendPacketHeader.reserve = 0x00;
		mSendPacketHeader.packet_version = 0x10008;
		mSendPacketHeader.command = (short) 0x8020;
		mSendPacketHeader.sequence_number = 0x0000;
		mSendPacketHeader.option_size = 0x0000;
		mSendPacketHeader.result = 0;
		for (int i = 0; i < connectionId.length; i++)
			mSendPacketHeader.connection_id[i] = (byte) Short.parseShort(
					connectionId[i], 16);
		// The loop is bounded by connectionId.length, so the destination gets as many 0xFF bytes
		// as the connection id has parts.
		for (int i = 0; i < connectionId.length; i++)
			mSendPacketHeader.distination_id[i] = (byte) 0xFF;

		mSendMessage = mSendPacketHeader.getByte();
	}

	/*
	 * mac_addressから対象のNAS情報を検索する
	 */
	public NasInfo doCommandFindTarget(String mac) {

		// Lowercased before being compared with found.mac_address, so the caller's casing does not
		// matter on this side of the comparison.
		mac = mac.toLowerCase();

		NasInfo nasInfo = new NasInfo();

		UdpSocket socket = UdpSocket.getInstace();
		boolean receive;

		// The lock may be null; acquire and release are guarded the same way, and finally releases
		// it even if the loop throws.
		WifiManager.MulticastLock lock = UdpSocket.getMulticastLock();
		try {
			if (lock != null)
				lock.acquire();

			if (socket.send("255.255.255.255", mSendMessage)) {
				mRetryCount = 0;
				socket.setTimeOut(3000);
				// Replies that don't match and rejected packets leave mRetryCount unchanged. The
				// loop therefore ends only on a match, an I/O error, or the timeout that pushes
				// the count past the limit.
				do {
					receive = true;
					try {
						byte[] buf = socket.receive();
						PacketDiscoverReply reply = getReply(buf);

						NasInfo found = new NasInfo();
						found.setDiscoverReply(reply);
						found.setHeaderReply(reply.header);
						if (mac.equals(found.mac_address)) {
							Log.d(TAG, "find nas on doCommandFindTarget");
							// 目的のNASが見つかったら抜ける
							nasInfo = found;
							break;
						}
					} catch (ReceiveBufferException e) {
						Log.d(TAG, e.toString());
					} catch (SocketTimeoutException e) {
						mRetryCount++;
						Log.d(TAG, "timeout : " + e.toString());
						if (mRetryCount > mRetryRimit) {
							Log.d(TAG, "retry end. mRetryRimit=" + mRetryRimit);
							break;
						} else {
							Log.d(TAG, "packet retry. (" + mRetryCount + ")");
						}
					} catch (IOException e) {
						Log.e(TAG, e.toString());
						break;
					}
				} while (receive);
			} else {
				Log.e(TAG, "udp send fail");
			}

		} finally {
			if (lock != null)
				lock.release();
		}

		// Undoes the 3000 ms timeout set above; it runs after finally, so the lock is already
		// released.
		socket.resetTimeout();

		// If no reply matched, this is the NasInfo made by its default constructor.
		return nasInfo;
	}

	/**
	 * Sends the prepared discover packet once to the given address without waiting; receiveCommand
	 * collects the replies.
	 */
	public boolean sendCommand(String address)
 
	{
		UdpSocket socket = UdpSocket.getInstace();

		return socket.send(address, mSendMessage);
	}

	/**
	 * Returns the first reply getReply accepts. It returns null when the retry limit is exceeded
	 * or forceBreak[0] is set. If the socket is null or an I/O error breaks the loop, it returns
	 * the empty PacketDiscoverReply created first.
	 */
	public PacketDiscoverReply receiveCommand(
			String address, boolean[] forceBreak) {
		
		PacketDiscoverReply reply = new PacketDiscoverReply();

		UdpSocket socket = UdpSocket.getInstace();
		boolean receive;

		WifiManager.MulticastLock lock = UdpSocket.getMulticastLock();
		try {
			if (lock != null)
				lock.acquire();

			if (socket != null) {
				mRetryCount = 0;
				socket.setTimeOut(3000);
				do {
					receive = true;
					try {
						byte[] buf = socket.receive();
						reply = getReply(buf);
						return reply;
					} catch (ReceiveBufferException e) {
						Log.d(TAG, e.toString());
					} catch (SocketTimeoutException e) {
						mRetryCount++;
						Log.d(TAG, "timeout : " + e.toString());
						if (mRetryCount > mRetryRimit) {
							Log.d(TAG, "retry end. mRetryRimit=" + mRetryRimit);
							return null;
						} else {
							Log.d(TAG, "packet retry. (" + mRetryCount + ")");
							// 強制終了チェック
							if (forceBreak != null && forceBreak[0]) {
								return null;
							}
						}
					} catch (IOException e) {
						Log.e(TAG, e.toString());
						break;
					}
				} while (receive);
			} else {
				Log.e(TAG, "udp get fail");
			}

		} finally {
			if (lock != null)
				lock.release();
		}

		return reply;
	}

	/**
	 * Static, so AcpReceive can parse discover replies without an AcpDiscover instance.
	 */
	public static PacketDiscoverReply getReply(byte[] buff)
			throws ReceiveBufferException {

		Log.v(TAG, " -- get reply -- ");

		UdpSocket socket = UdpSocket.getInstace();
		PacketHeaderReply replyHeader = new PacketHeaderReply();
		PacketDiscoverReply reply = new PacketDiscoverReply();

		// header解析
		replyHeader = socket.headerAnaly(buff);

		// コマンドのタイプをチェック
		if (replyHeader.command != 0xC020) {
			Log.d(TAG,
					"AcpDiscover() receive packet type error type = "
							+ replyHeader.command);
			throw new ReceiveBufferException("receive packet type error");
		}

		// オプション部の解析
		if (replyHeader.option_size < 0 || buff.length < HEADER_SIZE
				|| replyHeader.option_size > buff.length - HEADER_SIZE) {
			Log.d(TAG, "AcpDiscover() receive option size error size = "
					+ replyHeader.option_size);
			throw new ReceiveBufferException("receive option size error");
		}
		byte[] optBuf = new byte[replyHeader.option_size];
		System.arraycopy(buff, HEADER_SIZE, optBuf, 0, replyHeader.option_size);
		reply.setReply(optBuf);

		// DiscoverReplyのheaderにセット
		reply.header = replyHeader;

		return reply;
	}

	/**
	 * Read at each timeout, so a new limit applies to the next receive loop.
	 */
	public void setRetryRimit(int rimit) {
		mRetryRimit = rimit;
	}

	public int getRetryRimit() {
		return mRetryRimit;
	}
}
