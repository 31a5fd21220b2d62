/*
 * Builds a read-only preference list from the NasSettings passed as the NAS_INFO argument. It has
 * an error section and an info section, and each row pairs a message with its time. A section with
 * no messages is left out. The action bar title names the error section whenever any error exists,
 * and the info section otherwise.
 */
package nas.settings;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.dialog.NasSettings;

import java.util.ArrayList;
import java.util.Objects;

import jp.co.belviren.NasNavigator.R;

public class ErrorStateFragment extends PreferenceFragmentCompat {
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		Log.v("ErrorStatePrefFragment", "onCreate");
		PreferenceCategory category;
		Preference preference;
		FragmentActivity activity = this.getActivity();
		Bundle arguments = this.getArguments();
		// Missing arguments fail here with a NullPointerException rather than later inside the
		// lookup.
		Objects.requireNonNull(arguments);
		// From API 33 the typed getSerializable overload is used; older releases fall back to the
		// untyped one and a cast.
		NasSettings info = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				? arguments.getSerializable("NAS_INFO", NasSettings.class)
				: (NasSettings) arguments.getSerializable("NAS_INFO");

		ArrayList<String> userList = info.errorMessages;
		ArrayList<String> groupList = info.errorTimes;
		ArrayList<String> hostList = info.infoMessages;
		ArrayList<String> shareList = info.infoTimes;
		int i;

		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(activity);
		if (userList.size() > 0) {
			category = new PreferenceCategory(activity);
			category.setTitle(getString(R.string.text_error_info));
			category.setIconSpaceReserved(false);
			screen.addPreference(category);
			// Messages and times are paired by index, so errorTimes must hold at least as many
			// entries as errorMessages or get throws IndexOutOfBoundsException; extra times are
			// ignored.
			for (i = 0; i < userList.size(); i++) {
				preference = new Preference(activity);
				preference.setTitle(userList.get(i));
				preference.setSummary(groupList.get(i));
				preference.setIconSpaceReserved(false);
				screen.addPreference(preference);
			}
		}
		if (hostList.size() > 0) {
			category = new PreferenceCategory(activity);
			category.setTitle(getString(R.string.text_info_info));
			category.setIconSpaceReserved(false);
			screen.addPreference(category);
			// Same index pairing here: infoTimes needs at least as many entries as infoMessages.
			for (i = 0; i < hostList.size(); i++) {
				preference = new Preference(activity);
				preference.setTitle(hostList.get(i));
				preference.setSummary(shareList.get(i));
				preference.setIconSpaceReserved(false);
				screen.addPreference(preference);
			}
		}

		int titleId = R.string.text_info_info;
		// Example: two errors and three info messages give both sections, five rows and the error
		// title; no errors gives the info title, even when both lists are empty.
		if (userList.size() > 0) {
			titleId = R.string.text_error_info;
		}

		ActionBar header = ((AppCompatActivity) activity).getSupportActionBar();
		if (header != null) {
			header.setTitle(getString(titleId));
		}

		setPreferenceScreen(screen);
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Remove the list dividers and redraw the item decorations.
		setDivider(null);
	}
}
