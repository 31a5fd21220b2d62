/*
 * Defines the contract the setting activity uses for the NAS check that runs before the wizard.
 * asyncStart runs the check in the background, the outcome arrives as a RETURN_ code through
 * OnReturnedListener, and the getters expose what the check collected.
 */
package jp.co.belviren.NasNavigator;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;

public abstract class SettingNaviInitialize {
	
	public static final int RETURN_ERROR = 0;
	public static final int RETURN_GOTO_SETTINGNAVI = 1;
	public static final int RETURN_OPEN_WEBSETTING = 2;
	public static final int RETURN_OPEN_WEBACCESS = 3;
	public static final int RETURN_CANCEL = -1;
	
	public interface OnReturnedListener {
		public void onReturned(int returnId);
	}
	
	/**
	 * Handler() binds to the Looper of the constructing thread, so instances must be built on a
	 * thread that has one, such as the main thread.
	 */
	protected Handler mHandler = new Handler();
	
	/**
	 * Set by subclasses while a check is in progress; cancel and asyncStart read it.
	 */
	boolean mIsNaviSetting = false;
	// CALLBACK
	OnReturnedListener mOnReturnedListener = null;
    public abstract boolean cancel();
	public abstract boolean asyncStart(final Activity activity, final NasInfo nas);
	public abstract void setOnReturnedListener(OnReturnedListener listener);
    public abstract int getUpnpUsable();
    public abstract String getAccountName();
    public abstract boolean getIsNasInitialized();
    public abstract ArrayList<String> getUserList();
    public abstract ArrayList<String> getShareList();
}
