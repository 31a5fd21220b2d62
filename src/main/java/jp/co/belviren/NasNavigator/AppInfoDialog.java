package jp.co.belviren.NasNavigator;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.TextView;

public class AppInfoDialog {
	static public void view(Context ctxt) {
		String dlgTitle, dlgMessage, hpAddress; 
		TextView  hpLink;

		dlgTitle = ctxt.getResources().getString(R.string.app_version);
		dlgMessage = "Version " + dlgTitle;
		dlgMessage += "\n" + ctxt.getResources().getString(R.string.copyright);

		hpAddress = ctxt.getResources().getString(R.string.privacy_url);
		dlgTitle   = ctxt.getResources().getString(R.string.text_privacy);
		hpLink = new TextView(ctxt);
		// dlgTitle is reused here to hold the link text; setMovementMethod is what makes the
		// anchor respond to taps instead of rendering as plain styled text.
		Spanned link = Html.fromHtml("<a href=\"" + hpAddress + "\">" + dlgTitle + "</a>");
		hpLink.setMovementMethod(LinkMovementMethod.getInstance());
		hpLink.setText(link);
		hpLink.setGravity(Gravity.CENTER);

		new AlertDialog.Builder(ctxt ,AlertDialog.THEME_HOLO_DARK)
		.setTitle(ctxt.getResources().getString(R.string.app_name))
		.setMessage(dlgMessage)
		.setView(hpLink)
		.setPositiveButton(ctxt.getResources().getString(R.string.text_ok),null)
		.create()
		.show();
	}
}
