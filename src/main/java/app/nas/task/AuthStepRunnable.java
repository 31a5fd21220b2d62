/*
 * Carries one phase of a NewAuthTask run onto the main thread. Step 0 takes the shared
 * SetupOldTask permit, signals onStart and starts the background thread. Any other step reports
 * onResult(null), clears the callback and authResult, and gives the permit back.
 */
package app.nas.task;

import android.util.Log;

public final class AuthStepRunnable implements Runnable {

    // 0: 開始処理, それ以外: 終了処理
    public final int step;
    public final NewAuthTask.NewAuthPostRunnable owner;

    public AuthStepRunnable(NewAuthTask.NewAuthPostRunnable owner, int step) {
        super();
        this.step = step;
        this.owner = owner;
    }

    @Override
    public final void run() {
        NewAuthTask task = owner.getTask();

        switch (step) {
            case 0:
                try {
                    // The tryAcquire result is not checked, so step 0 goes on either way. The
                    // thread start after the catch also runs when the catch has already released
                    // the permit.
                    SetupOldTask.sLock.tryAcquire();

                    if (task.callback != null) {
                        task.callback.onStart();
                    }

                } catch (Exception e) {
                    Log.e("SetNaviWizNewAuthTask", "onPreExecute Error: ", e);
                    task.callback.onError();
                    task.callback = null;
                    task.authResult = null;
                    SetupOldTask.sLock.release();
                }
                //非同期処理開始
                new Thread(new androidx.activity.g_2(15, owner)).start();
                break;
            default:
                try {
                    Log.d("SetNaviWizNewAuthTask", "onPostExecute");

                    if (task.callback != null) {
                        // onResult receives null here; no value from the background work is passed
                        // along.
                        task.callback.onResult(null);
                    }
                    // Clearing happens after the report, so the callback sees its own result
                    // before it is dropped.
                    task.callback = null;
                    task.authResult = null;
                    SetupOldTask.sLock.release();
                } catch (Exception e) {
                    Log.e("SetNaviWizNewAuthTask", "onPostExecute Error: ", e);
                    task.callback.onError();
                    task.callback = null;
                    task.authResult = null;
                    SetupOldTask.sLock.release();
                }
                break;
        }
    }
}
