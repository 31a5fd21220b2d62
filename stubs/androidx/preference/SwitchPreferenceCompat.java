// Stand-in for androidx.preference.SwitchPreferenceCompat: a two-state preference shown with a switch.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;

public class SwitchPreferenceCompat extends TwoStatePreference {

    public SwitchPreferenceCompat(Context context) {
        this(context, null);
    }

    public SwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    View onCreateWidget() {
        // This stub uses a platform Switch; the library uses a SwitchCompat with its own widget
        // id.
        Switch widget = new Switch(getContext());
        widget.setId(android.R.id.switch_widget);
        // the row takes the tap and flips the state
        widget.setClickable(false);
        widget.setFocusable(false);
        return widget;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View widget = holder.findViewById(android.R.id.switch_widget);
        if (widget instanceof Switch) {
            ((Switch) widget).setChecked(isChecked());
        }
    }
}
