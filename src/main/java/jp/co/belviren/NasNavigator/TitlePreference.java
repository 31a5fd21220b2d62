/*
 * A Preference whose bound row shows a header text and two image views that share one click
 * listener; both the text and the listener come from init. onBindView reads mTitle and
 * mClickListener each time the row binds, and the bound layout has to contain the three ids it
 * looks up.
 */
package jp.co.belviren.NasNavigator;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class TitlePreference extends Preference {

	View.OnClickListener mClickListener;
	String mTitle = "";

	public void init(String title, View.OnClickListener clickListener) {
		mTitle = title;
		mClickListener = clickListener;
	}

	public TitlePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		View img = view.findViewById(R.id.pref_title_image_info);
		img.setOnClickListener(mClickListener);
		img = view.findViewById(R.id.pref_title_image_help);
		img.setOnClickListener(mClickListener);

		TextView tv = (TextView)view.findViewById(R.id.pref_title_text_header);
		tv.setText(mTitle);

		super.onBindView(view);
	}
};
