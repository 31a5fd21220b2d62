/*
 * Handles the result of a screen started from a fragment, choosing by the type given at
 * construction. Only type 2 acts: on result code 111 it sets 111 as the hosting activity's own
 * result and finishes it, so the code travels one screen further back.
 */
package callback;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import nas.settings.NasPreferenceFragment;

/**
 * Result of a screen started from a fragment. Type 2: the IP setting screen, started from the NAS
 * menu; its 111 (address changed) is passed on to the list and the menu closes, so the list
 * detects again.
 */
public final class FragmentResultCallback implements ActivityResultCallback<ActivityResult> {
    public final int type;
    public final Object owner;

    public FragmentResultCallback(int type, Object owner) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        switch (type) {
            case 2:
                // getActivity returns null once the fragment is detached, and then the result is
                // dropped without finishing anything.
                Activity activity = ((NasPreferenceFragment) owner).getActivity();
                if (activity != null && result.getResultCode() == 111) {
                    activity.setResult(111);
                    activity.finish();
                }
                return;
            // Any other type ignores the result.
            default:
                return;
        }
    }
}
