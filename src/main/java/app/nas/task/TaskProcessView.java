/*
 * Shows a list of named processing steps, each with a wait, execute, success or fail status,
 * inside a container view. addProcess and the mark methods change the processes list and post a
 * runnable to the handler that redraws the adapter. showView posts adding the inflated root view,
 * while hideView removes it directly. The adapter keeps its own items reference: addProcess gives
 * it a copy while a new item is pending, and the posted runnable or any mark call points it back
 * at processes. Entries are identified by name, so a repeated name is not added twice.
 */
package app.nas.task;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.belviren.NasNavigator.R;

public final class TaskProcessView {

    /**
     * The live step list, searched by name; no method here removes entries.
     */
    public final ArrayList<ProcessItem> processes = new ArrayList<>();
    public final Activity activity;
    public final FrameLayout container;
    /**
     * All redraws and the showView add run on this handler's thread.
     */
    public final Handler handler;
    public final View rootView;
    public final ProcessListAdapter adapter;

    public TaskProcessView(Activity host, FrameLayout container, Handler handler) {
        super();
        this.activity = host;
        this.container = container;
        this.handler = handler;

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent; showView is the only place it is attached to the container.
        rootView = inflater.inflate(R.layout.async_processing, null);

        ListView processesList = rootView.findViewById(R.id.listview_process_list);
        adapter = new ProcessListAdapter(activity);
        processesList.setAdapter(adapter);

        processes.clear();
    }

    /**
     * 処理項目の追加
     *
     * @param name 処理名
     */
    public final void addProcess(String name) {
        //処理名を見て
        int index = indexOfProcess(name);

        //すでに登録されていたらスキップ
        if (index == -1) {
            // Keep the adapter on a snapshot until the posted runnable hands it processes again
            if (adapter.items == processes) {
                adapter.items = new ArrayList<>(processes);
            }
            //リストへ追加
            processes.add(new ProcessItem(name));
        }

        //画面を更新
        AddProcessRunnable runnable = new AddProcessRunnable(this);
        // Posted even for a duplicate name, which then only redraws. Example: with items ==
        // processes == [A], addProcess("B") gives the adapter a copy [A], adds B, and the runnable
        // later sets items to [A, B].
        handler.post(runnable);
    }

    public final class ProcessItem {

        public final String name;
        /**
         * One of wait, execute, success or fail; getView shows empty text for any other value.
         */
        public String status;

        public ProcessItem(String name) {
            super();
            this.name = name;
            this.status = "wait";
        }
    }

    public final class ProcessListAdapter extends BaseAdapter {

        /**
         * Starts as its own empty list until addProcess or a mark call assigns it.
         */
        public List<ProcessItem> items = new ArrayList<>();

        public final Context context;
        public final LayoutInflater inflater;
        /**
         * Indexed 0 to 3 by getView according to status, with processing_wait as the fallback
         * resource.
         */
        public final TypedArray iconArray;

        public ProcessListAdapter(Context context) {
            super();
            this.context = context;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Resources resources = context.getResources();
            iconArray = resources.obtainTypedArray(R.array.process_icon_list);
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            // getItem and getItemId return fixed values; rows are built only from items in
            // getView.
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            ProcessItem processItem;
            try {
                // An out-of-range position is logged and yields a null row instead of throwing.
                processItem = (items.get(position));
            } catch (IndexOutOfBoundsException e) {
                Log.w("ProcessListViewAdapter", "Processing Data Not Found. position = " + position);
                return null;
            }

            View view = convertView;
            // A recycled convertView is reused; otherwise a new processing_list row is inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.processing_list, parent, false);
            }

            String statusText;
            int statusIcon = 0;

            // Example: execute gives the execute text and index 1, but the image is not updated
            // because the progress bar shows instead. An unknown status gives empty text and index
            // 0.
            switch (processItem.status) {
                case "wait":
                    statusText = context.getResources().getString(R.string.status_process_wait);
                    break;
                case "execute":
                    statusText = context.getResources().getString(R.string.status_process_execute);
                    statusIcon = 1;
                    break;
                case "success":
                    statusText = context.getResources().getString(R.string.status_process_success);
                    statusIcon = 3;
                    break;
                case "fail":
                    statusText = context.getResources().getString(R.string.status_process_fail);
                    statusIcon = 2;
                    break;
                default:
                    statusText = "";
            }

