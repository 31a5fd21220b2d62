package androidx.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.n1_2;
import androidx.compose.ui.platform.AndroidComposeView;
import androidx.preference.Preference;

import com.google.android.material.sidesheet.SideSheetBehavior;

import d.q_2;

import j0.s_2;

import nas.settings.NasPreferenceFragment;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.nio.MappedByteBuffer;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.belviren.NasNavigator.MyApplication;
import jp.co.belviren.NasNavigator.NasNavigatorActivity;
import jp.co.belviren.NasNavigator.R;

import app.dialog.AccountCheckTask;
import app.dialog.AccountCheckTask.AuthTaskMarker;
import app.dialog.ApplySettingsTask;
import app.dialog.AsyncStatusCallback;
import app.dialog.HideAsyncStatusRunnable;
import app.dialog.NasIpChangeThread;
import app.dialog.NasReplyHandler;
import app.dialog.NasSettings;
import app.dialog.PasswordAuthCallback2;
import app.dialog.SetSettingNaviTask;
import setup.SettingNaviWizardController;
import setup.SettingNaviWizardController.WizardCallback;
import app.dialog.WizardNextStepRunnable;

import app.nas.task.AccountMakeTask;
import app.nas.task.AuthStepRunnable;
import task.DeviceNameTask;
import app.nas.task.LocalWebAccessTask;
import app.nas.task.NasDetectTask;
import app.nas.task.NasSettingTask;
import app.nas.task.NewAuthTask;
import task.OldUiWizardTask;
import task.OldUiWizardTask.SetupOldCallback;
import app.nas.task.PasswordAuthTask;
import app.nas.task.SetNaviInitTask;
import app.nas.task.WaitWiFiConnectTask;
import task.WifiWaitFinishRunnable;

import app.http2.PasswordConfirmTask;
import app.http2.SharedFolderTask;
import http.UpnpCheckTask;
import app.http2.WebaxsFolderTask;

import app.data.WebaxsSetup;
import app.data.WebaxsWorker;

import acp.protocol.AcpSpecialSession;
import acp.protocol.AuthBlock;
import acp.protocol.ChangeIpPacket;
import acp.protocol.DiscoverPacket;
import acp.protocol.ProtocolException;
import acp.protocol.ReplyHeader;
import acp.protocol.UdpTransport;

/**
 * Runnable that dispatches on caseType to one of twenty unrelated actions; target is cast to the
 * type that the chosen case expects, so a mismatched pair fails with ClassCastException when run,
 * not when constructed.
 */
public final class g_2 implements Runnable {

    public final int caseType;
    public final Object target;

    public g_2(int caseType, Object target) {
        this.caseType = caseType;
        this.target = target;
    }

