/*
 * Builds a read-only list screen from the error and information messages carried in the NasInfo
 * argument, and opens a dialog for whichever row is tapped. onCreate builds the whole screen once
 * through makeErrorSate, so later changes to that NasInfo are not shown. Each message list is
 * paired by index with a time list: the message becomes a row title and the time becomes its
 * summary. A category header is added only for a non-empty list, and all rows of one list share a
 * single listener that holds that category's title.
 */
package jp.co.belviren.NasNavigator.Preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import java.util.List;

import jp.co.belviren.NasNavigator.NasInfo;
import jp.co.belviren.NasNavigator.R;

/**
 * NAS一覧画面表示メッセージをダイアログ表示する。
 *
 */
public class NasErrorStatePreferenceFragment extends PreferenceFragment {
    private static final String TAG = "ErrorStatePrefFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        setPreferenceScreen(makeErrorSate());
    }

    /**
     * Rows go onto the screen itself right after their category header, so the grouping comes only
     * from insertion order: error rows first, then information rows.
     */
    private PreferenceScreen makeErrorSate() {
        final Activity activity = getActivity();
        // Requires a Serializable NasInfo under the key NAS_INFO in the fragment arguments;
        // without it the cast or the field reads below fail before anything is shown.
        NasInfo nasInfo = (NasInfo)getArguments().getSerializable("NAS_INFO");
        List<String> error_mes = nasInfo.error_mes;
        List<String> error_mes_time = nasInfo.error_mes_time;
        List<String> info_mes = nasInfo.info_mes;
        List<String> info_mes_time = nasInfo.info_mes_time;
        // メインのプリファレンススクリーンを作成
        PreferenceManager manager = getPreferenceManager();
        PreferenceScreen screen = manager.createPreferenceScreen(activity);

        PreferenceScreen preference;

        // Error State
        if (error_mes.size() > 0) {
            // カテゴリーを作成
            PreferenceCategory category = new PreferenceCategory(activity);
            category.setTitle(getString(R.string.text_error_info));
            screen.addPreference(category);
            String title = getString(R.string.text_error_info);
            onClickErrorStateListener click_listener = new onClickErrorStateListener(activity, title);
            // The time list is read at the message index, so error_mes_time must hold at least as
            // many entries as error_mes; for example, two messages with one time throws on the
            // second row.
            for (int cnt = 0; cnt < error_mes.size(); cnt++) {
                Preference pref = new Preference(activity);
                pref.setTitle(error_mes.get(cnt));
                pref.setSummary(error_mes_time.get(cnt));
                pref.setOnPreferenceClickListener(click_listener);
                // スクリーンに追加
                preference = screen;
                preference.addPreference(pref);
            }
        }

        // Information
        if (info_mes.size() > 0) {
            // カテゴリーを作成
            PreferenceCategory category = new PreferenceCategory(activity);
            category.setTitle(getString(R.string.text_info_info));
            screen.addPreference(category);
            String title = getString(R.string.text_info_info);
            // Same pairing rule as the error rows, applied to info_mes and info_mes_time, with the
            // information title passed to the dialog.
            onClickErrorStateListener click_listener = new onClickErrorStateListener(activity, title);
            for (int cnt = 0; cnt < info_mes.size(); cnt++) {
                Preference pref = new Preference(activity);
                pref.setTitle(info_mes.get(cnt));
                pref.setSummary(info_mes_time.get(cnt));
                pref.setOnPreferenceClickListener(click_listener);
                // スクリーンに追加
                preference = screen;
                preference.addPreference(pref);
            }
        }

        // プリファレンススクリーンを返す
        return screen;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The dialog title is fixed when the listener is built, so one instance serves every row of a
     * category and only the row's own title and summary vary.
     */
    private class onClickErrorStateListener implements Preference.OnPreferenceClickListener {

        private final Context mContext;
        private final String mTitle;

        onClickErrorStateListener(Context context, String title) {
            mContext = context;
            mTitle = title;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // タップされたアイテムのtitleとsummaryをダイアログに表示
            String summary = preference.getTitle() + "\n(" + preference.getSummary() + ")";
            // The message joins the tapped row's title and summary, so title Fan stopped with
            // summary 12:00 shows Fan stopped, a line break, then (12:00); the OK button has no
            // listener, so it only dismisses the dialog.
            AlertDialog dialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_DARK)
                    .setTitle(mTitle)
                    .setMessage(summary)
                    .setPositiveButton(mContext.getResources().getString(R.string.text_ok), null)
                    .create();
            dialog.show();
            // Returning false leaves the click unconsumed, so the framework's default handling for
            // the row still runs.
            return false;
        }
    }
}
