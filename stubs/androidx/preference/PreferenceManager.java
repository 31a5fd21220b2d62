// Stand-in for androidx.preference.PreferenceManager: the default SharedPreferences, the current
// PreferenceScreen, and change notices for the list that shows it.
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class PreferenceManager {
    private final Context context;
    private PreferenceScreen preferenceScreen;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable onChanged;
    private boolean changePosted = false;

    PreferenceManager(Context context) {
        this.context = context;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public Context getContext() {
        return context;
    }

    /**
     * This always gives the default file in this stub; in the library, setSharedPreferencesName
     * and setSharedPreferencesMode choose which file it gives.
     */
    public SharedPreferences getSharedPreferences() {
        return getDefaultSharedPreferences(context);
    }

    public PreferenceScreen createPreferenceScreen(Context context) {
        PreferenceScreen screen = new PreferenceScreen(context, null);
        screen.onAttachedToHierarchy(this);
        return screen;
    }

    /** Inflates preference XML; with rootPreferences, its top element's children are added to it. */
    public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen rootPreferences) {
        return new PreferenceInflater(context).inflate(resId, rootPreferences, this);
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    public boolean setPreferences(PreferenceScreen preferenceScreen) {
        if (this.preferenceScreen == preferenceScreen) {
            return false;
        }
        this.preferenceScreen = preferenceScreen;
        if (preferenceScreen != null) {
            preferenceScreen.onAttachedToHierarchy(this);
        }
        notifyChanged();
        return true;
    }

    public <T extends Preference> T findPreference(CharSequence key) {
        return preferenceScreen == null ? null : preferenceScreen.<T>findPreference(key);
    }

    void setOnChanged(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    /** Runs the list refresh once on the main thread after any number of changes. */
    void notifyChanged() {
        if (onChanged == null || changePosted) {
            return;
        }
        changePosted = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                changePosted = false;
                if (onChanged != null) {
                    onChanged.run();
                }
            }
        });
    }
}
