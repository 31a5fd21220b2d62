/*
 * Hands a NAS login profile to a separate web access app named in resources. The public
 * OpenWebAccess overloads fill in a port, taken from a resource string by default, and a
 * NasPreference. The private chain then checks three things: that the app is installed, that it is
 * new enough, and, on Android 6.0 and later, that storage permission is granted. It then calls
 * openWebAccessApplication, which writes the profile to a file under external storage and starts
 * the app's activity with extras asking it to import that file with overwrite priority.
 * showGooglePlayDialog and gotoGooglePlay cover a missing or outdated app, and openNasFolder
 * builds a browser URL for the NAS.
 */
package jp.co.belviren.NasNavigator;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import jp.co.belviren.NasNavigator.Preference.NasPreferenceAccessor;
import jp.co.belviren.NasNavigator.Preference.NasPreferenceAccessor.NasPreference;
import jp.co.belviren.NasNavigator.util.OutgoingAccessUtil;

public abstract class WebAccessExport {

private static String TAG = "WebAccessExport";
	
	/**
	 * Keys for the intent extras the launched activity receives.
	 */
	static final String IMPORT_BACKUP_PRIORITY = "IMPORT_BACKUP_PRIORITY";
	static final String IMPORT_BACKUP_WHEN_NAS_ADD = "IMPORT_BACKUP_WHEN_NAS_ADD";
	
	// インポートバックアップ優先度
	static final int BACKUP_PRIORITY_NONE = 0;
	/**
	 * Values for IMPORT_BACKUP_PRIORITY; only BACKUP_PRIORITY_OVERWRITE is sent in this class.
	 */
	static final int BACKUP_PRIORITY_DISABLE = 1;
	static final int BACKUP_PRIORITY_ENABLE = 2;
	static final int BACKUP_PRIORITY_OVERWRITE= 3;
	
	public static boolean OpenWebAccess
			(Context context, 
			String name, 
			String nasName, 
			int icon, 
			String iconName, 
			String dnsName, 
			String user, 
			String pass) throws PermissionException {
		// The cast picks the NasPreference overload. A null pref there means a fresh NasPreference
		// is created and the resource default port is used.
		return OpenWebAccess(context, name, nasName, icon, iconName, dnsName, user, pass, (NasPreference) null);
	}
	public static boolean OpenWebAccess
			(Context context, 
			String name, 
			String nasName, 
			int icon, 
			String iconName, 
			String dnsName, 
			String user, 
			String pass,
			int portNum) throws PermissionException {
		// The port is passed on as a decimal string with a null pref, so a fresh NasPreference is
		// created.
		return OpenWebAccess(context, name, nasName, icon, iconName, dnsName, user, pass, null, Integer.toString(portNum));
	}
	public static boolean OpenWebAccess
			(Context context, 
			String name, 
			String nasName, 
			int icon, 
			String iconName, 
			String dnsName, 
			String user, 
			String pass,
			NasPreference pref) throws PermissionException {
		// Default port comes from the preference_useDNS_port_number string resource.
		return OpenWebAccess(
				context,
				name, nasName, icon, iconName, dnsName, user, pass, 
				pref, 
				context.getString(R.string.preference_useDNS_port_number));
	}
	
	private static boolean OpenWebAccess
			(Context context, 
			String mName, 
			String mNasName, 
			int mIcon, 
			String mIconName, 
			String mDnsName, 
			String mUser, 
			String mPass,
			NasPreference pref,
			String portNum) throws PermissionException {
		
		// A caller-supplied pref is changed in place: the assignments below overwrite its fields,
		// and later steps also alter mDnsName and its flags.
		if(pref == null)
			pref = new NasPreference(context);
		
		pref.mName = mName;
		pref.mNasName = mNasName;
		pref.mIcon = mIcon;
		pref.mIconName= mIconName;
		pref.mDnsName = mDnsName;
		pref.mUser = mUser;
		pref.mPass = mPass;
		
		return OpenWebAccess(context, pref, portNum);
	}
	
