/*
 * Runs a setup wizard on a ViewFlipper whose children 0 to 6 are, in order: an account page, an
 * optional password re-entry page, a local web-access step, a name page, an optional auto-upload
 * page, and a success page and a failure page. init must run first: it wires every page's buttons,
 * input filters and help icons, and loads any passwords stored for this NAS. Each page's next
 * handler checks its input and starts one of four asynchronous tasks. The task listeners show a
 * progress overlay, copy results into the controller, clear the task's busy flag and call
 * showNextView or showFailView, usually through the Handler. showNextView and showPreviousView
 * move one child at a time and recurse past pages that mIsUpnp, mSetBaffaloNas, mSetBackup and
 * mPasswordRekey rule out; reaching the success page writes the collected user, password and name
 * to a local web-access file.
 */
package jp.co.belviren.NasNavigator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.belviren.NasNavigator.Preference.NasPreferenceAccessor;
import jp.co.belviren.NasNavigator.Preference.PreferencesAccessor;
import jp.co.belviren.NasNavigator.Preference.StorageCommonPreferenceAccessor;
import jp.co.belviren.NasNavigator.Preference.WebaxsPasswordPreferenceAccessor;
import jp.co.belviren.NasNavigator.util.NetworkUtil;
import jp.co.belviren.NasNavigator.util.SettingNaviWizardNewUiAccountMakeTask;
import jp.co.belviren.NasNavigator.util.SettingNaviWizardNewUiAuthTask;
import jp.co.belviren.NasNavigator.util.SettingNaviWizardNewUiBuffaloNameTask;
import jp.co.belviren.NasNavigator.util.SettingNaviWizardNewUiLocalWebAccessTask;
import jp.co.belviren.NasNavigator.util.SettingNaviWizardOldUiTask;
import jp.co.belviren.NasNavigator.util.TaskProcessView;

/**
 * セットナビウィザード Viewコントローラクラス
 *
 */
public class SettingNaviWizardController  {
	public static String TAG ="SettingNaviWizardController";
	// 変数宣言
	private Activity mActivity;

	private FrameLayout mFrameLayout;
	private ViewFlipper mViewFlipper;
	private Context mContext;
	private Handler mHandler;
	private NasInfo mNasInfo;
	private ArrayList<String> mUserList;
	private ArrayList<String> mShareList;
	/**
	 * Header text for each ViewFlipper child, read by showNextView. init fills only children 0, 1
	 * and 3, so SparseArray.get returns null for the others.
	 */
	private SparseArray<String> mTitleText;
	/**
	 * The header TextView's layout text, kept as a format pattern. init and showPreviousView fill
	 * it with a step number, while showNextView replaces the header with mTitleText instead.
	 */
	private String mDefaultTitle;

	/**	ユーザ指定バッファロー名を保持 */
	private String mSettingBaffaloName;
	/**	ユーザ設定アカウントを保持 */
	private String mSettingUser;
	/**	ユーザ設定パスワードを保持 */
	private String mSettingPass;
	/**	自動転送設定を保持 */
	private NasPreferenceAccessor.NasPreference mAutoUploadPref;

	/**
	 * Page helpers built in init. Each constructor looks up its page's buttons and registers click
	 * listeners, so they exist only after init has run with the wizard layout in place.
	 */
	private SettingAccount mSettingAccount;
	private SettingBuffaloName mSettingBuffaloName;
	private SettingAutoUpload mSettingAutoUpload;
	private SettingFinish mSettingFinish;
	private SettingFailFinish mSettingFailFinish;
	private SettingPasswordRekey mSettingPasswordRekey;
	private ShowPassword mShowPassword;

	/**	パスワード再入力Viewフラグ */
	private boolean mPasswordRekey = false;
	/**	アカウント作成中フラグ */
	private boolean mIsAccountMaking = false;
	/**	パスワード認証中フラグ */
	private boolean mIsPasswordAuthenticating = false;
	/**	ローカルWebAxs設定フラグ */
	private boolean mIsLocalWebaxsSetting = false;
	/**	バッファロー名設定中フラグ */
	private boolean mIsBaffaloSetting = false;
	/**	ユーザアカウント新規フラグ */
	private boolean mNewUser = true;
	/**	共有フォルダ新規フラグ */
	private boolean mNewFolder = true;

	// 作成予定のアカウント
	private String mMakingAccount ;
	/**
	 * Password typed on the account page, handed to the account-making task together with
	 * mMakingAccount.
	 */
	private String mMakingPassword;
	/**
	 * Password stored in mRegisterdPass for mMakingAccount, or "" when that account has none
	 * stored; passed to the account-making task alongside the typed one.
	 */
	private String mMakingPasswordTemp;
	// パスワード認証するアカウント
	private String mAuthenticatingAccount;
	/**
	 * Account and password handed to the authentication task. Both are set by the re-entry page
	 * just before the task starts.
	 */
	private String mAuthenticatingPassword;
	// パスワード再入力時に操作するHashMap
	private HashMap<String,String> mRegisterdPass;

	public interface STATUS_AUTO{
		public static final int STATUS_NOSETTING = 0;
		public static final int STATUS_WAITING = 1;
		public static final int STATUS_EXECUTE = 2;
	}

	/**
	 * When true, the local web-access step is skipped and the name page can apply. When false, the
	 * name page is skipped instead. Set only in init.
	 */
	private boolean mIsUpnp;
	private boolean mIsNasInitialized;
	// Async
	private SettingNaviWizardNewUiAuthTask mAsyncPasswordAuthenticatingTask;	// パスワード認証Task
	/**
	 * Each task field keeps the most recently created task of its kind, so onDestroy can detach
	 * its listeners.
	 */
	private SettingNaviWizardNewUiAccountMakeTask mAsyncAccountMakingTask;	// アカウント作成Task
	private SettingNaviWizardNewUiBuffaloNameTask mAsyncBaffaloSettingTask;		// バッファロー名設定Task
	private SettingNaviWizardNewUiLocalWebAccessTask mAsyncLocalWebaxsSettingTask;	//Webaxs設定Task

	/**
	 * Indices of the ViewFlipper children in page order. showNextView and showPreviousView step
	 * through them one at a time, so the layout's child order must match these values.
	 * onBackKeyDown uses the literals 0, 5 and 6 for the same pages.
	 */
	private static final int viewchild_account_create = 0x00;
	private static final int viewchild_account_confirm = 0x01;
	private static final int viewchild_local_webaxs = 0x02;
	private static final int viewchild_buffaloname_set = 0x03;
	private static final int viewchild_auto_upload = 0x04;
	private static final int viewchild_set_finish = 0x05;
	private static final int viewchild_set_fail = 0x06;

	/**
	 * failType values for showFailView, numbered by stage: each one marks the earlier stages
	 * succeeded and its own stage failed. Any other value, such as the 0 passed on every skip,
	 * reaches the default branch.
	 */
	private static final int setWebAxsPos_checkInternet =1;
	private static final int setWebAxsPos_checkBuffaloNasName = 2;
	private static final int setWebAxsPos_setBuffaloNasName = 3;

	/**
	 * Set from init. When false, the auto-upload page is passed over in both directions.
	 */
	private boolean mSetBackup = false ;

	/**
	 * Set from init. When false, the name page is skipped even if mIsUpnp is true.
	 */
	private boolean mSetBaffaloNas = false ;
	/**
	 * Set when the name page reuses the name already on the NAS and starts the task by itself.
	 * showPreviousView and the name task's cancel handler then pass back over the name page.
	 */
	private boolean mSkipBaffaloNasName = false;

	// ヘルプアイコン
	private ImageView mHelpPassImage;
	private ImageView mHelpAccountImage;
	private ImageView mHelpBuffaloNameImage;
	private ImageView mHelpUpnpImage;
	private ImageView mHelpAutoUploadImage;
	private ImageView mHelpFinishImage;
	private ImageView mHelpFailImage;

	/** Aboutボタンの動作定義 */
	private Hashtable<Integer,Pair<String,String>> mAboutMessage = new Hashtable<Integer, Pair<String,String>>();

	/**
	 * コンストラクタ
	 */
	public SettingNaviWizardController(Activity activity, FrameLayout layout){
		// Only stores references; no view is looked up until init, which must be called before any
		// other method.
		mTitleText = new SparseArray<String>();

		mActivity = activity;
		mContext = activity;
		mFrameLayout = layout;
	}

