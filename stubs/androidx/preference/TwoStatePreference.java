// Stand-in for androidx.preference.TwoStatePreference: an on/off preference kept in SharedPreferences.
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public abstract class TwoStatePreference extends Preference {
    private boolean checked;

    public TwoStatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getBoolean(index, false);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        boolean initial = getDefaultValue() instanceof Boolean ? (Boolean) getDefaultValue() : checked;
        checked = shouldPersist() ? getSharedPreferences().getBoolean(getKey(), initial) : initial;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        boolean changed = this.checked != checked;
        this.checked = checked;
        // This writes on every call, changed or not; the library persists only on a change or the
        // first set, and also updates dependent preferences.
        if (shouldPersist()) {
            getSharedPreferences().edit().putBoolean(getKey(), checked).apply();
        }
        if (changed) {
            notifyChanged();
        }
    }

    @Override
    protected void onClick() {
        boolean newValue = !isChecked();
        if (callChangeListener(newValue)) {
            setChecked(newValue);
        }
    }
}
