/*
 * Runs the setting navigation flow for one NAS. onCreate reads a NasInfo and two boolean flags
 * from the launching intent. The first onResume picks a new-UI or old-UI SettingNaviInitialize by
 * the NAS's apiVersion and starts it in the background. The initializer answers through
 * onReturnedListener with a RETURN_ code, which this activity turns into one of four steps:
 * starting the wizard for a result, opening the NAS's web settings in a browser, opening web
 * access, or finishing. The wizard's result is forwarded to this activity's caller in
 * onActivityResult. The settingNaviInitialize field is shared by these callbacks; it is cleared
 * before the wizard starts and detached in onDestroy.
 */
package jp.co.belviren.NasNavigator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.FrameLayout;

/**
 *ウィザード画面への受け渡しデータを取得する
 *各初期化処理を実行し、処理結果により各種処理を実行する
 *
 */
public class SettingNaviActivity extends Activity {

    public static String TAG = "SettingNaviActivity";
    /**
     * NAS description taken from the NAS_INFO extra; onResume, onActivityResult and every
     * navigation path read its fields.
     */
    private NasInfo mNasInfo;

    /**
     * Defaults used when the launching intent lacks the matching extras; both values are passed on
     * unchanged to the wizard.
     */
    private boolean mSetBuffaloNas = true;
    private boolean mSetBackup = false;

    private FrameLayout mFrameLayout;

    /**
     * Request code for the wizard; onActivityResult acts only on results that carry it.
     */
    private static int ACTIVITY_WIZARD = 1;
    /**
     * True until the first onResume, so the initializer starts once per activity instance rather
     * than on every return to the foreground.
     */
    private boolean mOnFirst;

    /**
     * Created in the first onResume and set back to null just before the wizard starts.
     */
    private SettingNaviInitialize settingNaviInitialize = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate()");
        Log.d(TAG,"================== Start Setting Navi =====================");

        // An empty FrameLayout is the whole content view; everything the user sees comes from the
        // initializer's dialogs and the activities started from here.
        mFrameLayout = new FrameLayout(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(mFrameLayout);

        // 受け渡しデータの取得
        Intent intent = getIntent();
        // The cast requires the NAS_INFO extra to hold a NasInfo.
        mNasInfo = (NasInfo) intent.getSerializableExtra("NAS_INFO");
        mSetBuffaloNas = intent.getBooleanExtra("BUFFALO_NAS", mSetBuffaloNas);
        mSetBackup = intent.getBooleanExtra("BACKUP", mSetBackup);

        mOnFirst = true;
    }

    /* ウィザードから戻ってきた場合、その結果を転送して終了
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == ACTIVITY_WIZARD) {
            // For an old-API NAS (apiVersion 0 or below) the wizard's result code is passed
            // straight through. For a newer NAS, only result 111 on a new NAS is forwarded; any
            // other code leaves the result unset before finishing.
            if (mNasInfo.apiVersion <= 0) {
                setResult(resultCode);
            } else {
                if(mNasInfo.isNew && resultCode == 111) {
                    setResult(resultCode);
                }
            }
            // Finishes on every wizard result, so returning from the wizard also closes this
            // screen.
            finish();
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // isFinishing is true once finish() has been called, for example from onActivityResult, so
        // no initializer starts while the activity is closing.
        if(!isFinishing()) {
            if(mOnFirst){
                mOnFirst = false;
                // An apiVersion above 0 selects the new-UI initializer; for example, apiVersion 0
                // or -1 selects the old-UI one.
                if (mNasInfo.apiVersion > 0)
                    settingNaviInitialize = new SettingNaviInitializeNewUi();
                else
                    settingNaviInitialize = new SettingNaviInitializeOldUI();

                // The listener is attached before asyncStart so the initializer's results have a
                // receiver.
                settingNaviInitialize.setOnReturnedListener(new onReturnedListener());
                Log.d(TAG, "start setting Navi initialize");
                settingNaviInitialize.asyncStart(this,mNasInfo);
            }
        }else{
            Log.d(TAG, "isFinishing");
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Detaching the listener also clears the task's listener inside the initializer, so no
        // dialog or result reaches a destroyed activity.
        if(settingNaviInitialize != null) settingNaviInitialize.setOnReturnedListener(null);

        super.onDestroy();
    }

    /**
     *　キー押下イベント
     * @param keyCode
     * @param event
     * @return 　初期化処理中に戻るキーが押され、処理を中止した場合、true
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // cancel() returns true only while an initialization is in progress. In that case the
            // back key aborts the check instead of closing the activity, and the initializer's
            // cancel callback later reports RETURN_CANCEL, which finishes it.
            if(settingNaviInitialize.cancel()) {
                Log.d(TAG,"Now NaviSetting...");
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

   /**
    *
    * Webブラウザを開き、NASの設定画面に接続する
    * @param activity
    * @param mNasInfo
    */
    public static void openWebSetting(Activity activity, NasInfo mNasInfo) {
        // webset_url is a format string whose placeholder receives the NAS address from ip_char.
        String url = String.format(activity.getString(R.string.webset_url), mNasInfo.ip_char);
        Uri uri = Uri.parse(url);
        Intent i= new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(i);
    }

