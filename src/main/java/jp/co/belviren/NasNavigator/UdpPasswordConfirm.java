/*
 * Confirms a NAS password over the Acp UDP protocol. Discovery finds the target by MAC address and
 * yields a key; then the special COMMAND_1LINE is sent to enable, the password command is sent,
 * and COMMAND_1LINE is sent again to disable. The key from discovery is passed to every special
 * command's setData, so the private senders depend on execute running discovery first.
 */
package jp.co.belviren.NasNavigator;

import android.util.Log;

import jp.co.belviren.NasNavigator.AcpProtocol.AcpDiscover;
import jp.co.belviren.NasNavigator.AcpProtocol.AcpSpecial;
import jp.co.belviren.NasNavigator.AcpProtocol.PacketBodySpecial;

public class UdpPasswordConfirm {
	

	private final String TAG  = "UdpPasswordConfirm";
	

	private String mDistMacAddress;
	private String mMyMacAddress;
	private String mPass;
	private int mKey; 


	
	static private byte COMMAND_PASS = (byte)0x0c;
	static private byte COMMAND_1LINE  = (byte)0x0d;
	
	public UdpPasswordConfirm(String myMacAddress,  String distMacAddress, String password) {
		mMyMacAddress = myMacAddress;
		mDistMacAddress = distMacAddress;
		mPass = password;
		
	}
	
	/**
	 * パスワードを確認する。
	 * @return 0:成功, -1:ディスカバー失敗, 1:パスワード確認失敗
	 */
	public int execute() {
		// ディスカバーを実行する。
		AcpDiscover acpDiscover = new AcpDiscover(mMyMacAddress.split(":"));
		NasInfo nasInfo = acpDiscover.doCommandFindTarget(mDistMacAddress);
		// A failed discovery is detected by a zero key and returns -1 before any command is sent.
		if (nasInfo.key == 0) {
			// 鍵の検出に失敗
			Log.d(TAG, "fail on discover");
			return -1;
		}
		mKey = (int)nasInfo.key;
		long result = 0;
		
		// 特殊の1ライン設定を送る。
		result = enable1LineCommand();
		// An enable failure is only logged, and the password command is still attempted.
		if (result != 0) {
			Log.d(TAG, "fail on enable1LineCommand : " + String.format("%x", result));
			// 失敗しても続行する。
		}
		
		// 特殊のパスワードコマンドを送る。
		result = passwordConfirm();
		// On password failure the disable command is still sent, so both exits after discovery
		// send the disable command.
		if (result != 0) {
			// 設定の無効化して終わり。
			disenable1LineCommand();
			Log.d(TAG, "fail on passwordConfirm : " + String.format("%x", result));
			return 1;
		}
		
		// 特殊の1ライン無効化コマンドを送る。
		disenable1LineCommand();

		return 0;
	}
	
	private long enable1LineCommand() {
		Log.d(TAG, "enable 1line command");
		// The MAC strings are split on ':' for the packet; the flag byte 0x0 here versus 0x1 in
		// disenable1LineCommand is the only difference between the two commands.
		AcpSpecial acpSpecial = new AcpSpecial(mMyMacAddress.split(":"), mDistMacAddress.split(":"), COMMAND_1LINE, (byte)0x0);
		
		acpSpecial.setData(PacketBodySpecial.getApservdPassword(), mKey);
		AcpSpecial.Result result = acpSpecial.doCommand();
		
		return result.result;
	}
	
	private long disenable1LineCommand() {
		Log.d(TAG, "disenable 1line command");
		AcpSpecial acpSpecial = new AcpSpecial(mMyMacAddress.split(":"), mDistMacAddress.split(":"), COMMAND_1LINE, (byte)0x1);
		
		acpSpecial.setData(PacketBodySpecial.getApservdPassword(), mKey);
		AcpSpecial.Result result = acpSpecial.doCommand();
		
		return result.result;
	}
	
	private long passwordConfirm() {
		Log.d(TAG, "password confirm");
		AcpSpecial acpSpecial = new AcpSpecial(mMyMacAddress.split(":"), mDistMacAddress.split(":"), COMMAND_PASS, (byte)0x00);
		
		// getBytes uses the platform default charset, so the bytes sent for non-ASCII passwords
		// depend on it.
		byte[] pass = mPass.getBytes();
		byte[] data = acpSpecial.setData(pass, mKey);
		System.arraycopy(data, 0, mEncryptionPass, 0, mEncryptionPass.length);

		AcpSpecial.Result result = acpSpecial.doCommand();
		
		return result.result;
	}

	private byte[] mEncryptionPass = new byte[8];
}
