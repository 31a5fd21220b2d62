package app.nas.task;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

/**
 * 外部機稼働状態を調べるためのユーティリティークラス (old util/OutgoingAccessUtil)
 */
public final class PackageUtil {

	private static final String TAG = "OutgoingAccessUtil";

	/**
	 * 対象のアプリがインストールされているかチェックする
	 */
	public static boolean isInstalled(Context context, String packageName, String className) {
		Log.d(TAG, "isAppAvailable [" + packageName + "," + className + "]");

		PackageManager pm = context.getPackageManager();

		Intent i = new Intent();
		i.setClassName(packageName, className);

		// Only activities matching MATCH_DEFAULT_ONLY count, so an installed package without that
		// exact component returns false.
		List<ResolveInfo> info = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);

		return info.size() > 0;
	}

	/**
	 * 対象のアプリ内にあるVersionを確認する; -1 when the package is not installed (className is
	 * only logged).
	 */
	public static long getVersionCode(Context context, String packageName, String className) {
		Log.d(TAG, "checkAppVersion [" + packageName + "," + className + "]");
		PackageManager pm = context.getPackageManager();

		long nVersion = -1;
		try {
			PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			nVersion = pi.versionCode;
			Log.d(TAG, "Version is " + nVersion);
		} catch (NameNotFoundException e) {
			Log.e(TAG, e.toString());
		}
		return nVersion;
	}

	/**
	 * Wi-Fi状態に関する調査を行う: true when Wi-Fi is on.
	 */
	public static boolean isWifiConnected(Context context) {
		WifiManager connManger = (WifiManager) context.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		return connManger.isWifiEnabled();
	}
}
