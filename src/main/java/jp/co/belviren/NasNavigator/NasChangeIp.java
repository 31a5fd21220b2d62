/*
 * Changes a NAS's IP settings over a UDP management protocol in four steps: discover the device by
 * MAC address to obtain its key, turn on the one-line command mode, confirm the password, then
 * send the new address, mask, gateway and DHCP choice. Callers set the target with setChangeIp
 * before calling syncChangeIp. The password step passes the password and key to setData and keeps
 * the first 8 bytes it returns, and the IP change request carries those bytes, so the steps must
 * keep this order. Each step sets the shared UdpSocket timeout for its reply, and every exit after
 * that restores it with resetTimeout.
 */
package jp.co.belviren.NasNavigator;

import android.util.Log;

import jp.co.belviren.NasNavigator.AcpProtocol.AcpChangeIp;
import jp.co.belviren.NasNavigator.AcpProtocol.AcpDiscover;
import jp.co.belviren.NasNavigator.AcpProtocol.AcpSpecial;
import jp.co.belviren.NasNavigator.AcpProtocol.PacketBodySpecial;
import jp.co.belviren.NasNavigator.AcpProtocol.PacketHeaderReply;
import jp.co.belviren.NasNavigator.AcpProtocol.UdpSocket;

public class NasChangeIp extends Thread {
	private String TAG = "NASNavigatorA[NasChangeIp]";
	private String mMyMacAddress; 
	private String mDistMacAddress;
	private NasInfo mNasInfo;
	private int mKey;

	private String mPass;

	private boolean mDhcp;
	private String mIp, mMask, mGateway;

	private long mTimeout;
	private byte[] mEncryptionPass = new byte[8];

	private static byte COMMAND_PASS = (byte) 0x0c;
	private static byte COMMAND_1LINE = (byte) 0x0d;

	private final static int ONELINE_COMMAND_TIMEOUT = 5000;
	private final static int PASSWORD_AUTH_TIMEOUT = 10000;
	/**
	 * Floor and offset for the IP change reply timeout: a requested 20000 ms becomes 40000 ms,
	 * while 60000 ms becomes 100000 ms, because values at or above the floor have it added.
	 */
	private static long MINIMUM_TIMEOUT = 40000;


	/**
	 * mStep names the stage that ended the run: 0 for a discovery failure or full success, 1 for
	 * the one-line command, 2 for the password check, and 3 for the IP change. mResult holds the
	 * device's nonzero reply code only for CHANGEIP_FAIL.
	 */
	public class NasChangeIpInfo {
		public static final int CHANGEIP_SUCCESS = 1;
		public static final int CHANGEIP_FAIL_UNKNOWN = -4;
		public static final int CHANGEIP_FAIL_TIMEOUT = -3;
		public static final int CHANGEIP_FAIL_CONNECT = -2;
		public static final int CHANGEIP_FAIL = -1;
		public int mStatus;
		public long mResult;
		public int mStep;
		public NasChangeIpInfo(int status, long result, int step) {
			mStatus = status;
			mResult = result;
			mStep = step;
		}
	}

	public NasChangeIp(String myMac, String distMac, String password, long timeout, NasInfo nasinfo) {
		mMyMacAddress = myMac;
		mDistMacAddress = distMac;
		mNasInfo = nasinfo;
		mPass = password;
		if(timeout < MINIMUM_TIMEOUT)
			mTimeout = MINIMUM_TIMEOUT;
		else
			mTimeout = timeout + MINIMUM_TIMEOUT;
	}

	public void setChangeIp(String ip, String mask, String gateway, boolean dhcp) {
		mIp = ip;
		mMask = mask;
		mGateway = gateway;
		mDhcp = dhcp;
	}

