/*
 * Dialog cancel handler whose action depends on type: 0 treats target as NasNavigatorActivity and
 * restarts its Wi-Fi check and detection, while any other value treats it as NasPreferenceFragment
 * and clears its dialogShown flag.
 */
package app.dialog;

import android.content.DialogInterface;
import android.util.Log;

import jp.co.belviren.NasNavigator.NasNavigatorActivity;
import nas.settings.NasPreferenceFragment;

public final class CancelListener3 implements DialogInterface.OnCancelListener {
    public final Object target;
    public final int type;

    /**
     * The caller must pass a target matching the type, because onCancel casts it without checking.
     */
    public CancelListener3(int type, Object obj) {
        this.type = type;
        target = obj;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (type) {
            case 0:
                NasNavigatorActivity nasNavigatorActivity = (NasNavigatorActivity) target;
                Log.d("NasNavigatorActivity", "WebAccess was update canceled");
                nasNavigatorActivity.checkWifiAndDetect();
                return;
            default:
                ((NasPreferenceFragment) target).dialogShown = false;
                return;
        }
    }
}
