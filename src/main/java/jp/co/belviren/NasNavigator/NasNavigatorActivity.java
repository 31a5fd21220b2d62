/*
 * Hosts the NAS list screen. On creation it loads saved drive entries, network addresses,
 * error-code tables and device-name arrays, then wires a PreferenceUpdateController, an
 * ImageManager and a NasListViewController together. It then checks that the web-access app is
 * installed and recent enough before it starts discovery. Discovery goes through startNasDetect,
 * which clears the list and submits a WaitWiFiConnectTask to a background executor; the
 * isWaitingForWifi and isDetecting flags block re-entry, and cancelDetection only raises the
 * tasks' cancelled flags. Reload requests from the action bar, swipe refresh and preference
 * updates all reach ReloadListener, which either restarts or cancels detection.
 */
package jp.co.belviren.NasNavigator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.core.splashscreen.SplashScreen;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.DatagramSocket;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import app.dialog.AsyncStatusCallback;
import app.dialog.DeviceInfo;
import app.dialog.DialogClickHandler;
import app.dialog.DirectIpErrorDialogRunnable;
import app.dialog.NasListAdapter;
import app.dialog.NasListClearer;
import app.dialog.NasSettings;
import app.dialog.UpdateDialogCancelListener;
import app.dialog.WebAccessInstallDialog;

import acp.protocol.UdpTransport;

import app.nas.task.NasDetectTask;
import app.nas.task.WaitWiFiConnectTask;

import app.refresh.RefreshListener;
import app.result.ActivityResultHandler;

import app.update.PreferenceObserver;
import app.update.PreferenceUpdateController;

import nas.image.ImageManager;
import nas.settings.EIStringsLoader;
import nas.settings.NasDriveConfigReader;
import nas.settings.PreferencesAccessor;

import jp.co.belviren.NasNavigator.util.NetworkUtil;
import jp.co.belviren.NasNavigator.util.OutgoingAccessUtil;

