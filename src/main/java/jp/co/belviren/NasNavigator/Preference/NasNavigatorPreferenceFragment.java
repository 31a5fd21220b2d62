/*
 * Shows one NAS's operation menu, loaded from an XML preference layout, and forwards taps on its
 * four action rows to the hosting activity through NasNavigatorPreferenceListener. Attachment
 * captures the activity as the listener; onActivityCreated then reads the NasInfo argument,
 * decides which rows are enabled and which label to show, and subscribes to NASImageManager for
 * the NAS icon. When an image arrives, the icon row is rebuilt with the stored label, and onDetach
 * drops both the listener and the subscription. Taps that arrive while no listener is set only log
 * an error.
 */
package jp.co.belviren.NasNavigator.Preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.View;

import jp.co.belviren.NasNavigator.AppInfoDialog;
import jp.co.belviren.NasNavigator.MyApplication;
import jp.co.belviren.NasNavigator.NASImage.NASImageManager;
import jp.co.belviren.NasNavigator.NASImage.NasImageObserver;
import jp.co.belviren.NasNavigator.NasInfo;
import jp.co.belviren.NasNavigator.NasInfoPreference;
import jp.co.belviren.NasNavigator.R;
import jp.co.belviren.NasNavigator.TitlePreference;

/**
 * NASの設定画面からNAS操作を行うユーザインターフェースを表現する。
 * リスナーとして画面操作により実施する処理を登録可能。
 *
 */
public class NasNavigatorPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, NasImageObserver {

    // debug purpose
    private static final String TAG = "NasPreferenceFragment";

    /**
     * Set in onActivityCreated; onDetach and the image callback read it, so it is null until that
     * point.
     */
    private NasInfo mNasInfo;

    // wiget key
    private static final String PREF_KEY_OPEN_WEBACCESS = "open";
    /**
     * These keys must match the row keys declared in R.xml.pref, because findPreference and the
     * click switch both look rows up by them.
     */
    private static final String PREF_KEY_START_NAVI = "navi";
    private static final String PREF_KEY_OPEN_WEB_SETTING = "websetting";
    private static final String PREF_KEY_START_IP_SETTING = "ip";

    /**
     * Null until attached to an activity that implements the listener interface, and null again
     * after onDetach; every tap path checks it before calling.
     */
    private NasNavigatorPreferenceListener mListener = null;

    private NASImageManager mNasImageManager;

    /**
     * Label chosen in onActivityCreated, kept so later icon refreshes show the same text.
     */
    private String mBuffaloName;

    public NasNavigatorPreferenceFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 the framework calls onAttach(Context), whose super call also reaches this
        // method; returning early there keeps onAttachContext to one call, while older versions
        // call only this overload.
        if (Build.VERSION.SDK_INT > 22) {
            return;
        }
        onAttachContext(activity);
    }

    private void onAttachContext(Context context) {
        Log.d(TAG, "onAttachContext");
        if (context instanceof NasNavigatorPreferenceListener) {
            mListener = (NasNavigatorPreferenceListener) context;
        } else {
            Log.e(TAG, "activity is not instanceof NasNavigatorPreferenceListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
        mListener = null;
        // Both fields are set only in onActivityCreated, so a fragment detached before that has no
        // subscription to remove.
        if (mNasImageManager != null && mNasInfo != null) {
            mNasImageManager.removeObserver(this, mNasInfo.iconname);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        addPreferencesFromResource(R.xml.pref);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");

        // Requires a Serializable NasInfo under NAS_INFO; every row looked up below must exist in
        // R.xml.pref, or the calls on the result throw.
        mNasInfo = (NasInfo)getArguments().getSerializable("NAS_INFO");
        Preference pref = findPreference("nas_info");
        pref.setTitle(mNasInfo.host_name_char);
        String buffalo_name;
        String buffalo_key = mNasInfo.buffalonas_key;

        // Default label, replaced below only when the stored buffalo name and key are both
        // non-empty.
        buffalo_name = getString(R.string.menu_nas_buffal);

        // With starting_mode 2, all four actions are disabled and no click listener is set, so
        // none of them can be tapped.
        if (mNasInfo.starting_mode == 2) {
            findPreference(PREF_KEY_OPEN_WEBACCESS).setEnabled(false);
            findPreference(PREF_KEY_START_NAVI).setEnabled(false);
            findPreference(PREF_KEY_OPEN_WEB_SETTING).setEnabled(false);
            findPreference(PREF_KEY_START_IP_SETTING).setEnabled(false);
        } else if (mNasInfo.isDifferentIPSegment) {
            findPreference(PREF_KEY_OPEN_WEBACCESS).setEnabled(false);
            findPreference(PREF_KEY_START_NAVI).setEnabled(false);
            findPreference(PREF_KEY_OPEN_WEB_SETTING).setEnabled(false);
            findPreference(PREF_KEY_START_IP_SETTING).setEnabled(true);
            findPreference(PREF_KEY_START_IP_SETTING).setOnPreferenceClickListener(this);
        } else {
            // Web access needs isValidWebaxs, and when use_buffalo_name is 1 it also needs a
            // non-empty buffalo name and key; for example, use_buffalo_name 1 with an empty key
            // disables it even though isValidWebaxs is true.
            if (!mNasInfo.isValidWebaxs) {
                findPreference(PREF_KEY_OPEN_WEBACCESS).setEnabled(false);
            } else if ((1 == mNasInfo.use_buffalo_name) && ((0 == mNasInfo.buffalo_name.length()) || (0 == buffalo_key.length()))) {
                findPreference(PREF_KEY_OPEN_WEBACCESS).setEnabled(false);
            } else {
                findPreference(PREF_KEY_OPEN_WEBACCESS).setEnabled(true);
            }
            // The same two non-empty strings select the stored name as the label; otherwise a NAS
            // without supportWebaxs also has web access and the setting navi disabled. In this
            // branch the web setting and IP rows keep the enabled state given in the XML.
            if ((1 == mNasInfo.use_buffalo_name) && (0 < mNasInfo.buffalo_name.length()) && (0 < buffalo_key.length())) {
                buffalo_name = mNasInfo.buffalo_name;
            } else if (!mNasInfo.supportWebaxs) {
                findPreference(PREF_KEY_OPEN_WEBACCESS).setEnabled(false);
                findPreference(PREF_KEY_START_NAVI).setEnabled(false);
            }
            // Listeners go on all four rows even when a row is disabled; a disabled preference
            // does not deliver clicks.
            findPreference(PREF_KEY_OPEN_WEBACCESS).setOnPreferenceClickListener(this);
            findPreference(PREF_KEY_START_NAVI).setOnPreferenceClickListener(this);
            findPreference(PREF_KEY_OPEN_WEB_SETTING).setOnPreferenceClickListener(this);
            findPreference(PREF_KEY_START_IP_SETTING).setOnPreferenceClickListener(this);
        }

        // The title bar row gets the host name and a listener for its help and info icons.
        TitlePreference tpref = (TitlePreference) findPreference("title");
        tpref.init(mNasInfo.host_name_char, new OnClickTitleListener());

        // NASアイコン画像を設定
        NasInfoPreference nas_pref = (NasInfoPreference) findPreference("nas_info");
        // The manager comes from the application and may be null; then the icon stays null and no
        // subscription is made.
        mNasImageManager = MyApplication.getmNasImageManager();
        // Fetched only once the manager is known to be non-null.
        Drawable icon = null;

        if (mNasImageManager != null) {
            // Reads the current icon for iconname; removing before adding keeps a single
            // registration for this key even if onActivityCreated runs again on the same instance.
            icon = mNasImageManager.getNASIconImageWithKey(mNasImageManager.mContext, mNasInfo.iconname);
            // 既に登録済みのオブザーバーを外す
            mNasImageManager.removeObserver(this, mNasInfo.iconname);
            // オブザーバーを登録する
            mNasImageManager.addObserver(this, mNasInfo.iconname);
            MyApplication.setmNasImageManager(mNasImageManager);
        }

        mBuffaloName = buffalo_name;
        nas_pref.init(icon, mNasInfo.host_name_char, buffalo_name, mNasInfo.isNew);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        Log.d(TAG, "tap [" + key + "]");

        switch (key) {
            case PREF_KEY_OPEN_WEB_SETTING:
                if (null != mListener) {
                    mListener.onOpenWebSetting();
                } else {
                    Log.e(TAG, "mListener null");
                }
                break;
            case PREF_KEY_START_NAVI:
                //設定ナビを起動する。
                if (null != mListener) {
                    mListener.onStartSettingNavi();
                } else {
                    Log.e(TAG, "mListener null");
                }

                //	ボタン連打防止処理
                //	1秒間のみグレーアウト状態且つ無効状態とする。
                preference.setEnabled(false);
                // The listener has already been called; the row is then disabled, and a Handler
                // bound to the calling thread's looper re-enables it 1000 ms later, so a second
                // tap within that time is dropped.
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        preference.setEnabled(true);
                    }
                }, 1000);
                break;
            case PREF_KEY_START_IP_SETTING:
                Log.d(TAG, "pass length : " + mNasInfo.password.length());
                if (null != mListener) {
                    mListener.onStartIPSetting();
                } else {
                    Log.e(TAG, "mListener null");
                }

                //	ボタン連打防止処理
                //	1秒間のみグレーアウト状態且つ無効状態とする。
                preference.setEnabled(false);
                // Same one-second guard as the setting navi row, using its own Handler.
                Handler IPhandler = new Handler();
                IPhandler.postDelayed(new Runnable() {
                    public void run() {
                        preference.setEnabled(true);
                    }
                }, 1000);
                break;
            case PREF_KEY_OPEN_WEBACCESS:
                //WebAccessを起動する。
                if (null != mListener) {
                    mListener.onOpenWebAccess();
                } else {
                    Log.e(TAG, "mListener null");
                }
                break;
            default:
                break;
        }
        // Returning true marks every click as handled, including keys that match no case.
        return true;
    }

    /**
     * Passed to TitlePreference.init; it tells the two title-bar icons apart by view id and
     * ignores any other view.
     */
    private class OnClickTitleListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.pref_title_image_help) {
                // Opens the help address from resources in whichever activity can view the URI;
                // startActivity throws if none can.
                Uri uri = Uri.parse(getResources().getString(R.string.help_nas_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                Log.d(TAG, "tap help icon on title bar");
            } else if (view.getId() == R.id.pref_title_image_info) {
                AppInfoDialog.view(getActivity());
                Log.d(TAG, "tap image icon on title bar");
            }
        }
    }

    /***
     * NAS設定画面の操作時に発火するリスナー
     *
     */
    public interface NasNavigatorPreferenceListener {
        /**
         * Each method maps to one row key, and calls come only from onPreferenceClick while an
         * implementing activity is attached.
         */
        void onOpenWebAccess();
        void onStartSettingNavi();
        void onOpenWebSetting();
        void onStartIPSetting();
    }

    /**
     * Rebuilds the icon row when any image arrives; it uses the label chosen in
     * onActivityCreated.
     */
    @Override
    public void imageManagerDidReceiveImage(NASImageManager manager, String key) {
        // Reloads the icon through the stored manager, not the manager argument, using this NAS's
        // iconname; both fields are set in onActivityCreated before the subscription is made.
        NasInfoPreference nas_pref = (NasInfoPreference) findPreference("nas_info");
        nas_pref.init(mNasImageManager.getNASIconImageWithKey(mNasImageManager.mContext, mNasInfo.iconname),
                mNasInfo.host_name_char, mBuffaloName, mNasInfo.isNew);
    }
}
