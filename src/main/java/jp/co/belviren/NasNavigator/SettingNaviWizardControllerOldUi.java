/*
 * Drives the older step-by-step setup screen for a NAS: one ViewFlipper page each for "not used",
 * password entry, name entry, failure report and completion, with help icons that open web pages.
 * The constructor and then init must run before anything else, since init looks up the views,
 * builds the per-page button handlers, sets input filters and loads the error tables. Submitting
 * the name page stores the account, password and name in fields and starts a background task. Its
 * result callbacks are posted through the handler to show either the finish page or the failure
 * page, and the finish page writes the account and password to a per-device preference file if
 * that file already exists.
 */
package jp.co.belviren.NasNavigator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.belviren.NasNavigator.Preference.NasPreferenceAccessor;
import jp.co.belviren.NasNavigator.Preference.PreferencesAccessor;
import jp.co.belviren.NasNavigator.util.SettingNaviWizardOldUiTask;
import jp.co.belviren.NasNavigator.util.TaskProcessView;

/**
 * One instance drives one wizard screen; mIsBaffaloSetting is the only state guarding concurrent
 * work, and it is changed only in asyncBaffaloSettingTaskRun and the task's finish and cancel
 * callbacks.
 */
public class SettingNaviWizardControllerOldUi {
	
	public static String TAG = "NASNavigatorA[SettingNaviViewController]";
	private Activity mActivity = null;
	private ViewFlipper mViewFlipper = null;
	private Context mContext = null;
	private String mDefaultTitle;
	private NasInfo mNasInfo = null;
	private FrameLayout mFrameLayout = null;
	
	/**
	 * Set together when the name page is submitted; the background task is built from them, and
	 * saveToLocalWebAccessFile writes them out through getInputUser and getInputPass.
	 */
	private String mUseAccount = null;
	private String mUsePassword = null;
	
	/**
	 * These are ViewFlipper child indices, so they must match the order of the flipper's children
	 * in the layout; showNext and showPrevious rely on the name page sitting right after the
	 * password page and the fail page right after the name page.
	 */
	private static final int viewchild_upnp_not_use = 0;
	private static final int viewchild_password_set = 1;
	private static final int viewchild_buffaloname_set = 2;
	private static final int viewchild_set_fail = 3;
	private static final int viewchild_set_finish = 4;
	
	/**
	 * Parallel lists loaded from two string arrays: the message for the error code at index i is
	 * the entry at index i of mErrorMessageList, so both arrays must stay the same length and
	 * order.
	 */
	private List<String> mErrorCodeList = null;
	private List<String> mErrorMessageList = null;

	/**
	 * Keyed by the flipper child index (1 = password page, 2 = name page), so openAboutDialog can
	 * be called with the displayed child and shows nothing for pages with no entry.
	 */
	private Hashtable<Integer, Pair<String,String>> mAboutMessage = new Hashtable<Integer, Pair<String,String>>();
	
	private SettingPassword mSettingPassword = null;
	private SettingBuffaloName mSettingBuffaloName = null;
	private SettingFinish mSettingFinish = null;
	private SettingFailFinish mSettingFailFinish = null;
	
	private ImageView mHelpPassImage = null;
	private ImageView mHelpBuffaloNameImage = null;
	private ImageView mHelpFailImage = null;
	private ImageView mHelpFinishImage = null;
	private ImageView mHelpUpnpImage = null;
	
	private Handler mHandler = null;
	/**
	 * True from the moment asyncBaffaloSettingTaskRun accepts a run until the task reports finish
	 * or cancel; while true, back presses are swallowed and new runs are refused.
	 */
	private boolean mIsBaffaloSetting = false;
	private SettingNaviWizardOldUiTask mAsyncBaffaloSettingTask = null;
	private String mSettingBaffaloName = null;

	
	/**
	 * The activity must also implement View.OnClickListener, because the page handler classes cast
	 * it to that type for the stop, finish, open and end buttons; otherwise init fails with a
	 * ClassCastException.
	 */
	public SettingNaviWizardControllerOldUi(Activity activity,FrameLayout progressLayout) {
		this.mActivity = activity;
		this.mContext = activity;
		this.mFrameLayout = progressLayout;
	}
	
