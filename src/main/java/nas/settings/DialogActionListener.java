/*
 * Handles a button on a dialog raised for NasPreferenceFragment, with behaviour chosen by the mode
 * given at construction. Mode 0 rewrites the device's preference file, if it exists, and closes
 * the activity with result 113. Every other mode only clears the fragment's dialogShown flag, so a
 * later check may show a dialog again.
 */
package nas.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import java.io.File;

public final class DialogActionListener implements DialogInterface.OnClickListener {
	public final int mode;
	public final NasPreferenceFragment fragment;

	public DialogActionListener(NasPreferenceFragment fragment, int mode) {
		this.mode = mode;
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		NasPreferenceFragment fragment = this.fragment;
		switch (this.mode) {
			case 0:
				Activity activity = fragment.getActivity();
				fragment.getActivity();
				if (activity != null) {
					// Colons are stripped from the MAC address, so 00:11:22:33:44:55 yields
					// nas_preference001122334455.xml inside the prefs directory.
					String str = PreferencesAccessor.getPrefsDirectory(activity) + "nas_preference"
							+ fragment.nasInfo.macAddress.replaceAll(":", "") + ".xml";
					if (new File(str).exists()) {
						Log.d("NasPreferenceFragment", "file path : " + str);
						NasSettingsReader.WebAccessSettings settings = new NasSettingsReader.WebAccessSettings();
						settings.login = "admin";
						settings.password2 = "password";
						NasPrefXmlWriter.saveToFile(str, settings);
					}
					activity.setResult(113);
					activity.finish();
				}
				break;
			case 1:
			default:
				fragment.dialogShown = false;
				break;
		}
	}
}
