/*
 * Runs password authentication against the NAS described in the launching intent and reports the
 * outcome as the activity result. onCreate first tries a password saved in a per-device preference
 * file, or a fixed fallback, and starts a PasswordAuthenticationTask straight away. The task's
 * listener shows a progress dialog, finishes with RESULT_OK on success, or advances the
 * ViewFlipper toward the manual input screens on failure or cancel. The shared button listener
 * then restarts the task with typed credentials, and mIsAuthenticating lets Start launch at most
 * one task at a time. Back presses step the flipper back or cancel a running task.
 */
package jp.co.belviren.NasNavigator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;

import jp.co.belviren.NasNavigator.Preference.NasPreferenceAccessor;
import jp.co.belviren.NasNavigator.Preference.PreferencesAccessor;
import jp.co.belviren.NasNavigator.util.PasswordAuthenticationTask;

public class PasswordAuthenticationActivity extends Activity {
	private final String TAG = "PWAuthActivity";
	/**
	 * Child indexes of the ViewFlipper; the flipper only moves by showNext and showPrevious, so
	 * these are compared with getDisplayedChild to learn which screen is showing.
	 */
	private static final int VIEWNUM_NASLIST = 0;
	private static final int VIEWNUM_PASSINPUT = 1;
	private static final int VIEWNUM_PASSREINPUT = 2;
	private ViewFlipper mViewFlipper;
	private ImageView mImageHelpPass;
	private ImageView mImageHelpRePass;
	private Button mPasswordInputButton;
	private Button mPasswordReInputButton;
	/**
	 * One instance serves both submit buttons, so its fields hold the credentials of the latest
	 * click until the confirmation dialog reads them.
	 */
	private clickButtonListener mClickListener = new clickButtonListener();
	private String myMacAddress;
	/**
	 * True from task creation until the listener's onFinish or onCancel; it makes Start refuse a
	 * second task and changes what the back key does.
	 */
	private boolean mIsAuthenticating = false;
	private CheckBox mCheckPass1;
	private CheckBox mCheckPass2;
	private FrameLayout mFrameLayout;
	/**
	 * Kept so the back key can cancel it and onDestroy can detach its listener; stays null until
	 * the first Start.
	 */
	private PasswordAuthenticationTask mAsyncAuthenticationTask = null;
	private InputMethodManager mInputMethodManager = null;
	NasInfo mNasInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"onCreate");
		super.onCreate(savedInstanceState);
		mFrameLayout = new FrameLayout(this);
		// The window feature must be requested before setContentView, or the platform throws; the
		// layout is then inflated into a FrameLayout created in code.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(mFrameLayout);
		LayoutInflater layoutInflater = this.getLayoutInflater();
		View view = layoutInflater.inflate(
			R.layout.activity_password_auth, null);
		mFrameLayout.addView(view);
		mViewFlipper = (ViewFlipper)findViewById(R.id.viewsflipper_list);

		mImageHelpPass = (ImageView)findViewById(R.id.image_pass_help);
		mImageHelpPass.setOnClickListener(new clickImageListener());

		mImageHelpRePass = (ImageView)findViewById(R.id.image_repass_help);
		mImageHelpRePass.setOnClickListener(new clickImageListener());

		mPasswordInputButton = (Button)findViewById(R.id.button_password);
		mPasswordInputButton.setOnClickListener(mClickListener);

		mPasswordReInputButton = (Button)findViewById(R.id.button_password_reinput);
		mPasswordReInputButton.setOnClickListener(mClickListener);
		
		mCheckPass1 = (CheckBox)findViewById(R.id.checkbox_setnavi_show_pass);
		// Switches the password field between visible and masked text by swapping its input type;
		// the second checkbox does the same for the re-input field.
		mCheckPass1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editText = (EditText)findViewById(R.id.edittext_password);
				if(mCheckPass1.isChecked()){
					editText.setInputType(InputType.TYPE_CLASS_TEXT 
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}else{
					editText.setInputType(InputType.TYPE_CLASS_TEXT 
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		mCheckPass2 = (CheckBox)findViewById(R.id.checkbox_setnavi_show_repass);
		mCheckPass2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editText = (EditText)findViewById(R.id.edittext_password_reinput_pass);
				if(mCheckPass2.isChecked()){
					editText.setInputType(InputType.TYPE_CLASS_TEXT 
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}else{
					editText.setInputType(InputType.TYPE_CLASS_TEXT 
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		// Create InputFilter for Password input
		InputFilter filter = new InputFilter() {
	        @Override
	        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	            // Allows printable ASCII only: letters, digits, space and punctuation. If any
	            // inserted character falls outside that set, returning "" drops the whole inserted
	            // chunk, so pasting "abcé" inserts nothing at all.
	            if (!source.toString().matches("^[0-9a-zA-Z!\"#$%&'()\\-^\\\\@\\[;:\\],./=~|`{+*}<>?_ ]*$"))
	            {            
	                return "";
	            }
	            return source;
	        }
		};
		
		EditText edittext_pass = (EditText)findViewById(R.id.edittext_password);
		edittext_pass.setFilters(new InputFilter[]{filter});
		edittext_pass = (EditText)findViewById(R.id.edittext_password_reinput_pass);
		edittext_pass.setFilters(new InputFilter[]{filter});
		// Create InputFilter for user name input 
		filter = new InputFilter() {
	        @Override
	        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	            // User names allow only letters, digits and - _ . ! # & @ $ * ^ %; unlike the
	            // password filter, bad characters are stripped one by one, so typing "ab c" yields
	            // "abc".
	            if (!source.toString().matches("^[0-9a-zA-Z\\-_.!#&@$*^%]*$"))
	            {      
	            	return source.toString().replaceAll("[^0-9a-zA-Z\\-_.!#&@$*^%]", "");	            
	            }
	            return source;
	        }
		};
		edittext_pass = (EditText)findViewById(R.id.edittext_password_reinput_name);
		edittext_pass.setFilters(new InputFilter[]{filter});

		// Preset to canceled so that leaving by the back key, or by any path other than
		// finishActivity, reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		Intent intent = getIntent();
		myMacAddress = intent.getStringExtra("MAC");
		// NAS_INFO must be present with a non-null password, since password.length() is read below
		// without a check.
		mNasInfo = (NasInfo)intent.getSerializableExtra("NAS_INFO");
		Log.d(TAG,"----- start of password authentication activity -----");
		// if password is empty...
		String savedPass = null;
		// An empty password sends the code to a preference file named from the NAS MAC address
		// with its colons removed. A saved user and password found there are copied into mNasInfo,
		// so the re-input view can prefill the user name later.
		if(mNasInfo.password.length()==0){
			String path = PreferencesAccessor.getPrefDir(this) + "nas_preference"
				+ mNasInfo.mac_address.replaceAll(":", "") + ".xml";
			
			if(new File(path).exists()){
				// search for saved password.
				NasPreferenceAccessor.NasPreference nasAddPreference = NasPreferenceAccessor.loadPrefFile(this, path);
				if(nasAddPreference!=null){
					Log.d(TAG,"file find! user:" + nasAddPreference.mUser);
					savedPass = nasAddPreference.mPass;
					mNasInfo.user = nasAddPreference.mUser;
					mNasInfo.saveUser  = nasAddPreference.mUser;
					mNasInfo.savePassword  = savedPass;
					mNasInfo.password = savedPass;
				}
			}
			// if there is no saved password.
			if(savedPass == null){
				// With nothing saved, the first attempt uses a fixed default literal rather than
				// an empty password.
				savedPass = "password";			
			}
		}else{
			// If user enter password, use specified password for authentication.
			savedPass = mNasInfo.password;
		}
		// Used by dispatchTouchEvent to hide the soft keyboard; it checks for null before each
		// use.
		mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Execute authentication. when this function ends, in case of success, finish this activity.
		Start(mNasInfo, mNasInfo.user, savedPass,false,false);	
	}

	/**
	 * called when pushing android hard bottons.
	 */
	public boolean onBackKeyDown() {
		// On the re-input screen, back steps to the previous flipper child and is consumed.
		// Otherwise a running task is cancelled, and false is returned in every remaining case.
		if(mViewFlipper.getDisplayedChild() == VIEWNUM_PASSREINPUT){
			mViewFlipper.showPrevious();
			return true;
		}else if(mIsAuthenticating){
			// if "back key" is pushed when authenticating, cancel the authentication.
			mAsyncAuthenticationTask.cancel();
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// Read before onBackKeyDown, so a back press that only cancels an authentication does not
		// also close the activity.
		boolean wasAuthenticating = mIsAuthenticating;
		if(!onBackKeyDown() && !wasAuthenticating){
			super.onBackPressed();
		}
	}
	/**
	 * finish this activity.
	 * @param result if true, RESULT_OK. Otherwise(false), RESULT_CANCELED.
	 */
	private void finishActivity(boolean result, NasInfo info){
		Log.d(TAG,"----- end of password authentication activity -----");

		Intent result_intent = new Intent(); // Intent for result
		// The NasInfo handed in goes back to the caller under NAS_INFO, whichever result code is
		// set.
		result_intent.putExtra("NAS_INFO", info);
		setResult((result==true)?RESULT_OK:RESULT_CANCELED,result_intent);

		finish();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG,"onDestroy");
		// Detaches the listener so a task still running after destruction no longer holds this
		// activity's callbacks, dialogs and views.
		if(mAsyncAuthenticationTask!=null){
			mAsyncAuthenticationTask.setListener(null);
		}
		super.onDestroy();
	}

	public void intentOnlineHelpActivity() {
		// Opens the help URL from resources in whatever app handles ACTION_VIEW; both help icons
		// end up here.
		String url = getResources().getString(R.string.help_url);
		Log.d(TAG,"help url : " + url);
		Uri uri = Uri.parse(url);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/**
	 * Fills the password field from info and checks the save box only when that password is
	 * non-empty, then advances the flipper by one child.
	 */
	public void showPasswordAuthenticationView(NasInfo info) {
		TextView heder_title_text = (TextView)findViewById(R.id.text_header);
		heder_title_text.setText(getString(R.string.title_password_input));

		//Set checkbox & Password edit text
		EditText passEditTex = (EditText)findViewById(R.id.edittext_password);
		CheckBox checkBox = (CheckBox)findViewById(R.id.checkbox_password);
		passEditTex.setText(info.password);

		if(info.password.length()!= 0){
			checkBox.setChecked(true);
		}else{
			checkBox.setChecked(false);
		}
		mViewFlipper.showNext();
	}
	/**
	 * Returns true when no authentication was running and a launch was attempted; isChecked
	 * reaches the task as its overwrite flag.
	 */
	public boolean Start(NasInfo info, String user, String password, boolean isChecked, boolean isNoSavePass){
		boolean ret = false;
		if(!mIsAuthenticating){
			asyncPasswordAuthenticationTaskRun(PasswordAuthenticationActivity.this, info, user,
				password,isChecked, isNoSavePass);
			ret = true;
		}
		return ret;
	}

	/**
	 * Execute Authentication Task
	 * @param context
	 * @param info
	 * @param user
	 * @param password
	 * @return true if success
	 */

	private boolean asyncPasswordAuthenticationTaskRun(final Context context, final NasInfo info,
			String user, String password, boolean isOverwrite, boolean isNoSavePass) {
		boolean ret = true;
		Exception err = null;
		try {
			// The flag is set before the task is built, so a call arriving meanwhile is refused.
			// Any exception while creating or executing the task is logged and turns the result to
			// false.
			if(!mIsAuthenticating ){
				mIsAuthenticating = true;
				mAsyncAuthenticationTask =  new PasswordAuthenticationTask(PasswordAuthenticationActivity.this, info, myMacAddress,
						user, password, isOverwrite, isNoSavePass);
				mAsyncAuthenticationTask.setListener(new PasswordAuthenticationTask.PasswordAuthenticationTaskListener (){
					private Dialog mProgressDialog ;

					@Override
					public void onAuthStart(){
						// make progress dialog.
						LayoutInflater inflater = getLayoutInflater();
						View spinnerView = inflater.inflate(R.layout.spinner_dialog,null);
						TextView view = (TextView)spinnerView.findViewById(R.id.wait_message_text);
						view.setText(getString(R.string.progress_message_password_input));
						mProgressDialog = new Dialog(PasswordAuthenticationActivity.this, R.style.Theme_SpinnerDialog);
						mProgressDialog.setContentView(spinnerView);
						// The user cannot dismiss it; onFinish or onCancel dismisses it.
						mProgressDialog.setCancelable(false);
						mProgressDialog.show();						
					}
					@Override
					public void onConfirmSuccess(NasInfo info){
						// A confirmed login closes the activity with RESULT_OK and the NasInfo
						// supplied by the task.
						finishActivity(true, info);
					}
					// A rejected password opens the manual re-entry view, or an error alert if
					// that view is already showing.
					@Override
					public void onConfirmFail(){
						// show 2nd login window of authentication.
						showReinputView(R.string.text_password_alert_inputError);
					}
					@Override
					public void onFailedToConnect(){
						// A connection failure ends the activity once the alert is acknowledged,
						// with result code 112 instead of RESULT_OK or RESULT_CANCELED.
						new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK)
						.setTitle(context.getResources()
								.getString(R.string.text_error))
						.setMessage(	
								context.getResources()
								.getString(
										R.string.text_password_alert_response))
						.setPositiveButton(
								context.getResources()
										.getString(
												R.string.text_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										PasswordAuthenticationActivity.this.setResult(112);
										finish();
									}
								}).create().show();
					}
					@Override
					public void onFinish(){
						// Clearing the flag lets Start accept the next attempt; the dialog
						// dismissed is the one built in onAuthStart.
						mIsAuthenticating = false;
						mProgressDialog.dismiss();
					}
					@Override
					public void onCancel() {
						// After a cancel, only the initial list child moves on to re-input; on the
						// input screens the user stays where they are.
						mIsAuthenticating = false;
						mProgressDialog.dismiss();
						// If "back key" is pushed, and authentication process is cancelled.  
						// Show 2nd login window of authentication.
						if(mViewFlipper.getDisplayedChild()==VIEWNUM_NASLIST){
							showReinputView(R.string.text_password_alert_inputError);
						}
					}
				});
				mAsyncAuthenticationTask.execute();
			}else{
				ret = false;
				Log.d(TAG,"already Authenticating..");
			}
		} catch (Exception e) {
			ret = false;
			{
				err = e;
			}
		} 
		if(err!=null)
		{
			Log.e(TAG,err.toString());
		}
		return ret;
	}

	/**
	 * Show 2nd login window of authentication. 
	 * @param messageid show this error message, when you set mysefl manualy to input user and pass again.
	 */

	public void showReinputView(int messageid) {
		// A failure while the re-input view is already shown only raises an alert with messageid.
		// Otherwise the first screen's save checkbox state, the saved user name and the typed
		// password are carried over before the flipper advances one child.
		if(mViewFlipper.getDisplayedChild() == VIEWNUM_PASSREINPUT){
			new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
			.setTitle(getResources().getString(R.string.text_error))
			.setMessage(getResources().getString(messageid))
			.setPositiveButton(	getResources().getString(R.string.text_ok),null).create().show();
		}else{
			//Set checkBox & Password edit text
			CheckBox checkBox = (CheckBox)findViewById(R.id.checkbox_password);
			if(checkBox.isChecked())
			{		
				checkBox = (CheckBox)findViewById(R.id.checkbox_password_reinput);
				checkBox.setChecked(true);			
			}else{		
				checkBox = (CheckBox)findViewById(R.id.checkbox_password_reinput);
				checkBox.setChecked(false);			
			}
			// Copy Username from NasInfo which is transfered from activity caller.
			if(mNasInfo.saveUser.length() != 0)
			{
				EditText nameEditTex = (EditText)findViewById(R.id.edittext_password_reinput_name);
				nameEditTex.setText(mNasInfo.saveUser);
			}	
			EditText passEditTex = (EditText)findViewById(R.id.edittext_password);
			String pass = passEditTex.getText().toString();
			passEditTex = (EditText)findViewById(R.id.edittext_password_reinput_pass);
			passEditTex.setText(pass);

			mViewFlipper.showNext();
		}
	}
	/**
	 * Find a focused view when "Touch" event, and hide keyboard if necessary.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		
		// Only ACTION_UP with a focused view is handled here: the event is dispatched first, then
		// the keyboard is hidden if the touch ended outside the still-focused view's rectangle, or
		// if focus moved to something other than an EditText. The dispatch result is returned
		// either way.
		if(event.getAction() == MotionEvent.ACTION_UP){
			View focusedView = getCurrentFocus();
			if(focusedView != null){
				boolean returnValue = super.dispatchTouchEvent(event);				
				View newFocusedView = getCurrentFocus();
				if(newFocusedView == null){
					// If dispatching cleared focus, the old view is treated as still focused.
					newFocusedView = focusedView;
				}
				if(newFocusedView.equals(focusedView)){
					Rect bounds = new Rect();
					int[] coordinateOfEditText = new int[2];
					focusedView.getLocationOnScreen(coordinateOfEditText);									
					// The rectangle is built from the focused view's on-screen location plus its
					// width and height.
					bounds.set(coordinateOfEditText[0] , coordinateOfEditText[1],
							coordinateOfEditText[0] + focusedView.getWidth(), 
							coordinateOfEditText[1] + focusedView.getHeight());				
					int x = (int)event.getX();
					int y = (int)event.getY();
					if(bounds.contains(x, y)){						
						return returnValue;
					}else{							
						if(mInputMethodManager != null){
							Log.d(TAG,"hide keyboard");
							mInputMethodManager.hideSoftInputFromWindow(newFocusedView.getWindowToken(), 0);
						}
					}
				}else if(!newFocusedView.equals(focusedView)){								
					if(newFocusedView instanceof EditText){
						return returnValue;
					}else if(mInputMethodManager != null){
						Log.d(TAG,"hide keyboard");
						mInputMethodManager.hideSoftInputFromWindow(newFocusedView.getWindowToken(), 0);
					}
				}
				return returnValue;
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Both help icons open the same help page; clicks from any other id are ignored.
	 */
	private class clickImageListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(mImageHelpPass.getId() == id)
			{
				Log.d(TAG,"click help icon");
				intentOnlineHelpActivity();

			}else if(mImageHelpRePass.getId() == id){
				Log.d(TAG,"click help icon");
				intentOnlineHelpActivity();

			}
		}
	}
	/**
	 * The first-screen button uses the saved user name, while the re-input button reads both
	 * re-input fields. The dialog callbacks later read these fields, so each click overwrites the
	 * previous values.
	 */
	private class clickButtonListener implements View.OnClickListener{

		public EditText editText;
		public String password;
		public String user;
		public CheckBox mCheck;
		public void onClick(View v) {
			int id = v.getId();
			if(mPasswordInputButton.getId() == id){ // pressed password check first.
				editText = (EditText)findViewById(R.id.edittext_password);
				password = editText.getText().toString();
				String userTemp = mNasInfo.saveUser;
				user = userTemp;
				// An empty saved user name falls back to a fixed default user.
				if(userTemp.length() == 0)
				{
					user = "admin";
				}
				Log.d(TAG,"userTemp : " + userTemp);
				mCheck = (CheckBox)findViewById(R.id.checkbox_password);
			}else{	// pressed password check again. 
				editText = (EditText)findViewById(R.id.edittext_password_reinput_pass);
				password = editText.getText().toString();
				user = ((EditText)findViewById(R.id.edittext_password_reinput_name)).getText().toString();
				mCheck = (CheckBox)findViewById(R.id.checkbox_password_reinput);
			}
			// if password is not saved, show dialog.
			if(!mCheck.isChecked())
			{				
				// With the save box unchecked, the user must choose. The positive button checks it
				// and starts with overwrite true and no-save false; the negative leaves it
				// unchecked and passes the reverse.
				new AlertDialog.Builder(PasswordAuthenticationActivity.this, AlertDialog.THEME_HOLO_DARK)
				.setTitle(getResources().getString(R.string.text_password_dialog_title))
				.setMessage(getResources().getString(R.string.text_password_dialog))
				.setPositiveButton(	getResources().getString(R.string.text_password_dialog_regist),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG,"check");
						mCheck.setChecked(true);
						// Execute Authentication task.
						Start(mNasInfo, user, password,mCheck.isChecked(),!mCheck.isChecked());
					}
				}).setNegativeButton(getResources().getString(R.string.text_password_dialog_no_regist),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG,"uncheck");
						mCheck.setChecked(false);
						// Execute Authentication task.
						Start(mNasInfo, user, password,mCheck.isChecked(),!mCheck.isChecked());
					}
				}).create().show();

			}else{//if password is saved, continue authentication without alert.			
				// Execute Authentication task.
				Start(mNasInfo, user, password,mCheck.isChecked(),!mCheck.isChecked());
			}
		}
	}
}