	private static boolean OpenWebAccess
			(Context context, 
			NasPreference pref,
			String portNum) throws PermissionException {
		
		Resources res = context.getResources();
		
		Log.d(TAG , "open webAccess");
		
		boolean use = false;
		
		String DDNS_PACKAGE_NAME = res.getString(R.string.webaccess_packeage);
		String DDNS_ACTIVITY_NAME = res.getString(R.string.webaccess_activity);
	
		// Normalized so the length checks here and in openWebAccessApplication never see null.
		if(pref.mDnsName == null){
			pref.mDnsName = "";
		}
		boolean isDDNSInstalled	= false;
		int apiVer = 0;
		
		isDDNSInstalled = OutgoingAccessUtil.isAppAvailable(context, DDNS_PACKAGE_NAME, DDNS_ACTIVITY_NAME);
		apiVer = OutgoingAccessUtil.checkAppVersion(context, DDNS_PACKAGE_NAME, DDNS_ACTIVITY_NAME);
		
		if(isDDNSInstalled){
			// An old app version is refused only when a DNS name is set; with an empty name, any
			// installed version is used.
			if(apiVer < res.getInteger(R.integer.webaxs_useDNS_versioncode) && pref.mDnsName.length() != 0){
				Log.d(TAG , "unused version webaccess! : " + DDNS_PACKAGE_NAME + " [act] " + DDNS_ACTIVITY_NAME);
				return false;
			}else{
				// 6.0未満
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
					use = openWebAccessApplication(context, pref, portNum);
				}
				// 6.0以上
				else{
					// 外部ストレージのパーミッションチェック
					if(context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
						use = openWebAccessApplication(context, pref, portNum);
					}else{
						String[] mPermissionString = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
						throw new PermissionException(mPermissionString);
					}
				}
			}
		}else{
			Log.d(TAG , "not found webaccess! : " + DDNS_PACKAGE_NAME + " [act] " + DDNS_ACTIVITY_NAME);
		}

