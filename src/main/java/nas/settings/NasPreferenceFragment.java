/*
 * Shows the action menu for one NAS, read from the NAS_INFO argument, and routes taps to web
 * settings, web access, Navi setup, IP setup or logout. onViewCreated enables each entry from the
 * device's mode and network flags, picks the header summary and starts the icon load that
 * onImagesChanged later refreshes. A navi tap runs a NasProbe whose NaviSetupResultListener opens
 * the Navi wizard or falls back to web settings or the web access check. The dialogShown flag is
 * shared with the dialog listeners and WebAccessCheckTask, so no new result dialog is raised while
 * one is marked shown.
 */
package nas.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import callback.FragmentResultCallback;

import app.dialog.LocalNaviSetup;
import app.dialog.NasProbe;
import app.dialog.NasSettings;
import app.dialog.SettingNaviInitOld;

import ui.SetButtonRunnable;

import nas.image.ImageListener;
import nas.image.ImageManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import wizard.NaviWizardResultCallback;

import java.util.ArrayList;
import java.util.Objects;

import jp.co.belviren.NasNavigator.MyApplication;
import jp.co.belviren.NasNavigator.NasInfoPreference;
import jp.co.belviren.NasNavigator.R;
import jp.co.belviren.NasNavigator.SettingIpPreferenceActivity;
import jp.co.belviren.NasNavigator.SettingNaviWizardActivity;

public class NasPreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, ImageListener {

	private static final String TAG = "NasPreferenceFragment";

	public static final int DEFAULT_VALUE = 0;

	/**
	 * Launches the IP setting screen and hands its result to a FragmentResultCallback.
	 */
	public final ActivityResultLauncher<Intent> ipSettingLauncher;

	/**
	 * Launches the Navi wizard; its result goes to NaviWizardResultCallback.
	 */
	public final ActivityResultLauncher<Intent> naviSettingLauncher;

	public final boolean isBuffalo = true;

	/**
	 * Set from the NAS_INFO argument in onViewCreated and read by the click handlers, the probe
	 * listener, onDestroy and WebAccessCheckTask.
	 */
	public NasSettings nasInfo;

	public ImageManager iconLoader;
	/** Header summary chosen when the menu is built; kept when a new icon arrives. */
	public String summary;

	/**
	 * Set on each navi tap and cleared once the probe reports status 1; any other status leaves it
	 * in place.
	 */
	public NasProbe naviSetup = null;

	/**
	 * Worker started by startWebAccessCheck; while it is alive, another call starts no second
	 * worker.
	 */
	public Thread loadingThread = null;

	/**
	 * Spinner shown by startWebAccessCheck and replaced on each call; WebAccessCheckTask dismisses
	 * it before doing anything else.
	 */
	public Dialog progressDialog;

	/**
	 * True while a result dialog is marked up; WebAccessCheckTask sets it, and
	 * DialogActionListener modes other than 0 and WebAccessDialogListener clear it.
	 */
	public boolean dialogShown;

	/**
	 * Both launchers are registered in the constructor because the AndroidX activity result API
	 * requires registration before the fragment is started.
	 */
	public NasPreferenceFragment() {
		ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
		ActivityResultLauncher<Intent> result = registerForActivityResult(contract, new FragmentResultCallback(2, this));
		ipSettingLauncher = result;
		ActivityResultContracts.StartActivityForResult contract2 = new ActivityResultContracts.StartActivityForResult();
		ActivityResultLauncher<Intent> result2 = registerForActivityResult(contract2, new NaviWizardResultCallback(this));
		naviSettingLauncher = result2;

		dialogShown = false;
	}

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		Log.d(TAG, "onCreatePreferences");
		PreferenceManager preferenceManager = getPreferenceManager();
		// setPreferencesFromResource needs the preference manager, so a call before it exists
		// fails loudly here.
		if (preferenceManager == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		setPreferencesFromResource(R.xml.pref, rootKey);
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "onViewCreated");

		Bundle bundle = getArguments();
		Objects.requireNonNull(bundle);
		nasInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				? bundle.getSerializable("NAS_INFO", NasSettings.class)
				: (NasSettings) bundle.getSerializable("NAS_INFO");
		FragmentActivity activity = this.getActivity();
		if (activity != null) {
			ActionBar header = ((AppCompatActivity) activity).getSupportActionBar();
			if (header != null) {
				header.setTitle(nasInfo.hostName);
				header.setDisplayHomeAsUpEnabled(true);
			}
		}