    /**
     * Hands the NAS name, icon, address and credentials to WebAccessExport. If OpenWebAccess
     * returns true the activity finishes. Otherwise a dialog is shown, and each of its three
     * outcomes (go to the store page, decline, cancel) also finishes it. A PermissionException
     * requests the named permissions on API 23 and above, and onRequestPermissionsResult calls
     * this method again once they are granted.
     */
    private void openWebAccess() {
        try {
            boolean hasGallery = WebAccessExport.OpenWebAccess(this,
                    mNasInfo.host_name_char,
                    mNasInfo.buffalo_name,
                    mNasInfo.icon,
                    mNasInfo.iconname,
                    mNasInfo.ip_char,
                    mNasInfo.user,
                    mNasInfo.password);

            if (hasGallery) {
                SettingNaviActivity.this.finish();
            } else {
                WebAccessExport.showGooglePlayDialog(this,
                        new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WebAccessExport.gotoGooglePlay(SettingNaviActivity.this);
                                SettingNaviActivity.this.finish();
                            }
                        },
                        new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SettingNaviActivity.this.finish();
                            }
                        },
                        new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                SettingNaviActivity.this.finish();
                            }
                        });
            }
        } catch (PermissionException e) {
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(e.getTagetPermission(), WEB_ACCESS_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Links the permission request in openWebAccess to its answer in onRequestPermissionsResult.
     */
    private static final int WEB_ACCESS_PERMISSION_REQUEST_CODE = 92;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array, which the platform delivers when the request is
        // interrupted, is ignored.
        if (requestCode == WEB_ACCESS_PERMISSION_REQUEST_CODE && grantResults.length > 0) {
            // すべての権限が許可された場合のみ granted
            boolean granted = true;
            // A single denied entry makes the whole request count as denied.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            if (granted) {
                // permission granted.
                Log.d(TAG, "permission granted");
                // Retries the export now that permission exists; openWebAccess decides itself
                // whether to finish.
                openWebAccess();
                return;
            } else {
                // permission not granted.
                Log.d(TAG, "permission not granted");
                if (Build.VERSION.SDK_INT >= 23) {
                    // permission not granted.
                    String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                    // Only the storage permission's rationale flag is checked. After a denial,
                    // false means the system will not ask again, so the user is offered the app
                    // settings screen instead.
                    boolean shouldExplanation = shouldShowRequestPermissionRationale(permission);
                    if (!shouldExplanation) {

                        // Was denied with "Do not ask again" during permission dialog. Show Setting Dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
                        builder.setTitle(getString(R.string.text_export_permission_title));
                        builder.setMessage(getString(R.string.text_export_permission_message));
                        builder.setPositiveButton(getString(R.string.text_export_permission_positive), new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "go to Application setting");
                                // The package: URI opens this app's details page in system
                                // settings, where permissions can be changed by hand.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                                finish();
                            }
                        });
                        builder.setNegativeButton(getString(R.string.text_cancel), new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        builder.setOnCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
                        builder.create().show();
                    } else {
                        // The rationale would still be shown, meaning a plain denial, so the
                        // activity just closes.
                        finish();
                    }
                } else {
                        // Below API 23 no permission was requested at runtime, so the activity
                        // just closes.
                        finish();
                }
            }
        }

    }

    /**
     * Maps each RETURN_ code from the initializer to a navigation step; any code other than the
     * five handled here does nothing.
     */
    private class onReturnedListener implements SettingNaviInitialize.OnReturnedListener{
        /**
         * 初期化処理の結果に応じて、ウィザードへの遷移等を行う
         */
        @Override
        public void onReturned(int returnID) {
            if(returnID == SettingNaviInitialize.RETURN_GOTO_SETTINGNAVI) {
                Intent intent = new Intent(getApplicationContext(), SettingNaviWizardActivity.class);
                intent.putExtra("NAS_INFO", mNasInfo);
                intent.putExtra("BUFFALO_NAS", mSetBuffaloNas);
                intent.putExtra("BACKUP", mSetBackup);
                // UPNP is true only when getUpnpUsable returns the same value as
                // RETURN_GOTO_SETTINGNAVI (1); for example, a return of 0 gives false.
                intent.putExtra("UPNP", settingNaviInitialize.getUpnpUsable()== SettingNaviInitialize.RETURN_GOTO_SETTINGNAVI);
                // These getters read from the initializer's task, so they must run before the
                // initializer is released below. With the old-UI initializer, INIT_FLAG is always
                // false and both lists are null.
                intent.putExtra("INIT_FLAG",settingNaviInitialize.getIsNasInitialized());
                intent.putStringArrayListExtra("USER_LIST", settingNaviInitialize.getUserList());
                intent.putStringArrayListExtra("SHARE_LIST", settingNaviInitialize.getShareList());
                intent.putExtra("ACCOUNT_NAME", settingNaviInitialize.getAccountName());

                // Detach and drop the initializer before leaving, so its task cannot call back
                // while the wizard is in front.
                if(settingNaviInitialize != null) {
                    settingNaviInitialize.setOnReturnedListener(null);
                    settingNaviInitialize = null;
                }
                // The wizard's answer comes back in onActivityResult under ACTIVITY_WIZARD.
                startActivityForResult(intent, ACTIVITY_WIZARD);
            }else if(returnID == SettingNaviInitialize.RETURN_OPEN_WEBSETTING){
                openWebSetting(SettingNaviActivity.this, mNasInfo);
                // WEBSETが開ける場合は[114]で戻る
                setResult(114);
                finish();
            }else if(returnID == SettingNaviInitialize.RETURN_OPEN_WEBACCESS){
                // openWebAccess finishes the activity itself on each of its paths except a
                // permission request.
                openWebAccess();
            }else if(returnID == SettingNaviInitialize.RETURN_ERROR) {
                // An error finishes without setting any result.
                finish();
            }else if(returnID == SettingNaviInitialize.RETURN_CANCEL) {
                Log.d(TAG,"initialize canceled");
                finish();
            }
        }
   }
}
