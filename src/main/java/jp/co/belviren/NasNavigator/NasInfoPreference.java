/*
 * Preference row that shows an icon, two lines of text and a new-item badge. setInfo only stores
 * the values, and onBindViewHolder copies them into pref_nas_image, pref_nas_text and
 * pref_nas_new.
 */
package jp.co.belviren.NasNavigator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;

import androidx.preference.PreferenceViewHolder;

/**
 * NASの画像と情報、新着マークを表示する設定項目です。
 *
 */
public class NasInfoPreference extends Preference {

  public Drawable icon;
  /**
   * Placeholder text shown until setInfo supplies real values.
   */
  public String primaryText = " -- ";
  public String secondaryText = " -- ";
  /**
   * The badge is visible by default.
   */
  public boolean showNewBadge = true;

  public NasInfoPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Rows that are already bound show the new values only after their next bind.
   */
  public final void setInfo(Drawable icon, String primaryText, String secondaryText, boolean showNewBadge) {
    this.icon = icon;
    this.primaryText = primaryText;
    this.secondaryText = secondaryText;
    this.showNewBadge = showNewBadge;
  }

  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    ImageView imageView = (ImageView) holder.findViewById(R.id.pref_nas_image);
    imageView.setImageDrawable(this.icon);

    TextView textView = (TextView) holder.findViewById(R.id.pref_nas_text);
    // Both strings go into one TextView separated by a newline, and a null string shows up as
    // "null".
    textView.setText(this.primaryText + "\n" + this.secondaryText);

    ImageView imageViewNew = (ImageView) holder.findViewById(R.id.pref_nas_new);
    // GONE rather than INVISIBLE, so a hidden badge takes up no space.
    imageViewNew.setVisibility(this.showNewBadge ? View.VISIBLE : View.GONE);
  }
}
