/*
 * Shows a header and a list of named steps with per-step status inside a given FrameLayout. The
 * outer class keeps the master list of ProcessInfo rows; each add, remove or status change edits
 * it on the calling thread, copies it, and posts a Runnable to the handler that hands the copy to
 * ProcessListViewAdapter and refreshes the list. Rows are found by their text, and addProcessInfo
 * refuses duplicates, so text acts as a unique key. The adapter turns each row's status into an
 * icon or a progress bar plus a status message.
 */
package jp.co.belviren.NasNavigator.util;

import android.app.Activity;
import android.content.Context;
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

public class TaskProcessView {

	private static final String TAG = "TaskProcessView";

	/**
	 * Master copy of the rows; only this class edits it, and the adapter only ever sees copies of
	 * it.
	 */
	private List<ProcessInfo> mProcessInfoList = new ArrayList<ProcessInfo>();
	private View mView;
	private Activity mActivity;
	private ProcessListViewAdapter	mProcessListViewAdapter;

	private FrameLayout mFrameLayout;
	/**
	 * Every list refresh and the addView in showWizardLayout are posted here, so it must run on
	 * the thread that owns the views.
	 */
	private Handler mHandler;

	public TaskProcessView( Activity in_activity, FrameLayout in_frameLayout, final String header, Handler in_handler ) {
		mActivity = in_activity;
		mFrameLayout = in_frameLayout;
		mHandler = in_handler;

		// Layoutファイルから作成します
		LayoutInflater layoutInflater = mActivity.getLayoutInflater();
		// Inflated with no parent, so it is not attached anywhere until showWizardLayout adds it.
		mView = layoutInflater.inflate(R.layout.async_processing, null );
		TextView headerText = (TextView)mView.findViewById(R.id.text_header);
		if( header == null ) {
			headerText.setText("");
		}
		else {
			headerText.setText(header);
		}

		ListView processListView = (ListView)mView.findViewById(R.id.listview_process_list);
		mProcessListViewAdapter = new ProcessListViewAdapter(mActivity);
		processListView.setAdapter(mProcessListViewAdapter);
		// The adapter gets a copy of this list through setProcessInfo, so changes here show up
		// at the next notify.
		mProcessInfoList.clear();
	}

	/**
	 * Posts the addView; Android rejects adding a view that already has a parent, so calls must
	 * alternate with hideWizardLayout. Nothing happens while the activity is finishing.
	 */
	public void showWizardLayout() {
		if( mActivity.isFinishing() ) {
			Log.v(TAG, "onPreExecute : isFinishing");
		}
		else {
			mHandler.post( new Runnable() {
				@Override
				public void run() {
					mFrameLayout.addView(mView);
				}
			});
		}

	}
	/**
	 * Removes the view directly rather than posting, so this must be called on the UI thread.
	 */
	public void hideWizardLayout() {
		if( mActivity.isFinishing() ) {
			Log.v(TAG, "onPostExecute : mActivity.isFinishing");
		}
		else {
			Log.d(TAG, "hide process list view");
			mFrameLayout.removeView(mView);
		}
	}

	/**
	 * Returns true only when a new row was added in waiting state; for a name already present the
	 * list is unchanged, but a refresh is still posted.
	 */
	public boolean addProcessInfo( String process_name ) {
		int index = getProcessIndex(process_name);
		if( index == -1 ) {
			mProcessInfoList.add(new ProcessInfo (process_name, ProcessInfo.PROCESS_WAIT));
		}
		// The list is changed on the calling thread; the adapter gets a copy together with the
		// posted notify.
		final List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>(mProcessInfoList);
		mHandler.post( new Runnable() {
			@Override
			public void run() {
				mProcessListViewAdapter.setProcessInfo(processInfoList);
				mProcessListViewAdapter.notifyDataSetChanged();
			}
		});
		return index == -1;
	}
	/**
	 * Returns true when a row with this text existed and was removed; a refresh is posted either
	 * way.
	 */
	public boolean removeProcessInfo( String process_name ) {
		int index = getProcessIndex(process_name);
		if( index != -1 ) {
			mProcessInfoList.remove(index);
		}
		final List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>(mProcessInfoList);
		mHandler.post( new Runnable() {
			@Override
			public void run() {
				mProcessListViewAdapter.setProcessInfo(processInfoList);
				mProcessListViewAdapter.notifyDataSetChanged();
			}
		});
		return index != -1;
	}

	/**
	 * The four status setters share one pattern: set the matching row's status, post a refreshed
	 * copy, and return false when no row has this text, in which case nothing changes.
	 */
	public boolean changeProcessInfoWait( String process_name ) {
		int index = getProcessIndex(process_name);
		if( index != -1 ) {
			mProcessInfoList.get(index).mStatus = ProcessInfo.PROCESS_WAIT;
		}
		final List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>(mProcessInfoList);
		mHandler.post( new Runnable() {
			@Override
			public void run() {
				mProcessListViewAdapter.setProcessInfo(processInfoList);
				mProcessListViewAdapter.notifyDataSetChanged();
			}
		});
		return index != -1;
	}

