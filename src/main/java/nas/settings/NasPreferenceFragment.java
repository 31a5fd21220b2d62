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

import androidx.appcompat.app.AlertController;
import androidx.fragment.app.u_2;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import callback.FragmentResultCallback;

import contract.StartForResultContract;

import app.dialog.LocalNaviSetup;
import app.dialog.NasProbe;
import nas.NasSettings;
import app.dialog.SettingNaviInitOld;

import ui.SetButtonRunnable;
import ui.WizardHeader;

import nas.image.ImageListener;
import nas.image.ImageManager;

import dialog.AlertDialogBuilder;

import wizard.NaviWizardResultCallback;

import java.util.ArrayList;
import java.util.Objects;

import jp.co.belviren.NasNavigator.MyApplication;
import jp.co.belviren.NasNavigator.NasInfoPreference;
import jp.co.belviren.NasNavigator.R;
import jp.co.belviren.NasNavigator.SettingIpPreferenceActivity;
import jp.co.belviren.NasNavigator.SettingNaviWizardActivity;

/**
 * Per-NAS menu screen: status and connection flags decide which actions are enabled, and taps
 * launch web access, Navi setup, IP settings or logout.
 */
public class NasPreferenceFragment extends androidx.preference.b_2 implements Preference.e_2, ImageListener {

	private static final String TAG = "NasPreferenceFragment";

	public static final int DEFAULT_VALUE = 0;

	public final androidx.fragment.app.o_2 ipSettingLauncher;

	public final androidx.fragment.app.o_2 naviSettingLauncher;

	public final boolean isBuffalo = true;

	public NasSettings nasInfo;

	public ImageManager iconLoader;

	public NasProbe naviSetup = null;

	public Thread loadingThread = null;

	public Dialog progressDialog;

	public boolean dialogShown;

	public NasPreferenceFragment() {
		StartForResultContract contract = new StartForResultContract();
		// Activity result launchers must be registered before the fragment is created, which is
		// why this happens in the constructor.
		androidx.fragment.app.o_2 result = (androidx.fragment.app.o_2) M(new FragmentResultCallback(2, this), contract);
		ipSettingLauncher = result;
		StartForResultContract contract2 = new StartForResultContract();
		androidx.fragment.app.o_2 result2 = (androidx.fragment.app.o_2) M(new NaviWizardResultCallback(this), contract2);
		naviSettingLauncher = result2;

		dialogShown = false;
	}

