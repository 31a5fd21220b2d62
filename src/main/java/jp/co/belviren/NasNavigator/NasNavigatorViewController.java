/*
 * Connects the main Activity's views to the NAS list: init finds the list view and four icons,
 * gives the list a NasNavigatorListViewAdapter and attaches click listeners. The context must be
 * an Activity, since init and the intent helpers cast it. A list tap records the index, reads that
 * NasInfo from the adapter and asks the onAsyncTaskListener to detect NASes and then to
 * authenticate; the reload icon asks for detection only. setNasInfoList and clearNasInfoList
 * change the adapter's list and redraw it, and the other icons open help, an info dialog or the
 * settings screen.
 */
package jp.co.belviren.NasNavigator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.belviren.NasNavigator.NASImage.NASImageManager;
import jp.co.belviren.NasNavigator.PreferenceUpdate.PreferenceUpdateController;

public class NasNavigatorViewController {
    private PreferenceUpdateController mPUController;
    private List<NasDriveInfo> mNasDriveInfoList;
	
    private NasNavigatorListViewAdapter mNasListViewAdapter;
    /**
     * Static, so creating another controller replaces the context every instance uses.
     */
    private static Context mContext;
   
    private ListView mNasListView;
    private ImageView mImageHelp;
    private ImageView mImageInfo;
    private ImageView mImageSetting;
    private ImageView mImageReload;
    /**
     * -1 until an item is tapped; afterwards the tapped position in the adapter's list.
     */
    private int mSelectedIndex = -1;
    private NASImageManager mNasImageManager;
    public onAsyncTaskListener mAsyncTaskListener;
    
    public static String TAG = "NASNavigatorA[ViewController]";
    
    public NasNavigatorViewController(Context context){
        mContext = context;
    }
    
    /**
     * isReload is true for the reload icon and false for a list tap.
     */
    public interface onAsyncTaskListener {
        public void nasListDetectOperation(boolean isReload);
        public void passwordAuthenticationOperation(NasInfo nasInfo, String user, String password,
                                                            boolean isSessionRequest, boolean isAutoLogin);
    }
    
    /**
     * Must run after the Activity's layout is set, or findViewById returns null and the listener
     * setup fails.
     */
    public void init(List<NasDriveInfo> nasDriveInfo, final PreferenceUpdateController puController,
                     final NASImageManager nasImageManager, onAsyncTaskListener listener) {
        mNasDriveInfoList = new ArrayList<NasDriveInfo>();
        
        mPUController = puController;
        mNasImageManager = nasImageManager;
        
        mNasListView = (ListView) ((Activity)mContext).findViewById(R.id.listview_nas_list);
        mNasListViewAdapter = new NasNavigatorListViewAdapter(mContext);
        mNasListViewAdapter.init(nasDriveInfo, mNasImageManager);
        mNasListView.setAdapter(mNasListViewAdapter);
        mNasListView.setOnItemClickListener(new clickListener());
        
        mImageHelp = (ImageView)((Activity)mContext).findViewById(R.id.image_help);
        // One listener class serves all four icons and tells them apart by view id.
        mImageHelp.setOnClickListener(new clickImageListener());
        
        mImageInfo = (ImageView)((Activity)mContext).findViewById(R.id.image_info);
        mImageInfo.setOnClickListener(new clickImageListener());
        
        mImageSetting = (ImageView)((Activity)mContext).findViewById(R.id.image_setting);
        mImageSetting.setOnClickListener(new clickImageListener());
        
        mImageReload = (ImageView)((Activity)mContext).findViewById(R.id.image_reload);
        mImageReload.setOnClickListener(new clickImageListener());
        
        mAsyncTaskListener = listener;
    }
    
    /**
     * Redraws right away; passing the list returned by getNasInfoList would leave it empty.
     */
    public void setNasInfoList(List<NasInfo> list) {
        mNasListViewAdapter.setNasInfo(list);
        mNasListViewAdapter.notifyDataSetChanged();
    }
    
    public void clearNasInfoList() {
        mNasListViewAdapter.clearNasInfo();
        mNasListViewAdapter.notifyDataSetChanged();
    }
    
    /**
     * No redraw here, so new icon keys apply on the next row bind.
     */
    public void setNasDriveInfoList(List<NasDriveInfo> nasDriveInfo) {
        mNasDriveInfoList = nasDriveInfo;
        mNasListViewAdapter.setNasDriveInfo(nasDriveInfo);
    }
    
    public List<NasInfo> getNasInfoList() {
        return mNasListViewAdapter.getNasInfo();
    }
    
    public int getSelectedIndex() {
        return mSelectedIndex;
    }
    
    public void setSelectedIndex(int index) {
        mSelectedIndex = index;
    }
    
    public void intentNasNavigatorPreferenceActivity(NasInfo nasInfo) {
        Log.d(TAG, "onNasCommanderFinish : " 
                   + mContext.getPackageName());
        Intent intent = new Intent(mContext.getApplicationContext(),
                                           NasNavigatorPreferenceActivity.class);
        // Request code 125 is what the Activity's onActivityResult sees when this screen returns.
        intent.putExtra("NAS_INFO",  nasInfo);
        ((Activity)mContext).startActivityForResult(intent, 125);
    }
    
    public void intentOnlineHelpActivity() {
        // The help address comes from a string resource and opens in whatever app handles
        // ACTION_VIEW for it.
        String url = mContext.getResources().getString(R.string.help_url);
        Log.d(TAG, "help url : " + url);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        mContext.startActivity(intent);
    }
    
    public void intentSettingPreferenveActivity() {
        MyApplication.setmPUController(mPUController);
        Intent intent = new Intent(mContext.getApplicationContext(),
                                           SettingPreferenceActivity.class);
        ((Activity)mContext).startActivity(intent);
    }
    
    private class clickImageListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Ids are tested in order help, info, setting, reload; an id matching none does
            // nothing.
            int viewId = view.getId();
            
            if (mImageHelp.getId() == viewId) {
                Log.d(TAG, "click help icon");
                intentOnlineHelpActivity();
            }
            else if (mImageInfo.getId() == viewId) {
                Log.d(TAG, "click info icon");
                AppInfoDialog.view(mContext);
            }
            else if (mImageSetting.getId() == viewId) {
                Log.d(TAG, "click setting icon");
                intentSettingPreferenveActivity();
            }
            else if (mImageReload.getId() == viewId) {
                Log.d(TAG, "click reload icon");
                mAsyncTaskListener.nasListDetectOperation(true);
            }
        }
    }
    
    /**
     * list click listener
     * 
     */
    private class clickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, 
                                int position, long id) {
            // Detection is requested with isReload false before the login request below.
            mAsyncTaskListener.nasListDetectOperation(false);
            
            mSelectedIndex = position;  
            NasInfo nasInfo = (NasInfo)
            mNasListViewAdapter.getNasInfo().get(mSelectedIndex);
            String userId = null;
            String password = null;
            userId = nasInfo.user;
            
            // an empty saved password falls back to the default one
            if (nasInfo.password.length() == 0) {
                password = "password";
            } else {
                password = nasInfo.password;
            }
            // Neither a session request nor an auto login: both flags are false.
            mAsyncTaskListener.passwordAuthenticationOperation(
                                                       nasInfo, userId, password, false, false);
        
            // block repeated taps for a second
            mNasListView.setEnabled(false);
            // The list stays disabled, ignoring taps, for 1000 ms, then this runnable enables it
            // on the UI thread.
            mNasListView.postDelayed(new Runnable() {
                public void run() {
                    mNasListView.setEnabled(true);
                    }
                }, 1000);
            }
    }
}