	/**
	 * 遷移直後に呼ばれるメソッド
	 */
	public void init(NasInfo nasInfo, Handler handler, boolean isUpnp, boolean isInitialized, boolean setBaffaloNas, boolean setBackup, String defaultName, ArrayList<String> userList, ArrayList<String> shareList){

		// Everything below assumes the activity already shows the wizard layout. Each findViewById
		// result is used without a null check, and nasInfo.buffalo_name, buffalonas_key,
		// mac_address and defaultName must be non-null.
		mNasInfo = nasInfo;
		mSetBaffaloNas = setBaffaloNas;
		mSetBackup = setBackup;
		mHandler = handler;
		mIsUpnp = isUpnp;
		mIsNasInitialized = isInitialized ;
		mShareList = shareList;
		mUserList = userList;

		// 変数初期化
		mViewFlipper = (ViewFlipper)mActivity.findViewById(R.id.setnavi_viewsflipper);

		// Each helper wires its own page; their constructors need mActivity, which the constructor
		// has already set.
		mSettingAccount = new SettingAccount();
		mSettingBuffaloName = new SettingBuffaloName();
		mSettingAutoUpload = new SettingAutoUpload();
		mSettingFinish = new SettingFinish();
		mSettingFailFinish = new SettingFailFinish();
		mSettingPasswordRekey = new SettingPasswordRekey();
		mShowPassword = new ShowPassword();

		// ヘルプ
		mHelpPassImage = (ImageView)mActivity.findViewById(R.id.image_setnavi_password_help);
		// Every icon gets its own listener instance, but all of them dispatch on the clicked
		// view's id, so one shared instance would act the same.
		mHelpPassImage.setOnClickListener(new clickImageListener());
		mHelpAccountImage = (ImageView)mActivity.findViewById(R.id.image_setnavi_account_help);
		mHelpAccountImage.setOnClickListener(new clickImageListener());
		mHelpBuffaloNameImage = (ImageView)mActivity.findViewById(R.id.image_setnavi_buffaloname_help);
		mHelpBuffaloNameImage.setOnClickListener(new clickImageListener());
		mHelpAutoUploadImage = (ImageView) mActivity.findViewById(R.id.image_setnavi_auto_upload_help);
		mHelpAutoUploadImage.setOnClickListener(new clickImageListener());
		mHelpFailImage = (ImageView) mActivity.findViewById(R.id.image_setnavi_fail_help);
		mHelpFailImage.setOnClickListener(new clickImageListener());
		mHelpFinishImage = (ImageView) mActivity.findViewById(R.id.image_setnavi_finish_help);
		mHelpFinishImage.setOnClickListener(new clickImageListener());



		// テキスト定義
		mAboutMessage.put(viewchild_account_create, new Pair<String, String>(mContext.getResources().getString(R.string.text_setnavi_account_title), mContext.getResources().getString(R.string.text_setnavi_account_about)));
		// About dialogs exist only for the account page and the re-entry page; openAboutDialog
		// does nothing for any other index.
		mAboutMessage.put(viewchild_account_confirm, new Pair<String, String>(mContext.getResources().getString(R.string.text_setnavi_account2_title), mContext.getResources().getString(R.string.text_setnavi_account2_about)));

		// Both account pages share the account title; the name page has its own.
		mTitleText.put(viewchild_account_create, mContext.getResources().getString(R.string.text_setnavi_account_title));
		mTitleText.put(viewchild_account_confirm, mContext.getResources().getString(R.string.text_setnavi_account_title));
		mTitleText.put(viewchild_buffaloname_set, mContext.getResources().getString(R.string.text_setnavi_buffaloname_title));

		// 最初のView表示
		mViewFlipper.setDisplayedChild(viewchild_account_create);

		// The first page's header is the format pattern filled with the one-based step number, so
		// child 0 gives 1.
		TextView message = (TextView)mActivity.findViewById(R.id.text_setnavi_header);
		mDefaultTitle = (String) message.getText();
		message.setText(String.format(mDefaultTitle, mViewFlipper.getDisplayedChild()+1));

		// DeviceNameをユーザのデフォルトに設定，パスワードは空欄とする
		if(mNasInfo.buffalo_name.length()>0 && mNasInfo.buffalonas_key.length() >0){
			EditText editName = (EditText)mActivity.findViewById(R.id.edittext_setnavi_buffaloname);
			editName.setText(mNasInfo.buffalo_name);
		}else{
			EditText editName = (EditText)mActivity.findViewById(R.id.edittext_setnavi_buffaloname);
			editName.setText(defaultName);
		}
		EditText bname = (EditText)mActivity.findViewById(R.id.edittext_setnavi_buffaloname);
		bname.setText(defaultName);
		// Name field filter: an insertion made entirely of letters, digits, underscore and hyphen
		// passes unchanged; otherwise every other character is stripped, so typing "my nas!"
		// inserts "mynas".
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter(){
			@Override
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {

				if(source.toString().matches("^[0-9a-zA-Z_\\-]*$")){
					return source;
				}else{
					return source.toString().replaceAll("[^0-9a-zA-Z_\\-]", "");
				}
			}
		};
		bname.setFilters(filters);

		// The account field starts with defaultName and the cursor at its end, which is why
		// defaultName must be non-null here.
		EditText editStr = (EditText)mActivity.findViewById(R.id.edittext_setnavi_account);
		editStr.setText(defaultName);
		editStr.setSelection(defaultName.length());
		editStr = (EditText)mActivity.findViewById(R.id.edittext_setnavi_account);

		// Same character rule as the name filter. A leading underscore or hyphen still gets
		// through here and is rejected later by the account page's pattern.
		InputFilter[] filtersAccount = new InputFilter[1];
		filtersAccount[0] = new InputFilter(){
			@Override
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {
				//半角文字のみチェック
				if(source.toString().matches("^[0-9a-zA-Z_\\-]*$")){
					return source;
				}else{
					return source.toString().replaceAll("[^0-9a-zA-Z_\\-]", "");
				}
			}
		};
		editStr.setFilters(filtersAccount);

		// パスワード入力欄の初期化
		EditText editPassword = (EditText)mActivity.findViewById(R.id.edittext_setnavi_password);
		// The password field always starts empty, whatever was stored before.
		editPassword.setText("");
		editPassword.setSelection(0);
		editStr = (EditText)mActivity.findViewById(R.id.edittext_setnavi_password);

		InputFilter[] filtersPassword = new InputFilter[1];
		filtersPassword[0] = new InputFilter(){
			@Override
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {
				//半角文字のみチェック
				if(source.toString().matches("^[0-9a-zA-Z!\"#$%&'()\\-^\\\\@\\[;:\\],./=~|`{+*}<>?_ ]*$")){
					return source;
				}else{
					// Unlike the other two filters, one character outside the allowed printable
					// ASCII set rejects the whole insertion: pasting "abcé" inserts nothing, not
					// "abc".
					return "";
				}
			}
		};
		editStr.setFilters(filtersPassword);

		// 既存パスワードの取り込み
		File aFile = new File(PreferencesAccessor.getPrefDir(mContext) + "webaxspassword_preference" + mNasInfo.mac_address.replaceAll(":", "") + ".xml"
				);
		// The stored-password file is named from the MAC with its colons removed:
		// 00:11:22:33:44:55 gives webaxspassword_preference001122334455.xml in the preference
		// directory. Without that file, an empty map is used.
		if(aFile.exists()){
			// ファイルはあり
			WebaxsPasswordPreferenceAccessor.WebaxsPasswordPreference webaxsPassPref = WebaxsPasswordPreferenceAccessor.loadPrefFileNas(mContext, aFile);
			// 取り込み
			mRegisterdPass = webaxsPassPref.pass;
		}else{
			// HashMap生成
			mRegisterdPass  = new HashMap<String,String>();
		}

		// Both stay empty until an account or authentication task finishes and copies its results
		// in.
		mSettingUser = "";
		mSettingPass ="";
	}

	/**
	 * NasListを表示
	 */
	public void showNasList(){
		// セットナビ→NASリスト
		mActivity.setResult(111);
		// finish
		mActivity.finish();
	}

	/**
	 * 入力されたバッファロー名を返す
	 * @return baffaloName バッファロー名
	 */
	public String getInputBuffaloName(){
		// Null until the name page accepts a name or showNextView reuses the name already on the
		// NAS.
		return mSettingBaffaloName;
	}
	/**
	 * 入力されたアカウント名を返す
	 */
	public String getInputUser(){
		// Empty string until the account or authentication task's finish callback replaces it.
		return mSettingUser;
	}
	/**
	 * 入力されたパスワードを返す
	 */
	public String getInputPass(){
		return mSettingPass;
	}
	/**
	 * 入力された自動転送設定を返す
	 */
	public NasPreferenceAccessor.NasPreference getInputAutoUpload(){
		// Null unless the auto-upload page was left with radio0 checked; that page's constructor
		// resets it.
		return mAutoUploadPref;
	}
	/**
	 * アイコンのナンバーを返す
	 */
	public int getIconNumber(){
		return mNasInfo.icon;
	}
	/**
	 * 画像のファイル名を返す
	 */
	public String getIconName(){
		return mNasInfo.iconname;
	}
	/**
	 * Macアドレスを返す
	 */
	public String getMacAddress(){
		return mNasInfo.mac_address;
	}

	/**
	 * Backキーの挙動処理<br>
	 * 成功失敗画面の場合は->NASリストへ移行<br>
	 * それ以外の場合->一つ前の画面に移行<br>
	 * @return true :反応処理をした場合<br>
	 * 			false:反応処理をしなかった場合(ビュー1の場合)<br>
	 *
	 */
	public boolean onBackKeyDown(){
		// いずれかの非同期APIが動いていなければ
		if(mIsAccountMaking || mIsPasswordAuthenticating || mIsBaffaloSetting || mIsLocalWebaxsSetting){
			// While any busy flag is set, the key is consumed and nothing changes. The flags are
			// cleared only by the tasks' finish and cancel callbacks.
			Log.d(TAG, "async task running");
			return true;
		}else{

			int childCount = mViewFlipper.getDisplayedChild();
			switch (childCount) {
			// Returning false on the first page lets the caller handle the key itself.
			case 0:
				// falseを返す
				return false;

			// From either result page, the key leaves the wizard with result code 111 instead of
			// stepping back.
			case 5:		// 完了(成功)
			case 6:
				// 完了(失敗)
				showNasList();
				return true;
			default:
				// Pages 1 to 4 step back one page, passing over pages that do not apply.
				showPreviousView();
				return true;
			}
		}
	}

