/*
 * Sends one JSON-RPC "smb.edit" request that sets four on/off options of one share, picked by
 * share_id, on the NAS described by a NasInfo. The constructor fixes the options and a random
 * request id. execute() formats them into the request body, posts it to the NAS's ip_char through
 * the shared HttpPost instance, and reads the reply with the inner response class. The caller
 * reads the status from execute() and, after a rejected request, the server's error code from
 * getErrorCode().
 */
package jp.co.belviren.NasNavigator.HttpProtocol.NewUi;

import android.util.Log;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import jp.co.belviren.NasNavigator.NasInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class EditSmb {
	
	private static String TAG = "NewUi.EditSmb";
	private NasInfo mNasInfo;
	private int mShareId = 0;
	/**
	 * Random request id in 0..99999999. It is sent as "id" and checked against the reply's id, so
	 * a reply carrying any other id counts as a failure.
	 */
	private int mId = 0;
	private int mErrorCode = 0;
	/**
	 * Each boolean option fills a %d as 1 for true and 0 for false, and the session id fills the
	 * quoted %s.
	 */
	private static String mPostDataFormat = 
		 "{\"jsonrpc\":\"2.0\",\"method\":\"smb.edit\",\"params\":{\"share_id\":%d,\"enableService\":%d,\"useRecyclebin\":%d,\"isHidden\":%d,\"offlinefileType\":%d,\"sid\":\"%s\"},\"id\":\"%d\"}";
	private static String mMethod = "smb.edit";
	private boolean m_bEnableService = true;
	private boolean m_bUseRecyclebin = true;
	private boolean m_bIsHidden = false;
	private boolean m_bOfflinefileType = true;
	
	public EditSmb(NasInfo nas, int shareId, boolean bEnableService, boolean bUseRecyclebin, boolean bIsHidden, boolean bOfflinefileType) {
		mNasInfo = nas;
		mShareId = shareId;
		mId = new Random().nextInt(100000000);
		m_bEnableService = bEnableService;
		m_bUseRecyclebin = bUseRecyclebin;
		m_bIsHidden = bIsHidden;
		m_bOfflinefileType = bOfflinefileType;
	}
	
	public int execute() {
		Log.d(TAG, "NewUi.EditSmb.execute() execute.");

		int ret = 0;
		// Cleared on each call so a code left by an earlier failure is not read after a later
		// call.
		mErrorCode = 0;
		
		try {
			// Locale.US keeps every %d in ASCII digits whatever the device locale is.
			String postData = 
					String.format(Locale.US, mPostDataFormat,
							mShareId,
							(m_bEnableService == true) ? 1 : 0,
							(m_bUseRecyclebin == true) ? 1 : 0,
							(m_bIsHidden == true) ? 1 : 0,
							(m_bOfflinefileType == true) ? 1 : 0,
							HttpPost.getInstance().getSid(mNasInfo.mac_address),
							mId);

			JSONObject json = HttpPost.getInstance().Execute(mNasInfo.ip_char, postData, mMethod);
			EditSmbResponse response = new EditSmbResponse(json);
			// An error reply leaves response.id at 0, so it usually fails the id check as well.
			// Both cases give -1 and keep the server's error code.
			if (response.id != mId || response.success != true) {
				ret = -1;
				mErrorCode = response.errorCode;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG, "JSONException" + e.toString());
			ret = -2;
		} catch (SocketException e) {
			e.printStackTrace();
			Log.d(TAG, "SocketException" + e.toString());
			ret = -3;
		}
		
		return ret;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	private class EditSmbResponse {
		public List<String> errors;
		public boolean success;
		public int id;
		public int errorCode;
		
		public EditSmbResponse(JSONObject json) throws JSONException {
			errors = new ArrayList<String>();
			id = 0;
			errorCode = 0;
			
			// A reply with an "error" object is a failure, and its message and code are read. Any
			// other reply is a success, and its "id" is read.
			if (json.has("error") == true) {
				success = false;
				JSONObject error = json.getJSONObject("error");
				errors.add(error.getString("message"));
				
				Log.d(TAG, "success : " + success);
				Log.d(TAG, "message : " + error.getString("message"));
				errorCode = error.getInt("code");
				Log.d(TAG, "code : " + errorCode);
			}else {
				success = true;
				id = json.getInt("id");
				Log.d(TAG, "id : " + id);
			}
		}
	}
}
