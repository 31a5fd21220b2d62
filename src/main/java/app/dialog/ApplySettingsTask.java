/*
 * Sends a JSON-RPC apply_settings request to the NAS, then polls its job list until the apply job
 * reports 100 percent or a one-minute deadline passes. applySettings does both steps on the
 * calling thread, so it blocks for up to about a minute, and it wraps the outcome in ApplyResult:
 * status -1 when the request could not be sent, 1 otherwise. Every request carries the session id
 * that HttpPostClient.instance keeps for the session's MAC address, and every request goes to the
 * session's IP address.
 */
package app.dialog;

import android.util.Log;

import java.net.SocketException;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import app.http.HttpPostClient;

/**
 * 設定の適用開始～完了待機を行うタスク
 */
public final class ApplySettingsTask extends Thread {
    public final String logTag = "SettingNaviUtil";

    /**
     * 適用処理実行
     * @param mRestart 設定適用後の再起動有無
     * @return 終了ステータス
     *         -1 適用要求の送信に失敗した
     *         1 適用の完了待ちを終えた(タイムアウト時も含む)
     */
    public final ApplyResult applySettings(boolean mRestart) {
        // ランダムな値を生成するためのオブジェクト生成、変数宣言
        Random r = new Random();
        int requestId = r.nextInt(100000000);
        boolean result_flag = false;
        Log.d("NewUi.ApplySettings",
                "NewUi.ApplySettings.execute() execute.");
        try {
            String mode_str = "";
            if (mRestart) {
                // With restart, the params gain a mode of restart after the sid; otherwise the
                // empty string leaves only the sid.
                mode_str = ",\"mode\":\"restart\"";
            }
            String reqstore = String.format(
                    Locale.US,
                    "{\"jsonrpc\":\"2.0\",\"method\":\"apply_settings\",\"params\":{\"sid\":\"%s\"%s%s},\"id\":\"%d\"}",
                    HttpPostClient.instance.getSession(session.macAddress), mode_str,
                    "", requestId);
            // The boolean from postNoReply alone decides whether polling starts; a SocketException
            // counts as failure and yields status -1.
            result_flag = HttpPostClient.postNoReply(session.ipAddress, reqstore);
        } catch (SocketException ex) {
            ex.printStackTrace();
            Log.d("NewUi.ApplySettings", "SocketException" + ex.toString());
            result_flag = false;
        }

        if (!result_flag) {
            return new ApplyResult(-1, 0, 0);
        }

        // ジョブが完了するまで待機
        final int TIMEOUT = 60 * 1000;

        int progress = 100;
        Log.d(logTag, "wait job complete");

        // Despite its name, start holds the deadline, now plus 60 seconds; it is checked only
        // after a poll, so at least one poll always runs.
        long start = System.currentTimeMillis() + TIMEOUT;
        while (true) {
            Log.d("NewUi.GetJobList",
                    "NewUi.GetJobList.getApplyProgress() execute.");
            // ランダムな値を生成するためのオブジェクト生成、変数宣言
            r = new Random();
            requestId = r.nextInt(100000000);
            int response = 0;
            try {
                // JSONリクエスト作成
                String req =
                        String.format(
                                Locale.US,
                                "{\"jsonrpc\":\"2.0\",\"method\":\"job.list_jobs\",\"params\":{\"sid\":\"%s\"},\"id\":\"%d\"}",
                                HttpPostClient.instance.getSession(session.macAddress), requestId);

                // NAS送信
                JSONObject jsonObject =
                        HttpPostClient.instance.postJson(session.ipAddress, req,
                                "get_dirty_flags");
                // エラーチェック
                if (jsonObject.has("error")) {
                    // An error reply leaves the reply id unmatched, so the check below ends the
                    // wait as if complete, as the older GetJobList does.
                    Log.d("NewUi.GetJobList", "GetApiVersionResponse error");
                    response = 0;
                    progress = 0;
                } else {
                    // 結果を取得
                    JSONArray jsonArray = jsonObject.getJSONObject("result")
                            .getJSONArray("jobs");
                    // The lowest percent among jobs named apply_settings wins, starting from 100;
                    // two such jobs at 40 and 70 give 40, and a list with no such job leaves 100,
                    // which ends the wait.
                    int check_progress = 100;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject arrayItem = jsonArray.getJSONObject(i);
                        if (arrayItem.getString("jobname").equals("apply_settings")) {
                            int tmp = arrayItem.getInt("percent");
                            if (tmp < check_progress) {
                                check_progress = tmp;
                            }
                        }
                    }
                    progress = check_progress;
                    response = jsonObject.getInt("id");
                }
                // 取得結果を判断
                if (response == requestId) {
                    Log.d("NewUi.GetJobList", "getApplyProgress res : " + progress);
                } else {
                    Log.d("NewUi.GetJobList", "");
                    // A reply whose id differs from this poll's random id is treated as complete,
                    // ending the wait.
                    progress = 100;
                }
            } catch (Exception ex) {
                // 例外発生時は完了扱いとする
                Log.d("NewUi.GetJobList", "get job list fail");
                // This includes a reply missing its result, jobs or id field.
                progress = 100;
            }
            if (progress == 100) {
                break;
            }
            // Reached only while progress is below 100; with the 5-second sleep the loop polls
            // about a dozen times before the deadline passes.
            if ((start - System.currentTimeMillis()) < 0) {
                Log.e(logTag, "job is timeout");
                break;
            }

            Log.d(logTag, "now apply : " + progress);
            // An interrupt during the sleep is only logged, and polling continues.
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        // Completion and timeout both return status 1, and progress and count are 0 in both
        // returns, so callers cannot tell them apart.
        return new ApplyResult(1, 0, 0);
    }

    public final class ApplyResult {
        public ApplyResult(int i, int progres, int count) {
            status = i;
            this.progress = progres;
            this.count = count;
        }

        public final int status;
        public final int progress;
        public final int count;
    }

    public interface ApplyCallback {
    }

    public final NasSettings session;
    public ApplySettingsTask(
        String tag,
        NasSettings session
    ) {
        this.name = tag;
        this.session = session;
    }
    /**
     * Set only by the tagged constructor; the session-only constructor leaves it null.
     */
    public String name;
    public ApplySettingsTask(
            NasSettings session
    ) {
        this.session = session;
    }
}
