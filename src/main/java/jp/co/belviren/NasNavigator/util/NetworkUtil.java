/*
 * Gathers Wi-Fi details for the app and compares the phone's network with a NAS's.
 * getNetworkInformation returns the SSID, a generated random MAC and the dotted IP.
 * isDifferentNetwork finds the interface whose IPv4 address equals the Wi-Fi IP, builds its
 * netmask from the prefix length, and compares the masked address with the NAS network.
 * isGlobalIpAddress classifies a dotted string by its first two octets. The random MAC is kept in
 * a static field and reused by every caller.
 */
package jp.co.belviren.NasNavigator.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import app.dialog.NasSettings;
import util.ByteReader;

/**
 *
 *ネットワークインフォメーションのユーティリティークラス
 *
 */
public class NetworkUtil {
	
	public static final String TAG = "NetworkUtil";

	/**
	 * Set on first use. Every later call to getRandomMacAddress returns the same string for the
	 * life of the process.
	 */
	private static String mRandomMacAddress = null;

	/**
	 * ランダムなMacアドレスを生成
	 * 
	 */
	private static void generateRandomMacAddress() {
		// ランダムなMAC addressを生成する
		Random random = new Random();
		int[] array = new int[6];
		for (int i = 0; i < 6; i++) {
			array[i] = random.nextInt(256);
		}

		// ユニキャストMACアドレスにする
		array[0] = array[0] & 0xfc;
		// Clearing bit 0 makes the address unicast, and setting bit 1 marks it locally
		// administered. For example, a random first byte 0xff becomes 0xfc and then 0xfe.
		array[0] = array[0] | 0x02;
		// Six lowercase two-digit hex pairs joined by colons, for example fe:0a:11:22:33:44.
		mRandomMacAddress = String.format(Locale.US, "%02x:%02x:%02x:%02x:%02x:%02x",
				array[0], array[1], array[2], array[3], array[4], array[5]);
		Log.d(TAG, "generate address: " + mRandomMacAddress);
	}

	public static String getRandomMacAddress() {
		if (mRandomMacAddress == null) {
			// 値がなければ生成して使い回す
			generateRandomMacAddress();
		}
		return mRandomMacAddress;
	}

	public static Map<String, String> getNetworkInformation(Context context) {

		Map<String, String> info = new HashMap<String,String>();
		// 呼び出し元(Activity)からService取得
		WifiManager connManger = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		WifiInfo conInfoMap = connManger.getConnectionInfo();

		// With Wi-Fi off or no connection info, all three keys are still present, each holding an
		// empty string.
		if ( conInfoMap == null || connManger.isWifiEnabled() == false ) {
			info.put("SSID", "");
			info.put("MAC", "");
			info.put("IP", "");

			return info;
		}
		info.put("SSID", conInfoMap.getSSID());
		String mac = null;
		// The MAC entry is the cached random address, not one read from WifiInfo.
		mac = getRandomMacAddress();

		Log.v(TAG, "MacAddress = " + mac);

		String ip = null;
		int addr =  conInfoMap.getIpAddress();


		int  ip1 = addr>>0 & 0x000000ff;
		int  ip2 = addr>>8 & 0x000000ff;
		int  ip3 = addr>>16 & 0x000000ff;
		int  ip4 = addr>>24 & 0x000000ff;

		ip = ip1 + "." + ip2 + "." + ip3 + "." + ip4;
		Log.v(TAG, "IpAddress = " + ip);

		info.put("MAC", mac);
		info.put("IP", ip);
		return info;
	}