	/**
	 * 次の画面を表示
	 * @param failType 失敗の場合の表示原因 failType
	 * @param errorCode 失敗の場合の挙動処理
	 */
	private void showNextView(int failType, int errorCode){
		Log.d(TAG, "show next view");
		// showNext moves exactly one child. The switch then decides whether this page is used, and
		// a skipped page recurses to move one more.
		mViewFlipper.showNext();
		int childCount = mViewFlipper.getDisplayedChild();
		switch(childCount){
		// 「アカウントメッセージ変更」ビュー
		case viewchild_account_confirm:
			// TextViewにアカウント表示
			mSettingPasswordRekey.setMessageText(mMakingAccount);
			// 再入力なし設定
			if(!mPasswordRekey){
				// The account task did not ask for re-entry, so the confirm page is passed over at
				// once after its text was filled.
				Log.d(TAG, "skip confirm view");
				showNextView(0,0);
			}
			break;
		// 「Local Webaxs設定」ビュー
		case viewchild_local_webaxs:
			// This step applies only without UPnP. Its task's finish callback calls showNextView
			// itself, so the wizard waits here until the task ends.
			if(mIsUpnp)	{
				// 設定不要
				Log.d(TAG, "skip local webaxs view");
				showNextView(0,0);
			}else{
				// 設定開始
				asyncLocalWebaxsSettingTaskStart();
			}
			break;

		// Example: with mIsUpnp true and mSetBaffaloNas false, the condition is true and the page
		// is skipped; only when both are true does the page stay.
		case viewchild_buffaloname_set:
			if(!mIsUpnp || !mSetBaffaloNas){
				Log.d(TAG, "skip buffaloname view");
				showNextView(0,0);
			}else{
				// If the NAS already reports both a name and a key, that name is reused and the
				// task starts at once. Otherwise the page waits for SettingBuffaloName.onClick.
				if(mNasInfo.buffalo_name.length() > 0 && mNasInfo.buffalonas_key.length() >0){
					mSettingBaffaloName = mNasInfo.buffalo_name;	//設定済み名を使用
					mSkipBaffaloNasName = true;
					asyncBaffaloSettingTaskStart();
				}

			}
			break;
		// Without mSetBackup this page is skipped, which lands on the success page.
		case viewchild_auto_upload:
			if(!mSetBackup){
				Log.d(TAG, "skip upload view");
				showNextView(0,0);
			}
			break;
			// 完了(成功)ビュー
		case viewchild_set_finish:
			// Reaching the success page saves the collected settings through showFinishView.
			showFinishView();
			break;
			// 完了(失敗)ビュー
		case viewchild_set_fail:
			// failType and errorCode matter only here; every skip passes 0, 0.
			showFailView(failType, errorCode);
			break;
		}
		// View共通のTitleTextを変更(ID：text_setnavi_header)
		if(childCount!=viewchild_set_finish && childCount != viewchild_set_fail){
			// This runs after any recursive skip has returned. The header uses this call's
			// childCount, while openAboutDialog reads the child now displayed.
			TextView message = (TextView)mActivity.findViewById(R.id.text_setnavi_header);
			message.setText(mTitleText.get(childCount));
			// Aboutダイアログを表示
			openAboutDialog(mViewFlipper.getDisplayedChild());
		}
	}

	/**
	 * 前の画面を表示
	 */
	private void showPreviousView(){
		Log.d(TAG, "show previous view");
		// Walks back one child; the checks below recurse past pages that showNextView would have
		// skipped. The local web-access page is always passed over going back, since all it does
		// is run its task.
		mViewFlipper.showPrevious();
		int childCount = mViewFlipper.getDisplayedChild();
		// パスワード再入力時
		if(childCount == viewchild_account_confirm){
			// 再入力なしの場合のViewスキップ
			if(!mPasswordRekey){
				// Re-entry was not requested, so the confirm page is passed over going back too.
				showPreviousView();
			}
		}
		// Local Webaxs設定ビュー
		if(childCount == viewchild_local_webaxs){
			// Webaxs設定をスキップ
			showPreviousView();
		}
		// バッファロー名設定ビュー
		if(childCount == viewchild_buffaloname_set){
			// Same skip rule as showNextView uses for the name page.
			if(!mIsUpnp || !mSetBaffaloNas){
				// バッファロー名設定対象外
				showPreviousView();
			}
			// A name reused automatically was never typed, so going back also passes over the
			// page.
			if(mSkipBaffaloNasName){
				// バッファロー名設定スキップ
				showPreviousView();
			}
		}
		// 自動転送設定ビュー
		if(childCount == viewchild_auto_upload){
			// アップロード設定スキップ
			if(!mSetBackup){
				// The auto-upload page is passed over when mSetBackup is false.
				showPreviousView();
			}
		}

		// viewstaticheader(ID : text_setnavi_header)
		TextView message= (TextView)mActivity.findViewById(R.id.text_setnavi_header);
		// The header is reset to the format pattern filled with the displayed child index; for
		// example, 1 on the confirm page.
		message.setText(String.format(mDefaultTitle, mViewFlipper.getDisplayedChild()));
	}

	/**
	 * Finishビュー表示
	 */
	private void showFinishView(){
		// Also reachable by direct call, so it selects the success child only when the flipper
		// shows another one.
		if(mViewFlipper.getDisplayedChild() != viewchild_set_finish){
			mViewFlipper.setDisplayedChild(viewchild_set_finish);
		}
		TextView message = (TextView)mActivity.findViewById(R.id.text_setnavi_header);
		String title = mContext.getResources().getString(R.string.title_finish);
		message.setText(title);

		// バッファロー名を表示
		if(mIsUpnp){
			// With UPnP, the chosen name is shown and the UPnP warning line is hidden.
			message = (TextView)mActivity.findViewById(R.id.text_setnavi_buffaloname);
			message.setText(getInputBuffaloName());

			message = (TextView)mActivity.findViewById(R.id.text_setnavi_upnp_warning);
			message.setVisibility(View.GONE);
		}

		// Writes user, password and, with UPnP, the name to the local web-access file each time
		// the success page is shown.
		saveToLocalWebAccessFile();
	}

