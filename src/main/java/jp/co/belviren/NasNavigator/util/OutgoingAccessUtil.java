package jp.co.belviren.NasNavigator.util;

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
 * 外部機稼働状態を調べるためのユーティリティークラス
 *
 */
public class OutgoingAccessUtil {

	private static final String TAG = "OutgoingAccessUtil";

	/**
	 * 対象のアプリがインストールされているかチェックする
	 * @param context アプリケーションコンテキスト
	 * @param packageName パッケージ名
	 * @param className クラス名
	 * @return インストールされていればtrue
	 */
	public static boolean isAppAvailable(Context context, String packageName, String className){
		Log.d(TAG,"isAppAvailable [" + packageName + "," + className + "]");
		
		PackageManager pm = context.getPackageManager();
		
		Intent	i = new Intent();
		i.setClassName(packageName, className);
	
		// Only activities matching MATCH_DEFAULT_ONLY count, so an installed package without that
		// exact component returns false.
		List<ResolveInfo> info = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		
		if(info.size() > 0){
			return true;
		}
		return false;
		
	}
	
	/**
	 * 対象のアプリ内にあるVersionを確認する
	 * @param context アプリケーションコンテキスト
	 * @param packageName パッケージ名
	 * @param className クラス名
	 * @return バージョン
	 */
	public static int checkAppVersion(Context context, String packageName, String className){
		Log.d(TAG,"checkAppVersion [" + packageName + "," + className + "]");
		PackageManager pm = context.getPackageManager();
				
		PackageInfo pi;
		// -1 is returned when the package is not installed; className is only logged.
		int nVersion = -1;
		try {
			pi = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			nVersion = pi.versionCode;
			Log.d(TAG, "Version is " +String.valueOf(nVersion));
		} catch (NameNotFoundException e) {
						Log.e(TAG,e.toString());
		}
		return nVersion;
	}
	
	/**
	 * Wi-Fi状態に関する調査を行う
	 * @param context
	 *            アプリケーションコンテキスト
	 * @return  true : Enable状態 , false :Disable状態
	 */
	public static boolean isWifiEnable(Context context) {
		// 呼び出し元(Activity)からService取得
		WifiManager connManger = (WifiManager) context.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		return connManger.isWifiEnabled();
	}

	/**
	 * Wi-Fi状態の設定を切り替える
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param mode
	 *            true : Wi-FiをONに切り替え / falseはWi-FiをOFFに切り替え
	 * @return true : Enable状態 / false :Disable状態
	 */
	public static boolean isWifiChange(Context context,boolean mode) {
		// 呼び出し元(Activity)からService取得
		WifiManager connManger = (WifiManager) context.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
	    if (mode)
	    {
	    	connManger.setWifiEnabled(true);
	    }
	    else
	    {
	    	connManger.setWifiEnabled(false);
	    }
		
		// Returns the state right after the request, which may not yet reflect the requested
		// change.
		return connManger.isWifiEnabled();
	}

}
