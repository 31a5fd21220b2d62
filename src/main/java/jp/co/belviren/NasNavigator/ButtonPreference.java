/*
 * Preference whose layout holds a view with id R.id.button. The stored listener is attached to
 * that view every time the row is bound.
 */
package jp.co.belviren.NasNavigator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;

import androidx.preference.PreferenceViewHolder;

import nas.settings.IpSettingFragment;

public class ButtonPreference extends Preference {
  /**
   * Stays null until setClickListener is called, and binding with it unset gives the button a null
   * listener.
   */
  public View.OnClickListener clickListener;

  public ButtonPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public final void setClickListener(IpSettingFragment.OkClickListener clickListener) {
    this.clickListener = clickListener;
  }

  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    // Changing the listener after binding only takes effect at the next bind.
    holder.findViewById(R.id.button).setOnClickListener(clickListener);
  }
}