	@Override
	public final void W(String rootKey) {
		Log.d(TAG, "onCreatePreferences");
		androidx.preference.e_2 preferenceManager = a0;
		if (preferenceManager == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		PreferenceScreen screen = preferenceManager.d(P(), R.xml.pref, preferenceManager.g);
		X(screen);
	}

	@Override
	public final void I(View view, Bundle savedInstanceState) {
		super.I(view, savedInstanceState);
		Log.d(TAG, "onViewCreated");

		Bundle bundle = j;
		Objects.requireNonNull(bundle);
		nasInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				? bundle.getSerializable("NAS_INFO", NasSettings.class)
				: (NasSettings) bundle.getSerializable("NAS_INFO");
		u_2 activity = this.i();
		if (activity != null) {
			WizardHeader header = ((androidx.appcompat.app.e_2) activity).H();
			if (header != null) {
				header.setTitle(nasInfo.iconUrl);
				header.setDisplayHomeAsUpEnabled(true);
			}
		}

		Preference rootPreference = c("nas_info");
		rootPreference.B(nasInfo.iconUrl);

		String summary = p(R.string.menu_nas_buffal);
		// Status 2 leaves only logout enabled, and no click listener is attached except logout's.
		if (nasInfo.status == 2) {
			Preference op_preference_open = c("open");
			op_preference_open.v(false);
			Preference op_preference_navi = c("navi");
			op_preference_navi.v(false);
			Preference op_preference_websetting = c("websetting");
			op_preference_websetting.v(false);
			Preference op_preference_ipsetting = c("ip");
			op_preference_ipsetting.v(false);
			Preference op_preference_logout = c("logout");
			op_preference_logout.v(true);
		} else {
			if (!nasInfo.checkUpdate) {
				boolean hasValidIp;
				if (nasInfo.autoLogin) {
					Preference op_preference_open = c("open");
					// Open is enabled unless retryCount is 1 and either the address or the mask is
					// empty.
					hasValidIp = nasInfo.retryCount != 1
							|| (nasInfo.address.length() != 0 && nasInfo.mask.length() != 0);
					op_preference_open.v(hasValidIp);
				} else {
					Preference op_preference_open = c("open");
					op_preference_open.v(false);
				}

				// With a usable address it is shown as the summary; otherwise, when autoConnect is
				// off, open and navi are turned off.
				if (nasInfo.retryCount == 1 && nasInfo.address.length() > 0
						&& nasInfo.mask.length() > 0) {
					summary = nasInfo.address;
				} else if (!nasInfo.autoConnect) {
					Preference op_preference_open = c("open");
					op_preference_open.v(false);
					Preference op_preference_navi = c("navi");
					op_preference_navi.v(false);
				}

				Preference op_preference_ipsetting = c("ip");
				op_preference_ipsetting.v(true);
				Preference op_preference_logout = c("logout");
				op_preference_logout.v(true);

				Preference op_preference_open_2 = c("open");
				op_preference_open_2.z(this);

				Preference op_preference_navi_2 = c("navi");
				op_preference_navi_2.z(this);

				Preference op_preference_websetting_2 = c("websetting");
				op_preference_websetting_2.z(this);

				Preference op_preference_ipsetting_2 = c("ip");
				op_preference_ipsetting_2.z(this);
			} else {
				Preference op_preference_open = c("open");
				op_preference_open.v(false);
				Preference op_preference_navi = c("navi");
				op_preference_navi.v(false);
				Preference op_preference_websetting = c("websetting");
				op_preference_websetting.v(false);
				Preference op_preference_ipsetting = c("ip");
				op_preference_ipsetting.v(true);
				Preference op_preference_ipsetting_2 = c("ip");
				op_preference_ipsetting_2.z(this);
				Preference op_preference_logout = c("logout");
				op_preference_logout.v(true);
			}
		}

		Preference op_preference_logout_2 = c("logout");
		op_preference_logout_2.z(this);

		Preference preference_nasinfo = c("nas_info");
		NasInfoPreference objectNasInfoPreference = (NasInfoPreference) preference_nasinfo;
		iconLoader = MyApplication.getImageManager();
		// Without a shared image manager the screen cannot show the icon, so the activity is
		// closed.
		if (iconLoader == null) {
			this.i().finish();
			return;
		}

		String iconPath = nasInfo.comment;
		// The cached icon is shown straight away; requestIcon and the listener refresh it through
		// onIconLoaded once it has loaded.
		Drawable drawable = iconLoader.getIcon(iconLoader.iconCache, iconPath);
		iconLoader.requestIcon(nasInfo.comment);
		iconLoader.addListener(this, nasInfo.comment);
		MyApplication.setImageManager(iconLoader);
		objectNasInfoPreference.setNasInfo(drawable, nasInfo.iconUrl, summary, nasInfo.timeout);
	}

	@Override
	public final void B() {
		// Detaching the listener stops a pending Navi probe from calling back into a fragment that
		// is being destroyed.
		G = true;
		if (naviSetup != null) {
			naviSetup.setListener(null);
		}
	}

	@Override
	public final void onIconLoaded() {
		NasInfoPreference objectNasInfoPreference = (NasInfoPreference) c(
				"nas_info");
		ImageManager objectLoader = iconLoader;
		Drawable drawable = objectLoader.getIcon(objectLoader.iconCache,
				nasInfo.comment);
		objectNasInfoPreference.setNasInfo(drawable, nasInfo.iconUrl,
				nasInfo.address, nasInfo.timeout);
	}

	@Override
	public final boolean d(Preference preference) {
		String tapKey = preference.p;
		Log.d(TAG, "tap [" + tapKey + "]");
		String string;
		switch (tapKey) {
		case "websetting":
			Log.d(TAG, "onOpenWebSetting");
			openWebSettings(nasInfo);
			break;
		case "navi":
			Log.d(TAG, "onStartSettingNavi");
			u_2 activity = i();
			if (activity != null) {
				NasProbe naviHandler;
				if (nasInfo.userId > 0) {
					naviHandler = new LocalNaviSetup();
				} else {
					naviHandler = new SettingNaviInitOld();
				}
				naviSetup = naviHandler;
				naviSetup.setListener(new NaviSetupResultListener());
				Log.d(TAG, "start setting Navi initialize");
				naviSetup.tryConnect(activity, nasInfo);
			}
			// The item is disabled for one second so a quick second tap cannot start a second
			// probe or launch.
			preference.v(false);
			final Preference the_preference = preference;
			Handler h = new Handler(Looper.getMainLooper());
			h.postDelayed(new Runnable() {
				public void run() {
					the_preference.v(true);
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
			u_2 activity2 = i();
			if (activity2 != null) {
				final Activity context = activity2;
				final Intent intent = new Intent(context.getApplicationContext(),
						SettingIpPreferenceActivity.class);
				intent.putExtra("NAS_INFO", nasInfo);
				ipSettingLauncher.a(intent);
			}
			preference.v(false);
			Handler h2 = new Handler(Looper.getMainLooper());
			h2.postDelayed(new Runnable() {
				@Override
				public void run() {
					preference.v(true);
				}
			}, 1000);
			break;
		case "logout":
			AlertDialogBuilder alert = new AlertDialogBuilder(N());
			string = N().getResources().getString(R.string.dialog_title_logout);
			alert.params.d = string;
			string = N().getResources().getString(R.string.dialog_message_logout);
			AlertController.b_2 params = alert.params;
			params.f = string;
			string = N().getResources().getString(R.string.dialog_positive_button_logout);
			alert.setPositiveButton(string, new DialogActionListener(this, 0));
			string = N().getResources().getString(R.string.dialog_negative_button_logout);
			alert.setNegativeButton(string, null);
			alert.create().show();
			break;
		}
		return true;
	}

	public final void startWebAccessCheck() {
		final u_2 activity = i();
		if (activity == null)
			return;

		LayoutInflater layoutInflater = N;
		if (layoutInflater == null) {
			layoutInflater = L(null);
		}
		View layout = layoutInflater.inflate(R.layout.spinner_dialog, null);
		TextView wait_message_text = (TextView) layout
				.findViewById(R.id.wait_message_text);
		wait_message_text.setText(R.string.progress_message_confirm);
		progressDialog = new Dialog(activity,
				R.style.RoundedCornersDialog);
		progressDialog.setContentView(layout);
		progressDialog.setCancelable(false);
		progressDialog.show();

		// Only one check thread runs at once; a tap while it is alive just shows another progress
		// dialog.
		if (loadingThread == null || !loadingThread.isAlive()) {
			loadingThread = new Thread(new SetButtonRunnable(this, 3, activity));
			loadingThread.start();
		}
	}

	public final void openWebSettings(NasSettings info) {
		String host = info.host;
		String uriString = String.format(p(R.string.webset_url), host);
		Uri uri = Uri.parse(uriString);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			U(intent);
			final u_2 activity2 = i();
			if (activity2 != null) {
				final Activity act = activity2;
				act.finish();
				// setResult is called after finish() was already requested, and it still reaches
				// the activity that finish() was called on.
				i().setResult(114);
				i().finish();
			}
		} catch (Exception e) {
			AlertDialogBuilder alert = new AlertDialogBuilder(N());
			String string = N().getResources().getString(R.string.dialog_title_need_app);
			alert.params.d = string;
			string = N().getResources().getString(R.string.dialog_message_browser_not_found);
			alert.params.f = string;
			string = N().getResources().getString(R.string.dialog_positive_button_googleplay_not_found);
			alert.setPositiveButton(string, null);

			alert.create().show();
		}
	}

	/**
	 * Maps probe results: 1 starts the Navi wizard, 2 opens web settings, 3 runs the web access
	 * check, and -1 only logs the cancel.
	 */
	public final class NaviSetupResultListener implements NasProbe.Listener {
		public final void onResult(int status) {
			if (status == 1) {
				u_2 activity = i();
				if (activity == null)
					return;
				final Intent intent = new Intent(activity.getApplicationContext(),
						SettingNaviWizardActivity.class);

				intent.putExtra("NAS_INFO", nasInfo);
				intent.putExtra("BUFFALO_NAS", isBuffalo);
				// All values are read from naviSetup before the probe is cancelled and released
				// just below.
				intent.putExtra("UPNP", naviSetup.getTimeout() == 1);
				intent.putExtra("INIT_FLAG", naviSetup.isRunning());
				ArrayList<String> userList = naviSetup.getErrorList();
				intent.putStringArrayListExtra("USER_LIST", userList);
				ArrayList<String> shareList = naviSetup.getHostNames();
				intent.putStringArrayListExtra("SHARE_LIST", shareList);
				naviSetup.cancel();

				String account_name = "";
				intent.putExtra("ACCOUNT_NAME", account_name);
				if (naviSetup != null) {
					naviSetup.setListener(null);
					naviSetup = null;
				}
				naviSettingLauncher.a(intent);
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
