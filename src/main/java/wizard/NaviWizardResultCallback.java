/*
 * Handles the Setting Navi wizard's return on the NAS menu. The NAS's apiVersion and isNew decide
 * whether the wizard's result code goes back to the caller, and the menu activity is then always
 * finished. When no result is set, the caller gets Activity's default RESULT_CANCELED unless
 * something set one earlier. For example, apiVersion 2, isNew false and code 111 reach the list as
 * that default, so ActivityResultHandler starts no new detection.
 */
package wizard;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.dialog.NasSettings;
import nas.settings.NasPreferenceFragment;

/**
 * ウィザードから戻ってきた場合、その結果を転送して終了 (old SettingNaviActivity.onActivityResult):
 * the Setting Navi wizard's result goes on to the list and the NAS menu closes.
 */
public final class NaviWizardResultCallback implements ActivityResultCallback<ActivityResult> {
    public final NasPreferenceFragment fragment;

    public NaviWizardResultCallback(NasPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        // A detached fragment has no activity; the result is then dropped and nothing is finished.
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        int resultCode = result.getResultCode();
        // fragment.nasInfo must be non-null; both branches read its fields.
        NasSettings nasInfo = fragment.nasInfo;
        // An apiVersion of zero or below marks the old UI path, where the wizard's result code is always
        // passed on to the caller.
        if (nasInfo.apiVersion <= 0) {
            activity.setResult(resultCode);
        } else {
            // On the new UI path, a result is passed on only for a new NAS whose wizard returned
            // 111; any other outcome finishes without setting a result.
            if (nasInfo.isNew && resultCode == 111) {
                activity.setResult(resultCode);
            }
        }
        activity.finish();
    }
}
