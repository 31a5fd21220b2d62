/*
 * Hosts the IP settings screen for one NAS. The NasSettings passed as the "NAS_INFO" extra is
 * handed to an IpSettingFragment that fills the content area, and the fragment reports back
 * through the IpSettingListener methods. Success sets result code 111 and closes the screen. An
 * error shows a dialog with the message that the user cannot cancel, and cancel dismisses that
 * dialog. While the dialog is up, isDialogShowing makes the back key do nothing.
 */
package jp.co.belviren.NasNavigator;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.Objects;

import app.dialog.NasSettings;

import nas.settings.IpSettingFragment;

public class SettingIpPreferenceActivity extends AppCompatActivity implements IpSettingFragment.IpSettingListener {
    public final String logTag = "NASNavigatorA[ipPreAct]";
    /**
     * Records whether waitDialog, the dialog last built by onIpSetError, is on screen.
     */
    public boolean isDialogShowing = false;
    public Dialog waitDialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Feature 1 is Window.FEATURE_NO_TITLE, requested before super.onCreate.
        requestWindowFeature(1);
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(R.string.ipset_title);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        Bundle nasInfoBundle = new Bundle();
        Intent intent = getIntent();
        // API level 33 and later use the type-checked getter; a missing extra closes the screen
        // just below.
        NasSettings nasInfo = Build.VERSION.SDK_INT >= 33 ? intent.getSerializableExtra("NAS_INFO", NasSettings.class) : (NasSettings) intent.getSerializableExtra("NAS_INFO");
        if (Objects.isNull(nasInfo)) {
            Log.e(logTag, "getSerializableExtra NullPointerException");
            finish();
            return;
        }
        nasInfoBundle.putSerializable("NAS_INFO", nasInfo);
        Fragment fragment = new IpSettingFragment();
        fragment.setArguments(nasInfoBundle);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public final void onIpSetSuccess() {
        // Reports result code 111 to the caller before closing.
        setResult(111);
        finish();
    }

    @Override
    public final void onIpSetError(String message) {
        // Any dialog still showing is dismissed first so only one is up. The new dialog cannot be
        // cancelled by the user; it goes away through onIpSetCancel or is replaced by the next
        // error.
        if (isDialogShowing) {
            waitDialog.dismiss();
        }
        isDialogShowing = true;
        View dialogView = getLayoutInflater().inflate(R.layout.spinner_dialog, null);
        TextView msgTxt = (TextView) dialogView.findViewById(R.id.wait_message_text);
        msgTxt.setText(message);
        waitDialog = new Dialog(this, R.style.RoundedCornersDialog);
        waitDialog.setContentView(dialogView);
        waitDialog.setCancelable(false);
        waitDialog.show();
    }

    @Override
    public final void onIpSetCancel() {
        waitDialog.dismiss();
        isDialogShowing = false;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.nas_list, menu);
        // The settings item is hidden on this screen.
        menu.findItem(R.id.image_setting).setVisible(false);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home /* 16908332 */:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is KEYCODE_BACK: back is consumed while the dialog is showing, so the screen
        // cannot be left mid-setting. Any other key, or back with no dialog, gets default
        // handling.
        if (keyCode != 4 || !isDialogShowing) {
            return super.onKeyDown(keyCode, event);
        }
        Log.d(logTag, "Now IpSetting...");
        return true;
    }
}