		Preference rootPreference = findPreference("nas_info");
		rootPreference.setTitle(nasInfo.hostName);

		summary = getString(R.string.menu_nas_buffal);
		// startingMode 2 disables open, navi, websetting and ip and attaches no listener to them;
		// only logout, given its listener below, can be tapped.
		if (nasInfo.startingMode == 2) {
			Preference op_preference_open = findPreference("open");
			op_preference_open.setEnabled(false);
			Preference op_preference_navi = findPreference("navi");
			op_preference_navi.setEnabled(false);
			Preference op_preference_websetting = findPreference("websetting");
			op_preference_websetting.setEnabled(false);
			Preference op_preference_ipsetting = findPreference("ip");
			op_preference_ipsetting.setEnabled(false);
			Preference op_preference_logout = findPreference("logout");
			op_preference_logout.setEnabled(true);
		} else {
			if (!nasInfo.isDifferentIPSegment) {
				boolean hasValidIp;
				if (nasInfo.isValidWebaxs) {
					Preference op_preference_open = findPreference("open");
					// Open is enabled unless useBuffaloName is 1 and either buffaloName or buffalonasKey
					// is empty.
					hasValidIp = nasInfo.useBuffaloName != 1
							|| (nasInfo.buffaloName.length() != 0 && nasInfo.buffalonasKey.length() != 0);
					op_preference_open.setEnabled(hasValidIp);
				} else {
					Preference op_preference_open = findPreference("open");
					op_preference_open.setEnabled(false);
				}

				// With a usable name it is shown as the summary; otherwise, when supportWebaxs is
				// off, open and navi are turned off.
				if (nasInfo.useBuffaloName == 1 && nasInfo.buffaloName.length() > 0
						&& nasInfo.buffalonasKey.length() > 0) {
					summary = nasInfo.buffaloName;
				} else if (!nasInfo.supportWebaxs) {
					Preference op_preference_open = findPreference("open");
					op_preference_open.setEnabled(false);
					Preference op_preference_navi = findPreference("navi");
					op_preference_navi.setEnabled(false);
				}

				// On this path ip and logout are always enabled; the listeners below are attached
				// even to disabled entries, which get no taps while disabled.
				Preference op_preference_ipsetting = findPreference("ip");
				op_preference_ipsetting.setEnabled(true);
				Preference op_preference_logout = findPreference("logout");
				op_preference_logout.setEnabled(true);

				Preference op_preference_open_2 = findPreference("open");
				op_preference_open_2.setOnPreferenceClickListener(this);

				Preference op_preference_navi_2 = findPreference("navi");
				op_preference_navi_2.setOnPreferenceClickListener(this);

				Preference op_preference_websetting_2 = findPreference("websetting");
				op_preference_websetting_2.setOnPreferenceClickListener(this);

				Preference op_preference_ipsetting_2 = findPreference("ip");
				op_preference_ipsetting_2.setOnPreferenceClickListener(this);
			} else {
				// On a different IP segment only ip and logout stay enabled, and ip is the only
				// entry besides logout that gets a listener.
				Preference op_preference_open = findPreference("open");
				op_preference_open.setEnabled(false);
				Preference op_preference_navi = findPreference("navi");
				op_preference_navi.setEnabled(false);
				Preference op_preference_websetting = findPreference("websetting");
				op_preference_websetting.setEnabled(false);
				Preference op_preference_ipsetting = findPreference("ip");
				op_preference_ipsetting.setEnabled(true);
				Preference op_preference_ipsetting_2 = findPreference("ip");
				op_preference_ipsetting_2.setOnPreferenceClickListener(this);
				Preference op_preference_logout = findPreference("logout");
				op_preference_logout.setEnabled(true);
			}
		}

		// Logout gets its listener on every path, so it stays usable whatever the mode and flags.
		Preference op_preference_logout_2 = findPreference("logout");
		op_preference_logout_2.setOnPreferenceClickListener(this);

		Preference preference_nasinfo = findPreference("nas_info");
		// The cast requires the nas_info entry in the pref layout to be a NasInfoPreference;
		// anything else throws ClassCastException.
		NasInfoPreference objectNasInfoPreference = (NasInfoPreference) preference_nasinfo;
		iconLoader = MyApplication.getImageManager();
		// Without an image manager the activity is closed and the header entry is never filled in.
		if (iconLoader == null) {
			this.getActivity().finish();
			return;
		}

