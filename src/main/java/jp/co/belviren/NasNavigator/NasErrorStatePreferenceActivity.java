/*
 * Activity that takes a NasSettings object from the intent extra NAS_INFO and passes it in the
 * arguments of an ErrorStateFragment. That fragment then replaces the content view. If the extra
 * is missing, it logs an error and finishes. The action bar's up button also finishes it.
 */
package jp.co.belviren.NasNavigator;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.NasSettings;

import java.util.Objects;

import nas.settings.ErrorStateFragment;

/**
 * 個別のNASに関するステータス情報を表示するアクティビティにフォーカスを当てたクラスです。
 *
 */
public class NasErrorStatePreferenceActivity extends AppCompatActivity {

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Runs before super.onCreate, because window features must be requested before any content is
    // added.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    var ab = getSupportActionBar();
    if (ab != null) {
      ab.setDisplayHomeAsUpEnabled(true);
    }

    NasSettings nasSettings;
    // API 33 and later use the typed getSerializableExtra overload, and older versions use the
    // untyped one with a cast.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      nasSettings = getIntent().getSerializableExtra("NAS_INFO", NasSettings.class);
    } else {
      nasSettings = (NasSettings) getIntent().getSerializableExtra("NAS_INFO");
    }
    // Returning right after finish skips the fragment setup, which would otherwise run with null
    // settings.
    if (Objects.isNull(nasSettings)) {
      Log.e("NasErrorStatePreferenceActivity", "getSerializableExtra NullPointerException");
      this.finish();
      return;
    }
    Bundle args = new Bundle();
    // The fragment's arguments use the same NAS_INFO key as the intent.
    args.putSerializable("NAS_INFO", nasSettings);
    // ステータス設定インスタンスを取得
    var fragment = new ErrorStateFragment();
    fragment.setArguments(args);
    // 画面擬似遷移処理
    FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
    transaction.replace(android.R.id.content, fragment);
    transaction.commit();
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    // Home finishes the activity and reports true, while any other item returns whatever the
    // superclass reports.
    boolean noZombie = true;
    if (android.R.id.home == item.getItemId()) {
      this.finish();
    } else {
      noZombie = super.onOptionsItemSelected(item);
    }

    return noZombie;
  }
}