	/**
	 * Must run after the activity's layout is set, since every view is found by id here;
	 * isSetPassword chooses the first page shown, and defaultNewBaffaloName pre-fills the name
	 * field.
	 */
	public void init(NasInfo nasInfo, Handler handler, boolean isSetPassword , String defaultNewBaffaloName) {
		
		this.mNasInfo = nasInfo;
		this.mHandler = handler;
		
		mViewFlipper = (ViewFlipper)mActivity.findViewById(R.id.setting_viewsflipper);
		
		mSettingPassword = new SettingPassword();
		mSettingBuffaloName = new SettingBuffaloName();
		mSettingFinish = new SettingFinish();
		mSettingFailFinish = new SettingFailFinish();
		
		mHelpPassImage = (ImageView)mActivity.findViewById(R.id.image_setting_password_help);
		mHelpPassImage.setOnClickListener(new clickImageListener());
		mHelpBuffaloNameImage = (ImageView)mActivity.findViewById(R.id.image_setting_buffaloname_help);
		mHelpBuffaloNameImage.setOnClickListener(new clickImageListener());
		mHelpFailImage = (ImageView)mActivity.findViewById(R.id.image_setting_fail_help);
		mHelpFailImage.setOnClickListener(new clickImageListener());
		mHelpFinishImage = (ImageView)mActivity.findViewById(R.id.image_setting_finish_help);
		mHelpFinishImage.setOnClickListener(new clickImageListener());
		mHelpUpnpImage = (ImageView)mActivity.findViewById(R.id.image_setting_upnp_help);
		mHelpUpnpImage.setOnClickListener(new clickImageListener());
		
		mAboutMessage.put(1, new Pair<String,String>(
				mContext.getResources().getString(R.string.text_setting_password_title),
				mContext.getResources().getString(R.string.text_setting_password_about)));
		mAboutMessage.put(2, new Pair<String,String>(
				mContext.getResources().getString(R.string.text_setting_buffaloname_title),
				mContext.getResources().getString(R.string.text_setting_buffaloname_about)));
		
		// Only the password path captures mDefaultTitle, which showNextView and showPreviousView
		// later use as the format string for the step header.
		if (isSetPassword) {
			mViewFlipper.setDisplayedChild(viewchild_password_set);
			TextView headerText = (TextView)mActivity.findViewById(R.id.text_setting_header);
			// The header's layout text is kept as a format string and filled with the page index,
			// so on the password page the step number shown is 1 and on the name page it is 2.
			mDefaultTitle = (String)headerText.getText();
			headerText.setText(String.format(mDefaultTitle,viewchild_password_set));
			openAboutDialog(1);
		
		} else {
			mViewFlipper.setDisplayedChild(viewchild_upnp_not_use);
			TextView headerText = (TextView)mActivity.findViewById(R.id.text_setting_header);
			headerText.setText(mActivity.getResources().getString(R.string.text_setting_upnp_title));
		}
		
		// バッファロー名入力の初期値を、引数で渡されたdefaultNewBaffaloNameの値に設定
		EditText naviBuffaloNameText = (EditText)mActivity.findViewById(R.id.edittext_setting_buffaloname);
		
		naviBuffaloNameText.setText(defaultNewBaffaloName);
		
		// Cleans each insertion rather than rejecting it: typing or pasting "my nas!" inserts
		// "mynas", because every character outside letters, digits, underscore and hyphen is
		// removed.
		InputFilter bfpFilter = new InputFilter(){
			
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				String SpcToHyphen = source.toString();
				String match = "^[0-9a-zA-Z_\\-]*$";
				
				// バッファロー名を入力したとき半角英数字以外が含まれているかの判定
				if (SpcToHyphen.matches(match)) {
					
					return source;
				}
				
				// 入力された文字の半角英数字以外の文字を削除
				SpcToHyphen = source.toString().replaceAll("[^0-9a-zA-Z_\\-]", "");
				
				return SpcToHyphen;
			}
			
		};
		naviBuffaloNameText.setFilters(new InputFilter[]{bfpFilter});
		
