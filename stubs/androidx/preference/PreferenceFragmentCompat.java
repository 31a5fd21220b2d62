// Stand-in for androidx.preference.PreferenceFragmentCompat: a fragment that shows its
// PreferenceScreen as a ListView; a tap on a row clicks its preference.
package androidx.preference;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public abstract class PreferenceFragmentCompat extends Fragment {
    public static final String ARG_PREFERENCE_ROOT = "androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT";

    private PreferenceManager preferenceManager;
    private ListView listView;
    private final RowAdapter adapter = new RowAdapter();
    private Drawable divider;
    private boolean dividerSet = false;

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(requireContext());
        preferenceManager.setOnChanged(new Runnable() {
            @Override
            public void run() {
                adapter.reload();
            }
        });
        Bundle args = getArguments();
        onCreatePreferences(savedInstanceState, args == null ? null : args.getString(ARG_PREFERENCE_ROOT));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is a ListView here, where the library shows preferences in a RecyclerView, so
        // code that reaches for the list view gets a different type.
        listView = new ListView(requireContext());
        listView.setId(android.R.id.list);
        if (dividerSet) {
            listView.setDivider(divider);
        }
        adapter.reload();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.getItem(position).performClick();
            }
        });
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView = null;
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceManager.getPreferenceScreen();
    }

    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        preferenceManager.setPreferences(preferenceScreen);
        adapter.reload();
    }

    public void addPreferencesFromResource(int preferencesResId) {
        setPreferenceScreen(preferenceManager.inflateFromResource(requireContext(), preferencesResId,
                getPreferenceScreen()));
    }

    public void setPreferencesFromResource(int preferencesResId, String key) {
        PreferenceScreen screen = preferenceManager.inflateFromResource(requireContext(), preferencesResId, null);
        if (key != null) {
            Preference root = screen.findPreference(key);
            if (!(root instanceof PreferenceScreen)) {
                throw new IllegalArgumentException("Preference object with key " + key + " is not a PreferenceScreen");
            }
            screen = (PreferenceScreen) root;
        }
        setPreferenceScreen(screen);
    }

    public <T extends Preference> T findPreference(CharSequence key) {
        return preferenceManager == null ? null : preferenceManager.<T>findPreference(key);
    }

    public void setDivider(Drawable divider) {
        this.divider = divider;
        dividerSet = true;
        if (listView != null) {
            listView.setDivider(divider);
        }
    }

    /**
     * A height given before the view exists is dropped in this stub, unlike the library, which
     * keeps it and applies it when the list is built.
     */
    public void setDividerHeight(int height) {
        if (listView != null) {
            listView.setDividerHeight(height);
        }
    }

    private final class RowAdapter extends BaseAdapter {
        private final ArrayList<Preference> rows = new ArrayList<>();

        void reload() {
            rows.clear();
            if (preferenceManager != null && getPreferenceScreen() != null) {
                addRows(getPreferenceScreen());
            }
            notifyDataSetChanged();
        }

        private void addRows(PreferenceGroup group) {
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference preference = group.getPreference(i);
                if (!preference.isVisible()) {
                    continue;
                }
                rows.add(preference);
                if (preference instanceof PreferenceGroup && !(preference instanceof PreferenceScreen)) {
                    addRows((PreferenceGroup) preference);
                }
            }
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Preference getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            Preference preference = rows.get(position);
            return preference.isEnabled() && preference.isSelectable();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Preference preference = rows.get(position);
            // convertView is ignored, so every bind builds a fresh row; the library reuses view
            // holders that share a layout.
            View view = preference.createView(parent);
            preference.onBindViewHolder(new PreferenceViewHolder(view));
            return view;
        }
    }
}