	/**
	 * Runs getprop for arc.net.ipv4.host_address and returns the last line it prints. It returns
	 * an empty string when the process cannot start or prints nothing.
	 */
	private static String getChromeIPAddress() {
		String[] command = {"/system/bin/getprop", "arc.net.ipv4.host_address"};
		ProcessBuilder pb = new ProcessBuilder(command);
		Process pro = null;

		try {
			pro = pb.start();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String chromeIpAddress = "";

		if (pro == null)
			return chromeIpAddress;

		BufferedReader bufferedReader = null;

		try {
			bufferedReader = new BufferedReader(new InputStreamReader(pro.getInputStream()));

			String buffer = "";
			while ((buffer = bufferedReader.readLine()) != null) {
				System.out.println(buffer);
				chromeIpAddress = buffer;
			}
			bufferedReader.close();
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
		return chromeIpAddress;
	}

	/**
	 * Same steps as getChromeIPAddress, for the arc.net.ipv4.host_gateway property.
	 */
	private static String getChromegateway() {
		String[] command = {"/system/bin/getprop", "arc.net.ipv4.host_gateway"};
		ProcessBuilder pb = new ProcessBuilder(command);
		Process pro = null;

		try {
			pro = pb.start();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String chromegateway = "";

		if (pro == null)
			return chromegateway;

		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(pro.getInputStream()));

			String buffer = "";
			while ((buffer = bufferedReader.readLine()) != null) {
				System.out.println(buffer);
				chromegateway = buffer;
			}
			bufferedReader.close();
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
		return chromegateway;
	}


	/**
	 * 渡されたIPアドレスがグローバルアドレスかどうかを判定
	 *
	 * ＜判定基準＞
	 *   強引：１～９から始まる場合は、グローバルアドレスと判定。（RFC1918で定義されるクラスＡ：１０から始まるアドレスが除かれる）
	 *       １１～１２６から始まる場合は、グローバルアドレスと判定。（RFC1918で定義されるクラスＡ：１０から始まるアドレスが除かれる、１２７から始まるアドレスはそもそも通信できない）
	 *       １２８～１７１から始まる場合は、グローバルアドレスと判定。（RFC1918で定義されるクラスＢ：１７２．１６から始まるアドレスが除かれる）
	 *       １７２．０～１７２．１５から始まる場合は、グローバルアドレスと判定。
	 *       １７２．３２～１７２．２５５から始まる場合は、グローバルアドレスと判定。
	 *       １７３～１９１から始まる場合は、グローバルアドレスと判定。（RFC1918で定義されるクラスＢ：１７２．１６から始まるアドレスが除かれる）
	 *       １９２．０～１９２．１６７から始まる場合は、グローバルアドレスと判定。
	 *       １９２．１６９～１９２．２５５から始まる場合は、グローバルアドレスと判定。
	 *       １９３～２２３から始まる場合は、グローバルアドレスと判定。（２２４はマルチキャストアドレスであるため除く、１９２．１６８．０．０は
	 *       NatのプライベートNwであるため除く）
	 *
	 * @param ipAddress
	 * @return 判定結果 true:グローバルアドレスと判定　false:グローバルアドレスではない（プライベートアドレス）
	 */
	public static boolean isGlobalIpAddress(String ipAddress) {
		int[] numTbl = null;
		String[] wkIpAddr = ipAddress.split("\\.",0);

		// Fewer than four parts gives false. Parts beyond the fourth are parsed but not checked,
		// and a non-numeric part makes Integer.parseInt throw NumberFormatException.
		if(wkIpAddr.length < 4) {
			return false;
		}

		// String配列を数値配列に変換
		numTbl = new int[wkIpAddr.length];
		for(int cnt = 0; cnt < wkIpAddr.length ; cnt++) {
			numTbl[cnt] = Integer.parseInt(wkIpAddr[cnt]);
		}

		// 判定結果調査
		// 下記判定基準にて合致した時点でグローバルアドレスと判定（戻り値：true）
		if((1 <= numTbl[0]) && (numTbl[0] <= 9)) {
			return true;
		}
		if((11 <= numTbl[0]) && (numTbl[0] <= 126)) {
			return true;
		}
		if((128 <= numTbl[0]) && (numTbl[0] <= 171)) {
			return true;
		}
		if( 172 == numTbl[0]) {
			if(((numTbl[1] >= 0) && (numTbl[1] <= 15)) || ((32 <= numTbl[1]) && (numTbl[1] <= 255))){
				return true;
			}
		}
		if((173 <= numTbl[0]) && (numTbl[0] <= 191)) {
			return true;
		}
		if( 192 == numTbl[0]) {
			if( ((numTbl[1] >= 0) && (numTbl[1] <= 167)) || ((169 <= numTbl[1]) && (numTbl[1] <= 255))){
				return true;
			}
		}
		if((193 <= numTbl[0]) && (numTbl[0] <= 223)) {
			return true;
		}
		return false; // 関係ないアドレスが入力された場合
	}

	/**
	 * Packs the bytes low byte first, the same layout WifiInfo.getIpAddress uses, so the two ints
	 * can be compared with ==.
	 */
	private static int inetAddressToInt(Inet4Address inet)
	{
		byte[] addr = inet.getAddress();
		int i = (addr[3] & 0xff) << 24 | (addr[2] & 0xff) << 16 |
				(addr[1] & 0xff) << 8 | (addr[0] & 0xff);
		return i;
	}

	/**
	 * Reverses the four bytes and reads them with ByteReader.readInt at offset 0. addr must hold
	 * at least four bytes.
	 */
	private static long inetAddressToAcpLong(byte[] addr)
	{
		byte[] buf = new byte[4];
		buf[0] = addr[3];
		buf[1] = addr[2];
		buf[2] = addr[1];
		buf[3] = addr[0];
		long l = ByteReader.readInt(buf, 0);
		return l;
	}

	private static long inetAddressToAcpLong(Inet4Address inet)
	{
		return inetAddressToAcpLong(inet.getAddress());
	}

	/**
	 * Returns true when the Wi-Fi interface's masked address differs from the NAS network, and
	 * also when the Wi-Fi service or the interface list cannot be obtained. Returns false when no
	 * interface address equals the Wi-Fi IP, or every match agrees.
	 */
	public static boolean isDifferentNetwork(Context context, NasSettings nas)
	{
		// The NAS network address, taken from its stored address and mask bits.
		long nasIp = nas.ipAddressBits & nas.subnetMaskBits;

		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(wm == null) {
			return true;
		}

		WifiInfo conInfoMap = wm.getConnectionInfo();
		int wifiIp = conInfoMap.getIpAddress();

		try {
			for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements(); )
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isLoopback()) {
					continue;    // ローカルホストアドレスはスキップ
				}

				for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
					try {
						// IPv6 addresses fail this cast and are skipped by the ClassCastException
						// handler below.
						Inet4Address inet = (Inet4Address) interfaceAddress.getAddress();
						if(inetAddressToInt(inet) == wifiIp) {
							long inetIp = inetAddressToAcpLong(inet);
							byte[] subnetBytes = new byte[4];
							short subnetPrefixLength = interfaceAddress.getNetworkPrefixLength();

							// Builds the mask eight bits per byte. For /20, bytes 0 and 1 get 0xff
							// (-1), byte 2 has 4 bits left and gets 0xf0 (-16), and byte 3 gets 0.
							for (int n = 0; n < 4; n++) {
								int len = subnetPrefixLength - (n * 8);
								if(len < 0) {
									len = 0;
								}
								switch(len) {
									case 0:
										subnetBytes[n] = 0;
										break;
									case 1:
										subnetBytes[n] = -128;
										break;
									case 2:
										subnetBytes[n] = -64;
										break;
									case 3:
										subnetBytes[n] = -32;
										break;
									case 4:
										subnetBytes[n] = -16;
										break;
									case 5:
										subnetBytes[n] = -8;
										break;
									case 6:
										subnetBytes[n] = -4;
										break;
									case 7:
										subnetBytes[n] = -2;
										break;
									default:
										subnetBytes[n] = -1;
										break;
								}
							}
							long wifiSubnet = inetAddressToAcpLong(subnetBytes);
							// The first matching interface whose masked address differs returns
							// true. A match that agrees lets the search continue.
							if((inetIp & wifiSubnet) != nasIp) {
								Log.d(TAG, "different Network "+ nas.hostName);
								return true;
							}
						}


					} catch (ClassCastException cce) {
						// IPv6のインターフェースは破棄
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
			// A failure listing interfaces counts as a different network.
			return true;
		}

		return false;
	}
}
