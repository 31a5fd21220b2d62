// Stand-in for androidx.preference.PreferenceGroup: a preference holding child preferences.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public abstract class PreferenceGroup extends Preference {
    private final ArrayList<Preference> preferences = new ArrayList<>();

    public PreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean addPreference(Preference preference) {
        if (preferences.contains(preference)) {
            return true;
        }
        // Children stay in the order they were added; the library also sorts them by their order
        // values.
        preferences.add(preference);
        if (getPreferenceManager() != null) {
            preference.onAttachedToHierarchy(getPreferenceManager());
        }
        notifyChanged();
        return true;
    }

    public boolean removePreference(Preference preference) {
        // No detach step runs for the removed child here, unlike the library.
        boolean removed = preferences.remove(preference);
        notifyChanged();
        return removed;
    }

    public void removeAll() {
        preferences.clear();
        notifyChanged();
    }

    public int getPreferenceCount() {
        return preferences.size();
    }

    public Preference getPreference(int index) {
        return preferences.get(index);
    }

    @SuppressWarnings("unchecked")
    public <T extends Preference> T findPreference(CharSequence key) {
        if (key == null) {
            throw new IllegalArgumentException("Key cannot be null");
        }
        if (key.toString().equals(getKey())) {
            return (T) this;
        }
        for (Preference preference : preferences) {
            if (key.toString().equals(preference.getKey())) {
                return (T) preference;
            }
            if (preference instanceof PreferenceGroup) {
                Preference found = ((PreferenceGroup) preference).findPreference(key);
                if (found != null) {
                    return (T) found;
                }
            }
        }
        return null;
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        for (Preference preference : preferences) {
            preference.onAttachedToHierarchy(preferenceManager);
        }
    }
}