    @Override
    public final void run() {
        // Cases 0 to 18 are matched exactly; every other value, including negatives, falls through
        // to the Wi-Fi wait loop in default.
        switch (this.caseType) {
case 0:
    h_2.c((h_2) this.target);
    return;
case 1: {
    Toolbar.f_2 expandedPresenter = ((Toolbar) this.target).P;
    if ((expandedPresenter != null ? expandedPresenter.f : null) != null) {
        expandedPresenter.f.collapseActionView();
    }
    return;
}
case 2:
    ((n1_2) this.target).a();
    return;
// Runs after a hover-exit was deferred: the pending flag is cleared first, then the stored event
// must still be ACTION_HOVER_EXIT (masked action 10) before it is dispatched.
case 3: {
    AndroidComposeView androidComposeView = (AndroidComposeView) this.target;
    Class<?> cls = AndroidComposeView.w;
    androidComposeView.u = false;
    MotionEvent motionEvent = androidComposeView.t;
    // 10 is MotionEvent.ACTION_HOVER_EXIT; any other stored event means the deferred exit was
    // replaced without being cleared.
    boolean isHoverExit = motionEvent.getActionMasked() == 10;
    if (!isHoverExit) {
        throw new IllegalStateException("The ACTION_HOVER_EXIT event was not cleared.".toString());
    }
    androidComposeView.x(motionEvent);
    return;
}
// This case never returns normally; it always ends by throwing.
case 4: {
    androidx.compose.ui.platform.f_2 platformTarget = (androidx.compose.ui.platform.f_2) this.target;
    int i = androidx.compose.ui.platform.f_2.e;
    platformTarget.getClass();
    s_2.j(null);
    throw null;
}
// Recreates the activity unless it is already finishing. From API 28 the platform recreate is used
// directly; below that a lifecycle callback is registered around the relaunch, and any failed step
// falls back to a plain recreate.
case 5: {
    Activity activity2 = (Activity) this.target;
    int ignored = b1.a_2.b;
    if (!activity2.isFinishing()) {
        int sdkInt = Build.VERSION.SDK_INT;
        boolean recreated = false;
        recreate:
        {
            if (sdkInt >= 28) {
                Class<?> activityThreadClass = b1.e_2.a;
                activity2.recreate();
            } else {
                Class<?> activityThreadClass = b1.e_2.a;
                // API 26 and 27 relaunch through the activity thread's reflected method
                boolean relaunchByReflection = sdkInt == 26 || sdkInt == 27;
                Method relaunchMethod = b1.e_2.f;
                // Bail out before registering anything when the needed reflected members are
                // absent; the labelled block then ends with recreated still false.
                if (relaunchByReflection && relaunchMethod == null || b1.e_2.e == null && b1.e_2.d == null) {
                    break recreate;
                }
                Object token;
                Object activityThread;
                Application application;
                b1.e_2.a_2 lifecycleCallbacks;
                try {
                    // A null token or activity thread means the activity is not attached, so the
                    // fallback recreate is used instead.
                    token = b1.e_2.c.get(activity2);
                    if (token == null) {
                        break recreate;
                    }
                    activityThread = b1.e_2.b.get(activity2);
                    if (activityThread == null) {
                        break recreate;
                    }
                    application = activity2.getApplication();
                    lifecycleCallbacks = new b1.e_2.a_2(activity2);
                    application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                } catch (Throwable t) {
                    break recreate;
                }
                Handler mainHandler = b1.e_2.g;
                try {
                    // Posted before the relaunch so it runs on the main handler after the call
                    // returns.
                    mainHandler.post(new b1.b_2(lifecycleCallbacks, token));
                    try {
                        if (relaunchByReflection) {
                            // Argument 0 is the token and argument 3 is the int 0; every other
                            // slot is null or Boolean.FALSE.
                            Object[] args = new Object[9];
                            args[0] = token;
                            args[1] = null;
                            args[2] = null;
                            args[3] = 0;
                            Boolean no = Boolean.FALSE;
                            args[4] = no;
                            args[5] = null;
                            args[6] = null;
                            args[7] = no;
                            args[8] = no;
                            relaunchMethod.invoke(activityThread, args);
                        } else {
                            activity2.recreate();
                        }
                    } finally {
                        mainHandler.post(new b1.c(application, lifecycleCallbacks));
                    }
                } catch (Throwable t) {
                    break recreate;
                }
            }
            // Reached only when no break occurred, either through the API 28 path or after a
            // completed relaunch.
            recreated = true;
        }
        if (!recreated) {
            activity2.recreate();
        }
    }
    return;
}
// Loads the emoji font and metadata off the lock. If the loader callback was cleared first,
// nothing is loaded; success and failure are both reported under the lock, and b() is always
// called afterward.
case 6: {
    androidx.emoji2.text.l_2.b_2 b2 = (androidx.emoji2.text.l_2.b_2) this.target;
    synchronized (b2.d) {
        if (b2.h == null) {
            return;
        }
    }
    try {
        j1.l_2 fontInfo = b2.d();
        int resultCode = fontInfo.e;
        // A result code of 2 enters and leaves the lock without doing anything; any non-zero code,
        // 2 included, is then thrown as a failure.
        if (resultCode == 2) {
            synchronized (b2.d) {
            }
        }
        if (resultCode != 0) {
            throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
        }
        androidx.emoji2.text.n_2 metadataRepo;
        try {
            int i8 = i1.i_2.a;
            i1.i_2.a_2.a("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
            androidx.emoji2.text.l_2.a_2 fontHelper = b2.c;
            Context context = b2.a;
            fontHelper.getClass();
            Typeface typeface = e1.e_2.a.b(context, new j1.l_2[]{fontInfo}, 0);
            MappedByteBuffer buffer = e1.m_2.e(b2.a, fontInfo.a);
            // A missing buffer or typeface is turned into an exception so that the catch below
            // reports it through the callback.
            if (buffer == null || typeface == null) {
                throw new RuntimeException("Unable to open file.");
            }
            try {
                i1.i_2.a_2.a("EmojiCompat.MetadataRepo.create");
                metadataRepo = new androidx.emoji2.text.n_2(typeface, androidx.emoji2.text.m_2.a(buffer));
            } finally {
                int i9 = i1.i_2.a;
                i1.i_2.a_2.b();
            }
        } finally {
            int i10 = i1.i_2.a;
            i1.i_2.a_2.b();
        }
        // The callback is read again under the lock because it may have been cleared while the
        // font was loading.
        synchronized (b2.d) {
            androidx.emoji2.text.f_2.h_2 loaderCallback = b2.h;
            if (loaderCallback != null) {
                loaderCallback.b(metadataRepo);
            }
        }
        b2.b();
    } catch (Throwable th2) {
        synchronized (b2.d) {
            androidx.emoji2.text.f_2.h_2 loaderCallback = b2.h;
            if (loaderCallback != null) {
                loaderCallback.a(th2);
            }
        }
        b2.b();
    }
    return;
}
case 7: {
    Context context2 = (Context) this.target;
    // The executor has a core size of 0 and at most one thread, so its single worker goes away
    // once the submitted job ends.
    new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new b_2(6, context2));
    return;
}
// Runs after the sheet settles. The pending flag is cleared first; while the drag helper keeps
// settling, the same target state is scheduled again, and otherwise the final state is applied
// only when state h is 2.
case 8: {
    SideSheetBehavior.c settlingTracker = (SideSheetBehavior.c) this.target;
    settlingTracker.b = false;
    SideSheetBehavior sideSheetBehavior = settlingTracker.this$0;
    u1.c dragHelper = sideSheetBehavior.i;
    if (dragHelper != null && dragHelper.g()) {
        settlingTracker.a(settlingTracker.a);
    } else if (sideSheetBehavior.h == 2) {
        sideSheetBehavior.s(settlingTracker.a);
    }
    return;
}
case 9: {
    NasNavigatorActivity activity = (NasNavigatorActivity) this.target;
    String[] ignored = NasNavigatorActivity.settingKeys;
    activity.getClass();
    s3.b_2 dialogBuilder = new s3.b_2(activity);
    String string = activity.getResources().getString(R.string.result_not_connect_wifi);
    AlertController.b_2 alertParams = dialogBuilder.a;
    alertParams.f = string;
    dialogBuilder.g(activity.getResources().getString(R.string.text_ok), null);
    // The dialog cannot be cancelled, so it can be dismissed only through its OK button.
    alertParams.k = false;
    dialogBuilder.a().show();
    return;
}
case 10: {
    Preference preference = (Preference) this.target;
    int ignored = NasPreferenceFragment.requestCode;
    preference.v(true);
    return;
}
// Takes the shared auth semaphore without blocking, then starts the work thread. On an exception
// the callback is told of the failure, cleared, and the permit is released; the thread still
// starts.
case 11: {
    final PasswordAuthTask.PasswordAuthPostRunnable PRes = (PasswordAuthTask.PasswordAuthPostRunnable) this.target;
    PasswordAuthTask passwordAuthTask = PRes.owner;
    try {
        passwordAuthTask.getClass();
        // The result of tryAcquire is ignored, so the thread runs even when no permit was
        // obtained.
        PasswordAuthTask.sLock.tryAcquire();
    } catch (Exception e) {
        Log.e("PassAuthTask", "onPreExecute Error: ", e);
        ((PasswordAuthCallback2) passwordAuthTask.authCallback).onAuthFailed();
        passwordAuthTask.authCallback = null;
        PasswordAuthTask.sLock.release();
    }
    new Thread(new b_2(16, PRes)).start();
    return;
}
// Background IP change over UDP. Steps: discover the peer for a session key, enable one-line
// commands, confirm the password, send the change packet, then disable one-line commands. The
// ChangeResult is always posted to the handler, whether or not a step failed.
case 12: {
    final NasSettingTask.SettingPostRunnable sPRes = (NasSettingTask.SettingPostRunnable) this.target;
    NasSettingTask nasSettingTask = sPRes.owner;
    nasSettingTask.getClass();
    NasSettings taskSettings = nasSettingTask.settings;
    NasIpChangeThread nasIpChangeThread = new NasIpChangeThread(nasSettingTask.macAddress, taskSettings.password, taskSettings.nickname, taskSettings.lastUpdated, taskSettings);
    nasIpChangeThread.oldAddress = nasSettingTask.oldAddress;
    nasIpChangeThread.newAddress = nasSettingTask.newAddress;
    nasIpChangeThread.newMask = nasSettingTask.newMask;
    nasIpChangeThread.applied = nasSettingTask.applied;
    String localMac = nasIpChangeThread.macAddress;
    DiscoverPacket discoverPacket = new DiscoverPacket(localMac.split(":"));
    String peerMac = nasIpChangeThread.peerMacAddress;
    long sessionKey = discoverPacket.discover(peerMac).sessionKey;
    String tag = nasIpChangeThread.tag;
    NasIpChangeThread.ChangeResult changeResult;
    change:
    {
        // A session key of 0 means discovery failed; that yields result -2 and nothing more is
        // sent.
        if (sessionKey == 0L) {
            Log.d(tag, "fail on discover");
            changeResult = new NasIpChangeThread.ChangeResult(-2, 0L, 0);
        } else {
            nasIpChangeThread.commandMode = (int) sessionKey;
            // The transport timeout is a shared singleton value. Every exit path below sets it
            // back to defaultTimeoutMs, except the discover failure, which never changed it.
            UdpTransport.getInstance().timeoutMs = 5000;
            Log.d(tag, "enable 1line command");
            AcpSpecialSession enableSession = new AcpSpecialSession(localMac.split(":"), peerMac.split(":"), (byte) 13, 0);
            enableSession.encryptPayload(AuthBlock.seedKey(), nasIpChangeThread.commandMode);
            ReplyHeader enableReply = enableSession.sendAndReceive();
            boolean enableTimedOut = enableReply.timedOut;
            NasSettings settings = nasIpChangeThread.settings;
            // Timeouts abort with -3 unless debugMode is set, in which case the step is logged and
            // skipped. A non-zero reply result from the enable step is only logged.
            if (enableTimedOut) {
                UdpTransport.getInstance().timeoutMs = UdpTransport.defaultTimeoutMs;
                if (!settings.debugMode) {
                    changeResult = new NasIpChangeThread.ChangeResult(-3, 0L, 1);
                    break change;
                }
                Log.d(tag, "command timeout. continue");
            } else if (enableReply.result != 0L) {
                Log.d(tag, "enable1LineCommand fail !");
            }
            String password = nasIpChangeThread.password;
            Log.d(tag, "passwor confirm pass length : " + password.length());
            AcpSpecialSession confirmSession = new AcpSpecialSession(localMac.split(":"), peerMac.split(":"), (byte) 12, 0);
            byte[] encryptPayload = confirmSession.encryptPayload(password.getBytes(), nasIpChangeThread.commandMode);
            byte[] buffer = nasIpChangeThread.buffer;
            // Copies exactly buffer.length bytes, so the encrypted payload must be at least that
            // long or arraycopy throws.
            System.arraycopy(encryptPayload, 0, buffer, 0, buffer.length);
            ReplyHeader confirmReply = confirmSession.sendAndReceive();
            UdpTransport.getInstance().timeoutMs = 10000;
            if (confirmReply.timedOut) {
                UdpTransport.getInstance().timeoutMs = UdpTransport.defaultTimeoutMs;
                if (!settings.debugMode) {
                    changeResult = new NasIpChangeThread.ChangeResult(-3, 0L, 2);
                    break change;
                }
                Log.d(tag, "confirm timeout. continue");
            } else if (confirmReply.result != 0L) {
                Log.d(tag, "passwordconfirm fail !");
                nasIpChangeThread.sendChangeCommand();
                UdpTransport.getInstance().timeoutMs = UdpTransport.defaultTimeoutMs;
                changeResult = new NasIpChangeThread.ChangeResult(-1, confirmReply.result, 2);
                break change;
            }
            long count = nasIpChangeThread.waitMillis;
            Log.d(tag, "set timeout : " + count);
            // waitMillis is narrowed to int, so any value above Integer.MAX_VALUE wraps.
            UdpTransport.getInstance().timeoutMs = (int) count;
            Log.d(tag, "ip change");
            ChangeIpPacket changeIpPacket = new ChangeIpPacket(localMac.split(":"), peerMac.split(":"), nasIpChangeThread.oldAddress, nasIpChangeThread.newAddress, nasIpChangeThread.newMask, nasIpChangeThread.applied, nasIpChangeThread.buffer);
            ReplyHeader parseReply = new ReplyHeader();
            UdpTransport transport = UdpTransport.getInstance();
            sendChange:
            {
                String errorMessage;
                // Unparsable replies are retried with no bound. A timeout ends the loop marked
                // timedOut, and an IO error or send failure ends it with result -1 and no timeout
                // flag.
                if (transport.sendPacket(changeIpPacket.packet)) {
                    // A reply that cannot be parsed is dropped and the next one is read
                    while (true) {
                        try {
                            parseReply = ChangeIpPacket.parseReply(transport.receivePacket());
                            long replyResult = parseReply.result;
                            if (replyResult == 0L) {
                                Log.d("AcpProtocol.AcpChangeIp", "doCommand ok");
                            } else if (replyResult == -1L) {
                                Log.d("AcpProtocol.AcpChangeIp", "doCommand failure");
                            }
                            break sendChange;
                        } catch (ProtocolException e) {
                            Log.e("AcpProtocol.AcpChangeIp", "result change ACP_STATE_FAILURE " + e.toString());
                            parseReply.result = -1L;
                        } catch (SocketTimeoutException e) {
                            Log.e("AcpProtocol.AcpChangeIp", "result change ACP_STATE_FAILURE timeout : " + e.toString());
                            parseReply.result = -1L;
                            parseReply.timedOut = true;
                            break sendChange;
                        } catch (IOException e) {
                            errorMessage = "result change ACP_STATE_FAILURE " + e.toString();
                            break;
                        }
                    }
                } else {
                    errorMessage = "udp send fail";
                }
                Log.e("AcpProtocol.AcpChangeIp", errorMessage);
                parseReply.result = -1L;
            }
            // The third field is the step that failed: 1 enable, 2 confirm, 3 change. Result 1
            // with step 0 means success.
            if (parseReply.timedOut) {
                UdpTransport.getInstance().timeoutMs = UdpTransport.defaultTimeoutMs;
                changeResult = new NasIpChangeThread.ChangeResult(-3, 0L, 3);
            } else if (parseReply.result != 0L) {
                nasIpChangeThread.sendChangeCommand();
                UdpTransport.getInstance().timeoutMs = UdpTransport.defaultTimeoutMs;
                changeResult = new NasIpChangeThread.ChangeResult(-1, parseReply.result, 3);
            } else {
                // The disable step on success is given 5 s; its own timeout or failure is only
                // logged and does not change the result.
                UdpTransport.getInstance().timeoutMs = 5000;
                ReplyHeader sendChangeCommand = nasIpChangeThread.sendChangeCommand();
                if (sendChangeCommand.timedOut) {
                    Log.d(tag, "disenable1LineCommand timeout !");
                } else if (sendChangeCommand.result != 0L) {
                    Log.d(tag, "disenable1LineCommand fail !");
                }
                UdpTransport.getInstance().timeoutMs = UdpTransport.defaultTimeoutMs;
                changeResult = new NasIpChangeThread.ChangeResult(1, 0L, 0);
            }
        }
    }
    sPRes.handler.post(new q_2(sPRes, 6, changeResult));
    return;
}
case 13: {
    final SetNaviInitTask.PostToMainRunnable PMRes = (SetNaviInitTask.PostToMainRunnable) this.target;
    SetNaviInitTask setNaviInitTask = PMRes.owner;
    setNaviInitTask.getClass();
    NasSettings host = setNaviInitTask.host;
    new PasswordConfirmTask(host, host.userName, host.nickname, SetNaviInitTask.nasNameList1, SetNaviInitTask.nasNameList2, SetNaviInitTask.tsNameList1, SetNaviInitTask.tsNameList2).checkPassword();
    SetSettingNaviTask setSettingNaviTask = new SetSettingNaviTask(host);
    NasSettings naviSettings = setSettingNaviTask.nasSettings;
    new WebaxsWorker(naviSettings, naviSettings.userName, naviSettings.nickname, NasNavigatorActivity.settingKeys, NasNavigatorActivity.settingValues, NasNavigatorActivity.optionKeys, NasNavigatorActivity.optionValues).getStatus();
    UpnpCheckTask upnpCheckTask = new UpnpCheckTask(naviSettings);
    int upnpCode = upnpCheckTask.check();
    int upnpResult = 1;
    // Codes below -1 are passed through as the result. Otherwise the result is 1, or 0 when the
    // status name reports no gateway or a forward failure.
    if (upnpCode >= -1) {
        if (upnpCheckTask.statusName.equals("upnp_NoGateway") || upnpCheckTask.statusName.equals("upnp_ForwardFail")) {
            upnpResult = 0;
        }
    } else {
        upnpResult = upnpCode;
    }
    setNaviInitTask.upnpResult = upnpResult;
    Object setupResult = null;
    // Local web access is set up only when UPnP is unavailable (0 or -1); in every other case null
    // is posted.
    if (upnpResult == 0 || upnpResult == -1) {
        Log.d("SetNaviInitTaskNewUI", "unuse upnp");
        boolean sharedFolderResult = new SharedFolderTask(host).execute();
        Log.d("SetNaviInitTaskNewUI", "sharedFolder result: " + sharedFolderResult);
        if (sharedFolderResult) {
            Log.d("SetNaviInitTaskNewUI", "sharedFolder webaxs result: " + new WebaxsFolderTask(host, false).execute());
        }
        setupResult = new WebaxsSetup(host, setNaviInitTask.port, host.host).setupLocalWebaxs();
    }
    PMRes.handler.post(new q_2(PMRes, 7, setupResult));
    return;
}
// Same start pattern as case 11, using the OldUiWizardTask semaphore. The callback is notified of
// start before the work thread runs.
case 14: {
    final AccountMakeTask.AccountMakePostRunnable MRes = (AccountMakeTask.AccountMakePostRunnable) this.target;
    AccountMakeTask accountMakeTask = MRes.owner;
    try {
        accountMakeTask.getClass();
        Log.d("debug", "onPreExecute()");
        OldUiWizardTask.sLock.tryAcquire();
        SetupOldCallback setupOldCallback = accountMakeTask.callback;
        if (setupOldCallback != null) {
            setupOldCallback.onStart();
        }
    } catch (Exception e) {
        Log.e("SetNaviWizNewMakeAcct", "onPreExecute Error: ", e);
        // This line throws NullPointerException if the exception arose while callback was null.
        accountMakeTask.callback.onError();
        accountMakeTask.callback = null;
        accountMakeTask.authResult = null;
        OldUiWizardTask.sLock.release();
    }
    new Thread(new b_2(20, MRes)).start();
    return;
}
// Two wizard items run in order. The account check comes first, and the share setup runs only when
// the check returns status 1. Each callback is read again before use because it may be cleared
// while the work runs.
case 15: {
    final NewAuthTask.NewAuthPostRunnable RRes = (NewAuthTask.NewAuthPostRunnable) this.target;
    NewAuthTask newAuthTask = RRes.owner;
    final String NAMake;
    final String RNAMake;
    NAMake = newAuthTask.accountMakeMsg;
    RNAMake = newAuthTask.folderMakeMsg;
    SetupOldCallback setupOldCallback2 = newAuthTask.callback;
    if (setupOldCallback2 != null) {
        setupOldCallback2.onItemAdded(NAMake);
    }
    SetupOldCallback setupOldCallback3 = newAuthTask.callback;
    if (setupOldCallback3 != null) {
        setupOldCallback3.onItemAdded(RNAMake);
    }
    SetupOldCallback setupOldCallback4 = newAuthTask.callback;
    if (setupOldCallback4 != null) {
        setupOldCallback4.onItemStarted(NAMake);
    }
    AccountCheckTask accountCheckTask = new AccountCheckTask(newAuthTask.host, newAuthTask.userName, newAuthTask.password, "", true);
    AccountCheckTask.CheckResult checkResult = accountCheckTask.checkAccount();
    if (checkResult.status == 1) {
        SetupOldCallback setupOldCallback5 = newAuthTask.callback;
        if (setupOldCallback5 != null) {
            setupOldCallback5.onItemSucceeded(NAMake);
        }
        SetupOldCallback setupOldCallback6 = newAuthTask.callback;
        if (setupOldCallback6 != null) {
            setupOldCallback6.onItemStarted(RNAMake);
        }
        AccountCheckTask.CheckResult ret2Result = accountCheckTask.setupShare();
        int ret2Int = ret2Result.status;
        boolean ret2flg = ret2Result.flag;

        if (ret2Int == 1) {
            // On success, userName is stored as nasName and password as folderPath.
            newAuthTask.nasName = newAuthTask.userName;
            newAuthTask.folderPath = newAuthTask.password;
            SetupOldCallback setupOldCallback7 = newAuthTask.callback;
            if (setupOldCallback7 != null) {
                setupOldCallback7.onItemSucceeded(RNAMake);
            }
            AuthTaskMarker authTaskMarker = newAuthTask.authResult;
            if (authTaskMarker != null) {
                WizardCallback wizardCallback = (WizardCallback) authTaskMarker;
                SettingNaviWizardController settingNaviWizardController = wizardCallback.owner;
                // pendingFlag is set before the next step is posted, so the posted runnable sees
                // it.
                settingNaviWizardController.pendingFlag = ret2flg;
                settingNaviWizardController.handler.post(new WizardNextStepRunnable(wizardCallback));
            }
        } else {
            SetupOldCallback setupOldCallback8 = newAuthTask.callback;
            if (setupOldCallback8 != null) {
                setupOldCallback8.onItemFailed(RNAMake);
            }
            AuthTaskMarker authTaskMarker2 = newAuthTask.authResult;
            if (authTaskMarker2 != null) {
                ((WizardCallback) authTaskMarker2).callbackAccessErrorOnSuccess(ret2flg, ret2Result.errorCode, ret2Result.errorMsg, ret2Result.detailCode);
            }
        }
    } else {
        SetupOldCallback setupOldCallback9 = newAuthTask.callback;
        if (setupOldCallback9 != null) {
            setupOldCallback9.onItemFailed(NAMake);
        }
        AuthTaskMarker authTaskMarker3 = newAuthTask.authResult;
        if (authTaskMarker3 != null) {
            WizardCallback wizardCallback3 = (WizardCallback) authTaskMarker3;
            wizardCallback3.callbackAccessErrorOnSuccess(checkResult.flag, checkResult.errorCode, checkResult.errorMsg, checkResult.detailCode);
        }
    }
    // Posted whatever the outcome, so the task always finishes.
    RRes.handler.post(new AuthStepRunnable(RRes, 1));
    return;
}
case 16: {
    final DeviceNameTask.DeviceNamePostRunnable BRes = (DeviceNameTask.DeviceNamePostRunnable) this.target;
    DeviceNameTask deviceNameTask = BRes.owner;
    try {
        deviceNameTask.getClass();
        OldUiWizardTask.sLock.tryAcquire();
        SetupOldCallback setupOldCallback10 = deviceNameTask.callback;
        if (setupOldCallback10 != null) {
            setupOldCallback10.onStart();
        }
    } catch (Exception e) {
        Log.e("SetNaviWizNewBufName", "onPreExecute Error: ", e);
        deviceNameTask.callback.onError();
    }
    new Thread(new b_2(21, BRes)).start();
    return;
}
case 17: {
    final LocalWebAccessTask.LocalWebAccessPostRunnable LRes = (LocalWebAccessTask.LocalWebAccessPostRunnable) this.target;
    LocalWebAccessTask localWebAccessTask = LRes.owner;
    SetupOldCallback setupOldCallback11 = localWebAccessTask.callback;
    final String LWAccess;
    LWAccess = localWebAccessTask.localWebAccessMsg;
    if (setupOldCallback11 != null) {
        setupOldCallback11.onItemAdded(LWAccess);
    }
    Integer setupResult = null;
    // Setup runs only when enabled is false; otherwise null is posted without starting the item.
    if (!localWebAccessTask.enabled) {
        Log.d("SetNaviWizNewLocalWA", "unused upnp");
        SetupOldCallback setupOldCallback12 = localWebAccessTask.callback;
        if (setupOldCallback12 != null) {
            setupOldCallback12.onItemStarted(LWAccess);
        }
        NasSettings nasSettings3 = localWebAccessTask.host;
        boolean setupStatus = new WebaxsSetup(nasSettings3, localWebAccessTask.portNumberLabel, nasSettings3.host).setupLocalWebaxs();
        // 0 means local setup failed and 1 means it succeeded and the settings were applied; null
        // means setup was skipped.
        setupResult = 0;
        if (setupStatus) {
            Log.d("SetNaviWizNewLocalWA", "apply settings");
            new ApplySettingsTask(null, nasSettings3).applySettings(true);
            setupResult = 1;
            SetupOldCallback setupOldCallback13 = localWebAccessTask.callback;
            if (setupOldCallback13 != null) {
                setupOldCallback13.onItemSucceeded(LWAccess);
            }
        } else {
            SetupOldCallback setupOldCallback14 = localWebAccessTask.callback;
            if (setupOldCallback14 != null) {
                setupOldCallback14.onItemFailed(LWAccess);
            }
        }
    }
    LRes.handler.post(new q_2(LRes, 8, setupResult));
    return;
}
case 18: {
    final OldUiWizardTask.OldUiPostRunnable OPRes = (OldUiWizardTask.OldUiPostRunnable) this.target;
    OldUiWizardTask oldUiWizardTask = OPRes.owner;
    try {
        oldUiWizardTask.getClass();
        OldUiWizardTask.sLock.tryAcquire();
        SetupOldCallback setupOldCallback15 = oldUiWizardTask.callback;
        if (setupOldCallback15 != null) {
            setupOldCallback15.onStart();
        }
    } catch (Exception e) {
        Log.e("SetNaviWizardOldUITask", "onPreExecute Error: ", e);
        oldUiWizardTask.callback.onError();
        oldUiWizardTask.callback = null;
        oldUiWizardTask.nameCallback = null;
        OldUiWizardTask.sLock.release();
    }
    new Thread(new b_2(23, OPRes)).start();
    return;
}
// Waits for Wi-Fi, then starts NAS detection once it connects. If it never connects, the activity
// is told detection ended. The finish runnable is always posted, even when cancelled or when there
// is no ConnectivityManager.
default: {
    final WaitWiFiConnectTask.WifiWaitRunnable WRes = (WaitWiFiConnectTask.WifiWaitRunnable) this.target;
    WaitWiFiConnectTask waitWiFiConnectTask = WRes.owner;
    waitWiFiConnectTask.getClass();
    ConnectivityManager connectivityManager = (ConnectivityManager) MyApplication.instance.getSystemService("connectivity");
    if (connectivityManager != null) {
        // Polls once a second, up to 30 times, until the active network is Wi-Fi
        for (int attempt = 0; attempt < 30 && !waitWiFiConnectTask.cancelled; attempt++) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            // Transport 1 is NetworkCapabilities.TRANSPORT_WIFI.
            if (networkCapabilities != null && networkCapabilities.hasTransport(1)) {
                Log.d("WaitWiFiConnectTask", "Network uses a Wi-Fi transport");
                WaitWiFiConnectTask.WifiWaitCallback wifiWaitCallback = waitWiFiConnectTask.callback;
                if (wifiWaitCallback != null) {
                    AsyncStatusCallback asyncStatusCallback = (AsyncStatusCallback) wifiWaitCallback;
                    NasNavigatorActivity nasNavigatorActivity = asyncStatusCallback.activity;
                    HashMap networkInfo = m_2.U(nasNavigatorActivity);
                    nasNavigatorActivity.ipAddress = (String) networkInfo.get("IP");
                    nasNavigatorActivity.macAddress = (String) networkInfo.get("MAC");
                    nasNavigatorActivity.isWaitingForWifi = false;
                    nasNavigatorActivity.wifiConnected = true;
                    int timeout;
                    // The detect timeout grows with retryCount: 3 s for 0 or 1, then 5, 8 and 15
                    // s, and 30 s for 5 or more. Negative counts also get 30 s.
                    switch (nasNavigatorActivity.retryCount) {
                        case 0:
                        case 1:
                            timeout = 3000;
                            break;
                        case 2:
                            timeout = 5000;
                            break;
                        case 3:
                            timeout = 8000;
                            break;
                        case 4:
                            timeout = 15000;
                            break;
                        default:
                            timeout = 30000;
                            break;
                    }
                    Log.d("NasNavigatorActivity", "detect timeout: " + timeout);
                    NasDetectTask nasDetectTask = new NasDetectTask(timeout, nasNavigatorActivity.macAddress);
                    nasNavigatorActivity.nasDetectTask = nasDetectTask;
                    nasDetectTask.callback = new NasReplyHandler(asyncStatusCallback);
                    Executors.newSingleThreadExecutor().submit(nasDetectTask.new DetectRunnable());
                }
                break;
            }
            // The last attempt (index 29) reports failure at once, without the final sleep, so the
            // total wait is about 29 s.
            if (attempt >= 29) {
                Log.v("WaitWiFiConnectTask", "not wifi connected");
                WaitWiFiConnectTask.WifiWaitCallback wifiWaitCallback3 = waitWiFiConnectTask.callback;
                if (wifiWaitCallback3 != null) {
                    AsyncStatusCallback asyncStatusCallback2 = (AsyncStatusCallback) wifiWaitCallback3;
                    NasNavigatorActivity nasNavigatorActivity2 = asyncStatusCallback2.activity;
                    nasNavigatorActivity2.isWaitingForWifi = false;
                    if (nasNavigatorActivity2.isFinishing()) {
                        Log.v("NasNavigatorActivity", "onPostExecute : mActivity.isFinishing");
                        // A finishing activity skips the hide and finish notifications, but
                        // isWaitingForWifi has already been cleared.
                        break;
                    }
                    nasNavigatorActivity2.handler.post(new HideAsyncStatusRunnable(asyncStatusCallback2));
                    NasNavigatorActivity.onNasDetectFinished(nasNavigatorActivity2);
                }
                break;
            }
            Log.v("WaitWiFiConnectTask", "wait to wifi connect");
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                Log.e("WaitWiFiConnectTask", e.toString());
            }
        }
    }
    WRes.handler.post(new WifiWaitFinishRunnable(WRes, 1));
    return;
}
}
    }
}
