/*
 * Runs one of several unrelated actions, chosen by caseType, against the object held in target.
 * Each branch casts target to the type it expects, so the code and object given to the constructor
 * must match or run throws ClassCastException. Some branches finish UI work: hover events, action
 * views, side-sheet settling, preferences and activity recreation. Others load emoji font metadata
 * or begin setup wizard steps that start or post further runnables. Numbers that no branch handles
 * fall through the switch and do nothing.
 */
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

public final class g_2 implements Runnable {

    /**
     * Selects the switch branch in run; only the listed numbers do anything.
     */
    public final int caseType;
    /**
     * Object the selected branch acts on; its runtime type must be the one that branch casts to.
     */
    public final Object target;

    public g_2(int caseType, Object target) {
        this.caseType = caseType;
        this.target = target;
    }

    @Override
    public final void run() {
        // No branch keeps state between calls, so one instance may be posted or run more than
        // once; each run repeats its branch.
        switch (this.caseType) {
case 0:
    h_2.c((h_2) this.target);
    return;
case 1: {
    // The expanded-view presenter and its item may both be absent, so the item is checked before
    // any view is collapsed.
    Toolbar.f_2 expandedPresenter = ((Toolbar) this.target).P;
    if ((expandedPresenter != null ? expandedPresenter.f : null) != null) {
        expandedPresenter.f.collapseActionView();
    }
    return;
}
case 2:
    ((n1_2) this.target).a();
    return;
case 3: {
    AndroidComposeView androidComposeView = (AndroidComposeView) this.target;
    Class<?> cls = AndroidComposeView.w;
    // The flag is cleared before the check, so it ends up false even when the exception below is
    // thrown.
    androidComposeView.u = false;
    MotionEvent motionEvent = androidComposeView.t;
    // Action 10 is MotionEvent.ACTION_HOVER_EXIT; the stored event must still be that exit when
    // this runs, otherwise an IllegalStateException is thrown instead of dispatching it.
    boolean isHoverExit = motionEvent.getActionMasked() == 10;
    if (!isHoverExit) {
        throw new IllegalStateException("The ACTION_HOVER_EXIT event was not cleared.".toString());
    }
    androidComposeView.x(motionEvent);
    return;
}
case 4: {
    androidx.compose.ui.platform.f_2 platformTarget = (androidx.compose.ui.platform.f_2) this.target;
    int i = androidx.compose.ui.platform.f_2.e;
    platformTarget.getClass();
    s_2.j(null);
    throw null;
}
case 5: {
    Activity activity2 = (Activity) this.target;
    int ignored = b1.a_2.b;
    // A finishing activity is left alone, because recreating it would restart a screen that is
    // closing.
    if (!activity2.isFinishing()) {
        int sdkInt = Build.VERSION.SDK_INT;
        boolean recreated = false;
        recreate:
        {
            // From API 28 the platform recreate is called directly; the reflective path below is
            // only for older releases.
            if (sdkInt >= 28) {
                Class<?> activityThreadClass = b1.e_2.a;
                activity2.recreate();
            } else {
                Class<?> activityThreadClass = b1.e_2.a;
                // API 26 and 27 relaunch through the activity thread's reflected method
                boolean relaunchByReflection = sdkInt == 26 || sdkInt == 27;
                Method relaunchMethod = b1.e_2.f;
                // The reflective path is given up when API 26 or 27 lacks the relaunch method, or
                // when both e and d are null; in either case recreated stays false and the plain
                // recreate below runs.
                if (relaunchByReflection && relaunchMethod == null || b1.e_2.e == null && b1.e_2.d == null) {
                    break recreate;
                }
                Object token;
                Object activityThread;
                Application application;
                b1.e_2.a_2 lifecycleCallbacks;
                try {
                    // Reads the activity's token and activity thread by reflection; a null value
                    // or any throw breaks out to the plain recreate fallback.
                    token = b1.e_2.c.get(activity2);
                    if (token == null) {
                        break recreate;
                    }
                    activityThread = b1.e_2.b.get(activity2);
                    if (activityThread == null) {
                        break recreate;
                    }
                    application = activity2.getApplication();
                    // Lifecycle callbacks are registered before anything is posted, so they are
                    // already attached when the activity is relaunched.
                    lifecycleCallbacks = new b1.e_2.a_2(activity2);
                    application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                } catch (Throwable t) {
                    break recreate;
                }
                Handler mainHandler = b1.e_2.g;
                try {
                    // Posted to the main handler with the token, so it runs after this runnable
                    // returns rather than during the relaunch.
                    mainHandler.post(new b1.b_2(lifecycleCallbacks, token));
                    try {
                        if (relaunchByReflection) {
                            // Nine arguments: the token first, zero in slot 3 and Boolean.FALSE in
                            // slots 4, 7 and 8; the other slots are null.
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
                            // API levels below 26 reach here and call recreate while the callbacks
                            // are registered.
                            activity2.recreate();
                        }
                    } finally {
                        // Posted in finally, so it is queued whether or not the relaunch call
                        // throws.
                        mainHandler.post(new b1.c(application, lifecycleCallbacks));
                    }
                } catch (Throwable t) {
                    break recreate;
                }
            }
            // Reached only after the reflective or guarded recreate returns normally; every
            // failure path above skips it.
            recreated = true;
        }
        if (!recreated) {
            activity2.recreate();
        }
    }
    return;
}
case 6: {
    androidx.emoji2.text.l_2.b_2 b2 = (androidx.emoji2.text.l_2.b_2) this.target;
    // Returns early when no loader callback is set under the lock, since there is nobody to hand a
    // result or error to.
    synchronized (b2.d) {
        if (b2.h == null) {
            return;
        }
    }
    try {
        j1.l_2 fontInfo = b2.d();
        int resultCode = fontInfo.e;
        if (resultCode == 2) {
            synchronized (b2.d) {
            }
        }
        // Any result other than 0, including 2, is turned into a RuntimeException; the outer catch
        // then reports it to the loader callback.
        if (resultCode != 0) {
            throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
        }
        androidx.emoji2.text.n_2 metadataRepo;
        try {
            int i8 = i1.i_2.a;
            // Two trace sections are opened, one nested in the other, and each finally ends one;
            // if the buffer or typeface is null, the throw skips the inner one and only the outer
            // section is ended.
            i1.i_2.a_2.a("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
            androidx.emoji2.text.l_2.a_2 fontHelper = b2.c;
            Context context = b2.a;
            fontHelper.getClass();
            Typeface typeface = e1.e_2.a.b(context, new j1.l_2[]{fontInfo}, 0);
            MappedByteBuffer buffer = e1.m_2.e(b2.a, fontInfo.a);
            // Both the typeface and the mapped font file are needed to build the metadata
            // repository, so either being null is an error.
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
        // The callback is read again under the lock because it may have changed while the font was
        // loading; a null callback means the result is dropped.
        synchronized (b2.d) {
            androidx.emoji2.text.f_2.h_2 loaderCallback = b2.h;
            if (loaderCallback != null) {
                loaderCallback.b(metadataRepo);
            }
        }
        // b2.b() is called on both the success and failure paths after the callback is notified.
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
    // The pool has no core threads, at most one worker and zero keep-alive, so its single thread
    // exits once the task ends and nothing is kept running.
    new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new b_2(6, context2));
    return;
}
case 8: {
    SideSheetBehavior.c settlingTracker = (SideSheetBehavior.c) this.target;
    // The pending flag is cleared first, so a new settle request can be scheduled from the calls
    // below.
    settlingTracker.b = false;
    SideSheetBehavior sideSheetBehavior = settlingTracker.this$0;
    u1.c dragHelper = sideSheetBehavior.i;
    // While the drag helper still reports settling, a() is called again with the stored value to
    // keep following; otherwise s() runs only if state h equals 2.
    if (dragHelper != null && dragHelper.g()) {
        settlingTracker.a(settlingTracker.a);
    } else if (sideSheetBehavior.h == 2) {
        sideSheetBehavior.s(settlingTracker.a);
    }
    return;
}
// case 9: moved to jp.co.belviren.NasNavigator.WifiNotConnectedRunnable
case 10: {
    Preference preference = (Preference) this.target;
    int ignored = NasPreferenceFragment.requestCode;
    // The preference is updated on the thread that runs this rather than at the moment the
    // runnable is built.
    preference.v(true);
    return;
}
// case 11: moved to app.nas.task.PasswordAuthTask.AuthWorker.preExecute()
// case 12: moved to app.nas.task.NasSettingTask.SettingRunner.changeIp()
// case 13: moved to app.nas.task.SetNaviInitTask.WorkRunnable
// Same start pattern as case 11, using the OldUiWizardTask semaphore. The callback is notified of
// start before the work thread runs.
case 14: {
    final AccountMakeTask.AccountMakePostRunnable MRes = (AccountMakeTask.AccountMakePostRunnable) this.target;
    AccountMakeTask accountMakeTask = MRes.owner;
    try {
        accountMakeTask.getClass();
        Log.d("debug", "onPreExecute()");
        // The result of tryAcquire is ignored, so the work thread starts even when the permit was
        // already taken.
        OldUiWizardTask.sLock.tryAcquire();
        SetupOldCallback setupOldCallback = accountMakeTask.callback;
        if (setupOldCallback != null) {
            setupOldCallback.onStart();
        }
    } catch (Exception e) {
        Log.e("SetNaviWizNewMakeAcct", "onPreExecute Error: ", e);
        accountMakeTask.callback.onError();
        accountMakeTask.callback = null;
        accountMakeTask.authResult = null;
        OldUiWizardTask.sLock.release();
    }
    new Thread(new b_2(20, MRes)).start();
    return;
}
case 15: {
    final NewAuthTask.NewAuthPostRunnable RRes = (NewAuthTask.NewAuthPostRunnable) this.target;
    NewAuthTask newAuthTask = RRes.owner;
    final String NAMake;
    final String RNAMake;
    NAMake = newAuthTask.accountMakeMsg;
    RNAMake = newAuthTask.folderMakeMsg;
    SetupOldCallback setupOldCallback2 = newAuthTask.callback;
    // Each callback use re-reads the field and checks it for null, so a callback cleared while
    // this runs is skipped rather than called.
    if (setupOldCallback2 != null) {
        // Both progress items are added first, so the UI lists account creation and folder
        // creation before either is started.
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
    // Status 1 from the account check is success; only then is folder setup attempted, otherwise
    // the first item fails and its error fields go to the wizard.
    if (checkResult.status == 1) {
        SetupOldCallback setupOldCallback5 = newAuthTask.callback;
        if (setupOldCallback5 != null) {
            setupOldCallback5.onItemSucceeded(NAMake);
        }
        SetupOldCallback setupOldCallback6 = newAuthTask.callback;
        if (setupOldCallback6 != null) {
            setupOldCallback6.onItemStarted(RNAMake);
        }
        // The second item's result carries its own flag, which becomes the wizard's pendingFlag on
        // success or is passed with the error details on failure.
        AccountCheckTask.CheckResult ret2Result = accountCheckTask.setupShare();
        int ret2Int = ret2Result.status;
        boolean ret2flg = ret2Result.flag;

        if (ret2Int == 1) {
            // On success nasName takes the user name and folderPath takes the password, exactly as
            // assigned here.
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
                settingNaviWizardController.pendingFlag = ret2flg;
                // The next wizard step is posted to the controller's handler after pendingFlag is
                // set, so that step sees the new value.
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
    // Posted on every path, success or failure, so the follow-up step always runs once per
    // execution.
    RRes.handler.post(new AuthStepRunnable(RRes, 1));
    return;
}
case 16: {
    final DeviceNameTask.DeviceNamePostRunnable BRes = (DeviceNameTask.DeviceNamePostRunnable) this.target;
    DeviceNameTask deviceNameTask = BRes.owner;
    try {
        deviceNameTask.getClass();
        // Same start sequence as the account branch above, but its catch neither clears fields nor
        // releases the permit.
        OldUiWizardTask.sLock.tryAcquire();
        SetupOldCallback setupOldCallback10 = deviceNameTask.callback;
        if (setupOldCallback10 != null) {
            setupOldCallback10.onStart();
        }
    } catch (Exception e) {
        Log.e("SetNaviWizNewBufName", "onPreExecute Error: ", e);
        deviceNameTask.callback.onError();
    }
    // The work thread is started even after an exception in the start sequence.
    new Thread(new b_2(21, BRes)).start();
    return;
}
// case 17: moved to app.nas.task.LocalWebAccessTask.LocalWebAccessWorkRunnable
// case 18: moved to app.nas.task.SetupOldTask.SetupOldStartRunnable
// default: moved to app.nas.task.WaitWiFiConnectTask.waitForWifi()
}
    }
}
