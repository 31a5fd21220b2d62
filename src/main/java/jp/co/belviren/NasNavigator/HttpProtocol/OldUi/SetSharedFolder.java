/*
 * Creates two shared folders, webaxs and then share, on the first volume of a NAS, through the
 * shared HttpPost instance. execute first calls getShareAllVolumeList, sorts the names and takes
 * the lowest, then posts an addShare request for each folder. The second request is sent only if
 * the first succeeded or reported that the folder already exists. execute returns true only when
 * both folders end up created or already present, and getErrorMessageId gives the first server
 * error string from the step that failed.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.OldUi;

import android.util.Log;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jp.co.belviren.NasNavigator.NasInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetSharedFolder {
	private static String TAG = "OldUi.SetSharedFolder";
	private NasInfo mNasInfo;
	private static String mAddShareBufaction = "addShare";
	private static String mAddSharePostData = "bufaction=addShare&shareName=webaxs&shareDesc=&volume=%s&win=1&apple=1&recycle=1&attributes=rw&offlineFiles=disable";
	private static String mAddSharePostData_shareFolder = "bufaction=addShare&shareName=share&shareDesc=&volume=%s&win=1&apple=1&recycle=1&attributes=rw&offlineFiles=disable";
	/**
	 * Appended after String.format rather than placed in the format string, because its
	 * percent-encoded brackets, such as %5B, would otherwise be read as format specifiers and the
	 * call would throw.
	 */
	private static String mAddSherePostDataAdd = "&axsConfig_local_users=%5B%5D&axsConfig_local_groups=%5B%5D&axsConfig_domain_users=%5B%5D&axsConfig_domain_groups=%5B%5D&axsConfig_ext_users=%5B%5D";
	/**
	 * Null until execute or getShareAllVolumeList runs; each of them resets it to empty before its
	 * request.
	 */
	private String mErrorMessageId;
	private static String mGetBufaction = "getShareAllVolumeList";
	private static String mGetVolumePostDataFormat = "bufaction=getShareAllVolumeList";

	/**
	 * An addShare failure whose first error equals this value is treated like success, so running
	 * execute again on a NAS that already has both folders still returns true.
	 */
	private static String alreadyFolderMessage = "sh_err6";
	
	public SetSharedFolder(NasInfo nasInfo) {
		mNasInfo = nasInfo;

	}
	
	public String getErrorMessageId() {
		return mErrorMessageId;
	}
	
	/**
	 * @return true : success, false : otherwise
	 */
	public boolean execute() {
		
		Log.d(TAG, "OldUi.SetSharedFolder.execute() execute."); 
		boolean isSetSuccess = false;

		List<String> volNames = getShareAllVolumeList();
		// getShareAllVolumeList also returns an empty list on a failed or malformed reply, so this
		// check covers those cases too; the error id then keeps what that call set.
		if(volNames.size() == 0) {
			Log.d(TAG, "volNames.size() == 0");
			return false;
		}
		Collections.sort(volNames);	// 先頭のパーティションを選択してあげる
		
		// Example: volumes array2 and array1 sort to array1 first, and that volume is used for
		// both folders.
		String volume = volNames.get(0);
		
		String mParam = String.format(Locale.US, mAddSharePostData, volume);
		mParam += mAddSherePostDataAdd;

		mErrorMessageId = "";
		try {
			JSONObject data = HttpPost.getInstance().Execute(mNasInfo.ip_char, mParam, mAddShareBufaction);
			
			addShareResponse response = new addShareResponse(data);
			// Fails only when success is false and the error list is empty or starts with
			// something other than sh_err6. On that path mErrorMessageId takes the first error, if
			// any.
			if ((!response.getSuccess() && ((response.getErrors().size() <= 0) || !response.getErrors().get(0).equals(alreadyFolderMessage)))) {
				if(response.getErrors().size() > 0)
					mErrorMessageId = response.getErrors().get(0);
				Log.d(TAG, "setting fail");
			} else {
				Log.d(TAG, "success or already webaxs folder");
				String mParam2 = String.format(Locale.US, mAddSharePostData_shareFolder, volume);
				mParam2 += mAddSherePostDataAdd;
				// The share folder is requested with the same volume and extra fields, and its
				// reply is judged by the same rule.
				data = HttpPost.getInstance().Execute(mNasInfo.ip_char, mParam2, mAddShareBufaction);

				addShareResponse responsefileshare = new addShareResponse(data);
				if ((!responsefileshare.getSuccess() && ((responsefileshare.getErrors().size() <= 0) || !responsefileshare.getErrors().get(0).equals(alreadyFolderMessage)))) {
					if(responsefileshare.getErrors().size() > 0)
						mErrorMessageId = responsefileshare.getErrors().get(0);
					Log.d(TAG, "setting fail");
				} else {
					Log.d(TAG, "success or already share folder");
					isSetSuccess = true;
				}
			}
		} catch (JSONException e) {
			// A malformed reply from either addShare call yields false with an empty error id.
			Log.d(TAG, "response error");
			mErrorMessageId = "";
		} catch (SocketException e) {
			Log.d(TAG, e.toString());
		}
		return isSetSuccess;
	}
	
	public List<String> getShareAllVolumeList() {
		
		Log.d(TAG, "OldUi.SetSharedFolder.getShareAllVolumeList() execute."); 
		List<String> volNames = new ArrayList<String>();
		mErrorMessageId = "";

		try {
			JSONObject result = HttpPost.getInstance().Execute(mNasInfo.ip_char, mGetVolumePostDataFormat, mGetBufaction);
			
			getShareAllVolumeListResponse response = new getShareAllVolumeListResponse(result);
			
			if(response.getSuccess()) {
				Log.d(TAG, "success");
				volNames = response.getVolNames();
			} else {
				if(response.getErrors().size() > 0)
					mErrorMessageId = response.getErrors().get(0);
				Log.d(TAG, "setting fail");
			}
		} catch (JSONException e) {
			Log.d(TAG, "response error");
			mErrorMessageId = "";
		} catch (SocketException e) {
			Log.d(TAG, e.toString());
		}
		return volNames;
	}

	private class addShareResponse {
		private boolean success;
		private List<String> errors;
		private List<String> data;
		public addShareResponse(JSONObject result) throws JSONException {
			errors = new ArrayList<String>();
			data = new ArrayList<String>();
			
			success = result.getBoolean("success");
			Log.d(TAG, "success : " + success);
			
			JSONArray jArray = result.getJSONArray("errors");
			for(int i = 0; i < jArray.length(); i++) {
				errors.add(jArray.getString(i));
				Log.d(TAG, "errors : " + errors.get(i));
			}
			
			jArray = result.getJSONArray("data");
			for(int i = 0; i < jArray.length(); i++) {
				data.add(jArray.getString(i));
				Log.d(TAG, "data : " + data.get(i));
			}
		}
		
		public boolean getSuccess() {
			return success;
		}
		
		public List<String> getErrors() {
			return errors;
		}
		
		public List<String> getData() {
			return data;
		}
	}
	
	/**
	 * Each data element must be an object with a volName string, otherwise the constructor throws
	 * JSONException and getShareAllVolumeList returns an empty list.
	 */
	private class getShareAllVolumeListResponse {
		private boolean success;
		private List<String> errors;
		private List<String> volNames;
		public getShareAllVolumeListResponse(JSONObject result) throws JSONException {
			errors = new ArrayList<String>();
			volNames = new ArrayList<String>();
			
			success = result.getBoolean("success");
			Log.d(TAG, "success : " + success);
			
			JSONArray jArray = result.getJSONArray("errors");
			for(int i = 0; i < jArray.length(); i++) {
				errors.add(jArray.getString(i));
				Log.d(TAG, "errors : " + errors.get(i));
			}
			
			jArray = result.getJSONArray("data");
			for(int i = 0; i < jArray.length(); i++) {
				volNames.add(jArray.getJSONObject(i).getString("volName"));
				Log.d(TAG, "data : " + volNames.get(i));
			}
		}
		
		public boolean getSuccess() {
			return success;
		}
		
		public List<String> getErrors() {
			return errors;
		}
		
		public List<String> getVolNames() {
			return volNames;
		}
	}
}
