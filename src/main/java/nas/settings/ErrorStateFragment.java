package nas.settings;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.u_2;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import nas.NasSettings;

import ui.WizardHeader;

import java.util.ArrayList;
import java.util.Objects;

import jp.co.belviren.NasNavigator.R;

/**
 * Lists each entry from the NAS_INFO argument as a read-only preference under a category heading,
 * and sets the wizard header title to match the first non-empty category.
 */
public class ErrorStateFragment extends androidx.preference.b_2 {
	@Override
	public final void W(String rootKey) {
		Log.v("ErrorStatePrefFragment", "onCreate");
		PreferenceCategory category;
		Preference preference;
		u_2 activity = this.i();
		Bundle arguments = this.j;
		Objects.requireNonNull(arguments);
		// Android 13 added the typed getSerializable overload; older releases only have the
		// untyped one, so the result is cast there.
		NasSettings info = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				? arguments.getSerializable("NAS_INFO", NasSettings.class)
				: (NasSettings) arguments.getSerializable("NAS_INFO");

		ArrayList<String> userList = info.users;
		ArrayList<String> groupList = info.groups;
		ArrayList<String> hostList = info.devices;
		ArrayList<String> shareList = info.shares;
		int i;

		PreferenceScreen screen = V().a(activity);
		// Each user is paired with the group at the same index, so groups must be at least as long
		// as users or get(i) throws.
		if (userList.size() > 0) {
			category = new PreferenceCategory(activity);
			category.B(p(R.string.text_error_info));
			category.x();
			screen.F(category);
			for (i = 0; i < userList.size(); i++) {
				preference = new Preference(activity);
				preference.B(userList.get(i));
				preference.A(groupList.get(i));
				preference.x();
				screen.F(preference);
			}
		}
		// Same pairing rule for hosts and shares: shares must hold an entry for every host index.
		if (hostList.size() > 0) {
			category = new PreferenceCategory(activity);
			category.B(p(R.string.text_info_info));
			category.x();
			screen.F(category);
			for (i = 0; i < hostList.size(); i++) {
				preference = new Preference(activity);
				preference.B(hostList.get(i));
				preference.A(shareList.get(i));
				preference.x();
				screen.F(preference);
			}
		}

		int titleId = R.string.text_info_info;
		// The user section takes precedence for the title; the info title is used only when the
		// user list is empty.
		if (userList.size() > 0) {
			titleId = R.string.text_error_info;
		}

		WizardHeader header = ((androidx.appcompat.app.e_2) activity).H();
		if (header != null) {
			header.setTitle(p(titleId));
		}

		X(screen);
	}

	@Override
	public final void I(View view, Bundle savedInstanceState) {
		super.I(view, savedInstanceState);
		// Remove the list dividers and redraw the item decorations.
		androidx.preference.b_2.c adapter = Z;
		// Clearing the divider height and drawable removes the separators between rows.
		adapter.b = 0;
		adapter.a = null;
		RecyclerView recyclerView = adapter.this$0.b0;
		// A relayout is needed only when the RecyclerView has item decorations to refresh.
		if (recyclerView.r.size() != 0) {
			RecyclerView.m_2 layoutManager = recyclerView.q;
			if (layoutManager != null) {
				layoutManager.c("Cannot invalidate item decorations during a scroll or layout");
			}
			recyclerView.M();
			recyclerView.requestLayout();
		}
	}
}