	public boolean changeProcessInfoExecute( String process_name ) {
		int index = getProcessIndex(process_name);
		if( index != -1 ) {
			mProcessInfoList.get(index).mStatus = ProcessInfo.PROCESS_EXECUTE;
		}
		final List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>(mProcessInfoList);
		mHandler.post( new Runnable() {
			@Override
			public void run() {
				mProcessListViewAdapter.setProcessInfo(processInfoList);
				mProcessListViewAdapter.notifyDataSetChanged();
			}
		});
		return index != -1;
	}
	public boolean changeProcessInfoFail( String process_name ) {
		int index = getProcessIndex(process_name);
		if( index != -1 ) {
			mProcessInfoList.get(index).mStatus = ProcessInfo.PROCESS_FAIL;
		}
		final List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>(mProcessInfoList);
		mHandler.post( new Runnable() {
			@Override
			public void run() {
				mProcessListViewAdapter.setProcessInfo(processInfoList);
				mProcessListViewAdapter.notifyDataSetChanged();
			}
		});
		return index != -1;
	}
	public boolean changeProcessInfoSuccess( String process_name ) {
		int index = getProcessIndex(process_name);
		if( index != -1 ) {
			mProcessInfoList.get(index).mStatus = ProcessInfo.PROCESS_SUCCESS;
		}
		final List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>(mProcessInfoList);
		mHandler.post( new Runnable() {
			@Override
			public void run() {
				mProcessListViewAdapter.setProcessInfo(processInfoList);
				mProcessListViewAdapter.notifyDataSetChanged();
			}
		});
		return index != -1;
	}

	/**
	 * Linear search using equals on the row text; returns the first match or -1. For rows [A, B],
	 * "B" gives 1 and "C" gives -1.
	 */
	private int getProcessIndex( String process_name ) {
		for( int i = 0; mProcessInfoList.size() > i; i++ ) {
			if( mProcessInfoList.get(i).mText.equals(process_name) ) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * One row: mText is the display text and lookup key, mStatus one of the four constants below.
	 */
	public class ProcessInfo {
		public ProcessInfo( String text, String status ) {
			this.mText = text;
			this.mStatus = status;
		}
		public String mText;
		public String mStatus;
		/**
		 * Compared by the switch in getView and by equals, so rows must use these exact strings.
		 */
		public static final String PROCESS_WAIT = "wait";
		public static final String PROCESS_EXECUTE = "execute";
		public static final String PROCESS_SUCCESS = "success";
		public static final String PROCESS_FAIL = "fail";
	}

	/**
	 * Renders the list it was last given through setProcessInfo; getItem and getItemId are not
	 * used for lookup.
	 */
	public class ProcessListViewAdapter extends BaseAdapter {

		private Context mContext;
		private List<ProcessInfo> mProcessInfoList = new ArrayList<ProcessInfo>();
		private LayoutInflater mLayoutInflater;

		private TypedArray	mProcessIconList;

		private final String TAG = "ProcessListViewAdapter";

		public ProcessListViewAdapter(Context context) {
			mContext = context;
			mLayoutInflater = (LayoutInflater)
					mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Entries are read by index: 0 wait, 1 execute, 2 fail, 3 success, matching icon_num
			// in getView.
			mProcessIconList = mContext.getResources().obtainTypedArray(R.array.process_icon_list);
		}


		@Override
		public int getCount() {
			return mProcessInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProcessInfo processInfo = null;
			try{
				// A position beyond the current copy is logged and yields a null view.
				processInfo = mProcessInfoList.get(position);
			}
			catch ( IndexOutOfBoundsException e ) {
				Log.w(TAG, "Processing Data Not Found. position = " + position );
				return null;
			}
			View view = convertView;

			if (view == null) {
				view = mLayoutInflater.inflate(R.layout.processing_list, parent, false);
			}

			// アイコン一覧中の位置
			int icon_num = 0;
			// A status outside the four constants keeps icon index 0 and an empty status message.
			String statusMessage = "";
			switch( processInfo.mStatus ) {
				case ProcessInfo.PROCESS_SUCCESS:
					icon_num = 3;
					statusMessage = mContext.getResources().getString(R.string.status_process_success);
					break;
				case ProcessInfo.PROCESS_EXECUTE:
					icon_num = 1;
					statusMessage = mContext.getResources().getString(R.string.status_process_execute);
					break;
				case ProcessInfo.PROCESS_FAIL:
					icon_num = 2;
					statusMessage = mContext.getResources().getString(R.string.status_process_fail);
					break;
				case ProcessInfo.PROCESS_WAIT:
					icon_num = 0;
					statusMessage = mContext.getResources().getString(R.string.status_process_wait);
					break;
			}

			// The row layout must carry views tagged image, progress, status and text; they are
			// found by tag, not by id.
			ImageView imageView = (ImageView)view.findViewWithTag("image");
			ProgressBar progressBar = (ProgressBar)view.findViewWithTag("progress");
			// An executing row shows the spinner instead of an icon, so entry 1 of the icon array
			// is never drawn here.
			if( ProcessInfo.PROCESS_EXECUTE.equals(processInfo.mStatus) ) {
				progressBar.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.INVISIBLE);
			}
			else {
				progressBar.setVisibility(View.INVISIBLE);
				imageView.setVisibility(View.VISIBLE);
				// Falls back to processing_wait when the array entry is not a resource.
				imageView.setImageResource(
						mProcessIconList.getResourceId(icon_num, R.drawable.processing_wait));
			}

			TextView textStatus = (TextView)view.findViewWithTag("status");
			textStatus.setText(statusMessage);

			TextView textText = (TextView)view.findViewWithTag("text");
			textText.setText(processInfo.mText);

			return view;
		}

		/**
		 * Keeps the given list itself, not a copy; TaskProcessView passes a fresh copy on each
		 * call, so its own edits change the row count only when a posted swap runs.
		 */
		public void setProcessInfo(List<ProcessInfo> in_processInfoList) {
			mProcessInfoList = in_processInfoList;
		}

		/**
		 * Returns the live list held by the adapter.
		 */
		public List<ProcessInfo> getProcessInfo() {
			return mProcessInfoList;
		}

	}
}
