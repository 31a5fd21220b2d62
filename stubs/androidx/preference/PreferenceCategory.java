// Stand-in for androidx.preference.PreferenceCategory: a titled, unclickable heading over its children.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PreferenceCategory extends PreferenceGroup {

    public PreferenceCategory(Context context) {
        this(context, null);
    }

    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    View createView(ViewGroup parent) {
        if (getLayoutResource() != 0) {
            return super.createView(parent);
        }
        // Without a layout resource, this stub builds a bare TextView tinted with the accent
        // colour; the library inflates its own category layout.
        TextView titleView = new TextView(getContext());
        titleView.setId(android.R.id.title);
        titleView.setPadding(dp(16), dp(16), dp(16), dp(8));
        titleView.setTextAppearance(android.R.style.TextAppearance_Material_Body2);
        TypedValue accent = new TypedValue();
        if (getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)) {
            titleView.setTextColor(accent.data);
        }
        return titleView;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // a heading stays drawn as enabled
        holder.itemView.setEnabled(true);
    }
}