	public NasChangeIpInfo syncChangeIp() {
		// DISCOVERして存在確認
		AcpDiscover discover = new AcpDiscover(mMyMacAddress.split(":"));
		NasInfo foundnas = discover.doCommandFindTarget(mDistMacAddress);
		if(foundnas.key != 0) {
			mKey = (int) foundnas.key;
			UdpSocket.getInstace().setTimeOut(ONELINE_COMMAND_TIMEOUT);

			PacketHeaderReply replyLine = enable1LineCommand();
			if(replyLine.isTimeout) {
				UdpSocket.getInstace().resetTimeout();

				// FEATURE_DIFFERENT_IPSEGMENTの場合、NASとスマートフォンの同一セグメント外からの設定も想定したリトライ処理
				if(mNasInfo.isDifferentIPSegment == true) {
					Log.d(TAG, "command timeout. continue");
				} else {
					NasChangeIpInfo info = new NasChangeIpInfo(NasChangeIpInfo.CHANGEIP_FAIL_TIMEOUT, 0, 1);
					return info;
				}
			} else {
				// A nonzero reply here is only logged, and the sequence continues.
				if(replyLine.result != 0)
					Log.d(TAG, "enable1LineCommand fail !");
			}
			// The password check is given the longer timeout before its request is sent.
			UdpSocket.getInstace().setTimeOut(PASSWORD_AUTH_TIMEOUT);
			PacketHeaderReply replyConfirm = passwordConfirm();
			// mEncryptionPass is filled before the request is sent, so when a timeout is tolerated
			// for a device on another IP segment, the IP change still gets the password bytes.
			if(replyConfirm.isTimeout) {
				UdpSocket.getInstace().resetTimeout();

				// FEATURE_DIFFERENT_IPSEGMENTの場合、NASとスマートフォンの同一セグメント外からの設定も想定したリトライ処理
				if(mNasInfo.isDifferentIPSegment == true) {
					Log.d(TAG, "confirm timeout. continue");
				} else {
					NasChangeIpInfo info = new NasChangeIpInfo(NasChangeIpInfo.CHANGEIP_FAIL_TIMEOUT, 0, 2);
					return info;
				}
			} else {
				// A rejected password sends the disable command before returning and resetting the
				// timeout.
				if(replyConfirm.result != 0) {
					Log.d(TAG, "passwordconfirm fail !");
					disenable1LineCommand();
					UdpSocket.getInstace().resetTimeout();
					NasChangeIpInfo info = new NasChangeIpInfo(NasChangeIpInfo.CHANGEIP_FAIL, replyConfirm.result, 2);
					return info;
				}
			}

			Log.d(TAG, "set timeout : " + mTimeout);
			// mTimeout, already raised to at least 40000 ms, bounds the wait for the IP change
			// reply.
			UdpSocket.getInstace().setTimeOut((int) mTimeout);
			PacketHeaderReply reply = ipChange();
			if(reply.isTimeout) {
				UdpSocket.getInstace().resetTimeout();
				NasChangeIpInfo info = new NasChangeIpInfo(NasChangeIpInfo.CHANGEIP_FAIL_TIMEOUT, 0, 3);
				return info;
			} else {
				if(reply.result != 0) {
					disenable1LineCommand();
					UdpSocket.getInstace().resetTimeout();
					NasChangeIpInfo info = new NasChangeIpInfo(NasChangeIpInfo.CHANGEIP_FAIL, reply.result, 3);
					return info;
				}
			}
		} else {
			Log.d(TAG, "fail on discover");
			NasChangeIpInfo info = new NasChangeIpInfo(NasChangeIpInfo.CHANGEIP_FAIL_CONNECT, 0, 0);
			return info;
		}
		// After a successful change, a timeout or failure of the disable command is only logged,
		// and the run still reports CHANGEIP_SUCCESS.
		UdpSocket.getInstace().setTimeOut(ONELINE_COMMAND_TIMEOUT);
		PacketHeaderReply reply2 = disenable1LineCommand();
		if(reply2.isTimeout) {
			Log.d(TAG, "disenable1LineCommand timeout !");
		} else {
			if(reply2.result != 0)
				Log.d(TAG, "disenable1LineCommand fail !");
		}
		UdpSocket.getInstace().resetTimeout();

		NasChangeIpInfo info = new NasChangeIpInfo(NasChangeIpInfo.CHANGEIP_SUCCESS, 0, 0);
		return info;
	}

	private PacketHeaderReply enable1LineCommand() {
		Log.d(TAG, "enable 1line command");
		// Enable and disable differ only in the last argument, 0 here and 1 in
		// disenable1LineCommand; both send PacketBodySpecial.getApservdPassword() with the
		// discovered key.
		AcpSpecial special = new AcpSpecial(mMyMacAddress.split(":"), mDistMacAddress.split(":"), COMMAND_1LINE, 0);
		special.setData(PacketBodySpecial.getApservdPassword(), mKey);

		return special.doCommand();
	}

	private PacketHeaderReply disenable1LineCommand() {
		Log.d(TAG, "disenable 1line command");
		AcpSpecial special = new AcpSpecial(mMyMacAddress.split(":"), mDistMacAddress.split(":"), COMMAND_1LINE, 1);
		special.setData(PacketBodySpecial.getApservdPassword(), mKey);
		return special.doCommand();
	}

	private PacketHeaderReply passwordConfirm() {
		Log.d(TAG, "passwor confirm pass length : " + mPass.length());
		AcpSpecial special = new AcpSpecial(mMyMacAddress.split(":"), mDistMacAddress.split(":"), COMMAND_PASS, 0);

		// The raw password bytes, in the platform default charset, go to setData; only the first 8
		// bytes of its output are kept for ipChange.
		byte[] encryptedpass = special.setData(mPass.getBytes(), mKey);
		System.arraycopy(encryptedpass, 0, mEncryptionPass, 0, mEncryptionPass.length);
		return special.doCommand();
	}

	private PacketHeaderReply ipChange() {
		Log.d(TAG, "ip change");
		AcpChangeIp changeip = new AcpChangeIp(mMyMacAddress.split(":"), mDistMacAddress.split(":"), mIp, mMask, mGateway, mDhcp, mEncryptionPass);
		return changeip.doCommand();
	}
}
