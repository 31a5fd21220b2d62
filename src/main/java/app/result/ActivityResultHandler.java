/*
 * Receives the NAS menu screen's result code on the list screen and, for 111 or 113 only, asks the
 * list activity to detect NAS devices again; every other code is just logged.
 */
package app.result;

import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import jp.co.belviren.NasNavigator.NasNavigatorActivity;

/**
 * Result of the NAS menu (NasNavigatorPreferenceActivity) back on the list screen.
 */
public final class ActivityResultHandler implements ActivityResultCallback<ActivityResult> {
    public final int kind;
    public final NasNavigatorActivity activity;

    public ActivityResultHandler(int kind, NasNavigatorActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        Log.d("NasNavigatorActivity", "onActivityResult resultCode:" + resultCode);
        // 111 (IP set, wizard done) and 113 (logged out, password reset) change what the NAS
        // reports, so the list is detected again; 114 (web settings page opened) leaves it as is.
        if (resultCode == 111 || resultCode == 113) {
            // Whether a new detection really starts is left to startDetectIfIdle.
            activity.startDetectIfIdle();
        }
    }
}