		String iconPath = nasInfo.iconName;
		// The cached icon is shown straight away; the request replaces any earlier one, and the
		// listener refreshes it through onImagesChanged once it has loaded.
		Drawable drawable = iconLoader.loadDrawable(getContext(), iconPath);
		iconLoader.removeRequest(nasInfo.iconName);
		iconLoader.addRequest(this, nasInfo.iconName);
		MyApplication.setImageManager(iconLoader);
		objectNasInfoPreference.setInfo(drawable, nasInfo.hostName, summary, nasInfo.isNew);
	}

	@Override
	public final void onDestroy() {
		// Detaching the listeners stops a pending Navi probe or image load from calling back into a
		// fragment that is being destroyed.
		super.onDestroy();
		if (naviSetup != null) {
			naviSetup.setListener(null);
		}
		if (iconLoader != null) {
			iconLoader.removeRequest(nasInfo.iconName);
		}
	}

	/**
	 * Called when the image manager reports loaded images. It reloads the drawable and reuses the
	 * summary picked in onViewCreated, so a buffaloName summary survives the refresh.
	 */
	@Override
	public final void onImagesChanged() {
		NasInfoPreference objectNasInfoPreference = (NasInfoPreference) findPreference(
				"nas_info");
		ImageManager objectLoader = iconLoader;
		Drawable drawable = objectLoader.loadDrawable(getContext(),
				nasInfo.iconName);
		objectNasInfoPreference.setInfo(drawable, nasInfo.hostName,
				summary, nasInfo.isNew);
	}

	/**
	 * Dispatches on the preference key. Unknown keys do nothing, and every path returns true so
	 * the tap counts as handled.
	 */
	@Override
	public final boolean onPreferenceClick(Preference preference) {
		String tapKey = preference.getKey();
		Log.d(TAG, "tap [" + tapKey + "]");
		String string;
		switch (tapKey) {
		case "websetting":
			Log.d(TAG, "onOpenWebSetting");
			openWebSettings(nasInfo);
			break;
		case "navi":
			Log.d(TAG, "onStartSettingNavi");
			FragmentActivity activity = getActivity();
			if (activity != null) {
				NasProbe naviHandler;
				// A positive apiVersion selects LocalNaviSetup and zero or less uses
				// SettingNaviInitOld; WebAccessCheckTask splits its launch on the same value.
				if (nasInfo.apiVersion > 0) {
					naviHandler = new LocalNaviSetup();
				} else {
					naviHandler = new SettingNaviInitOld();
				}
				// Kept in a field so onDestroy can detach the listener and NaviSetupResultListener
				// can read what the probe found.
				naviSetup = naviHandler;
				naviSetup.setListener(new NaviSetupResultListener());
				Log.d(TAG, "start setting Navi initialize");
				naviSetup.tryConnect(activity, nasInfo);
			}
			// The entry is disabled for 1000 ms on the main looper, so a quick double tap cannot
			// start two probes.
			preference.setEnabled(false);
			final Preference the_preference = preference;
			Handler h = new Handler(Looper.getMainLooper());
			h.postDelayed(new Runnable() {
				public void run() {
					the_preference.setEnabled(true);
				}
			}, 1000);
			break;
		case "open":
			Log.d(TAG, "onOpenWebAccess");
			startWebAccessCheck();
			break;
		case "ip":
			Log.d(TAG, "pass length : " + nasInfo.nickname.length());

			Log.d(TAG, "onStartIPSetting");
			FragmentActivity activity2 = getActivity();
			if (activity2 != null) {
				final Activity context = activity2;
				final Intent intent = new Intent(context.getApplicationContext(),
						SettingIpPreferenceActivity.class);
				intent.putExtra("NAS_INFO", nasInfo);
				ipSettingLauncher.launch(intent);
			}
			// The same 1000 ms lock keeps a double tap from launching the IP screen twice.
			preference.setEnabled(false);
			Handler h2 = new Handler(Looper.getMainLooper());
			h2.postDelayed(new Runnable() {
				@Override
				public void run() {
					preference.setEnabled(true);
				}
			}, 1000);
			break;
		case "logout":
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(requireActivity());
			string = requireActivity().getResources().getString(R.string.dialog_title_logout);
			alert.setTitle(string);
			string = requireActivity().getResources().getString(R.string.dialog_message_logout);
			alert.setMessage(string);
			string = requireActivity().getResources().getString(R.string.dialog_positive_button_logout);
			// Only the positive button acts: DialogActionListener mode 0 rewrites the stored
			// settings and closes the activity. The negative button has no listener and just
			// dismisses.
			alert.setPositiveButton(string, new DialogActionListener(this, 0));
			string = requireActivity().getResources().getString(R.string.dialog_negative_button_logout);
			alert.setNegativeButton(string, null);
			alert.create().show();
			break;
		}
		return true;
	}

	/**
	 * Shows a non-cancelable spinner and starts the check worker unless one is still alive. When
	 * the fragment is detached it returns before doing either.
	 */
	public final void startWebAccessCheck() {
		final FragmentActivity activity = getActivity();
		if (activity == null)
			return;

		LayoutInflater layoutInflater = getLayoutInflater();
		View layout = layoutInflater.inflate(R.layout.spinner_dialog, null);
		TextView wait_message_text = (TextView) layout
				.findViewById(R.id.wait_message_text);
		wait_message_text.setText(R.string.progress_message_confirm);
		progressDialog = new Dialog(activity,
				R.style.RoundedCornersDialog);
		progressDialog.setContentView(layout);
		progressDialog.setCancelable(false);
		progressDialog.show();

		if (loadingThread == null || !loadingThread.isAlive()) {
			loadingThread = new Thread(new SetButtonRunnable(this, 3, activity));
			loadingThread.start();
		}
	}

	/**
	 * Formats webset_url with the IP address and opens it with ACTION_VIEW, then closes the
	 * activity with result 114. If no app can view the URI, startActivity throws, a dialog reports
	 * the missing browser, and the activity stays open.
	 */
	public final void openWebSettings(NasSettings info) {
		String host = info.ipAddress;
		String uriString = String.format(getString(R.string.webset_url), host);
		Uri uri = Uri.parse(uriString);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(intent);
			final FragmentActivity activity2 = getActivity();
			if (activity2 != null) {
				final Activity act = activity2;
				// finish() hands the result set before it to the calling activity.
				getActivity().setResult(114);
				act.finish();
				getActivity().finish();
			}
		} catch (Exception e) {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(requireActivity());
			String string = requireActivity().getResources().getString(R.string.dialog_title_need_app);
			alert.setTitle(string);
			string = requireActivity().getResources().getString(R.string.dialog_message_browser_not_found);
			alert.setMessage(string);
			string = requireActivity().getResources().getString(R.string.dialog_positive_button_googleplay_not_found);
			alert.setPositiveButton(string, null);

			alert.create().show();
		}
	}

	/**
	 * Receives the probe outcome: 1 opens the Navi wizard, 2 the web settings page, 3 the web
	 * access check, and -1 only logs a cancel. Any other status is ignored.
	 */
	public final class NaviSetupResultListener implements NasProbe.Listener {
		public final void onResult(int status) {
			if (status == 1) {
				FragmentActivity activity = getActivity();
				if (activity == null)
					return;
				// Every extra is read from naviSetup before cancel is called and the probe is
				// dropped.
				final Intent intent = new Intent(activity.getApplicationContext(),
						SettingNaviWizardActivity.class);

				intent.putExtra("NAS_INFO", nasInfo);
				intent.putExtra("BUFFALO_NAS", isBuffalo);
				// UPNP is true only when getUpnpUsable returns exactly 1.
				intent.putExtra("UPNP", naviSetup.getUpnpUsable() == 1);
				intent.putExtra("INIT_FLAG", naviSetup.isNasInitialized());
				ArrayList<String> userList = naviSetup.getUserList();
				intent.putStringArrayListExtra("USER_LIST", userList);
				ArrayList<String> shareList = naviSetup.getShareList();
				intent.putStringArrayListExtra("SHARE_LIST", shareList);
				naviSetup.cancel();

				String account_name = "";
				intent.putExtra("ACCOUNT_NAME", account_name);
				// Detaching and clearing the probe keeps onDestroy from touching it; the wizard's
				// answer then arrives through naviSettingLauncher.
				if (naviSetup != null) {
					naviSetup.setListener(null);
					naviSetup = null;
				}
				naviSettingLauncher.launch(intent);
			} else if (status == 2) {
				openWebSettings(nasInfo);
			} else if (status == 3) {
				startWebAccessCheck();
			} else if (status == -1) {
				Log.d(TAG, "initialize canceled");
			}
		}
	}
}
