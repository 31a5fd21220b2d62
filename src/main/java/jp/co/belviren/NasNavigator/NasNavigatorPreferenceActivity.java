/*
 * Opens the per-NAS preference screen. It reads the NasSettings passed as the "NAS_INFO" extra and
 * closes at once if the extra is absent; otherwise it hands the settings to a
 * NasPreferenceFragment that fills the whole content area. The menu reuses the list screen's menu
 * with the settings item hidden, and home closes the screen.
 */
package jp.co.belviren.NasNavigator;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.Objects;

import app.dialog.NasSettings;
import nas.settings.NasPreferenceFragment;

public class NasNavigatorPreferenceActivity
        extends AppCompatActivity {

    public NasSettings nasInfo;

    private static final String TAG = "NasNavigatorPreferenceActivity";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // No-title has to be requested before super.onCreate and before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        Bundle nasInfoBundle = new Bundle();
        Intent intent = this.getIntent();
        // API 33 and later use the type-checked getter; older versions cast the result.
        nasInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getSerializableExtra("NAS_INFO", NasSettings.class) :
                (NasSettings) intent.getSerializableExtra("NAS_INFO");

        if (Objects.isNull(nasInfo)) {
            Log.e(TAG, "getSerializableExtra NullPointerException");
            finish();
            return;
        }

        // Passed on under the same key, so the fragment reads it as "NAS_INFO".
        nasInfoBundle.putSerializable("NAS_INFO", nasInfo);

        // Show the NAS settings fragment as the whole content
        Fragment fragment = new NasPreferenceFragment();
        fragment.setArguments(nasInfoBundle);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nas_list, menu);
        MenuItem item;
        // The settings item is hidden on this screen; the rest of the shared menu stays.
        item = menu.findItem(R.id.image_setting);
        item.setVisible(false);

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
