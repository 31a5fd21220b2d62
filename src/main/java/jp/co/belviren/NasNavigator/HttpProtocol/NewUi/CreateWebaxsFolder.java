/*
 * Makes sure a share named "webaxs" exists on the NAS and sets it up for SMB, AFP and web access.
 * execute first loads the share list and the device list, and returns false if either call returns
 * null or no devices come back. It sorts the devices so that creation tries them in a fixed order.
 * createFolder then reuses an existing share id found by name, or creates the share on the first
 * device that accepts it, and applies EditSmb, EditAfp and EditWebaxs to that id in turn. execute
 * must run first, because createFolder reads the folderList and devideList fields that it fills.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.NewUi;

import android.util.Log;
import android.util.Pair;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.belviren.NasNavigator.NasInfo;

public class CreateWebaxsFolder {
    private final static String TAG = "NewUiCreateWebaxsFolder";
    private final static String FOLDER_NAME_WEBAXS = "webaxs";
    private NasInfo mNasInfo;
    /**
     * Pairs of share name and share id from GetShareList, filled by execute.
     */
    private List<Pair<String, Integer>> folderList;
    /**
     * Device pairs sorted by their first element; the second element is passed to CreateShare as
     * the device id.
     */
    private List<Pair<String, String>> devideList;
    /**
     * Affects the web access type only when adduser_share is false.
     */
    private boolean mIsUpnp = false;

    public CreateWebaxsFolder(NasInfo nasinfo, boolean isupnp) {
        mNasInfo = nasinfo;
        mIsUpnp = isupnp;
    }

    public boolean execute() {
        Log.d(TAG, "NewUi.CreareShareFolder.execute() execute.");

        // 共有フォルダ一覧の取得
        GetShareList getsharelist = new GetShareList(mNasInfo);
        GetShareList.GetShareListResponse response = getsharelist.execute();
        if (response == null) {
            Log.d(TAG, "onFailGetShareList");
            return false;
        }
        else
        {
        	folderList = response.shareList;
        }

        // デバイス番号取得
        GetDeviceList getdevicelist = new GetDeviceList(mNasInfo);
        GetDeviceList.GetDeviceListResponse devices = getdevicelist.getList();
        if (devices == null) {
            Log.d(TAG, "onFailGetDeviceList");
            return false;
        }
        else if(devices.deviceList.size() == 0)
        {
            Log.d(TAG, "onFailGetDeviceList not found device");
            return false;
        }
        else
        {
        	// sort devices by the first element of each pair
        	Collections.sort(devices.deviceList, new Comparator<Pair<String, String>>() { 
        		public int compare(Pair<String,String> s, Pair<String,String> t)  { return s.first.compareTo(t.first); }
        	});
        	devideList = devices.deviceList;
        }

        // The share is created with restriction off, and adduser_share true selects ENABLE_ALLUSER
        // for web access.
        boolean bCreated = createFolder(FOLDER_NAME_WEBAXS, true, false);

        // The result of createFolder is passed on to the caller.
        return bCreated;
    }
    
    /**
     * Returns whether the final EditWebaxs call succeeded; the creation, SMB and AFP outcomes only
     * reach the log.
     */
    private boolean createFolder(String folder_name, boolean adduser_share, boolean bRestriction)
    {
        Log.d(TAG, "NewUi.CreareShareFolder.createFolder() execute.");

        // フォルダー名から作成済かチェック
        int id = -1;
        // An exact, case-sensitive name match, where the first match wins.
        for (Pair<String, Integer> pair : folderList) {
            if (pair.first.equals(folder_name)) {
                id = pair.second;
                break;
            }
        }

        boolean bSuccess = false;
        if (id == -1) {
	        // フォルダー作成
			for (int i = 0;i < devideList.size();i++) {
				// Uses the no-user constructor, so the share gets no access_restrictions entry.
				CreateShare createshare = new CreateShare(mNasInfo, folder_name, devideList.get(i).second, bRestriction);
				id = createshare.execute();
				if (id != -1) {
					Log.d(TAG, "success create folder["+folder_name+"] : " + id);
					bSuccess = true;
					break;
				}
				else
				{
					Log.d(TAG, "fail create folder ["+folder_name+"] : " + id);
				}
			}
        }
        
        {
        	boolean editsmb_guest = true;
        	boolean editsmb_windows = false;
        	boolean editsmb_timemachine = true;
        	boolean adduser = true;
            // Guest and Time Machine are on, the Windows option is off and user addition is on; a
            // non-zero result is only logged.
            EditSmb mEditSmb = new EditSmb(mNasInfo, id, adduser, editsmb_guest, editsmb_windows, editsmb_timemachine);
            int result = mEditSmb.execute();
            if(result != 0){
            	Log.d(TAG, "fail smb edit folder["+folder_name+"] : " + id);
            }else{
            	Log.d(TAG, "success smb edit folder["+folder_name+"] : " + id);
            }
        }
        
        {
        	boolean editafp_bevaluable_guest = true;
            EditAfp mEditAfp = new EditAfp(mNasInfo, id, editafp_bevaluable_guest);
            int result = mEditAfp.execute();
            if(result != 0){
            	Log.d(TAG, "fail afp edit folder["+folder_name+"] : " + id);
            }else{
            	Log.d(TAG, "success afp edit folder["+folder_name+"] : " + id);
            }
        }

        {
        	// webaxs設定
            EditWebaxs mEditWebaxs;
        	// With adduser_share true the type is ENABLE_ALLUSER; otherwise it is DISABLE when
        	// UPnP is set and ENABLE_ALL when it is not.
        	EditWebaxs.WebAxsType type = EditWebaxs.WebAxsType.ENABLE_ALL;
        	if(adduser_share)
        	{
        		type = EditWebaxs.WebAxsType.ENABLE_ALLUSER;
        	}
        	else if(mIsUpnp)
        	{
        		type = EditWebaxs.WebAxsType.DISABLE;
        	}
            mEditWebaxs = new EditWebaxs(mNasInfo, id, type);
            int result = mEditWebaxs.execute();
            if(result != 0){
            	Log.d(TAG, "fail webaxs edit folder["+folder_name+"] : " + id);
            	// This overwrites the flag set in the creation step, so the return value reflects
            	// the web access setup alone.
            	bSuccess = false;
            }else{
            	Log.d(TAG, "success webaxs edit folder["+folder_name+"] : " + id);
            	bSuccess = true;
            }
        }

        return bSuccess;
    }


}