	/**
	 * 失敗ビュー表示
	 * @param failType 失敗タイプ failType
	 * @param errorCode エラーコード
	 */
	private void showFailView(int failType, int errorCode){
		// Same direct-call guard as in showFinishView.
		if(mViewFlipper.getDisplayedChild() != viewchild_set_fail){
			mViewFlipper.setDisplayedChild(viewchild_set_fail);
		}
		TextView message = (TextView)mActivity.findViewById(R.id.text_setnavi_header);
		String title = mContext.getResources().getString(R.string.text_setnavi_fail_title);
		message.setText(title);

		// Each call first marks all three stage rows as undefined. The switch then marks the
		// stages before failType as succeeded and failType's own row as failed.
		message =  (TextView)mActivity.findViewById(R.id.text_setnavi_fail_about);
		TextView checkInternet = (TextView)mActivity.findViewById(R.id.text_setnavi_fail_checkinternet);
		checkInternet.setText(mContext.getResources().getString(R.string.text_setnavi_fail_undef));
		TextView CheckBaffaloName = (TextView)mActivity.findViewById(R.id.text_setnavi_fail_checkbuffaloname);
		CheckBaffaloName.setText(mContext.getResources().getString(R.string.text_setnavi_fail_undef));
		TextView setBaffaloName = (TextView)mActivity.findViewById(R.id.text_setnavi_fail_buffaloname);
		setBaffaloName.setText(mContext.getResources().getString(R.string.text_setnavi_fail_undef));
		String MessageAll  = mContext.getResources().getString(R.string.text_setnavi_fail);

		// rekey and buffaloNameReset send the user back to the name page instead of leaving them
		// on the failure page.
		boolean rekey=false;
		boolean buffaloNameReset=false;
		String Message = "";
		// Example: failType 2 marks the internet check as succeeded and the name check as failed;
		// an errorCode equal to nasapi_invalid_chara picks the invalid-name message.
		switch (failType) {
		case setWebAxsPos_checkInternet:
			checkInternet.setText(mContext.getResources().getString(R.string.text_setnavi_fail_fail));
			message.setText(String.format(MessageAll,mContext.getResources().getString(R.string.text_setnavi_fail_checkinternet)));
			// errorCode -1 gets the internet-specific message; any other value gets the general
			// connection message.
			if(errorCode == -1){
				Message = mContext.getResources().getString(R.string.text_setnavi_fail_checkinternet_mes);
			}else{
				Message = mContext.getResources().getString(R.string.text_setnavi_fail_mes_connect);
			}
			Log.d(TAG, "shared check internet error");
			break;
			// BuffaloName有効性のチェック失敗
		case setWebAxsPos_checkBuffaloNasName:
			checkInternet.setText(mContext.getResources().getString(R.string.text_setnavi_fail_success));
			CheckBaffaloName.setText(mContext.getResources().getString(R.string.text_setnavi_fail_fail));
			message.setText(String.format(MessageAll,mContext.getResources().getString(R.string.text_setnavi_fail_checkbuffaloname)));
			// Codes are compared with integers from resources. Any code other than invalid
			// characters or a database error sets rekey.
			if(errorCode == mContext.getResources().getInteger(R.integer.nasapi_invalid_chara)){
				Message = mContext.getResources().getString(R.string.text_setnavi_buffaloname_alert_fail);
			}else if(errorCode == mContext.getResources().getInteger(R.integer.nasapi_database_error)){
				buffaloNameReset =true;
			}else{
				// すでに設定されている
				rekey=true;
			}
			Log.d(TAG, "check buffalo name error");
			break;
		// Reached only from onFailSetupWebAxs, which passes the task's code when result is -1 and
		// 1 otherwise.
		case setWebAxsPos_setBuffaloNasName:
			checkInternet.setText(mContext.getResources().getString(R.string.text_setnavi_fail_success));
			CheckBaffaloName.setText(mContext.getResources().getString(R.string.text_setnavi_fail_success));
			setBaffaloName.setText(mContext.getResources().getString(R.string.text_setnavi_fail_fail));
			message.setText(String.format(MessageAll,mContext.getResources().getString(R.string.text_setnavi_fail_buffaloname)));
			// Any positive code picks the connection message; zero or negative picks the
			// name-setting message.
			if(errorCode>0){
				Message = mContext.getResources().getString(R.string.text_setnavi_fail_mes_connect);
			}else{
				Message = mContext.getResources().getString(R.string.text_setnavi_fail_buffaloname_mes);
			}

			Log.d(TAG, "buffalo name set error");
			break;
		default:
			Log.d(TAG, "unknown error");
			break;

		}
		// Message stays empty for the branches that set none; for rekey and buffaloNameReset, the
		// dialog below carries the explanation instead.
		message = (TextView)mActivity.findViewById(R.id.text_setnavi_fail_message);
		message.setText(Message);
		// すでにバッファロー名が設定されていた場合
		if(rekey || buffaloNameReset){
			// バッファロー名設定画面に戻す
			mViewFlipper.setDisplayedChild(viewchild_local_webaxs);
			// Jumping to the child before the name page and calling showNextView re-runs the name
			// page's own logic, so an existing name and key on the NAS restart the name task at
			// once.
			showNextView(0,0);
			// タイトルはバッファロー名設定
			TextView temp = (TextView)mActivity.findViewById(R.id.text_setnavi_header);
			temp.setText(mContext.getResources().getString(R.string.text_setnavi_buffaloname_title));
			// The dialog tells why the name page came back: rekey for a name already in use,
			// buffaloNameReset for a database error.
			if(rekey){
				new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_DARK)
				.setTitle(mContext.getResources().getString(R.string.text_setnavi_alert_error))
				.setMessage(mContext.getResources().getString(R.string.text_setnavi_buffaloname_alert_rekey))
				.setPositiveButton(mContext.getResources().getString(R.string.text_ok), null)
				.create().show();
			}else if(buffaloNameReset){
				new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_DARK)
				.setTitle(mContext.getResources().getString(R.string.text_setnavi_alert_error))
				.setMessage(mContext.getResources().getString(R.string.text_setnavi_fail_buffaloname_database_access))
				.setPositiveButton(mContext.getResources().getString(R.string.text_ok), null)
				.create().show();
			}

		}else{
			// Re-selects the failure child; the texts set above stay on it.
			mViewFlipper.setDisplayedChild(viewchild_set_fail);
		}
	}

	/** Aboutボタンlistener */
	private class clickImageListener implements View.OnClickListener{

		/**
		 * Matches the clicked view's id against each help icon in turn and opens that icon's URL,
		 * taken from a string resource, through an ACTION_VIEW intent.
		 */
		@Override
		public void onClick(View v) {

			if(v.getId() == mHelpPassImage.getId()){
				Log.d(TAG, "click help icon");
				Uri uri;
				Intent intent;
				uri = Uri.parse(mContext.getResources().getString(R.string.help_setnavi_pass_url));
				intent = new Intent(Intent.ACTION_VIEW,uri);
				mActivity.startActivity(intent);
			}else if(v.getId() == mHelpAccountImage.getId()){
				Log.d(TAG, "click help icon");
				Uri uri;
				Intent intent;
				uri = Uri.parse(mContext.getResources().getString(R.string.help_setting_pass_url));
				intent = new Intent(Intent.ACTION_VIEW,uri);
				mActivity.startActivity(intent);
			}else if(v.getId() == mHelpBuffaloNameImage.getId()){
				Log.d(TAG, "click help icon");
				Uri uri;
				Intent intent;
				uri = Uri.parse(mContext.getResources().getString(R.string.help_setnavi_buffaloname_url));
				intent = new Intent(Intent.ACTION_VIEW,uri);
				mActivity.startActivity(intent);
			}else if(v.getId() == mHelpAutoUploadImage.getId()){
				Log.d(TAG, "click help icon");
				Uri uri;
				Intent intent;
				uri = Uri.parse(mContext.getResources().getString(R.string.help_setnavi_buffaloname_url));
				intent = new Intent(Intent.ACTION_VIEW,uri);
				mActivity.startActivity(intent);
			}else if(v.getId() == mHelpFailImage.getId()){
				Log.d(TAG, "click help icon");
				Uri uri;
				Intent intent;
				uri = Uri.parse(mContext.getResources().getString(R.string.help_setnavi_fail_url));
				intent = new Intent(Intent.ACTION_VIEW,uri);
				mActivity.startActivity(intent);
			}else if(v.getId() == mHelpFinishImage.getId()){
				Log.d(TAG, "click help icon");
				Uri uri;
				Intent intent;
				uri = Uri.parse(mContext.getResources().getString(R.string.help_setnavi_finish_url));
				intent = new Intent(Intent.ACTION_VIEW,uri);
				mActivity.startActivity(intent);
			}
			else if(v.getId() == mHelpUpnpImage.getId()){
				Log.d(TAG, "click help icon");
				Uri uri;
				Intent intent;
				uri = Uri.parse(mContext.getResources().getString(R.string.help_setnavi_upnp_url));
				intent = new Intent(Intent.ACTION_VIEW,uri);
				mActivity.startActivity(intent);
			}
		}
	}

	/**
	 * AboutDialogを開く
	 * @param page 開きページ番号
	 */
	private void openAboutDialog(int page){
		// Shows a one-button dialog only for pages with an entry in mAboutMessage. The OK button
		// has no listener, so it only dismisses the dialog.
		if(mAboutMessage.containsKey(page)){
			Pair<String, String> p = mAboutMessage.get(page);
			new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_DARK)
			.setTitle(p.first)
			.setMessage(p.second)
			.setPositiveButton(mContext.getResources().getString(R.string.text_ok), null)
			.create().show();
		}
	}

	/**
	 * ユーザ設定ダイアログを生成
	 * @param message ダイアログに表示メッセージ string
	 */
	private void alertDialog(String message){
		// Generic one-button dialog with the shared alert title, used by the page handlers for
		// input errors.
		new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_DARK)
		.setTitle(mContext.getResources().getString(R.string.text_setnavi_alert))
		.setMessage(message)
		.setPositiveButton(mContext.getResources().getString(R.string.text_ok), null)
		.create().show();
	}

	/**
	 * アカウント作成メイン処理
	 */
	public boolean asyncAccountMakingTaskRun(){
		// Returns true only when a task was created and executed. If the busy flag is already set
		// or any step throws, it returns false after logging.
		boolean result = false;
		try{
			if(!mIsAccountMaking){
				// The flag is set before anything else and cleared only by the task's finish or
				// cancel callback. This is what blocks duplicate starts and the back key.
				mIsAccountMaking = true;
				//start
				mAsyncAccountMakingTask = new SettingNaviWizardNewUiAccountMakeTask(mActivity,mNasInfo, mMakingAccount, mMakingPassword, mMakingPasswordTemp, mNewUser, mNewFolder);
				// Each task gets its own listener and its own TaskProcessView over mFrameLayout,
				// shown on start and hidden on finish or cancel.
				mAsyncAccountMakingTask.setNaviWizardTaskListener(new SettingNaviWizardOldUiTask.SettingNaviWizardTaskListener() {

					private TaskProcessView processView = new TaskProcessView(
							mActivity,
							mFrameLayout,
							mActivity.getString(R.string.progress_message_set),
							mHandler);

					public void onSettingNaviWizardStart() {
						Log.d(TAG, "---------- AccountMakingTaskRun start ----------");

						processView.showWizardLayout();
					}

					public void onSettingNaviWizardFinish(Integer cancelFlag) {
						processView.hideWizardLayout();

						// The task's resulting user and password replace the controller's, and
						// saveToLocalWebAccessFile reads them when the success page appears.
						// Moving to the next page is left to onCheckAccountListenerImpl.
						mSettingUser = mAsyncAccountMakingTask.getSettingUser();
						mSettingPass = mAsyncAccountMakingTask.getSettingPass();
						mIsAccountMaking = false;

						Log.d(TAG, "---------- AccountMakingTaskRun end ----------");
					}

					// Cancellation only hides the overlay and clears the flag; the page does not
					// change.
					public void onSettingNaviWizardCancel() {
						processView.hideWizardLayout();

						mIsAccountMaking = false;

						Log.d(TAG, "---------- AccountMakingTaskRun cancel ----------");
					}

					// The process-info callbacks below only log and forward to the overlay, keyed
					// by step name.
					@Override
					public void addProcessInfo(String name) {
						Log.v(TAG, "addProcessInfo");
						processView.addProcessInfo(name);
					}

					@Override
					public void removeProcessInfo(String name) {
						Log.v(TAG, "removeProcessInfo");
						processView.removeProcessInfo(name);
					}

					@Override
					public void changeProcessInfoWait(String name) {
						Log.v(TAG, "changeProcessInfoWait");
						processView.changeProcessInfoWait(name);
					}

					@Override
					public void changeProcessInfoExecute(String name) {
						Log.v(TAG, "changeProcessInfoExecute");
						processView.changeProcessInfoExecute(name);
					}

					@Override
					public void changeProcessInfoSuccess(String name) {
						Log.v(TAG, "changeProcessInfoSuccess");
						processView.changeProcessInfoSuccess(name);
					}

					@Override
					public void changeProcessInfoFail(String name) {
						Log.v(TAG, "changeProcessInfoFail");
						processView.changeProcessInfoFail(name);
					}

				});
				// ListenerのSet
				mAsyncAccountMakingTask.setCheckAccountListener(new onCheckAccountListenerImpl());

				mAsyncAccountMakingTask.execute();
				result = true;
			}else{
				Log.d(TAG, "already making..");
			}
		}catch(Exception e){
			Log.e(TAG,e.toString());
		}
		return result;
	}

	/**
	 * 非同期でNASアカウントの作成処理を開始する．
	 * @return true 非同期処理APIが開始された場合<br>
	 * 				false 非同期処理が動作中の場合
	 */
	public boolean asyncAccountMakingTaskStart(){
		// Returns true whenever the flag was clear and the work was handed to
		// asyncAccountMakingTaskRun, whatever that method itself returns.
		boolean result = false;
		if(!mIsAccountMaking){
			result = true;
			asyncAccountMakingTaskRun();
		}
		return result;
	}

	/**
	 * アカウントのパスワード認証メイン処理
	 * @return true 非同期処理が開始された場合<br>
	 * 				false それ以外の場合
	 */
	public boolean asyncPasswordAuthenticatingTaskRun(){
		// Same pattern as asyncAccountMakingTaskRun, for the password typed on the re-entry page.
		boolean result = false;
		try{
			if(!mIsPasswordAuthenticating){
				mIsPasswordAuthenticating = true;
				//start
				mAsyncPasswordAuthenticatingTask = new SettingNaviWizardNewUiAuthTask(mActivity, mNasInfo, mAuthenticatingAccount, mAuthenticatingPassword);
				mAsyncPasswordAuthenticatingTask.setNaviWizardTaskListener(new SettingNaviWizardOldUiTask.SettingNaviWizardTaskListener() {

					private TaskProcessView processView = new TaskProcessView(
							mActivity,
							mFrameLayout,
							mActivity.getString(R.string.progress_message_set),
							mHandler);

					public void onSettingNaviWizardStart() {
						Log.d(TAG, "---------- PasswordAuthenticatingTask start ----------");
						processView.showWizardLayout();
					}

					public void onSettingNaviWizardFinish(Integer cancelFlag) {
						processView.hideWizardLayout();

						// As with account making, the task's user and password replace the
						// controller's; page changes come from onCheckAccountListenerImpl.
						mSettingUser = mAsyncPasswordAuthenticatingTask.getSettingUser();
						mSettingPass = mAsyncPasswordAuthenticatingTask.getSettingPass();
						mIsPasswordAuthenticating = false;

						Log.d(TAG, "---------- PasswordAuthenticatingTask end ----------");
					}

					public void onSettingNaviWizardCancel() {
						processView.hideWizardLayout();

						mIsPasswordAuthenticating = false;

						Log.d(TAG, "---------- PasswordAuthenticatingTask cancel ----------");
					}

					@Override
					public void addProcessInfo(String name) {
						Log.v(TAG, "addProcessInfo");
						processView.addProcessInfo(name);
					}

					@Override
					public void removeProcessInfo(String name) {
						Log.v(TAG, "removeProcessInfo");
						processView.removeProcessInfo(name);
					}

					@Override
					public void changeProcessInfoWait(String name) {
						Log.v(TAG, "changeProcessInfoWait");
						processView.changeProcessInfoWait(name);
					}

					@Override
					public void changeProcessInfoExecute(String name) {
						Log.v(TAG, "changeProcessInfoExecute");
						processView.changeProcessInfoExecute(name);
					}

					@Override
					public void changeProcessInfoSuccess(String name) {
						Log.v(TAG, "changeProcessInfoSuccess");
						processView.changeProcessInfoSuccess(name);
					}

					@Override
					public void changeProcessInfoFail(String name) {
						Log.v(TAG, "changeProcessInfoFail");
						processView.changeProcessInfoFail(name);
					}

				});
				// ListenerのSet
				mAsyncPasswordAuthenticatingTask.setCeckAccountListener(new onCheckAccountListenerImpl());

				// 非同期処理start
				mAsyncPasswordAuthenticatingTask.execute();
				result = true;
			}else{
				Log.d(TAG, "already autheticating..");
			}
		}catch(Exception e){
			Log.e(TAG,e.toString());
		}
		return result;
	}

	/**
	 * 非同期でNASアカウントのパスワード認証を開始する．<br>
	 * @return true 非同期処理APIが開始された場合<br>
	 * 				false 非同期処理が動作中の場合
	 */
	public boolean asyncPasswordAuthenticatingTaskStart(){
		// Same contract as asyncAccountMakingTaskStart.
		boolean result = false;
		if(!mIsPasswordAuthenticating){
			result = true;
			asyncPasswordAuthenticatingTaskRun();
		}
		return result;
	}

	/**
	 * バッファロー名設定メイン処理
	 * @return true 非同期処理が開始された場合<br>
	 * 				false それ以外の場合
	 */
	public boolean asyncBaffaloSettingTaskRun(){
		// Reads mSettingBaffaloName, so that field must be set first, either by the name page or
		// by showNextView's reuse path.
		boolean result = false;
		try{
			if(!mIsBaffaloSetting){
				mIsBaffaloSetting = true;
				//start
				mAsyncBaffaloSettingTask = new SettingNaviWizardNewUiBuffaloNameTask(mActivity, mNasInfo, mSettingBaffaloName);
				// ListenerのSet
				mAsyncBaffaloSettingTask.setNaviWizardTaskListener(new SettingNaviWizardOldUiTask.SettingNaviWizardTaskListener() {

					private TaskProcessView processView = new TaskProcessView(
							mActivity,
							mFrameLayout,
							mActivity.getString(R.string.progress_message_set),
							mHandler);

					public void onSettingNaviWizardStart() {
						Log.d(TAG, "---------- BaffaloSettingTask start ----------");
						processView.showWizardLayout();
					}

					// Finishing only hides the overlay and clears the flag. Success and failure
					// are reported through onSettingNaviListenerImpl.
					public void onSettingNaviWizardFinish(Integer cancelFlag) {
						processView.hideWizardLayout();
						mIsBaffaloSetting = false;

						Log.d(TAG, "---------- BaffaloSettingTask end ----------");
					}

					public void onSettingNaviWizardCancel() {
						processView.hideWizardLayout();

						mIsBaffaloSetting = false;
						// When the name was reused automatically, cancelling steps back past the
						// name page, since that page was never shown for input.
						if(mSkipBaffaloNasName){
							// 飛ばし
							showPreviousView();
						}

						Log.d(TAG, "---------- BaffaloSettingTask cancel ----------");
					}

					@Override
					public void addProcessInfo(String name) {
						Log.v(TAG, "addProcessInfo");
						processView.addProcessInfo(name);
					}

					@Override
					public void removeProcessInfo(String name) {
						Log.v(TAG, "removeProcessInfo");
						processView.removeProcessInfo(name);
					}

					@Override
					public void changeProcessInfoWait(String name) {
						Log.v(TAG, "changeProcessInfoWait");
						processView.changeProcessInfoWait(name);
					}

					@Override
					public void changeProcessInfoExecute(String name) {
						Log.v(TAG, "changeProcessInfoExecute");
						processView.changeProcessInfoExecute(name);
					}

					@Override
					public void changeProcessInfoSuccess(String name) {
						Log.v(TAG, "changeProcessInfoSuccess");
						processView.changeProcessInfoSuccess(name);
					}

					@Override
					public void changeProcessInfoFail(String name) {
						Log.v(TAG, "changeProcessInfoFail");
						processView.changeProcessInfoFail(name);
					}

				});
				// ListenerのSet
				mAsyncBaffaloSettingTask.setNaviUtilListener(new onSettingNaviListenerImpl());
				//非同期処理start
				mAsyncBaffaloSettingTask.execute();
				result = true;
			}else{
				Log.d(TAG, "already setting..");
			}
		}catch(Exception e){
			Log.e(TAG,e.toString());
		}
		return result;
	}

	/**
	 * 非同期でNASのバッファロー名設定を開始する．<br>
	 * 動作中の場合（falseを返す）<br>
	 * 待機中（動作可能)の場合（trueを返す）<br>
	 * @return true 非同期処理APIが開始された場合<br>
	 * 				false 非同期処理が動作中の場合
	 */
	public boolean asyncBaffaloSettingTaskStart(){
		// Same contract as the other Start methods.
		boolean result = false;
		if(!mIsBaffaloSetting){
			result = true;
			asyncBaffaloSettingTaskRun();
		}
		return result;
	}

	/**
	 * ローカルWebaxs設定
	 */
	public void asyncLocalWebaxsSettingTaskRun(){
		// Unlike the other Run methods, this returns nothing and has no try block; only the flag
		// guards it.
		if(!mIsLocalWebaxsSetting){
			mIsLocalWebaxsSetting = true;
			//start
			mAsyncLocalWebaxsSettingTask = new SettingNaviWizardNewUiLocalWebAccessTask(mActivity, mNasInfo, mIsUpnp);
			mAsyncLocalWebaxsSettingTask.setNaviWizardTaskListener(new SettingNaviWizardOldUiTask.SettingNaviWizardTaskListener() {

				// Uses the confirm progress message rather than the set message used by the other
				// three tasks.
				private TaskProcessView processView = new TaskProcessView(
						mActivity,
						mFrameLayout,
						mActivity.getString(R.string.progress_message_confirm),
						mHandler);

				@Override
				public void onSettingNaviWizardStart() {
					Log.d(TAG, "---------- LocalWebaxsSettingTask start ----------");
					processView.showWizardLayout();
				}

				@Override
				public void onSettingNaviWizardFinish(Integer cancelFlag) {
					// Only a cancelFlag equal to 1 takes the first branch, which changes the
					// success page's name lines. Null or any other value takes the else branch.
					boolean IsUpdateBuffaloName = (cancelFlag != null &&  cancelFlag.intValue() == 1);
					if(IsUpdateBuffaloName){
						// UPnP警告を表示し，バッファロー名表示を隠す
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								TextView message = (TextView)mActivity.findViewById(R.id.text_setnavi_upnp_warning);
								message.setVisibility(View.VISIBLE);

								message = (TextView)mActivity.findViewById(R.id.text_buffaloname);
								message.setVisibility(View.GONE);
								message = (TextView)mActivity.findViewById(R.id.text_setnavi_buffaloname);
								message.setVisibility(View.GONE);
							}
						});
					}else{
						// Otherwise, the success page's finish and about sections are hidden, and
						// its failure line is filled from the text_setnavi_fail pattern with the
						// menu_settingnavi text.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								LinearLayout nLL;
								nLL = (LinearLayout)mActivity.findViewById(R.id.layout_setnavi_finish);
								nLL.setVisibility(View.GONE);
								nLL = (LinearLayout)mActivity.findViewById(R.id.layout_setnavi_about);
								nLL.setVisibility(View.GONE);
								TextView message = (TextView)mActivity.findViewById(R.id.text_setnavi_finish_fail);
								String text = String.format(
										mActivity.getResources().getString(R.string.text_setnavi_fail),
										mActivity.getResources().getString(R.string.menu_settingnavi));
								message.setText(text);
							}
						});

					}

					// The page advances whichever branch ran. The layout changes above are posted
					// to the Handler and run on its thread.
					processView.hideWizardLayout();
					mIsLocalWebaxsSetting = false;
					showNextView(0, 0);
					Log.d(TAG, "--------- LocalWebaxsSettingTask end ---------");
				}

				//キャンセルされた場合
				@Override
				public void onSettingNaviWizardCancel() {

					// Cancelling leaves the flipper on the local web-access page.
					processView.hideWizardLayout();
					mIsLocalWebaxsSetting = false;
					Log.d(TAG, "--------- LocalWebaxsSettingTask cancel ---------");
				}

				@Override
				public void addProcessInfo(String name) {
					Log.v(TAG, "addProcessInfo");
					processView.addProcessInfo(name);
				}

				@Override
				public void removeProcessInfo(String name) {
					Log.v(TAG, "removeProcessInfo");
					processView.removeProcessInfo(name);
				}

				@Override
				public void changeProcessInfoWait(String name) {
					Log.v(TAG, "changeProcessInfoWait");
					processView.changeProcessInfoWait(name);
				}

				@Override
				public void changeProcessInfoExecute(String name) {
					Log.v(TAG, "changeProcessInfoExecute");
					processView.changeProcessInfoExecute(name);
				}

				@Override
				public void changeProcessInfoSuccess(String name) {
					Log.v(TAG, "changeProcessInfoSuccess");
					processView.changeProcessInfoSuccess(name);
				}

				@Override
				public void changeProcessInfoFail(String name) {
					Log.v(TAG, "changeProcessInfoFail");
					processView.changeProcessInfoFail(name);
				}
			});
			// 非同期処理start
			mAsyncLocalWebaxsSettingTask.execute();
		}
	}

	/**
	 * 非同期でNASのLocalWebAxsの設定をする<br>
	 * 動作中の場合（falseを返す）<br>
	 * 待機中（動作可能)の場合（trueを返す）<br>
	 * @return true 非同期処理APIが開始された場合<br>
	 * 				false 非同期処理が動作中の場合
	 */
	public boolean asyncLocalWebaxsSettingTaskStart(){
		// Same contract as the other Start methods; showNextView ignores the result.
		boolean result = false;
		if(!mIsLocalWebaxsSetting){
			result = true;
			asyncLocalWebaxsSettingTaskRun();
		}
		return result;
	}


	// Listener
	/** アカウント操作のListener*/
	public class onCheckAccountListenerImpl implements CheckAccount.onCheckAccountListener{

		/**
		 * Title and message for the next dialog. They are fields because the Runnable posted in
		 * onFail reads them when it runs.
		 */
		String alert = "";
		String title = "";

		/**
		 * 内部メッセージ，API失敗時のリスナー登録<br>
		 * #CheckAccount
		 */
		@Override
		public void onFail(boolean is_rekey, int result, CheckAccount.ErrorPosition errorPos, int errorCode) {
			// 再入力Viewフラグを設定
			Log.d(TAG,"onFail _ isRekey : " + is_rekey+ " result : "+result+" errorPos : " + errorPos + " errorCode : " +errorCode);
			// is_rekey tells whether the failure came from the re-entry page. setAlertMessage may
			// set the flag to true below, and the check after the branches looks for that.
			mPasswordRekey = is_rekey;
			// AlertMessage
			title = mContext.getResources().getString(R.string.text_setnavi_alert_error);
			// A result of -1 is an API failure whose errorCode is matched against resource
			// integers; anything else is treated as a connection failure.
			if(result == -1){
				// APIエラー
				if(errorCode == mContext.getResources().getInteger(R.integer.nasapi_invalid_session_id)){
					alert = mContext.getResources().getString(R.string.text_setnavi_account_alert_fail_invalid_session);
				}else if(errorCode == mContext.getResources().getInteger(R.integer.nasapi_forbidden)){
					alert = mContext.getResources().getString(R.string.text_setnavi_account_alert_fail_forbidden);
				}else if(errorCode == mContext.getResources().getInteger(R.integer.nasapi_not_permitted)){
					alert = mContext.getResources().getString(R.string.text_setnavi_account_alert_fail_permit);
				}else if(errorCode == mContext.getResources().getInteger(R.integer.nasapi_resource_busy)){
					alert = mContext.getResources().getString(R.string.text_setnavi_account_alert_fail_busy);
				}else{
					// Codes not matched above are mapped by the step that failed.
					setAlertMessage(is_rekey, result, errorPos, errorCode);
				}

			}else{
				// Connect error
				title = mContext.getResources().getString(R.string.text_setnavi_alert_connect);
				// Connection failures replace the title as well as the message.
				alert = mContext.getResources().getString(R.string.text_setnavi_account_alert_fail_connect);
			}

			// Example: a failed password check on the account page (is_rekey false, errorPos
			// PASSWORD_CONFIRM) makes setAlertMessage set mPasswordRekey. This branch then moves
			// on to the re-entry page instead of showing a dialog.
			if(mPasswordRekey && !is_rekey){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						EditText edit = (EditText)mActivity.findViewById(R.id.edittext_setnavi_account);
						String name=edit.getText().toString();
						TextView text = (TextView)mActivity.findViewById(R.id.text_setnavi_account2);
						// The confirm text's format comes from its resource, so running this step
						// again fills in the new account name.
						text.setText(String.format(mContext.getResources().getString(R.string.text_setnavi_account2), name));
						showNextView(0, 0);
					}
				});

			}else{
				// All other failures show a dialog and leave the current page as it is for another
				// try.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_DARK)
						.setTitle(title)
						.setMessage(alert)
						.setPositiveButton(mContext.getResources().getString(R.string.text_ok), null)
						.create().show();
					}
				});

			}

		}

		/**
		 * エラーメッセージの設定
		 * @param is_rekey 再入力フラグ is_rekey
		 * @param result 結果 result = API failure Number
		 * @param errorPos どの部分のエラーか
		 * @param errorCode 機種から帰ってきたエラーCode
		 */
		private void setAlertMessage(boolean is_rekey, int result,
				CheckAccount.ErrorPosition errorPos, int errorCode) {
			// Picks alert by the step that failed. Only PASSWORD_CONFIRM outside the re-entry page
			// sets the re-entry flag instead of a message.
			switch (errorPos) {
			case GET_USER_LIST:
				alert = mContext.getResources().getString(R.string.text_setnavi_account_alert_userget);
				break;
			case PASSWORD_CONFIRM:
				// On the re-entry page a further failure means a wrong password, and that page's
				// about text serves as the message.
				if(is_rekey){
					// パスワードエラー
					alert = mContext.getResources().getString(R.string.text_setnavi_account2_about);
				}else{
					// パスワード再入力画面を表示する
					mPasswordRekey = true;
				}
				break;
			// Within CREATE_USER, the code separates a too-long password, invalid characters, an
			// existing account and a reserved name; any other code gets the generic create
			// message.
			case CREATE_USER:
				// パスワード長さ
				if(errorCode == mContext.getResources().getInteger(R.integer.nasapi_max_length_error)){
					alert = mContext.getResources().getString(R.string.text_setnavi_account_alert_createuser_password_over);
					// パスワードの使用不可文字
				}else if(errorCode == mContext.getResources().getInteger(R.integer.nasapi_invalid_chara)){
					alert = mContext.getResources().getString(R.string.text_setnavi_account_alert_createuser_password_unuse);
					// ユーザアカウントが既に存在する場合
				}else if(errorCode == mContext.getResources().getInteger(R.integer.nasapi_already_exist)){
					// ユーザアカウント存在
					alert = mContext.getResources().getString(R.string.text_setnavi_account_alert_createuser_exist);
					// ユーザアカウントに使用不可の予約語が指定されている場合
				}else if(errorCode == mContext.getResources().getInteger(R.integer.nasapi_reserve)){
					alert = mContext.getResources().getString(R.string.text_setnavi_account_alert_createuser_reserve);
				}else{
					alert = mContext.getResources().getString(R.string.text_setnavi_account_alert_createuser);
				}
				break;
			case GET_SHARE_LIST:
				alert = mContext.getResources().getString(R.string.text_setnavi_account_alert_shareget);
				break;
			case CREATE_SHARE:
				// Existing and reserved share names get their own messages.
				if(errorCode == mContext.getResources().getInteger(R.integer.nasapi_already_exist)){
					alert = mContext.getResources().getString(R.string.text_setnavi_account_alert_createshare_exist);
				}else if(errorCode == mContext.getResources().getInteger(R.integer.nasapi_reserved_name)){
					alert = mContext.getResources().getString(R.string.text_setnavi_account_alert_createshare_reserved);
				}else{
					alert = mContext.getResources().getString(R.string.text_setnavi_account_alert_createshare);
				}
				break;
			case EDIT_SHARE:
				// Missing permission on the share gets its own message.
				if(errorCode == mContext.getResources().getInteger(R.integer.nasapi_not_permitted)){
					//権限無し
					alert = mContext.getResources().getString(R.string.text_setnavi_account_alert_editshare_notsuch);
				}else{
					alert = mContext.getResources().getString(R.string.text_setnavi_account_alert_editshare);
				}
				break;
			case EDIT_WEBAXS:
				alert = mContext.getResources().getString(R.string.text_setnavi_account_alert_editwebaxs);
				break;
			default:
				break;
			}
		}

		/**
		 * すべての設定に成功したときに呼ばれる<br>
		 * 次の画面表示<br>
		 * #CheckAccount
		 * @param is_rekey 再入力設定 is_rekey
		 */
		@Override
		public void onSuccess(boolean is_rekey) {
			// Records whether the success came from the re-entry page. The confirm page is skipped
			// unless the flag is true, so after a successful first try the wizard goes straight
			// past it.
			mPasswordRekey = is_rekey;
			// Posted so that the page change runs on the Handler's thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showNextView(0, 0);
				}
			});
		}
	}

	/** バッファロー名設定リスナー */
	public class onSettingNaviListenerImpl implements SettingNaviUtil.onSettingNaviListener{

		/**
		 * すべての設定が完了したときに呼ばれる<br>
		 * #SettingNaviUtil
		 */
		@Override
		public void onSuccess() {
			// 次の画面表示
			Log.d(TAG, "setnavi navi success");
			// Posted to the Handler; showNextView then applies the auto-upload skip rule.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showNextView(0, 0);
				}
			});
		}

		@Override
		public void onFailSetupWebAxs(final int result, final int errorCode) {
			// Webaxsページの設定に失敗
			Log.d(TAG, "setnavi onFailSetupWebAxs : "+errorCode);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Commandに失敗
					if(result == -1){
						// An API failure passes the task's own code. A connection failure passes
						// 1, which showFailView's positive-code check turns into the connection
						// message.
						showFailView(setWebAxsPos_setBuffaloNasName, errorCode);
					}else{
						// connectError
						showFailView(setWebAxsPos_setBuffaloNasName, 1);
					}
				}
			});

		}

		@Override
		public void onFailUseBuffaloNasName(final int errorCode) {
			// バッファロー名の有効性チェックで失敗
			Log.d(TAG, "setnavi onFailUseBuffaloNasName : "+errorCode);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The code decides between the invalid-name message, the database-error return
					// to the name page and the name-in-use return.
					showFailView(setWebAxsPos_checkBuffaloNasName, errorCode);
				}
			});
		}

		@Override
		public void onFailUseInternet(final int errorResult) {
			// インターネットがないので失敗
			Log.d(TAG, "setnavi onFailUseInternet");
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// An errorResult of -1 gets the internet-specific message in showFailView; any
					// other value gets the connection message.
					showFailView(setWebAxsPos_checkInternet, errorResult);
				}
			});
		}
	}

	/**
	 * アカウント設定ビュー<br>
	 *
	 */
	private class SettingAccount implements View.OnClickListener{

		Button mStopButton;
		Button mNextButton;

		public SettingAccount(){
			mNextButton = (Button)mActivity.findViewById(R.id.button_setnavi_account_next);
			mNextButton.setOnClickListener(this);
			mStopButton = (Button)mActivity.findViewById(R.id.button_setnavi_account_stop);
			// The stop button is handled by the activity, so the activity must implement
			// View.OnClickListener or this cast throws ClassCastException during init. The same
			// holds for every other page's stop, end and open buttons.
			mStopButton.setOnClickListener((View.OnClickListener)mActivity);
		}

		/**
		 * リスナー<br>
		 *  -"次へ"ボタンの場合：次の画面表示<br>
		 */
		@Override
		public void onClick(View v) {
			// Only the next button is registered with this listener.
			if(v.getId()==R.id.button_setnavi_account_next){

				EditText editText = (EditText)mActivity.findViewById(R.id.edittext_setnavi_account);
				String account = editText.getText().toString();
				editText = (EditText)mActivity.findViewById(R.id.edittext_setnavi_password);
				String password = editText.getText().toString();

				// With matches(), the whole account must fit: a letter or digit first, then
				// letters, digits, underscore or hyphen. Together with the 3 to 20 length check,
				// "user-1" passes while "ab" and "_abc" are rejected.
				Matcher accountMatcher = Pattern.compile("[a-zA-Z0-9][a-zA-Z0-9_\\-]*?").matcher(account);
				// 未入力
				if(account.length()==0 || password.length() == 0){
					// Either field empty shows the blank-input alert and starts nothing.
					alertDialog(mContext.getResources().getString(R.string.text_setnavi_account2_alert_blank2));

				// パターンに当てはまる
				}else if(account.length()>=3 && account.length()<=20 && accountMatcher.matches()){

					//予約語　guest
					if(account.equals("guest")){

						// "guest" is refused on the device with the reserved-name message before
						// the NAS is asked.
						alertDialog(mContext.getResources().getString(R.string.text_setnavi_account_alert_createuser_reserve));
						return;
					}

					// mNewUser is true when the account is absent from the user list passed to
					// init; the comparison is exact and case-sensitive.
					mNewUser =true;
					for(String user : mUserList){
						if(user.equals(account)){
							// 既存ユーザ
							mNewUser =false;
							break;
						}
					}
					// mNewFolder does the same check for a share with the same name as the
					// account.
					mNewFolder =true;
					for(String share : mShareList){
						if(share.equals(account)){
							// ユーザがいないのに共有フォルダが既存の場合はアラート出す
							mNewFolder = false;
							break;
						}
					}
					// A new account whose name already exists as a share is refused; the other
					// three combinations go on to the task.
					if(mNewUser==true && mNewFolder==false){
						// 上記のダメパターン
						alertDialog(mContext.getResources().getString(R.string.text_setnavi_account_alert_createuser_reserve));
						return;
					}else{
						// それ以外のルートだったらパスワードとる
						String temp = "";
						// すでに登録されていたら
						if(mRegisterdPass.containsKey(account)){
							Log.d(TAG,"have registerd password");
							// A password stored earlier for this account on this NAS is passed
							// along as mMakingPasswordTemp.
							temp = mRegisterdPass.get(account);
						}
						mMakingAccount = account;
						mMakingPassword = password;
						mMakingPasswordTemp = temp;
						asyncAccountMakingTaskStart();
					}
				}else{
					// The length is out of range or a character falls outside the pattern.
					alertDialog(mContext.getResources().getString(R.string.text_setnavi_account_alert_fail));
				}
			}
		}
	}

	/**
	 * パスワード再入力ビュー<br>
	 *
	 */
	private class SettingPasswordRekey implements View.OnClickListener{
		Button mStopButton;
		Button mNextButton;
		TextView mMessageText;

		/**
		 * The store-password checkbox is hidden as soon as the page is built.
		 */
		public SettingPasswordRekey(){
			mNextButton = (Button)mActivity.findViewById(R.id.button_setnavi_account2_next);
			mNextButton.setOnClickListener(this);
			mStopButton = (Button)mActivity.findViewById(R.id.button_setnavi_account2_stop);
			mStopButton.setOnClickListener((View.OnClickListener)mActivity);
			mMessageText = (TextView)mActivity.findViewById(R.id.text_setnavi_account2);
			final CheckBox passReg = (CheckBox)mActivity.findViewById(R.id.checkbox_setnavi_regist_password2);
			// 非表示
			passReg.setVisibility(View.INVISIBLE);
		}

		/**
		 * リスナー<br>
		 *  -"次へ"ボタンの場合：パスワード認証開始<br>
		 */
		@Override
		public void onClick(View v) {
			// The account comes from the first page's field, since this page asks only for the
			// password.
			if(v.getId()==R.id.button_setnavi_account2_next){
				EditText editText = (EditText)mActivity.findViewById(R.id.edittext_setnavi_account);
				String account = editText.getText().toString();
				editText = (EditText)mActivity.findViewById(R.id.edittext_setnavi_password2);
				String password = editText.getText().toString();

				// An empty password shows an alert; otherwise authentication starts.
				if(password.length()==0){
					alertDialog(mContext.getResources().getString(R.string.text_setnavi_account2_alert_blank));
				}else{
					// チェックボックスがONなら
					CheckBox passReg = (CheckBox)mActivity.findViewById(R.id.checkbox_setnavi_regist_password2);
					// When the box is checked, the typed password is stored under the account and
					// the whole map is rewritten to the per-NAS file.
					if(passReg.isChecked()){

						// mkdir creates only the last directory level. A failure is logged, and
						// the write below is still attempted.
						File aFile = new File(PreferencesAccessor.getPrefDir(mContext)
								);
						if(!aFile.exists()){
							// 存在しないならディレクトリ作成
							if(!aFile.mkdir()){
								Log.e(TAG, "Can not mkdir : "+ aFile.getPath());
							}
						}

						// ファイル書き出し
						Log.d(TAG, "output WebaxsPasswordPreference : "+account);
						if(mRegisterdPass.containsKey(account)){
							// 順番が後ろになる
							mRegisterdPass.remove(account);
						}
						mRegisterdPass.put(account, password);

						// Same file-name rule as in init, so the next init reads back what is
						// written here.
						String fullPath = PreferencesAccessor.getPrefDir(mContext)  + "webaxspassword_preference" + mNasInfo.mac_address.replaceAll(":", "") + ".xml";
						WebaxsPasswordPreferenceAccessor.WebaxsPasswordPreference webaxsPassPref = new WebaxsPasswordPreferenceAccessor.WebaxsPasswordPreference();
						webaxsPassPref.pass = mRegisterdPass;
						WebaxsPasswordPreferenceAccessor.outputPrefFile(mContext,fullPath,webaxsPassPref);
					}
					// パスワード再入力画面
					mAuthenticatingAccount = account;
					// The task reads these fields when asyncPasswordAuthenticatingTaskRun creates
					// it.
					mAuthenticatingPassword= password;
					// パスワード認証開始
					asyncPasswordAuthenticatingTaskStart();
				}
			}
		}

		/**
		 * ユーザアカウント設定検索のメインテキストを編集する
		 * @param account アカウント名 account
		 */
		private void setMessageText(String account){
			// The confirm text is the text_setnavi_account2 pattern filled with the account.
			// showNextView calls this with mMakingAccount before deciding whether to skip the
			// page.
			String message = String.format(
					mContext.getResources().getString(R.string.text_setnavi_account2),
 					account);
			mMessageText.setText(message);
		}
	}

	/**
	 * 自動転送設定ビュー<br>
	 *
	 */
	private class SettingAutoUpload implements View.OnClickListener{
		Button mStopButton;
		Button mNextButton;
		/**
		 * Looked up in a field initializer, which runs before the constructor body but after init
		 * has set mActivity.
		 */
		RadioButton radio0 = (RadioButton)mActivity.findViewById(R.id.radio_setnavi_auto_upload_0);

		/**
		 * The constructor clears mAutoUploadPref, so each init starts with no auto-upload choice.
		 */
		public SettingAutoUpload(){
			mNextButton = (Button)mActivity.findViewById(R.id.button_setnavi_auto_upload_next);
			mNextButton.setOnClickListener(this);
			mStopButton = (Button)mActivity.findViewById(R.id.button_setnavi_auto_upload_stop);
			mStopButton.setOnClickListener((View.OnClickListener)mActivity);

			// refresh
			mAutoUploadPref = null;
		}

		/**
		 * リスナー<br>
		 *  -"次へ"ボタンの場合：次の画面表示<br>
		 */
		@Override
		public void onClick(View v) {
			// Only the next button uses this listener, so any click here leaves the page. With
			// radio0 unchecked, mAutoUploadPref stays null.
			if(radio0.isChecked()){
				mAutoUploadPref = new NasPreferenceAccessor.NasPreference(mContext);

				// auto_upload pref生成
				String base = "/webaxs/"	;
				String addbase = "";
				// The upload folder is "/webaxs/" followed by getSpecificName's result.
				addbase = getSpecificName(mContext);

				String uploadPath = base + addbase;
				// The SSID of the current connection, read under the "SSID" key of NetworkUtil's
				// map, goes into the backup settings.
				Map<String,String> nMap = NetworkUtil.getNetworkInformation(mContext);
				String connectedSsid = nMap.get("SSID");
				StorageCommonPreferenceAccessor.setBackupSettings(mContext, mAutoUploadPref,
						1,
						uploadPath,
						true,
						false,
						true,
						true,
						false,
						true,
						10,
						false,
						0,
						1,
						connectedSsid,
						false,
						true,
						0,
						true,
						null);

			}
			// Advances whether or not auto-upload was chosen.
			showNextView(0,0);
		}
	}

	/** バッファロー名設定ビュー */
	private class SettingBuffaloName implements View.OnClickListener{
		Button mStopButton;
		Button mNextButton;

		public SettingBuffaloName(){
			mNextButton = (Button)mActivity.findViewById(R.id.button_setnavi_buffaloname_next);
			mNextButton.setOnClickListener(this);
			mStopButton = (Button)mActivity.findViewById(R.id.button_setnavi_buffaloname_stop);
			mStopButton.setOnClickListener((View.OnClickListener)mActivity);
		}

		/**
		 * リスナー<br>
		 *  -"次へ"ボタンの場合：バッファロー名設定開始<br>
		 */
		@Override
		public void onClick(View v) {

			// Checks mirror the account page: empty gives the blank alert; otherwise the whole
			// name must be letters, digits, underscore or hyphen and 3 to 20 characters long, so
			// "nas_01" passes and "ab" fails.
			EditText editText = (EditText)mActivity.findViewById(R.id.edittext_setnavi_buffaloname);
			String buffaloName = editText.getText().toString();
			Matcher bMatcher = Pattern.compile("[a-zA-Z0-9_\\-]+?").matcher(buffaloName);

			if(buffaloName.length() == 0){
				alertDialog(mContext.getResources().getString(R.string.text_setnavi_buffaloname_alert_blank));
			}else if(!bMatcher.matches() || buffaloName.length()<3 || buffaloName.length()>20){
				alertDialog(mContext.getResources().getString(R.string.text_setnavi_buffaloname_alert_fail));
			}else{
				// Only a valid name is stored and its task started; mSkipBaffaloNasName keeps its
				// current value.
				mSettingBaffaloName = buffaloName;
				asyncBaffaloSettingTaskStart();
			}
		}
	}

	/**
	 *  -「パスを表示」チェックボックスの処理<br>
	 */
	private class ShowPassword implements View.OnClickListener{
		CheckBox mShowPassword1;
		CheckBox mShowPassword2;
		EditText editPassword1;
		EditText editPassword2;

		public ShowPassword(){
			// 1枚表
			mShowPassword1 = (CheckBox)mActivity.findViewById(R.id.checkbox_setnavi_show_password);
			// The first box starts checked, but its field's input type changes only on a click.
			mShowPassword1.setOnClickListener(this);
			editPassword1 = (EditText)mActivity.findViewById(R.id.edittext_setnavi_password);
			mShowPassword1.setChecked(true);
			// 1枚裏
			mShowPassword2 = (CheckBox)mActivity.findViewById(R.id.checkbox_setnavi_show_password2);
			mShowPassword2.setOnClickListener(this);
			editPassword2 = (EditText)mActivity.findViewById(R.id.edittext_setnavi_password2);
			}
		@Override
		public void onClick(View v) {

			// Each box switches its own field between visible and hidden password input. Any click
			// not from the first box is treated as coming from the second.
			if(v.getId()==R.id.checkbox_setnavi_show_password){
				if(mShowPassword1.isChecked()){
					editPassword1.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}else{
					editPassword1.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}else{
				if(mShowPassword2.isChecked()){
					editPassword2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}else{
					editPassword2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		}
	}

	/** 完了(失敗)ビュー */
	private class SettingFailFinish{
		Button mEndButton;

		public SettingFailFinish(){

			// Both buttons on the result pages are handled by the activity, which must implement
			// View.OnClickListener.
			mEndButton = (Button)mActivity.findViewById(R.id.button_setnavi_fail_end);
			mEndButton.setOnClickListener((View.OnClickListener) mActivity);
		}

	}

	/** 完了(成功)ビュー */
	private class SettingFinish{
		Button mFinishButton;
		Button mOpenWebaccess;


		public SettingFinish(){

			mFinishButton = (Button)mActivity.findViewById(R.id.button_setnavi_finish_end);
			mFinishButton.setOnClickListener((View.OnClickListener) mActivity);
			mOpenWebaccess =(Button)mActivity.findViewById(R.id.button_setnavi_finish_open);
			mOpenWebaccess.setOnClickListener((View.OnClickListener) mActivity);

		}

	}
	/**
	 * 端末設定時や同期の名前衝突時につける名前を返す
	 * @param ctx
	 */
	public static String getSpecificName(Context ctx){

		// Builds a device-specific name from Build.MODEL and a MAC from NetworkUtil, upper-cased;
		// when NetworkUtil returns null, the constant address below is used instead.
		String model = Build.MODEL;
		String mac = NetworkUtil.getRandomMacAddress();
		if (mac != null) {
			mac = mac.toUpperCase();
		} else {
			mac = "00:00:00:00:00:00";
		}
		String specificName = model + "_" + mac;
		// Spaces and colons are removed, so model "AB 12" with "aa:bb:cc:dd:ee:ff" gives
		// "AB12_AABBCCDDEEFF", and the upload path becomes /webaxs/AB12_AABBCCDDEEFF.
		specificName = Pattern.compile("( |:)").matcher(specificName)
				.replaceAll("");

		return specificName;
	}


	/**
	 * Detaches every listener this controller set on each task created so far; tasks never created
	 * are skipped by the null checks.
	 */
	public void onDestroy(){

		if(mAsyncAccountMakingTask != null){
			mAsyncAccountMakingTask.setNaviWizardTaskListener(null);
			mAsyncAccountMakingTask.setCheckAccountListener(null);
		}
		if(mAsyncPasswordAuthenticatingTask != null){
			mAsyncPasswordAuthenticatingTask.setNaviWizardTaskListener(null);
			mAsyncPasswordAuthenticatingTask.setCeckAccountListener(null);
		}
		if(mAsyncBaffaloSettingTask !=null){
			mAsyncBaffaloSettingTask.setNaviWizardTaskListener(null);
			mAsyncBaffaloSettingTask.setNaviUtilListener(null);
		}
		if(mAsyncLocalWebaxsSettingTask != null){
			mAsyncLocalWebaxsSettingTask.setNaviWizardTaskListener(null);
		}
	}

	/**
	 * Builds a NasPreference from the results of the account or authentication task and writes it
	 * to the local web-access file for this NAS.
	 */
	private void saveToLocalWebAccessFile() {
		Log.d(TAG, "save to LocalWebAccessFile");
		String username = getInputUser();
		String passwd = getInputPass();

		// Without UPnP, the name stays null in the saved preference.
		String buffaloname = null;
		if (mIsUpnp) {
			buffaloname = getInputBuffaloName();
		}
		NasPreferenceAccessor.NasPreference nasPref = new NasPreferenceAccessor.NasPreference(mContext);
		nasPref.mUser = username;
		nasPref.mPass = passwd;
		nasPref.mNasName = buffaloname;

		// ファイル出力
		String localWebAccessFileName = NasPreferenceAccessor.getLocalWebAccessFileName(mContext, mNasInfo);
		// The file is written only when the directory check succeeds; otherwise an error is logged
		// and nothing is saved.
		if(NasPreferenceAccessor.checkLocalWebAccessDir(mContext) ){
			// create output file
			NasPreferenceAccessor.outputPrefFile(localWebAccessFileName, nasPref);
		}else{
			Log.e(TAG, "cannot make NasNavigator web access setting file");
		}
	}
}
