/*
 * Dialog button handler that calls WebAccessLauncher.openGooglePlay for the stored activity. It
 * then clears the fragment's dialogShown flag so a later web access check may show its dialog
 * again.
 */
package nas.settings;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import app.dialog.WebAccessLauncher;

public final class WebAccessDialogListener implements DialogInterface.OnClickListener {
	public final NasPreferenceFragment fragment;
	public final Activity activity;

	public WebAccessDialogListener(NasPreferenceFragment fragment, FragmentActivity activity) {
		this.fragment = fragment;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		WebAccessLauncher.openGooglePlay(this.activity);
		this.fragment.dialogShown = false;
	}
}
