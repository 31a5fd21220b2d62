/*
 * Shows a settings screen for changing a NAS device's network address, either automatic or a
 * manual IP address, subnet mask and gateway, and applies it with a SettingIPTask. The starting
 * values come from the NasInfo in the fragment arguments. They are edited in per-field dialogs
 * whose text is kept only as each preference's summary, and startInputCheckAndIPChange validates
 * them when OK is pressed. When the NAS is on a different segment, an admin password dialog runs
 * before that check. The mIsIpSetting flag blocks further taps while a task runs, and task
 * outcomes are shown in dialogs and passed to the host activity through
 * SettingIpPreferenceListener.
 */
package jp.co.belviren.NasNavigator.Preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;

import jp.co.belviren.NasNavigator.AppInfoDialog;
import jp.co.belviren.NasNavigator.ButtonPreference;
import jp.co.belviren.NasNavigator.NasInfo;
import jp.co.belviren.NasNavigator.R;
import jp.co.belviren.NasNavigator.TitlePreference;
import jp.co.belviren.NasNavigator.util.NetworkUtil;
import jp.co.belviren.NasNavigator.util.SettingIPTask;
import jp.co.belviren.NasNavigator.util.SettingIPTask.SettingIPTaskListener;

public class SettingIpPreferenceFragment extends PreferenceFragment implements
		OnPreferenceClickListener {

	// key
	private static final String PREF_KEY_TITLE = "title";
	/**
	 * These keys are looked up with findPreference, so each must match a key in the nasip_pref
	 * resource or the casts and calls in onActivityCreated fail.
	 */
	private static final String PREF_KEY_AUTO = "auto";
	private static final String PREF_KEY_IP_ADDRESS = "ip";
	private static final String PREF_KEY_SUBNET_MASK = "subnet";
	private static final String PREF_KEY_DEFAULT_GATEWAY = "gateway";
	private static final String PREF_KEY_BUTTON_OK = "ok";

	// mode
	private static final int MODE_IP = 0;
	/**
	 * Mode values passed to inputDialog: they pick the dialog message and let AddressTextWatcher
	 * accept an empty entry in gateway mode only.
	 */
	private static final int MODE_SUBNET = 1;
	private static final int MODE_GATEWAY = 2;
	// ip address
	private static final String mAddressMatch = "[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+";
	/**
	 * Reference addresses compared against the results of logicalOperation: an all-zero network or
	 * host part, or an all-255 OR result, marks an input as unusable.
	 */
	static final int[] IP_CHECK_ALL_ZERO = { 0, 0, 0, 0 };
	static final int[] IP_CHECK_BROADCAST = { 255, 255, 255, 255 };

	// logical operator
	private static final String LOGICAL_OPERATOR_AND = "AND";
	/**
	 * Operator names understood by logicalOperation; NOT stands for "first AND complement of
	 * second", which yields the host part of an address.
	 */
	private static final String LOGICAL_OPERATOR_OR = "OR";
	private static final String LOGICAL_OPERATOR_NOT = "NOT";

	private static final String TAG = "SettingIpPrefFragment";
	// preference
	TitlePreference mPre_title;
	/**
	 * The address itself lives only in each preference's summary text, which the dialogs write and
	 * the check and the task read back.
	 */
	CheckBoxPreference mPre_auto;
	Preference mPre_ip;
	Preference mPre_subnet;
	Preference mPre_gateway;
	ButtonPreference mPre_ok;

	// nas info
	NasInfo mNasInfo;
	
	/**
	 * True from the moment a task is started until its finish or cancel callback; while set, field
	 * taps and the OK button are ignored.
	 */
	private boolean mIsIpSetting = false;
	private SettingIPTask mAsyncIpSettingTask = null;
	private SettingIpPreferenceListener mListener = null;
	/**
	 * Generated once per onActivityCreated and handed to each SettingIPTask.
	 */
	private String myMacAddress;
	
	/**
	 * Implemented by the host activity: show and hide a progress message around the task, and
	 * receive the result code once success is acknowledged.
	 */
	public interface SettingIpPreferenceListener{
		void onShowDialog(String message);
		void onHideDialog();
		void onFinish(int resultCode);
	}

	/**
	 * Reached on every API level that has this overload; it registers the host as the listener.
	 */
	@Override
	public void onAttach(Context context) {
		Log.d(TAG, "onAttach(Context)");
		super.onAttach(context);
		onAttachContext(context);
	}
	
	@Override
	public void onAttach(Activity activity) {
		// On API 23 and later the framework's onAttach(Context) also calls this overload, so the
		// version check keeps onAttachContext from running twice; on older releases only this
		// overload is called.
		super.onAttach(activity);
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
			return;
		}
		Log.d(TAG, "onAttach(Activity)");
		onAttachContext(activity);
	}
	

	private void onAttachContext(Context context){
		Log.d(TAG, "onAttachContext");
		// A host that does not implement the listener is only logged, so later progress and finish
		// calls are skipped through the null checks in onChangeIpListener.
		if (context instanceof SettingIpPreferenceListener) {
			mListener = (SettingIpPreferenceListener)context;
		} else {
			Log.e(TAG, "activity is not instanceof SettingIpPreferenceListener");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();

		// Giving the running task a null listener and dropping mListener stops this fragment from
		// forwarding task events to a host it has left.
		if (mAsyncIpSettingTask != null) {
			mAsyncIpSettingTask.setListener(null);
		}

		mListener = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.nasip_pref);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");

		// The MAC is regenerated each time the activity is recreated, so a task started after
		// recreation gets a new value.
		myMacAddress = NetworkUtil.getRandomMacAddress();

		Bundle bundle = getArguments();
		// Requires a "NAS_INFO" NasInfo argument with a non-null password, since its length is
		// read on the next line.
		mNasInfo = (NasInfo) bundle.getSerializable("NAS_INFO");
		Log.d(TAG, "pass length : " + mNasInfo.password.length());

		// タイトルバー
		mPre_title = (TitlePreference) findPreference(PREF_KEY_TITLE);
		mPre_title.init(getString(R.string.ipset_title),
				new OnClickTitleListener());

		// auto
		mPre_auto = (CheckBoxPreference) findPreference(PREF_KEY_AUTO);

		// ip
		mPre_ip = findPreference(PREF_KEY_IP_ADDRESS);
		mPre_ip.setSummary(mNasInfo.ip_char);
		mPre_ip.setOnPreferenceClickListener(this);

		// subnet
		mPre_subnet = findPreference(PREF_KEY_SUBNET_MASK);
		mPre_subnet.setSummary(mNasInfo.mask_char);
		mPre_subnet.setOnPreferenceClickListener(this);

		// gateway
		mPre_gateway = findPreference(PREF_KEY_DEFAULT_GATEWAY);
		if (mNasInfo.gateway_char.equals("") || mNasInfo.gateway_char.equals("0.0.0.0")) {
			// No gateway: an empty summary, which the checks read as none
			mPre_gateway.setSummary("");
		} else {
			mPre_gateway.setSummary(mNasInfo.gateway_char);
		}
		mPre_gateway.setOnPreferenceClickListener(this);

		// ok
		mPre_ok = (ButtonPreference) findPreference(PREF_KEY_BUTTON_OK);
		mPre_ok.setOnClickListener(new ButtonClickListener());

		Log.d(TAG, "mNasInfo.isHttpConnect = " + mNasInfo.isHttpConnect);

		Log.d(TAG, " ****** mNainfo.flag : " + mNasInfo.flag);
		// When both low bits of flag are set, the screen opens in automatic mode with the three
		// address fields disabled; otherwise it opens in manual mode with them enabled.
		if ((mNasInfo.flag & 3) == 3) {
			mPre_auto.setChecked(true);
			mPre_ip.setEnabled(false);
			mPre_subnet.setEnabled(false);
			mPre_gateway.setEnabled(false);
		} else {
			mPre_auto.setChecked(false);
			mPre_ip.setEnabled(true);
			mPre_subnet.setEnabled(true);
			mPre_gateway.setEnabled(true);
		}

		mPre_auto
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object checked) {
						Log.d(TAG, "change");
						// The change listener runs before the checkbox stores its new value, so
						// isChecked() is still the old state: checked means automatic is being
						// turned off, so the fields are enabled. Returning true lets the change be
						// stored.
						if (((CheckBoxPreference) preference).isChecked()) {
							mPre_ip.setEnabled(true);
							mPre_subnet.setEnabled(true);
							mPre_gateway.setEnabled(true);
						} else {
							mPre_ip.setEnabled(false);
							mPre_subnet.setEnabled(false);
							mPre_gateway.setEnabled(false);
						}
						return true;
					}
				});

	}

	/** _ダイアログ表示 */
	private void inputDialog(final Preference pref, final int mode) {
		// Opens an edit dialog for one address field, prefilled with the field's current summary;
		// OK copies the typed text back into that summary.
		final Activity activity = getActivity();
		final AddressTextWatcher watcher = new AddressTextWatcher();
		EditText edit = new EditText(activity);
		// The text is set before the watcher is attached, so the watcher never fires while its
		// dialog is still unset, and OK stays enabled until the first edit.
		edit.setText(pref.getSummary());
		edit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		edit.addTextChangedListener(watcher);
		edit.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Any inserted chunk containing a character other than a digit or a dot is dropped
				// whole; pasting "1a", for example, inserts nothing.
				if (source.toString().matches("^[0-9.]*$"))
					return source;
				return "";
			}
		} });
		String message;
		// The subnet mask dialog gets its own message string; the IP and gateway dialogs share the
		// other one.
		if (mode == MODE_SUBNET) {
			message = (String) getString(R.string.ipset_message2);
		} else {
			message = (String) getString(R.string.ipset_message);
		}
		final AlertDialog dialog = new AlertDialog.Builder(activity,
				AlertDialog.THEME_HOLO_DARK)
				.setTitle(pref.getTitle())
				.setMessage(message)
				.setView(edit)
				.setPositiveButton(
						getResources().getString(R.string.text_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only the summary changes here; nothing is validated or sent
								// until the OK button runs startInputCheckAndIPChange.
								pref.setSummary(edit.getText().toString());
							}
						})
				.setNegativeButton(getResources().getString(R.string.text_cancel),
						null).create();
		// Must come after create() so the watcher can reach the positive button; getButton is only
		// valid once the dialog is shown, which happens before any edit.
		watcher.setDialog(dialog, mode);
		dialog.show();
	}

	/** 管理者パスワード入力ダイアログ */
	private void inputAdminPasswordDialog() {
		// Asks for the admin password; its OK fills in the NasInfo credentials and then runs the
		// same check as the plain OK path.
		final Activity activity = getActivity();
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inputView = inflater.inflate(R.layout.dialog_admin_password, null);
		final EditText passEdit = (EditText) inputView
				.findViewById(R.id.dialog_pass_password);
		passEdit.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Only the listed ASCII letters, digits, space and punctuation may be typed; a
				// chunk containing any other character is discarded.
				if (source.toString().matches(
						"^[0-9a-zA-Z!\"#$%&'()\\-^\\\\@\\[;:\\],./=~|`{+*}<>?_ ]*$"))
					return source;
				return "";
			}
		} });
		final CheckBox checkPass = (CheckBox) inputView
				.findViewById(R.id.dialog_pass_show_pass);
		checkPass.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The password is shown or masked by switching the input type between
				// visible-password and password text variations.
				if (checkPass.isChecked()) {
					passEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
							+ InputType.TYPE_CLASS_TEXT);
				} else {
					passEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
							+ InputType.TYPE_CLASS_TEXT);
				}
			}
		});

		new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK)
				.setView(inputView)
				.setPositiveButton(
						getResources().getString(R.string.text_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Overwrites the NasInfo user and password in place, so the task
								// started next uses these credentials.
								mNasInfo.user = "admin";
								mNasInfo.password = passEdit.getText()
										.toString();
								startInputCheckAndIPChange();
							}
						})
				.setNegativeButton(getResources().getString(R.string.text_cancel),
						null).create().show();
	}

	/**
	 * Enables the dialog's OK button only for a well-formed dotted address, or for empty text in
	 * gateway mode.
	 */
	private class AddressTextWatcher implements TextWatcher {
		AlertDialog mDialog;
		private int mMode = MODE_IP;

		/**
		 * Called after the dialog is created; the mode defaults to IP until then.
		 */
		void setDialog(AlertDialog dialog, int mode) {
			this.mDialog = dialog;
			mMode = mode;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String str = s.toString();
			// An empty gateway is accepted because an empty summary means no gateway in
			// startInputCheckAndIPChange.
			if (mMode == MODE_GATEWAY && str.length() == 0) {
				mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			} else if (str.matches(mAddressMatch)) {
				String[] value = str.split("\\.");
				// Each segment is read as decimal, so "010" counts as 10; a run with more than
				// three significant digits is refused before it is parsed.
				if (value.length == 4 // 4セグメント
						&& isOctet(value[0])
						&& isOctet(value[1])
						&& isOctet(value[2])
						&& isOctet(value[3])) {
					mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
							true);
				} else {
					mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
							false);
				}
			} else {
				mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
		}

		/**
		 * For example, "0000255" passes the pattern and parses to 255, while "256" passes the
		 * pattern and fails the value test.
		 */
		private boolean isOctet(String s) {
			return s.matches("0*[0-9]{1,3}") && Integer.parseInt(s, 10) <= 255;
		}
	}

	private class OnClickTitleListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Both title icons share this listener, which tells them apart by view id; any other
			// id does nothing.
			if (v.getId() == R.id.pref_title_image_help) {
				// ヘルプページを開く
				Uri uri = Uri.parse(getResources().getString(R.string.help_ip_url));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				Log.d(TAG, "tap help icon on title bar");
			} else if (v.getId() == R.id.pref_title_image_info) {
				AppInfoDialog.view(getActivity());
				Log.d(TAG, "tap image icon on title bar");
			}
		}
	}

	// 2つのIPアドレスの比較
	private boolean compareAddress(int[] addr1, int[] addr2) {
		// Compares only the first four entries and returns false if either side is null, so a
		// missing address never counts as a match.
		if (addr1 != null && addr2 != null) {
			for (int i = 0; i < 4; i++) {
				if (addr1[i] != addr2[i])
					return false;
			}
			return true;
		} else {
			return false;
		}
	}

	// 論理演算
	private int[] logicalOperation(int[] addr1, int[] addr2, String operator) {
		int[] ans = { 0, 0, 0, 0 };

		if (addr1 != null && addr2 != null) {
			for (int i = 0; i < 4; i++) {
				if (operator.equals(LOGICAL_OPERATOR_AND)) {
					ans[i] = addr1[i] & addr2[i];
				} else if (operator.equals(LOGICAL_OPERATOR_OR)) {
					ans[i] = addr1[i] | addr2[i];
				} else if (operator.equals(LOGICAL_OPERATOR_NOT)) {
					// The complement also sets bits above the low eight, but ANDing with an octet
					// of at most 255 keeps the result within 0 to 255.
					ans[i] = addr1[i] & ~addr2[i];
				}
			}
			return ans;
		} else {
			return ans;
		}
	}

	// _各 preference のタップ
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returning true consumes the tap, so no dialog opens while a task is running.
		if (mIsIpSetting) {
			Log.d(TAG, "Now IpSetting...");
			return true;
		}

		Log.d(TAG, "click");
		String key = preference.getKey();
		switch (key) {
		case PREF_KEY_SUBNET_MASK: // サブネットマスク
			inputDialog(preference, MODE_SUBNET);
			break;
		case PREF_KEY_DEFAULT_GATEWAY: // ゲートウェイ
			inputDialog(preference, MODE_GATEWAY);
			break;
		case PREF_KEY_IP_ADDRESS: // IP アドレス
		// Any key other than subnet or gateway opens the IP dialog.
		default:
			inputDialog(preference, MODE_IP);
			break;
		}
		return true;
	}

	/** _エラー内容ダイアログ表示 */
	private void dialogAlert() {
		// A single generic error message covers every rejected manual input.
		new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK)
				.setTitle(getResources().getString(R.string.text_error))
				.setMessage(getResources().getString(R.string.ipset_ettot_message))
				.setPositiveButton(getResources().getString(R.string.text_ok), null)
				.create().show();
	}

	private class ButtonClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (mIsIpSetting) {
				Log.d(TAG, "Now IpSetting...");
				return;
			}

			Log.d(TAG, "click ok");
			// For a NAS on another segment, the password dialog's OK later calls
			// startInputCheckAndIPChange; otherwise the check runs at once.
			if (mNasInfo.isDifferentIPSegment) {
				// 入力されたIPと異なるセグメントであるとき
				// _管理者のパスワードを要求する
				inputAdminPasswordDialog();
			} else {
				startInputCheckAndIPChange();
			}
		}
	}

	void startInputCheckAndIPChange() {
		// In automatic mode every check is skipped and the task starts straight away.
		if (!mPre_auto.isChecked()) {
			boolean gateway_exist;
			boolean check_broadcast = false;

			// An empty gateway summary means no gateway, and all gateway checks below are skipped.
			if (mPre_gateway.getSummary().length() == 0) {
				gateway_exist = false;
			} else {
				gateway_exist = true;
			}
			// string で入力された IP をバイト数値にする
			String[] temp_ip = ((String) mPre_ip.getSummary()).split("\\.");
			// Assumes each summary holds four dot-separated decimal fields, as the dialog's
			// watcher requires before OK can be pressed.
			String[] temp_submask = ((String) mPre_subnet.getSummary())
					.split("\\.");
			String[] temp_gate = ((String) mPre_gateway.getSummary())
					.split("\\.");
			int[] ip = new int[4];
			int[] submask = new int[4];
			int[] gateway = new int[4];

			for (int i = 0; i < 4; i++) {
				ip[i] = Integer.parseInt(temp_ip[i], 10);
				submask[i] = Integer.parseInt(temp_submask[i], 10);
				if (gateway_exist) {
					gateway[i] = Integer.parseInt(temp_gate[i], 10);
				}
			}

			// _サブネットマスクが 0.0.0.0 か 255.255.255.255 以外かをチェック
			// 0.0.0.0 か 255.255.255.255 でないことがわかった時点でループを抜ける
			int[] check = { 255, 0, 0, 0 };
			loop_mask: for (int i = 1; i < 4; i++) {
				while (true) {
					if (check[i] < 255) {
						if (compareAddress(submask, check)) {
							check_broadcast = true;
							break loop_mask;
						}
						check[i]++;
					} else {
						break;
					}
				}
			}
			// 0.0.0.0 か 255.255.255.255 だったら broadcast_address = true
			boolean broadcast_address = !check_broadcast;
			// The mask result seeds the flag; the checks below only ever set it to true, so any
			// single failure rejects the input.
			if (broadcast_address) {
				Log.d(TAG, "subnet is 0.0.0.0 or 255.255.255.255");
			}

			// ip から specified_ip を作る => sub && ip
			int[] specified_ip = logicalOperation(ip, submask,
					LOGICAL_OPERATOR_AND);
			// ホスト部 => ip && ~sub
			int[] specified_ip_neg = logicalOperation(ip, submask,
					LOGICAL_OPERATOR_NOT);
			// ip から broadcast_address を作る => sub || ip
			int[] broadcast_address_ip = logicalOperation(ip, submask,
					LOGICAL_OPERATOR_OR);
			// x.x.x.0 か
			if (compareAddress(specified_ip_neg, IP_CHECK_ALL_ZERO)) {
				Log.d(TAG, "ip is x.x.x.0");
				broadcast_address = true;
			}
			// 0.0.0.x か
			else if (compareAddress(specified_ip, IP_CHECK_ALL_ZERO)) {
				Log.d(TAG, "ip is 0.0.0.x");
				broadcast_address = true;
			}
			// ブロードキャストアドレスだったら => || を取る
			else if (compareAddress(broadcast_address_ip, IP_CHECK_BROADCAST)) {
				Log.d(TAG, "ip is broadcast address");
				broadcast_address = true;
			}
			// loopbackaddress
			else if (ip[0] == 127 && ip[1] == 0 && ip[2] == 0) {
				Log.d(TAG, "ip is 127.0.0.x");
				broadcast_address = true;
			} else if (224 <= ip[0] && ip[0] <= 239) { // マルチキャストアドレス
				Log.d(TAG, "ip is 224.0.0.0～239.0.0.0");
				broadcast_address = true;
			}

			if (gateway_exist
					&& !compareAddress(specified_ip, logicalOperation(gateway,
							submask, LOGICAL_OPERATOR_AND))) {
				Log.d(TAG, "ip is different from gateway");
				broadcast_address = true;
			} else if (gateway_exist
					&& compareAddress(logicalOperation(gateway, submask,
							LOGICAL_OPERATOR_AND), IP_CHECK_ALL_ZERO)) {
				Log.d(TAG, "gateway is 0.0.0.x");
				broadcast_address = true;
			} else if (gateway_exist
					&& compareAddress(gateway, IP_CHECK_ALL_ZERO)) {
				Log.d(TAG, "gateway is 0.0.0.0");
				broadcast_address = true;
			} else if (gateway_exist
					&& compareAddress(logicalOperation(gateway, submask,
					LOGICAL_OPERATOR_NOT), IP_CHECK_ALL_ZERO)) {
				Log.d(TAG, "ip is broadcast address");
				broadcast_address = true;
			} else if (gateway_exist
					&& compareAddress(logicalOperation(gateway, submask,
					LOGICAL_OPERATOR_OR), IP_CHECK_BROADCAST)) {
				Log.d(TAG, "ip is broadcast address");
				broadcast_address = true;
			}

			// Shows the error dialog and returns, leaving the fields as entered so the user can
			// correct them.
			if (broadcast_address) {
				dialogAlert();
				return;
			}
		}

		// 通常パターン
		Log.d(TAG, " ********** user:" + mNasInfo.user + " pass len:"
				+ mNasInfo.password.length() + " saveUser:" + mNasInfo.saveUser
				+ " savePass len:" + mNasInfo.savePassword.length());
		Log.d(TAG, " ********** set : " + mPre_auto.isChecked() + " ip:"
				+ mPre_ip.getSummary());
		// Reached in automatic mode or after every manual check has passed.
		asyncIpSettingTaskStart();
	}

	/** 非同期で行う IP 設定処理 */
	public boolean asyncIpSettingTaskRun() {
		boolean ret = false;
		try {
			// The flag is set before the task is built, so a second call during setup takes the
			// "already Setting" branch.
			if (!mIsIpSetting) {
				mIsIpSetting = true;
				// The task receives the summaries as they are when it starts; later edits are
				// blocked by mIsIpSetting.
				mAsyncIpSettingTask = new SettingIPTask(mNasInfo, myMacAddress,
						(String) mPre_ip.getSummary(),
						(String) mPre_subnet.getSummary(),
						(String) mPre_gateway.getSummary(), mPre_auto.isChecked());

				mAsyncIpSettingTask.setListener(new onChangeIpListener());
				// Any exception while building or starting the task is only logged, and the method
				// then returns false.
				mAsyncIpSettingTask.execute();
				ret = true;
			} else {
				Log.d(TAG, "already Setting..");
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		return ret;
	}

	public boolean asyncIpSettingTaskStart() {
		boolean ret;

		// Returns true whenever the flag was clear, regardless of asyncIpSettingTaskRun's own
		// result.
		if (!mIsIpSetting) {
			asyncIpSettingTaskRun();
			ret = true;
		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * Receives the task's lifecycle events, keeps mIsIpSetting in step with them and reports each
	 * outcome in a dialog.
	 */
	private class onChangeIpListener implements SettingIPTaskListener {

		@Override
		public void onSettingIPStart() {
			// Sets the flag again in case the task starts some other way than through
			// asyncIpSettingTaskRun.
			mIsIpSetting = true;
			if (mListener != null) {
				mListener.onShowDialog(getString(R.string.progress_message_confirm));
			}
		}

		@Override
		public void onSettingIPFinish() {
			// Clearing the flag after hiding the progress message makes the fields and OK button
			// respond again.
			if (mListener != null) {
				mListener.onHideDialog();
			}
			mIsIpSetting = false;
		}

		@Override
		public void onSettingIPCancel() {
			if (mListener != null) {
				mListener.onHideDialog();
			}
			mIsIpSetting = false;
		}

		@Override
		public void onFail(long result, int mDialogNum) {
			// The failure code is logged in hexadecimal along with the step number the task
			// reports.
			Log.d(TAG, "fail on " + mDialogNum + " result : "
					+ String.format("%x", result));

			new AlertDialog.Builder(getActivity(),
					AlertDialog.THEME_HOLO_DARK)
					.setTitle(getString(R.string.ipset_result_fail_title))
					.setMessage(getString(R.string.ipset_result_fail))
					.setPositiveButton(
							getResources().getString(R.string.text_ok), null)
					.create().show();
		}

		@Override
		public void onSuccess() {
			Log.d(TAG, "on success");

			new AlertDialog.Builder(getActivity(),
					AlertDialog.THEME_HOLO_DARK)
					.setTitle(getString(R.string.ipset_result_success_title))
					.setMessage(getString(R.string.ipset_result_success))
					.setPositiveButton(
							getResources().getString(R.string.text_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The host only gets its finish call once the user taps OK,
									// because this success dialog cannot be cancelled.
									if (mListener != null) {
										mListener
												.onFinish(111);
									}
								}
							}).setCancelable(false).create().show();

		}

		@Override
		public void onFailConnect() {
			Log.d(TAG, "fail on connect");

			new AlertDialog.Builder(getActivity(),
					AlertDialog.THEME_HOLO_DARK)
					.setTitle(getString(R.string.ipset_result_fail_title))
					.setMessage(getString(R.string.ipset_result_fail_connect))
					.setPositiveButton(
							getResources().getString(R.string.text_ok), null)
					.create().show();
		}

		@Override
		public void onTimeout(int step) {
			Log.d(TAG, "fail on timeout");

			new AlertDialog.Builder(getActivity(),
					AlertDialog.THEME_HOLO_DARK)
					.setTitle(getString(R.string.ipset_result_fail_title))
					.setMessage(getString(R.string.ipset_result_fail_timeout))
					.setPositiveButton(
							getResources().getString(R.string.text_ok), null)
					.create().show();
		}
	}
}