            //イメージ
            ImageView imageView = view.findViewWithTag("image");
            // Views are found by tag, so the row layout must tag them image, progress, status and
            // text.
            ProgressBar progressBar = view.findViewWithTag("progress");

            //実行中はプログレス、それ以外はアイコンを表示
            if ("execute".equals(processItem.status)) {
                //表示
                progressBar.setVisibility(View.VISIBLE);
                //非表示
                imageView.setVisibility(View.INVISIBLE);
            } else {
                //非表示
                progressBar.setVisibility(View.INVISIBLE);
                //表示
                imageView.setVisibility(View.VISIBLE);
                // getResourceId returns processing_wait when the entry at statusIcon is missing or
                // not a resource.
                imageView.setImageResource(iconArray.getResourceId(statusIcon, R.drawable.processing_wait));
            }

            //ステータス
            TextView statusView = view.findViewWithTag("status");
            statusView.setText(statusText);

            //処理名
            TextView processView = view.findViewWithTag("text");
            processView.setText(processItem.name);

            return view;
        }
    }

    /**
     * 処理項目がリスト上の何番目にいるか検索します
     *
     * @param processName 処理名
     * @return int 登録番号(-1:未登録)
     */
    public final int indexOfProcess(String processName) {
        // Linear scan that returns the first equal name; stored names must be non-null because
        // equals is called on them.
        for (int i = 0; processes.size() > i; i++) {
            if (((processes.get(i)).name).equals(processName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 処理項目の開始
     *
     * @param name 処理名
     */
    public final void markExecute(String name) {
        //処理名を見て
        int index = indexOfProcess(name);

        //登録されていればステータスを更新
        if (index != -1) {
            (processes.get(index)).status = "execute";
        }

        //画面を更新
        adapter.items = processes;
        // An unknown name changes no status but still points the adapter at processes and redraws.
        ExecuteRefreshRunnable runnable = new ExecuteRefreshRunnable(this);
        handler.post(runnable);
    }

    /**
     * 処理項目の失敗
     *
     * @param name 処理名
     */
    public final void markFail(String name) {
        //処理名を見て
        int index = indexOfProcess(name);

        //登録されていればステータスを更新
        if (index != -1) {
            (processes.get(index)).status = "fail";
        }

        //画面を更新
        adapter.items = processes;
        // Same pattern as markExecute: the status is set only for a known name, and the redraw
        // always happens.
        FailRefreshRunnable runnable = new FailRefreshRunnable(this);
        handler.post(runnable);
    }

    /**
     * 処理項目の成功
     *
     * @param name 処理名
     */
    public final void markSuccess(String name){
        //処理名を見て
        int index = indexOfProcess(name);

        //登録されていればステータスを更新
        if (index != -1) {
            (processes.get(index)).status = "success";
        }

        //画面を更新

        adapter.items = processes;
        SuccessRefreshRunnable runnable = new SuccessRefreshRunnable(this);
        handler.post(runnable);
    }

    public final void hideView() {

        // A finishing activity skips the removal.
        if (activity.isFinishing()) {
            Log.v("TaskProcessView", "onPostExecute : mActivity.isFinishing");
            return;
        }

        Log.d("TaskProcessView", "hide process list view");
        //非表示にする
        container.removeView(rootView);
    }

    public final void showView() {

        if (activity.isFinishing()) {
            Log.v("TaskProcessView", "onPreExecute : isFinishing");
            return;
        }

        // Adding goes through the handler while hideView removes at once. Calling hideView before
        // this post has run therefore leaves the view added afterwards.
        Runnable runner = new Runnable() {
            @Override
            public final void run() {
                //非同期処理実行中画面を表示する
                container.addView(rootView);
            }
        };
        handler.post(runner);
    }

}
