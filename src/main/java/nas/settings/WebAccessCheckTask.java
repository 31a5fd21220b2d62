/*
 * Handles the outcome of a web access check for NasPreferenceFragment, given as a result map or
 * null. It first dismisses the fragment's spinner. It then reports a timeout, asks the user to
 * enable web access when the service entry is not on, or picks credentials and launches web access
 * through WebAccessLauncher. Each dialog it raises is guarded by the fragment's dialogShown flag,
 * which the dialog listeners clear again.
 */
package nas.settings;

import android.app.Activity;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.dialog.CancelListener3;
import app.dialog.DialogClickHandler;
import app.dialog.NasSettings;
import app.dialog.WebAccessLauncher;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.co.belviren.NasNavigator.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class WebAccessCheckTask implements Runnable {
	public final NasPreferenceFragment fragment;

	/**
	 * Check result; null means no answer arrived, and only its service entry is read here.
	 */
	public final Map result;
	public final Activity activity;

	public WebAccessCheckTask(NasPreferenceFragment fragment, HashMap result, Activity activity) {
		this.fragment = fragment;
		this.result = result;
		this.activity = activity;
	}

	@Override
	public final void run() {
		String pass;
		String user = "";
		boolean failed = false;
		MaterialAlertDialogBuilder alertDialog;
		NasPreferenceFragment fragment = this.fragment;
		// Dismissed before any branch, so the spinner is gone even on the early returns below.
		fragment.progressDialog.dismiss();
		if (this.result == null) {
			// A dialog already marked shown suppresses this one, so repeated results do not stack
			// alerts.
			if (fragment.dialogShown) {
				return;
			}
			fragment.dialogShown = true;
			alertDialog = new MaterialAlertDialogBuilder(activity);
			String string = fragment.getResources().getString(R.string.text_error);
			alertDialog.setTitle(string);
			alertDialog.setMessage(fragment.getResources().getString(R.string.ipset_result_fail_timeout));
			alertDialog.setPositiveButton(fragment.getResources().getString(R.string.text_ok), new DialogClickHandler(3, fragment));
			alertDialog.setCancelable(false);
		} else {
			// Only the exact value on counts; a missing or different value falls through to the
			// enable-web-access dialog.
			if ((String) this.result.get("service") != null && ((String) this.result.get("service")).equals("on")) {
				FragmentActivity activity2 = fragment.getActivity();
				if (activity2 == null) {
					return;
				}
				HashMap<String, String> savedLogins = new HashMap<>();
				File name = new File(PreferencesAccessor.getPrefsDirectory(activity2) + "webaxspassword_preference" + fragment.nasInfo.macAddress.replaceAll(":", "") + ".xml");
				String str = NasSettingsReader.getPrefFilePath(activity2, fragment.nasInfo);
				File file = new File(str);
				if (name.exists()) {
					savedLogins = PropertyFileReader.loadMap(name).entries;
					Log.v("NasPreferenceFragment", "path: " + name.getPath());
				}
				// Credentials come first from the saved login map, when buffaloName is set and the
				// map has entries, then from the pref file, then from nasInfo's userName and
				// nickname. With several saved entries, the last one in HashMap iteration order
				// wins.
				if (fragment.nasInfo.buffaloName.length() != 0 && savedLogins.size() > 0) {
					pass = "";
					for (String loginName : savedLogins.keySet()) {
						user = loginName;
						pass = savedLogins.get(loginName);
					}
				} else if (file.exists()) {
					NasSettingsReader.WebAccessSettings settings = NasSettingsReader.loadSettings(str);
					// An unreadable pref file leaves user and pass empty rather than falling back
					// to nasInfo.
					if (settings != null) {
						user = settings.login;
						pass = settings.password2;
						Log.d("NasPreferenceFragment", "read webaccess_preference");
					} else {
						pass = "";
					}
				} else {
					NasSettings info = fragment.nasInfo;
					user = info.userName;
					pass = info.nickname;
					Log.v("NasPreferenceFragment", "path: " + name.getPath() + "is not exist");
				}
				// With useBuffaloName 1 and both buffaloName and buffalonasKey set, the launch goes to
				// that name; otherwise a positive apiVersion picks the dnsHostname launch and anything else
				// the port-based one.
				if (fragment.nasInfo.useBuffaloName == 1 && fragment.nasInfo.buffaloName.length() > 0 && fragment.nasInfo.buffalonasKey.length() > 0) {
					NasSettings info = fragment.nasInfo;
					failed = !WebAccessLauncher.launchWebAccess(activity2, info.hostName, info.buffaloName, info.iconName, "", user, pass);
					if (!failed) {
						Log.d("NasPreferenceFragment", "open web access");
					}
				} else {
					NasSettings info = fragment.nasInfo;
					int id = info.apiVersion;
					String icon = info.hostName;
					String comment = info.iconName;
					String gateway = info.dnsHostname;
					if (id > 0) {
						failed = !WebAccessLauncher.launchWebAccess(activity2, icon, "", comment, gateway, user, pass);
						if (!failed) {
							Log.d("NasPreferenceFragment", "open web access / local");
						}
					} else {
						failed = !WebAccessLauncher.launchWebAccessOnPort(activity2, icon, "", comment, gateway, user, pass, Integer.toString(info.internalPort));
						if (!failed) {
							Log.d("NasPreferenceFragment", "open web access / old");
						}
					}
				}
				// DialogActionListener mode 2 and WebAccessDialogListener both clear dialogShown,
				// so answering this dialog through either allows a later one.
				if (failed && !fragment.dialogShown) {
					fragment.dialogShown = true;
					WebAccessLauncher.showWebAccessUpdateDialog(activity2, new WebAccessDialogListener(fragment, activity2), new DialogActionListener(fragment, 2), new CancelListener3(1, fragment));
				}
				return;
			}
			if (fragment.dialogShown) {
				return;
			}
			fragment.dialogShown = true;
			alertDialog = new MaterialAlertDialogBuilder(activity);
			String string2 = fragment.getResources().getString(R.string.anable_webAccess_title);
			alertDialog.setTitle(string2);
			alertDialog.setMessage(fragment.getResources().getString(R.string.anable_webAccess_message));
			// Mode 1 only clears dialogShown, so OK lets a later check raise a dialog again.
			alertDialog.setPositiveButton(fragment.getResources().getString(R.string.text_ok), new DialogActionListener(fragment, 1));
			alertDialog.setCancelable(false);
		}
		// Reached only from the timeout and service-off branches; the launch branch has already
		// returned.
		alertDialog.create();
		alertDialog.show();
	}
}