public class NasNavigatorActivity
        extends AppCompatActivity
        implements
        PreferenceObserver {

    private static final String TAG = "NasNavigatorActivity";

    /**
     * Device-name tables shared by every instance; they stay empty arrays until onCreate replaces
     * them wholesale from string-array resources.
     */
    public static String[] nasNameLs1 = new String[0];
    public static String[] nasNameLs2 = new String[0];
    public static String[] nasNameTs1 = new String[0];
    public static String[] nasNameTs2 = new String[0];

    /**
     * Address and hardware address of the current network, read from NetworkUtil's "IP" and "MAC"
     * entries in onCreate and again at each startNasDetect.
     */
    public String ipAddress;
    public String macAddress;

    /**
     * Parallel tables filled by loadErrorCodeArrays: errorCodes and errorMessages both come from
     * the loader, errorCodeNames from a resource array, and the icon/info triple is built the same
     * way.
     */
    public int[] errorCodes;
    public String[] errorCodeNames;
    public String[] errorMessages;
    public int[] errorIconCodes;
    public String[] errorIconNames;
    public String[] errorIconMessages;

    /**
     * Handler on the main looper, used to post dialogs from code that may run off the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FrameLayout rootLayout;

    /**
     * Raw list of NasSettings for found devices; code here walks it only while holding the list's
     * own monitor.
     */
    public final ArrayList nasInfoList = new ArrayList();

    /**
     * Saved drive entries from NasDriveConfigReader; the adapter uses this list as its host names,
     * and onNasDataUpdated swaps it wholesale.
     */
    public List<DeviceInfo> nasList = new ArrayList<>();

    /**
     * After onCreate this holds the same controller that is published in
     * MyApplication.updateController.
     */
    public PreferenceUpdateController detector;
    /**
     * Holds the ImageManager that supplies list icons; onNasDataUpdated sets its forceUpdate flag.
     */
    public ImageManager detectionController;

    public NasListViewController viewController;

    public final ReloadListener reloadListener = new ReloadListener(this);

    /**
     * startNasDetect refuses to start while isWaitingForWifi or isDetecting is set, and
     * cancelDetection reads these flags to decide which task's cancelled flag to raise.
     */
    public boolean isWaitingForWifi = false;
    public boolean isDetecting = false;
    public WaitWiFiConnectTask wifiWaitTask = null;
    public NasDetectTask nasDetectTask = null;
    /**
     * Counts reload requests made through ReloadListener; being a short, it wraps to negative
     * after 32767 increments.
     */
    public short retryCount = 0;
    public Thread workerThread = null;
    public boolean isActive = false;
    public boolean stopLoader = false;
    public boolean wifiConnected = false;

    /**
     * Wrapped so that single calls such as add or remove are synchronized; iterating it still
     * needs a lock on the list.
     */
    public final List<NasSettings> pendingNasInfos =
            Collections.synchronizedList(new LinkedList<>());

    /**
     * Applies a login result from extras. On the success string, the NasSettings under "NAS_INFO"
     * is read with the type-checked getter on API 33 and later. Its user, nickname, group and sid
     * are copied onto the first entry with the same MAC, and the view controller is notified. For
     * any other result, every entry gets nickname set from its sid and userName set from its
     * groupName.
     */
    public static void applyLoginResult(NasNavigatorActivity activity, Bundle extras) {
        String resultParam = extras.getString("result");
        if ("loginsucess".equals(resultParam)) {
            Log.d(TAG, "onActivityResult result:" + resultParam);
            NasSettings loginedNasInfo = (NasSettings) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? extras.getSerializable("NAS_INFO", NasSettings.class)
                    : extras.getSerializable("NAS_INFO"));
            synchronized (activity.nasInfoList) {
                Iterator iterator = activity.nasInfoList.iterator();
                while (iterator.hasNext()) {
                    NasSettings nasInfo = (NasSettings) iterator.next();
                    // The break below stops the scan after the first MAC match; both branches copy
                    // the same four fields, and the sid comparison only decides whether a password
                    // update is logged.
                    if (nasInfo.macAddress.equals(loginedNasInfo.macAddress)) {
                        if (nasInfo.sid.equals(loginedNasInfo.sid)) {
                            nasInfo.userName = loginedNasInfo.userName;
                            nasInfo.nickname = loginedNasInfo.nickname;
                            nasInfo.groupName = loginedNasInfo.groupName;
                            nasInfo.sid = loginedNasInfo.sid;
                        } else {
                            Log.d(TAG, "password update");
                            nasInfo.userName = loginedNasInfo.userName;
                            nasInfo.nickname = loginedNasInfo.nickname;
                            nasInfo.groupName = loginedNasInfo.groupName;
                            nasInfo.sid = loginedNasInfo.sid;
                        }
                        break;
                    }
                }
            }
            // Runs outside the lock, and also when no entry matched the MAC.
            NasListViewController.updateNasInfo(loginedNasInfo);
            return;
        }
        synchronized (activity.nasInfoList) {
            Iterator iterator3 = activity.nasInfoList.iterator();
            while (iterator3.hasNext()) {
                NasSettings nasInfo3 = (NasSettings) iterator3.next();
                nasInfo3.nickname = nasInfo3.sid;
                nasInfo3.userName = nasInfo3.groupName;
                // Example: a locked entry whose sid is empty ends with nickname "password", while
                // an unlocked one keeps the empty nickname.
                if (nasInfo3.isLocked && nasInfo3.nickname.length() == 0) {
                    nasInfo3.nickname = "password";
                }
            }
        }
    }

    /**
     * Starts detection whether or not Wi-Fi is enabled. When Wi-Fi is off, it also posts a notice
     * that cannot be cancelled and whose only button does nothing, so the user must tap OK to
     * close it.
     */
    public final void checkWifiAndDetect() {
        if (OutgoingAccessUtil.isWifiEnable(this)) {
            Log.d(TAG, "wifi-checkON");
            startNasDetect();
            return;
        }
        Log.d(TAG, "wifi-checkOFF");
        startNasDetect();
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                NasNavigatorActivity activity = NasNavigatorActivity.this;
                NoOpDialogClickListener okListener = new NoOpDialogClickListener();
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                String string = activity.getResources().getString(R.string.text_setting_fail_okng3);
                builder.setTitle(string);
                builder.setMessage(activity.getResources().getString(R.string.WiFi_msg));
                builder.setPositiveButton(activity.getResources().getString(R.string.text_ok), okListener);
                builder.setCancelable(false);
                builder.create();
                builder.show();
            }
        });
    }

    /**
     * When discovery finishes, an empty model list triggers the direct-IP error dialog on the main
     * thread, whatever the adapter holds; the adapter's size is only logged.
     */
    public static void onNasDetectFinished(NasNavigatorActivity activity) {
        ArrayList viewNasList = activity.viewController.adapter.nasList;
        ArrayList modelNasList = activity.nasInfoList;
        Log.d(TAG, "nasListdetectFinish() size = " + modelNasList.size() + " getNasInfoList() = " + viewNasList.size());
        if (modelNasList.size() == 0) {
            activity.mainHandler.post(new DirectIpErrorDialogRunnable(activity));
        }
    }

    /**
     * Tells the user a required store app was not found; the positive button has no listener, so
     * tapping it only closes the dialog.
     */
    public static void showNeedAppDialog(Context context) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        String title = context.getResources().getString(R.string.dialog_title_need_app);
        builder.setTitle(title);
        builder.setMessage(context.getResources().getString(R.string.dialog_message_googleplay_not_found));
        builder.setPositiveButton(context.getResources().getString(R.string.dialog_positive_button_googleplay_not_found), null);
        builder.create().show();
    }

    /**
     * Rebuilds the error and info tables. loadStrings must run first because it fills the lists
     * read next. Each boxed code list is copied index by index into a new int array, so
     * errorCodes[i] lines up with errorMessages[i] whenever the loader keeps its code and text
     * lists the same length.
     */
    public final void loadErrorCodeArrays(EIStringsLoader stringsLoader) {
        stringsLoader.loadStrings();
        errorCodeNames = getResources().getStringArray(R.array.naserror_ecode);
        ArrayList errorTexts = stringsLoader.errorTexts;
        errorMessages = (String[]) errorTexts.toArray(new String[errorTexts.size()]);
        errorCodes = new int[stringsLoader.errorCodes.size()];
        for (int i = 0; i < stringsLoader.errorCodes.size(); i++) {
            errorCodes[i] = (Integer) stringsLoader.errorCodes.get(i);
        }
        errorIconNames = getResources().getStringArray(R.array.naserror_icode);
        ArrayList infoTexts = stringsLoader.infoTexts;
        errorIconMessages = (String[]) infoTexts.toArray(new String[infoTexts.size()]);
        errorIconCodes = new int[stringsLoader.infoCodes.size()];
        for (int i2 = 0; i2 < stringsLoader.infoCodes.size(); i2++) {
            errorIconCodes[i2] = (Integer) stringsLoader.infoCodes.get(i2);
        }
    }

    /**
     * Raises the cancelled flag on each task that is running and returns whether detection was
     * active on entry; it does not reset isDetecting or isWaitingForWifi itself.
     */
    public final boolean cancelDetection() {
        boolean wasDetecting = isDetecting;
        if (isWaitingForWifi) {
            WaitWiFiConnectTask waitTask = wifiWaitTask;
            Log.d("WaitWiFiConnectTask", "cancel");
            waitTask.cancelled = true;
        }
        if (isDetecting) {
            NasDetectTask detectTask = nasDetectTask;
            Log.d("NasDetectTask", "cancel");
            detectTask.cancelled = true;
        }
        return wasDetecting;
    }

    /**
     * While detection runs, returns false and does nothing. Otherwise it calls startNasDetect and
     * returns true, even when that call returns early because a Wi-Fi wait is still pending.
     */
    public final boolean startDetectIfIdle() {
        Log.d(TAG, "-----asyncNasListDetectTaskStart");
        boolean idle = !isDetecting;
        if (!idle) {
            return idle;
        }
        startNasDetect();
        return true;
    }

    /**
     * After the re-entry guard, this refreshes the addresses, clears the list on the UI thread,
     * and submits the Wi-Fi wait step, with an AsyncStatusCallback, to a new single-thread
     * executor so the caller is not blocked. Any exception is logged and not rethrown.
     */
    public final void startNasDetect() {
        try {
            if (isDetecting || isWaitingForWifi) {
                Log.d(TAG, "already detecting..");
                return;
            }
            Map networkInfo = NetworkUtil.getNetworkInformation(this);
            ipAddress = (String) networkInfo.get("IP");
            macAddress = (String) networkInfo.get("MAC");
            runOnUiThread(new NasListClearer(this));
            WaitWiFiConnectTask waitWiFiConnectTask = new WaitWiFiConnectTask();
            wifiWaitTask = waitWiFiConnectTask;
            waitWiFiConnectTask.callback = new AsyncStatusCallback(NasNavigatorActivity.this);
            Executors.newSingleThreadExecutor().submit(wifiWaitTask.new WifiWaitPostRunnable());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Both branches install the splash screen, which has to happen before super.onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SplashScreen.installSplashScreen(this);
        } else {
            SplashScreen.installSplashScreen(this);
        }
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Move the old shared_prefs directory to the current preferences location
        File file = new File(getDir("temp", 0).getParent() + "/shared_prefs/");
        File file2 = new File(PreferencesAccessor.getPrefsDirectory(this));
        // Renames only when the old directory exists and the new one does not: old present and new
        // absent gives true, and an existing new directory is never overwritten.
        boolean shouldRename = (file2.exists() || !file.exists()) ? false : true;
        if (shouldRename) {
            Log.i("PreferencesAccessor", "updatePrefDirName : Update pref dir name. " + file2.getPath() + " << " + file.getPath());
            file.renameTo(file2);
        }
        this.rootLayout = new FrameLayout(this);
        // Feature id 1 is Window.FEATURE_NO_TITLE, which must be requested before setContentView.
        requestWindowFeature(1);
        setContentView(this.rootLayout);
        this.rootLayout.addView(getLayoutInflater().inflate(R.layout.main, null));
        ((ConstraintLayout) findViewById(R.id.async_status)).setVisibility(8);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_nas_list);
            ActionBar decorActionBar = actionBar;
            // The home button is reused as a reload control; onOptionsItemSelected handles its
            // clicks.
            decorActionBar.setHomeAsUpIndicator(R.drawable.reload);
            decorActionBar.setHomeActionContentDescription(R.string.image_description_reload);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Drives, addresses, error tables and name arrays are loaded before the controllers are
        // built, because the adapter takes nasList and the update controller takes this same
        // reader and loader.
        NasDriveConfigReader nasDriveConfigReader = new NasDriveConfigReader(this);
        this.nasList = nasDriveConfigReader.loadDrives();
        Map networkInfo = NetworkUtil.getNetworkInformation(this);
        this.ipAddress = (String) networkInfo.get("IP");
        this.macAddress = (String) networkInfo.get("MAC");
        EIStringsLoader eIStringsLoader = new EIStringsLoader(this);
        loadErrorCodeArrays(eIStringsLoader);
        nasNameLs1 = getResources().getStringArray(R.array.nasname_ls_list1);
        nasNameLs2 = getResources().getStringArray(R.array.nasname_ls_list2);
        nasNameTs1 = getResources().getStringArray(R.array.nasname_ts_list1);
        nasNameTs2 = getResources().getStringArray(R.array.nasname_ts_list2);
        ImageManager imageManager = new ImageManager(this);
        this.detectionController = imageManager;
        imageManager.initialize();
        // Drops any earlier controller, then builds one that reads from this reader and loader,
        // reports to this activity, and schedules its first update.
        if (this.detector != null) {
            this.detector = null;
        }
        this.detector = new PreferenceUpdateController(this);
        this.detector.settings = nasDriveConfigReader;
        this.detector.cache = eIStringsLoader;
        this.detector.listeners.add(this);
        this.detector.scheduleUpdate(true, false);
        if (this.detectionController == null) {
            this.detectionController = new ImageManager(this);
            this.detectionController.initialize();
        }
        // Links the icon manager to the update controller. It is removed from any earlier
        // controller's listeners and registered with the new one, the controller is published in
        // MyApplication.updateController, and icons are refreshed using the manager's current
        // forceUpdate value.
        ImageManager iconLoader = this.detectionController;
        PreferenceUpdateController updateController = this.detector;
        if (iconLoader.downloader != null) {
            iconLoader.downloader = null;
        }
        PreferenceUpdateController previousChecker = iconLoader.updateChecker;
        if (previousChecker != null) {
            previousChecker.listeners.remove(iconLoader);
        }
        iconLoader.updateChecker = updateController;
        if (updateController != null) {
            updateController.listeners.add(iconLoader);
            MyApplication.updateController = iconLoader.updateChecker;
            iconLoader.updateImages(iconLoader.forceUpdate);
        }
        // Re-read from the application-wide slot; after the block above, this is the controller
        // just created.
        this.detector = MyApplication.updateController;
        // Wires the list. The adapter gets the saved drives and the icon provider, item clicks go
        // to the controller, and both reload paths (ReloadListener and swipe refresh) are attached
        // before any detection starts.
        NasListViewController controller = new NasListViewController(this);
        this.viewController = controller;
        controller.updateController = this.detector;
        controller.imageManager = this.detectionController;
        controller.listView = (ListView) ((Activity) NasListViewController.context).findViewById(R.id.listview_nas_list);
        NasListAdapter adapter = new NasListAdapter(NasListViewController.context);
        controller.adapter = adapter;
        adapter.hostNames = this.nasList;
        adapter.iconProvider = controller.imageManager;
        adapter.inflater = (LayoutInflater) adapter.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        controller.listView.setAdapter(controller.adapter);
        controller.listView.setOnItemClickListener(controller.new ItemClickListener());
        controller.reloadListener = this.reloadListener;
        (controller.swipeRefreshLayout = (SwipeRefreshLayout) ((Activity) NasListViewController.context)
                .findViewById(R.id.swipeToRefresh))
                .setColorSchemeColors(((Activity) NasListViewController.context).getColor(R.color.md_theme_primary));
        controller.swipeRefreshLayout.setOnRefreshListener(new RefreshListener(controller));
        // The web-access app gates detection. If it is not installed, an install dialog is posted;
        // if it is installed but older than the supported version, the user is asked to update.
        // Only an up-to-date install goes on to checkWifiAndDetect.
        String webpakageName = getResources().getString(R.string.webaccess_packeage);
        String webactivityName = getResources().getString(R.string.webaccess_activity);
        boolean installed = OutgoingAccessUtil.isAppAvailable(this, webpakageName, webactivityName);
        long version = OutgoingAccessUtil.checkAppVersion(this, webpakageName, webactivityName);
        if (!installed) {
            Log.d(TAG, "WebAccess-checkFALSE");
            Log.d(TAG, "not found webaccess! : " + webpakageName + " [act] " + webactivityName);
            mainHandler.post(new WebAccessInstallDialog(this));
        } else {
            // Example: if the resource holds 5, an installed version of 5 or more detects at once,
            // while version 4 gets the update prompt, whose buttons and cancel are handled by
            // DialogClickHandler and UpdateDialogCancelListener.
            long v = getResources().getInteger(jp.co.belviren.NasNavigator.R.integer.webaxs_customURLschemes_supported_version);
            if (version >= v) {
                Log.d(TAG, "WebAccess-checkOK");
                checkWifiAndDetect();
            } else {
                MaterialAlertDialogBuilder wa_update_ask = new MaterialAlertDialogBuilder(this);
                String wa_update_msg = getResources().getString(R.string.dialog_message_need_webaxs_update);
                wa_update_ask.setMessage(wa_update_msg);
                wa_update_ask.setPositiveButton(getResources().getString(R.string.dialog_positive_button_need_webaxs_update), new DialogClickHandler(1, this));
                wa_update_ask.setNegativeButton(getResources().getString(R.string.dialog_negative_button_need_webaxs_update), new UpdateDialogCancelListener(1, this));
                wa_update_ask.setOnCancelListener(new UpdateDialogCancelListener(0, this));
                wa_update_ask.create().show();
            }
        }
        // Fragment results posted under "AuthResult" go to a RefreshListener bound to this
        // activity, and are delivered while its lifecycle is at least started.
        getSupportFragmentManager().setFragmentResultListener("AuthResult", this, new RefreshListener(this));
    }

    /**
     * Launches child activities; their results go to the ActivityResultHandler registered in the
     * constructor.
     */
    public final ActivityResultLauncher resultLauncher;

    /**
     * Registers the result launcher at construction, as the activity result API requires.
     */
    public NasNavigatorActivity() {
        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        ActivityResultHandler resultHandler = new ActivityResultHandler(1, this);
        resultLauncher = registerForActivityResult(contract, resultHandler);
    }

    /**
     * Formats the current date and time for the default locale, using DateFormat style code 2
     * (MEDIUM) for both parts, logs it verbosely and returns it.
     */
    public static String getLocaleTimeString(NasNavigatorActivity activity) {
        Calendar instance = Calendar.getInstance();
        String today = DateFormat.getDateTimeInstance(2, 2).format(instance.getTime());
        Log.v(TAG, "Locale Time: " + today);
        return today;
    }

    /**
     * Clears the detect task's callback before teardown so a task still running has no callback
     * into this activity, then closes the UDP socket held in UdpTransport's static field and nulls
     * that field.
     */
    @Override
    public final void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (nasDetectTask != null) {
            nasDetectTask.callback = null;
        }
        super.onDestroy();
        UdpTransport.getInstance();
        DatagramSocket datagramSocket = UdpTransport.socket;
        if (datagramSocket != null) {
            datagramSocket.close();
            UdpTransport.socket = null;
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is KEYCODE_BACK: while detection runs, back cancels it and is consumed
        // instead of leaving the screen.
        if (keyCode == 4 && isDetecting) {
            Log.d(TAG, "back key down");
            cancelDetection();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onRestart() {
        Log.d(TAG, "onRestart");
        super.onRestart();
    }

    /**
     * Leaving the foreground cancels any running detection.
     */
    @Override
    public final void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        if (isDetecting) {
            cancelDetection();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nas_list, menu);
        return true;
    }

    /**
     * Home (the reload icon) checks Wi-Fi first. Without Wi-Fi, a not-connected notice is posted;
     * with it, the controller's ReloadListener starts detection if idle. The settings item
     * publishes the controller's update controller in MyApplication before opening
     * SettingsActivity.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            if (!OutgoingAccessUtil.isWifiEnable(this)) {
                mainHandler.post(new WifiNotConnectedRunnable(this));
            } else {
                NasListViewController controller = viewController;
                Log.d("NASNavigatorA[ViewController]", "click reload icon");
                ((ReloadListener) controller.reloadListener).onRefreshRequested(true);
            }
            handled = true;
        } else if (itemId == R.id.image_setting) {
            Log.d(TAG, "click setting icon");
            MyApplication.updateController = viewController.updateController;
            Intent intent = new Intent(NasListViewController.context.getApplicationContext(), SettingsActivity.class);
            ((Activity) NasListViewController.context).startActivity(intent);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override // app.update.PreferenceObserver
    public final void onDetectStateChanged() {
    }

    /**
     * Ignored when both sources are null. Otherwise it replaces nasList with the reader's drives
     * and rebuilds the error tables from the loader. It then sets the icon manager's forceUpdate
     * flag, points the adapter at the new list and requests a reload.
     */
    @Override // app.update.PreferenceObserver
    public final void onNasDataUpdated(NasDriveConfigReader nasDriveConfigReader, EIStringsLoader eIStringsLoader, boolean isFirstUpdate, boolean isForced) {
        if (nasDriveConfigReader == null && eIStringsLoader == null) {
            return;
        }
        if (nasDriveConfigReader != null) {
            nasList = nasDriveConfigReader.drives;
        }
        if (eIStringsLoader != null) {
            loadErrorCodeArrays(eIStringsLoader);
        }
        this.detectionController.forceUpdate = true;
        NasListViewController controller = this.viewController;
        controller.adapter.hostNames = nasList;
        ((ReloadListener) controller.reloadListener).onRefreshRequested(true);
    }

    /**
     * Single entry point for reload requests. True bumps retryCount and starts detection if none
     * is running; false cancels detection. As an inner class, it works on the enclosing activity's
     * fields directly.
     */
    public final class ReloadListener
            implements
            NasListViewController.ReloadRequestListener {

        public final WeakReference<AppCompatActivity> activityRef;

        public ReloadListener(AppCompatActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void onRefreshRequested(boolean reload) {
            if (reload) {
                retryCount++;
                startDetectIfIdle();
                return;
            }
            cancelDetection();
        }
    }
}
