/*
 * Relays callbacks from SetupOldTask to a TaskProcessView built from the parent
 * SettingNaviController. onWizardStart shows the view, onAddProcessInfo adds an item, and the
 * markExecute, markSuccess and markFail callbacks update items by message. onResult and
 * onWizardCancel both hide the view and clear the parent's setupRunning flag. onFinishActivity
 * finishes the parent's activity.
 */
package app.dialog;

import android.util.Log;

import jp.co.belviren.NasNavigator.R;
import app.nas.task.SetupOldTask;
import app.nas.task.TaskProcessView;

/**
 * 設定ナビウィザードからのコールバックを処理するクラス
 */
public final class SettingNaviWizardCallback implements SetupOldTask.SetupOldCallback {
    /**
     * The parent supplies the activity, container and handler used here, and it owns the
     * setupRunning flag that is reset when the wizard ends.
     */
    public final SettingNaviController parent;
    public final TaskProcessView progressHandler;

    /**
     * コンストラクタ
     * @param parent 設定ナビ画面の制御クラス
     */
    public SettingNaviWizardCallback(SettingNaviController parent) {
        this.parent = parent;

        // 設定ナビウィザードの進行状態を表示するViewを制御する
        String message = parent.activity.getString(R.string.progress_message_set);
        // One progress view is created per callback object and reused by every later callback.
        this.progressHandler = new TaskProcessView(parent.activity, parent.container, parent.handler);
    }

    /**
     * 設定ナビウィザード終了時のコールバック
     * @param terminate 終了時の値
     */
    @Override
    public final void onResult(Integer terminate) {
        Log.d("NASNavigatorA[SettingNaviViewController]", "onSettingNaviWizardFinish");

        progressHandler.hideView();
        // The terminate value is only logged implicitly by this call; finishing and cancelling
        // leave the same state: view hidden and setupRunning false.
        parent.setupRunning = false;
    }

    /**
     * 設定ナビウィザードのキャンセルが行われた場合のコールバック
     */
    @Override
    public final void onWizardCancel() {
        Log.d("NASNavigatorA[SettingNaviViewController]", "onSettingNaviWizardCancel");

        progressHandler.hideView();
        parent.setupRunning = false;
    }

    /**
     * 親となる Activity を終了する処理を行う
     */
    @Override
    public final void onFinishActivity() {
        // Only the activity is finished here; the progress view and setupRunning are not touched.
        parent.activity.finish();
    }

    /**
     * 設定ナビウィザードタスク中の状態変化のコールバック
     * @param message 成功した項目名
     */
    @Override
    public final void onProcessInfoSuccess(String message) {
        Log.v("NASNavigatorA[SettingNaviViewController]", "changeProcessInfoSuccess");

        // Items are addressed by the message text the task passes in.
        progressHandler.markSuccess(message);
    }

    /**
     * 設定ナビウィザードタスク中の状態変化のコールバック
     * @param message 実行中とした項目名
     */
    @Override
    public final void onProcessInfoExecute(String message) {
        Log.v("NASNavigatorA[SettingNaviViewController]", "changeProcessInfoExecute");

        progressHandler.markExecute(message);
    }

    /**
     * 設定ナビウィザードタスク中の状態変化のコールバック
     * @param message 失敗した項目名
     */
    @Override
    public final void onProcessInfoFail(String message) {
        Log.v("NASNavigatorA[SettingNaviViewController]", "changeProcessInfoFail");

        progressHandler.markFail(message);
    }

    /**
     * 設定ナビウィザード開始時にコールされる
     */
    @Override
    public final void onWizardStart() {
        Log.d("NASNavigatorA[SettingNaviViewController]", "onSettingNaviWizardStart");

        progressHandler.showView();
    }

    /**
     * 設定ナビウィザードタスク中の状態変化のコールバック
     * @param message 追加する項目名
     */
    @Override
    public final void onAddProcessInfo(String message) {
        Log.v("NASNavigatorA[SettingNaviViewController]", "addProcessInfo");

        // 進行状態を表示
        progressHandler.addProcess(message);
    }
}