		// Stays false when the app is not installed.
		return use;
	}
	
	/**	インポートバックアップ Web Access用
	 */
	private static boolean openWebAccessApplication(Context context, NasPreference pref, String portNum){
		
		Resources res = context.getResources();
		
		// 設定値を定義する
		boolean use = false;
		String DDNS_PACKAGE_NAME = res.getString(R.string.webaccess_packeage);
		String DDNS_CLASS_NAME = res.getString(R.string.webaccess_activity);
		
		if(pref == null) {
			Log.e(TAG, "pref == null");
			return false;
		}
		
		if(pref.mDnsName == null)
			pref.mDnsName = "";
		
		// WebAccessの指定ポートを付加する
		if(pref.mDnsName.length() != 0){
			pref.mDnsName += ":" + portNum;
		}
		
		String useDNS = pref.mDnsName;
		
		// All three flags are forced true in the exported profile, whatever the incoming pref
		// held.
		pref.mLoginFlg = true;
		pref.mPassFlg = true;
		pref.mAutoFlg = true;
		
		// With a DNS name, the profile name becomes the resource placeholder, mNasName is cleared
		// and mDnsCheck is set.
		if(useDNS.length() != 0){
			pref.mName = res.getString(R.string.preference_useDNS_nas_name);
			pref.mNasName = "";
			pref.mDnsCheck = true;
		}
		
		try {
			// resultPath is resultTextPath plus export_path_dir. mkdir creates only one level and
			// fails if the parent is missing, so the parent directory has to be created first.
			String resultPath = Environment.getExternalStorageDirectory().getPath() + 
					res.getString(R.string.export_path_parent) + 
					res.getString(R.string.export_path_dir);
			String resultTextPath = Environment.getExternalStorageDirectory().getPath() + 
					res.getString(R.string.export_path_parent);
			
			File resultDir = new File(resultPath);
			File resultTextDir = new File(resultTextPath);
			if(!resultTextDir.exists()){
				if(!resultTextDir.mkdir()){
					Log.e(TAG, "Can not mkdir : " + resultTextDir.getPath());
					// On failure an OK-only dialog is shown on the given context and false is
					// returned before any file is written.
					AlertDialog.Builder ad = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
					ad.setTitle(res.getString(R.string.text_export_dialog_title));
					ad.setMessage(res.getString(R.string.text_export_dialog_mkfile));
					ad.setPositiveButton(res.getString(R.string.text_ok), null);
					ad.create().show();
					
					return false;
				}
			}
			if(!resultDir.exists()){
				if(!resultDir.mkdir()){
					Log.e(TAG, "Can not mkdir : " + resultDir.getPath());
					AlertDialog.Builder ad = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
					ad.setTitle(res.getString(R.string.text_export_dialog_title));
					ad.setMessage(res.getString(R.string.text_export_dialog_mkfile));
					ad.setPositiveButton(res.getString(R.string.text_ok), null);
					ad.create().show();
					
					return false;
				}
			}
			
			// prefファイルを出力
			String prefName = resultPath + res.getString(R.string.export_file);
			// The file is written before launching, so if startActivity throws
			// ActivityNotFoundException the file stays and false is returned.
			NasPreferenceAccessor.outputPrefFile(prefName, pref);
			
			Intent exIntent = new Intent(Intent.ACTION_MAIN);
			// FLAG_ACTIVITY_NEW_TASK lets the launch work from a context that is not an Activity.
			exIntent.setClassName(DDNS_PACKAGE_NAME, DDNS_CLASS_NAME);
			
			// 新規タスクとしてアクティビティを起動する
			exIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			exIntent.putExtra(IMPORT_BACKUP_PRIORITY, BACKUP_PRIORITY_OVERWRITE);
			exIntent.putExtra(IMPORT_BACKUP_WHEN_NAS_ADD, true);
			
			context.startActivity(exIntent);

			use = true;
			return use;
		} catch (ActivityNotFoundException e) {
			return use;
		}
	}
	
	public static void showGooglePlayDialog(
			Context context, 
			DialogInterface.OnClickListener setPositiveButton,
			DialogInterface.OnClickListener setNegativeButton,
			DialogInterface.OnCancelListener setCancelListener)
	{
		String title = context.getString(R.string.text_export_dialog_title);
		String message = context.getString(R.string.text_export_dialog_webaxs);

		final String DDNS_PACKAGE_NAME = context.getString(R.string.webaccess_packeage);
		final String DDNS_ACTIVITY_NAME = context.getString(R.string.webaccess_activity);
		// If the app is installed, the dialog can only be about its version, so the title and
		// message switch to the version text; otherwise the install text stays. The caller's
		// listeners decide what each button does.
		if(OutgoingAccessUtil.isAppAvailable(context, DDNS_PACKAGE_NAME, DDNS_ACTIVITY_NAME)){
			title = context.getString(R.string.text_version_dialog_title);
			message = context.getString(R.string.text_version_dialog_webaxs);
		}
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton(context.getString(R.string.text_ok), setPositiveButton);
		dialog.setNegativeButton(context.getString(R.string.text_cancel), setNegativeButton);
		dialog.setOnCancelListener(setCancelListener);

		// ダイアログ表示
		dialog.create();
		dialog.show();
	}
	
	public static void gotoGooglePlay(Context context) {
		Log.d(TAG , "go to GooglePlay");

		// The variable holds the store URL string from resources. ACTION_VIEW opens it, and
		// startActivity throws ActivityNotFoundException if no app handles it.
		String packageName = context.getResources().getString(R.string.android_market_url);

		Uri uri = Uri.parse(packageName);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
	}
	
	private static void openNasFolder(Context context, NasPreference pref, String portNum) {
		
		if(pref.mDnsName== null)
			pref.mDnsName= "";
		
		Uri uri;
		String url;
		// With a DNS name, the URL comes from the webset_url format with "name:port" substituted;
		// otherwise the NAS name is appended to a base URL resource. Unlike
		// openWebAccessApplication, the port goes into a local string, so pref.mDnsName is
		// unchanged apart from null becoming "".
		if (pref.mDnsName.length() != 0){
			String DDNS = pref.mDnsName + ":" + portNum;	// WebAccessの指定ポートを付加する
			String format = context.getString(R.string.webset_url);
			url = String.format(format, DDNS);
		}else{
			url = context.getString(R.string.buffalonas_com_url) +
				pref.mNasName;
		}
		uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
		Log.d(TAG, "go to " + url);
    }
}