		// パスワード入力は許可されない文字を含む入力をすべて破棄する
		InputFilter pwFilter = new InputFilter(){
			
			// Unlike the name filter, any disallowed character discards the whole insertion:
			// pasting "ab c" inserts nothing, while "abc" is accepted unchanged.
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				String match = "^[0-9a-zA-Z_\\-]*$";				
				
				if (source.toString().matches(match)){
					
					return source;
				}
				
				return "";
			}
			
		};
		
		((EditText)mActivity.findViewById(R.id.edittext_setting_password1)).setFilters(new InputFilter[]{pwFilter});
		((EditText)mActivity.findViewById(R.id.edittext_setting_password2)).setFilters(new InputFilter[]{pwFilter});
		
		// エラーコードリストの初期化
		mErrorCodeList =
			Arrays.asList(mActivity.getResources().getStringArray(R.array.http_emes));
		// Loaded here once so showFailView can map a returned error code to its text by index.
		mErrorMessageList = 
			Arrays.asList(mActivity.getResources().getStringArray(R.array.http_emes_text));
	}

	/*
	* NASリストを表示する
	*/
	public void showNasList() {
		// Result code 111 tells the calling activity to return to the NAS list; this controller
		// then ends the activity.
		mActivity.setResult(111);
		mActivity.finish();
	}

	/*
	* バッファロー名を取得する
	*/
	public String getInputBuffaloName() {
		EditText naviBuffaloNameText = (EditText)mActivity.findViewById(R.id.edittext_setting_buffaloname);
		String str = naviBuffaloNameText.getText().toString();
		return str;
	}
	
	/*
	* アイコン番号を取得する
	*/
	public int getIconNumber() {
		return mNasInfo.icon;
	}

	/*
	* アイコン名を取得する
	*/
	public String getIconName() {
		return mNasInfo.iconname;
	}

	/*
	* MACアドレス取得する
	*/
	public String getMacAddress() {
		return mNasInfo.mac_address;
	}

	/**
	 * Returns true when the back key is consumed here and false to let the activity handle it; the
	 * first two pages fall through, the result pages close to the list, and the name page steps
	 * back to the password page.
	 */
	public boolean onBackKeyDown() {
		
		/* 「戻るキー」を無視する */
		if (mIsBaffaloSetting) {
			
			Log.d(TAG, "async task running");
			
			return true;
		}
		
		int view = mViewFlipper.getDisplayedChild();
		
		// Any page index not listed here, in practice the name page, reaches the final branch and
		// steps back one page.
		if (view == viewchild_password_set || view == viewchild_upnp_not_use) {
			return false;
		} else if (view == viewchild_set_fail ||  view == viewchild_set_finish) {
			showNasList();
			return true;
		} else {
			showPreviousView();
			return true;
		}
	}
	
	/**
	 * type and NaviSettingError are used only when the next page is the fail page (type 1 name, 2
	 * shared folder, 3 password); the password page calls this with 0 and an empty string to move
	 * to the name page.
	 */
	private void showNextView(int type,String NaviSettingError) {
		
		Log.d(TAG , "show next view");
		
		mViewFlipper.showNext();
		
		int view = mViewFlipper.getDisplayedChild();		
		
		if(view == viewchild_set_finish) {
			showFinishView();
		} else if (view == viewchild_set_fail) {
			showFailView(type , NaviSettingError);
		}else {
			
			TextView headerText = (TextView)mActivity.findViewById(R.id.text_setting_header);
			// For an ordinary step, the header shows the new page index and that page's
			// explanatory dialog opens, if mAboutMessage has one for it.
			headerText.setText(String.format(mDefaultTitle,mViewFlipper.getDisplayedChild()));
			openAboutDialog(mViewFlipper.getDisplayedChild());
		}
	}

	private void showPreviousView() {
		
		Log.d(TAG, "show previous view");
		
		mViewFlipper.showPrevious();
		TextView headerText = (TextView)mActivity.findViewById(R.id.text_setting_header);
		headerText.setText(String.format(mDefaultTitle,mViewFlipper.getDisplayedChild()));
	}
	
	/**
	 * Called after showNext lands on the finish page and, directly from the success callback,
	 * while the name page is still showing; setting the child explicitly covers that second case.
	 */
	private void showFinishView() {
		
		TextView headerText = (TextView)mActivity.findViewById(R.id.text_setting_header);
		headerText.setText(mActivity.getResources().getString(R.string.title_finish));

		EditText naviBuffaloNameText = (EditText)mActivity.findViewById(R.id.edittext_setting_buffaloname);
		String str = naviBuffaloNameText.getText().toString();
		TextView buffText = (TextView) mActivity.findViewById(R.id.text_setting_buffaloname);
		buffText.setText(str);
		
		Log.d(TAG , "buff name : " +str);
		
		// After the page is shown, the used account and password are saved, so the saved pair
		// matches the one just sent to the device.
		mViewFlipper.setDisplayedChild(viewchild_set_finish);
		
		saveToLocalWebAccessFile();
	}
	
	/**
	 * NaviSettingError must not be null, because its length is read for every type and equals is
	 * called on it for type 1. The three status rows start as undefined and are set by type; for
	 * example, type 3 marks name and shared folder as succeeded and password as failed.
	 */
	private void showFailView(int type,String NaviSettingError) {
		
		TextView headerText = (TextView)mActivity.findViewById(R.id.text_setting_header);
		headerText.setText(mContext.getResources().getString(R.string.text_setting_fail_title));
		
		TextView aboutText = (TextView)mActivity.findViewById(R.id.text_setting_fail_about);
		boolean isFailBuffaloNameOnly = false;
		
		TextView passwordText = (TextView)mActivity.findViewById(R.id.text_setting_fail_password);
		passwordText.setText(mContext.getResources().getString(R.string.text_setting_fail_undef));
		TextView buffaloText = (TextView)mActivity.findViewById(R.id.text_setting_fail_buffaloname);
		buffaloText.setText(mContext.getResources().getString(R.string.text_setting_fail_undef));
		TextView sharedFolderText = (TextView)mActivity.findViewById(R.id.text_setting_fail_sharedfolder);
		sharedFolderText.setText(mContext.getResources().getString(R.string.text_setting_fail_undef));
		
		String defaultAboutMessage = mContext.getResources().getString(R.string.text_setting_fail); 
		
		switch (type) {
			case 1:
				buffaloText.setText(mContext.getResources().getString(R.string.text_setting_fail_fail));
				aboutText.setText(String.format(defaultAboutMessage ,mContext.getResources().getString(R.string.text_setting_fail_buffaloname)));
				
				// A name failure whose code matches this one error string is treated as fixable by
				// the user, so further down the wizard returns to the name page instead of staying
				// on the fail page.
				isFailBuffaloNameOnly = (NaviSettingError.equals(mContext.getResources().getString(R.string.http_emes_webaxs_err6)));
				Log.d(TAG,"buffalo name set error");
				break;
			case 2:
				buffaloText.setText(mContext.getResources().getString(R.string.text_setting_fail_success));
				sharedFolderText.setText(mContext.getResources().getString(R.string.text_setting_fail_fail));
				aboutText.setText(String.format(defaultAboutMessage ,mContext.getResources().getString(R.string.text_setting_fail_sharedfolder)));
				Log.d(TAG,"shared folder set error");
				break;
			case 3:
				buffaloText.setText(mContext.getResources().getString(R.string.text_setting_fail_success));
				sharedFolderText.setText(mContext.getResources().getString(R.string.text_setting_fail_success));
				passwordText.setText(mContext.getResources().getString(R.string.text_setting_fail_fail));
				aboutText.setText(String.format(defaultAboutMessage ,mContext.getResources().getString(R.string.text_setting_fail_password)));
				Log.d(TAG,"pass set error");
				break;
			default : 
				Log.d(TAG,"unknown error");
				break;
		}
		// エラーコード
		int idx = mErrorCodeList.indexOf(NaviSettingError);
		// An empty code means a connection error; a code found in mErrorCodeList uses the message
		// at the same index; any other code is formatted into the unknown-error text so the raw
		// code is still shown.
		String emessage = null;
		
		// 接続エラー
		if (NaviSettingError.length() == 0) {
			emessage
				= mContext.getResources().getString(R.string.http_emes_connect_err_text);
		
		// エラーコード取得	
		} else if (NaviSettingError.length() > 0 && idx != -1) {
			emessage = mErrorMessageList.get(idx);
		
		// 上記以外のエラー
		} else {
			emessage
				=  String.format(mContext.getResources().getString(R.string.http_emes_unknown_text),
								NaviSettingError);
		}
		
		TextView message = (TextView)mActivity.findViewById(R.id.text_setting_fail_message);
		message.setText(emessage);
		
		// When only the name was refused, the wizard switches back to the name page, which keeps
		// what the user typed, and asks for a new name; the fail page is left showing otherwise.
		if (isFailBuffaloNameOnly) {
			// 設定に失敗したとき、バッファロー名のアラートウィンドウを表示して、バッファロー名の再設定を促す。
			mViewFlipper.setDisplayedChild(viewchild_buffaloname_set);
			
			TextView headerText1 = (TextView)mActivity.findViewById(R.id.text_setting_header);
			headerText1.setText(mContext.getResources().getString(R.string.text_setting_buffaloname_title));
				
			AlertDialog.Builder ad = new AlertDialog.Builder(mActivity,AlertDialog.THEME_HOLO_DARK);
			ad.setTitle(mContext.getResources().getString(R.string.text_setnavi_alert_error));
			ad.setMessage(mContext.getResources().getString(R.string.text_setnavi_buffaloname_alert_rekey));
			ad.setPositiveButton(mContext.getResources().getString(R.string.text_ok), null);
			ad.create().show();
			
		} else {
			mViewFlipper.setDisplayedChild(viewchild_set_fail);
		}
	}
	
	/**
	 * Does nothing for numbers with no entry in mAboutMessage, so callers may pass any page index.
	 */
	private void openAboutDialog(int number) {
		if(mAboutMessage.containsKey(number)) {
			Pair<String, String> dialog = mAboutMessage.get(number);
			AlertDialog.Builder ad = new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_DARK);
			ad.setTitle(dialog.first);
			ad.setMessage(dialog.second);
			ad.setPositiveButton(mActivity.getResources().getString(R.string.text_ok), null);
			ad.create().show();
		}
	}
	
	/**
	 * Handles the password page; its next and skip buttons use this listener, while stop goes to
	 * the activity.
	 */
	private class SettingPassword implements View.OnClickListener {
		// Views
		Button mNextButton = null;
		Button mStopButton = null;
		Button mSkipButton = null;
		
		public SettingPassword() {
			mNextButton = (Button)mActivity.findViewById(R.id.button_setting_password_next);
			mNextButton.setOnClickListener(this);
			mStopButton = (Button)mActivity.findViewById(R.id.button_setting_password_stop);
			mStopButton.setOnClickListener((View.OnClickListener) mActivity);
			mSkipButton = (Button)mActivity.findViewById(R.id.button_setting_password_skip);
			mSkipButton.setOnClickListener(this);
		}
		
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.button_setting_password_next) {
				EditText password1Text = (EditText)mActivity.findViewById(R.id.edittext_setting_password1);
				EditText password2Text = (EditText)mActivity.findViewById(R.id.edittext_setting_password2);
				String password1 = password1Text.getText().toString();
				String password2 = password2Text.getText().toString();
	
				// Both fields must be filled and equal before moving on; an empty field is
				// reported first, even if the two entries also differ.
				if (password1.length() == 0 || password2.length() == 0) {
					alertDialog(mActivity.getResources().getString(R.string.text_setting_password_alert_blank));
					
				} else if (password1.equals(password2)){
					Log.d(TAG ,  "match");
					showNextView(0,"");
					
				} else {
					Log.d(TAG ,  "unmatch");
					alertDialog(mActivity.getResources().getString(R.string.text_setting_password_alert_unmatch));
				}
			} else if (v.getId() == R.id.button_setting_password_skip) {
				EditText password1Text = (EditText)mActivity.findViewById(R.id.edittext_setting_password1);
				EditText password2Text = (EditText)mActivity.findViewById(R.id.edittext_setting_password2);
				password1Text.setText("");
				password2Text.setText("");
				showNextView(0,"");
			}
		}
	}
	
	/**
	 * Handles the name page's next button; a valid name ends the wizard input and starts the
	 * background setting task.
	 */
	private class SettingBuffaloName implements View.OnClickListener {
		// Views
		Button mNextButton = null;
		Button mStopButton = null;
		
		public SettingBuffaloName() {
			mNextButton = (Button)mActivity.findViewById(R.id.button_setting_buffaloname_next);
			mNextButton.setOnClickListener(this);
			mStopButton = (Button)mActivity.findViewById(R.id.button_setting_buffaloname_stop);
			mStopButton.setOnClickListener((View.OnClickListener) mActivity);
		}
		
		@Override
		public void onClick(View v) {
			
			EditText buffaloname = (EditText)mActivity.findViewById(R.id.edittext_setting_buffaloname);
			String str = buffaloname.getText().toString();
			// The whole text must match the allowed characters and be 3 to 20 long: "ab" and a
			// 21-character name fail, "my-nas_01" passes. The character check repeats the input
			// filter as a final guard.
			Pattern p = Pattern.compile("[a-zA-Z0-9_\\-]+?");
			Matcher m = p.matcher(str);
			
			/* バッファロー名が空欄でないか */
			if (str.length() == 0) {
				alertDialog(mActivity.getResources().getString(R.string.text_setting_buffaloname_alert_blank));
				
			/* バッファロー名は3文字以上20文字以内の半角英数字で指定したものか */
			} else if (!m.matches() || str.length() < 3 || 20 < str.length()) {
				alertDialog(mActivity.getResources().getString(R.string.text_setting_buffaloname_alert_fail));
				
			} else {
				/* Navi設定を登録する */
				String password = ((EditText) mActivity.findViewById(R.id.edittext_setting_password1)).getText().toString();
				// パスワード未入力の場合は既存のパスワードを使用する
				if (password.length() == 0) {
					// The password fields are empty here when the password page was skipped, since
					// skip clears them, so the device's current password is sent instead.
					password = mNasInfo.password;
				}
				
				mUseAccount = mNasInfo.user;
				mUsePassword = password;
				mSettingBaffaloName = str;
				
				// If a run is already in progress this call starts nothing, and the click has no
				// visible effect beyond updating the stored values.
				asyncBaffaloSettingTaskStart();
			}
		}
	}
	
	private class SettingFinish {
		
		Button mFinishButton = null;
		Button mOpenButton = null;
		
		public SettingFinish() {
			
			mFinishButton =
				(Button)mActivity.findViewById(R.id.button_setting_finish_end);
			mFinishButton.setOnClickListener((View.OnClickListener) mActivity);
			mOpenButton =
				(Button)mActivity.findViewById(R.id.button_setting_finish_open);
			mOpenButton.setOnClickListener((View.OnClickListener) mActivity);
		}
		
	}

	private class SettingFailFinish {
		
		Button mEndButton = null;
		
		public SettingFailFinish() {
			
			mEndButton =
				(Button)mActivity.findViewById(R.id.button_setting_fail_end);
			mEndButton.setOnClickListener((View.OnClickListener) mActivity);
		}
		
	}
	
	/**
	 * Shared by all five help icons; it matches the clicked view's id against each icon and opens
	 * the matching help address from resources in a viewer chosen by the system.
	 */
	private class clickImageListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			
			if(v.getId() == mHelpPassImage.getId()){
				Log.d(TAG,"click help icon");
				Uri uri = Uri.parse(mContext.getResources().getString(R.string.help_setting_pass_url));
				Intent i = new Intent(Intent.ACTION_VIEW,uri);
				mActivity.startActivity(i);
				
			} else if (v.getId() == mHelpBuffaloNameImage.getId()){
				Log.d(TAG,"click help icon");
				Uri uri = Uri.parse(mContext.getResources().getString(R.string.help_setting_buffaloname_url));
				Intent i = new Intent(Intent.ACTION_VIEW,uri);
				mActivity.startActivity(i);
				
			} else if (v.getId() == mHelpFailImage.getId()) {
				Log.d(TAG,"click help icon");
				Uri uri = Uri.parse(mContext.getResources().getString(R.string.help_setting_fail_url));
				Intent i = new Intent(Intent.ACTION_VIEW,uri);
				mActivity.startActivity(i);
				
			} else if (v.getId() == mHelpFinishImage.getId()) {
				Log.d(TAG,"click help icon");
				Uri uri = Uri.parse(mContext.getResources().getString(R.string.help_setting_finish_url));
				Intent i = new Intent(Intent.ACTION_VIEW,uri);
				mActivity.startActivity(i);
				
			} else if (v.getId() == mHelpUpnpImage.getId()) {
				Log.d(TAG,"click help icon");
				Uri uri = Uri.parse(mContext.getResources().getString(R.string.help_setting_upnp_url));
				Intent i = new Intent(Intent.ACTION_VIEW,uri);
				mActivity.startActivity(i);
			}
		}
		
	}

	/**
	 * Generic warning box used for input errors; the OK button has no listener, so it only closes
	 * the dialog.
	 */
	private void alertDialog(String str) {
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_DARK);
		ad.setTitle(mContext.getResources().getString(R.string.text_setting_alert));
		ad.setMessage(str);
		ad.setPositiveButton(mContext.getResources().getString(R.string.text_ok), null);
		ad.create().show();
	}
	
	
	/**
	 * バッファロー設定Taskを生成して、実行する
	 * @return 実行時true 何かしら実行中はfalse
	 */
	public boolean asyncBaffaloSettingTaskRun(){
		
		boolean isSuccess = false;
		
		// The flag is checked and set before the task is built, so a second call while a run is
		// active returns false without creating another task.
		try{
			
			if (!mIsBaffaloSetting){
				mIsBaffaloSetting = true;
			}else{
				/* 実行中 */
				Log.d(TAG, "already setting..");
				
				return false;
			}
		
			// The task takes the account, password and name captured by the name page, so those
			// fields must be set before this runs.
			mAsyncBaffaloSettingTask = new SettingNaviWizardOldUiTask(
					mActivity, this.mUseAccount, this.mUsePassword, this.mSettingBaffaloName, this.mNasInfo);
			
			mAsyncBaffaloSettingTask.setNaviWizardTaskListener(new SettingNaviWizardOldUiTask.SettingNaviWizardTaskListener() {
				
				private TaskProcessView	processView	= null;
				{
					// One progress view is created per run and reused by every callback below,
					// which show or hide it and update its step list.
					processView = new TaskProcessView(mActivity, mFrameLayout, mActivity.getString(R.string.progress_message_set), mHandler);
				}
				
				@Override
				public void onSettingNaviWizardStart() {
					// -- log
					Log.d(TAG, "onSettingNaviWizardStart");
					
					processView.showWizardLayout();
				}
				
				@Override
				public void onSettingNaviWizardFinish(Integer integer) {
					// -- log
					Log.d(TAG, "onSettingNaviWizardFinish");
					
					processView.hideWizardLayout();
					
					// Clearing the flag here and in the cancel callback is what allows the next
					// run and re-enables the back key.
					mIsBaffaloSetting = false;
				}
				
				@Override
				public void onSettingNaviWizardCancel() {
					// -- log
					Log.d(TAG, "onSettingNaviWizardCancel");
					
					processView.hideWizardLayout();
					
					mIsBaffaloSetting = false;
				}
	
				@Override
				public void addProcessInfo(String processMessage) {
					// -- log
					Log.v(TAG, "addProcessInfo");
					
					processView.addProcessInfo(processMessage);
				}
	
				@Override
				public void removeProcessInfo(String processMessage) {
					// -- log
					Log.v(TAG, "removeProcessInfo");
					
					processView.removeProcessInfo(processMessage);
				}
	
				@Override
				public void changeProcessInfoWait(String processMessage) {
					// -- log
					Log.v(TAG, "changeProcessInfoWait");
	
					processView.changeProcessInfoWait(processMessage);
				}
	
				@Override
				public void changeProcessInfoExecute(String processMessage) {
					// -- log
					Log.v(TAG, "changeProcessInfoExecute");
	
					processView.changeProcessInfoExecute(processMessage);
				}
	
				@Override
				public void changeProcessInfoSuccess(String processMessage) {
					// -- log
					Log.v(TAG, "changeProcessInfoSuccess");
	
					processView.changeProcessInfoSuccess(processMessage);
				}
	
				@Override
				public void changeProcessInfoFail(String processMessage) {
					// -- log
					Log.v(TAG, "changeProcessInfoFail");
	
					processView.changeProcessInfoFail(processMessage);
				}
			});
			
			// This listener receives the setting result and moves the wizard to the finish or fail
			// page.
			mAsyncBaffaloSettingTask.setNaviUtilListener(new onSettingNaviListenerImpl());
			mAsyncBaffaloSettingTask.execute();
			
			isSuccess = true;
		
		}catch(Exception e){
			// Any exception while building or starting the task is only logged, and the method
			// then returns false.
			Log.e(TAG, e.toString());
		}
		
		return isSuccess;
	}
	
	
	/**
	 * 設定フローを開始する
	 * @return 開始した場合true 実行中はfalse
	 */
	public boolean asyncBaffaloSettingTaskStart(){
		
		// Returns true when a run was requested, checking the flag once here and again inside
		// asyncBaffaloSettingTaskRun.
		boolean isStart = false;
		
		if (!mIsBaffaloSetting){
			asyncBaffaloSettingTaskRun();
			isStart = true;
		}
		
		return isStart;
	}
	
	
	/**
	 * 設定に使用するユーザー名を返す
	 */
	public String getInputUser(){
		return mUseAccount;
	}


	/**
	 * 設定に使用するパスワードを返す
	 */
	public String getInputPass() {
		return mUsePassword;
	}
	
	/**
	 * 本インスタンスの破棄
	 */
	public void onDestroy(){
		
		// Detaches both listeners from any task created so far, so that task holds no reference to
		// this controller's callbacks; the task itself is not cancelled here.
		if (null != mAsyncBaffaloSettingTask){
			mAsyncBaffaloSettingTask.setNaviWizardTaskListener(null);
			mAsyncBaffaloSettingTask.setNaviUtilListener(null);
		}
	}
	
	/**
	 * Result callbacks from the setting task; each one posts its page change through mHandler so
	 * it runs on that handler's thread rather than the caller's.
	 */
	public class onSettingNaviListenerImpl implements SettingNaviUtilOldUi.onSettingNaviListener {

		@Override
		public void onSuccess() {
			
			Log.d(TAG , "setting navi success");
			
			// Success goes straight to the finish page, which also saves the account and password.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					showFinishView();
				}
			});
		}

		@Override
		public void onBuffNameFail(final String naviSettingError) {
			
			Log.d(TAG , "setting navi failed : " + naviSettingError);
			
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					showNextView(1,naviSettingError);
				}
			});
		}

		@Override
		public void onSharedFolederFail(final String naviSettingError) {
			
			Log.d(TAG , "setting navi failed : " + naviSettingError);
			
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					showNextView(2,naviSettingError);
				}

			});
		}

		@Override
		public void onWebaxsFolderSetFail(final String naviSettingError) {
			
			Log.d(TAG , "setting navi failed : " + naviSettingError);
			
			// A web access folder failure is shown as a shared-folder failure, with the same type
			// 2 as onSharedFolederFail.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					showNextView(2,naviSettingError);
				}
				
			});
		}

		@Override
		public void onPassSetFail(final String naviSettingError) {
			
			Log.d(TAG , "setting navi failed : " + naviSettingError);
			
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					showNextView(3,naviSettingError);
				}
				
			});
		}
	}

	/**
	 * ローカルWEBアクセスファイルを更新する
	 */
	private void saveToLocalWebAccessFile() {
		
		/*
		 * 設定ファイルが存在する場合は、使用したユーザー名とパスワードを保存する
		 * */
		Log.d(TAG, "save to LocalWebAccessFile");
		
		// The file name joins the preference folder, a fixed prefix and the MAC address without
		// colons: "00:11:22:33:44:55" gives nas_preference001122334455.xml.
		String path = PreferencesAccessor.getPrefDir(mActivity) + "nas_preference" 
				+ this.mNasInfo.mac_address.replaceAll(":", "") + ".xml";
		
		File file = new File(path);
		// Only an existing preference file is updated; if none exists for this device, nothing is
		// written and mNasInfo is left as it was.
		if (file.exists())
		{
			String user		= getInputUser();
			String pass		= getInputPass();
			getInputBuffaloName();

			Log.d(TAG, "file path : " + path);
			NasPreferenceAccessor.NasPreference nasPref =
				new NasPreferenceAccessor.NasPreference(mContext);

			nasPref.mPass	= pass;
			nasPref.mUser		= user;
			// mNasInfo keeps the same password and user as the pair written to the file.
			this.mNasInfo.savePassword = pass;
			this.mNasInfo.saveUser = user;
			
			NasPreferenceAccessor.outputPrefFile(path, nasPref);
			Log.d(TAG, "save to admin file");
		}
		
		else {
			Log.d(TAG, "not save to admin file");
		}
	}
}
