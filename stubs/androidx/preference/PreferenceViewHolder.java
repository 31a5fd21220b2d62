// Stand-in for androidx.preference.PreferenceViewHolder: a preference's row view with cached lookups.
package androidx.preference;

import android.util.SparseArray;
import android.view.View;

/**
 * This is a plain holder here, not a RecyclerView.ViewHolder as in the library.
 */
public class PreferenceViewHolder {
    public final View itemView;
    private final SparseArray<View> cachedViews = new SparseArray<>();

    PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        View cached = cachedViews.get(id);
        if (cached != null) {
            return cached;
        }
        View view = itemView.findViewById(id);
        if (view != null) {
            cachedViews.put(id, view);
        }
        return view;
    }
}
