/*
 * Turns on web access for the webaxs share, then sets web access on the share folder, using two
 * setWebaxsFolderSettings posts to the NAS at mNasInfo.ip_char. execute sends the webaxs request
 * first and sends the share request only when the first succeeds. The share permission is off when
 * mIsUpnp is true and anony otherwise. Each JSON reply is parsed by the inner response class, and
 * the first error of a failed step is kept in mErrorMessageId for getErrorMessageId to read after
 * execute.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.OldUi;

import android.util.Log;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import jp.co.belviren.NasNavigator.NasInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * webaxsフォルダとshareフォルダのWeb Access設定を変更する
 */
public class SetWebaxsFolderSettings {
	private static String TAG = "OldUi.SetWebaxsFolderSettings"; //$NON-NLS-1$
	private NasInfo mNasInfo;
	/**
	 * Set at construction; it picks which share request execute sends in its second step.
	 */
	private boolean mIsUpnp;
	/**
	 * Null until execute first runs, then empty unless a step fails with a non-empty errors array.
	 */
	private String mErrorMessageId;
	private static String mBufaction = "setWebaxsFolderSettings"; //$NON-NLS-1$
	/**
	 * The three fixed request bodies differ only in shareName and webaxs_perm.
	 */
	private static String mPostData_shareEnable = "bufaction=setWebaxsFolderSettings&shareName=share&shareDesc=&webaxs_perm=anony"; //$NON-NLS-1$
	private static String mPostData_shareDisable = "bufaction=setWebaxsFolderSettings&shareName=share&shareDesc=&webaxs_perm=off"; //$NON-NLS-1$
	private static String mPostData_webaxs = "bufaction=setWebaxsFolderSettings&shareName=webaxs&shareDesc=&webaxs_perm=all"; //$NON-NLS-1$



	public SetWebaxsFolderSettings(NasInfo nasInfo, boolean isUpnp){
		mNasInfo = nasInfo;
		mIsUpnp = isUpnp;
	}

	public String getErrorMessageId(){
		return mErrorMessageId;
	}

	/**
	 * Returns true only when both posts succeed. A failed first step skips the second. A
	 * JSONException or SocketException returns false and leaves the error id empty, because the id
	 * is set only after the last post on each path.
	 */
	public boolean execute(){
		Log.d(TAG,"OldUi.SetWebaxsFolderSettings.execute() execute."); //$NON-NLS-1$
		boolean result = false;
		mErrorMessageId = ""; //$NON-NLS-1$
		try {

			JSONObject jsonResult;
			//webaxsフォルダのWeb Accessを有効にする
			jsonResult = HttpPost.getInstance().Execute(mNasInfo.ip_char, mPostData_webaxs, mBufaction);
			setWebaxsFolderSettingsResponse webaxsFolderSettingsResponse = new setWebaxsFolderSettingsResponse(jsonResult);

			if ( webaxsFolderSettingsResponse.getSuccess() ) {
				//shareフォルダのWeb Accessを有効 or 無効にする
				Log.d(TAG,"webaxs set success");
				if (mIsUpnp) {
					jsonResult = HttpPost.getInstance().Execute(mNasInfo.ip_char, mPostData_shareDisable, mBufaction);
				} else {
					jsonResult = HttpPost.getInstance().Execute(mNasInfo.ip_char, mPostData_shareEnable, mBufaction);
				}
				// The response object is replaced, so the success check below reads only the share
				// step's reply.
				webaxsFolderSettingsResponse = new setWebaxsFolderSettingsResponse(jsonResult);
				if ( webaxsFolderSettingsResponse.getSuccess() ) {
					Log.d(TAG,"share set success");
					result = true;
				} else {
					// Takes the first error when there is one; a failure response with an empty
					// errors array leaves the error id empty.
					mErrorMessageId = webaxsFolderSettingsResponse.getErrors().isEmpty() ? "" : webaxsFolderSettingsResponse.getErrors().get(0); //$NON-NLS-1$
					Log.d(TAG,"share set fail");
				}
			} else {
				mErrorMessageId = webaxsFolderSettingsResponse.getErrors().isEmpty() ? "" : webaxsFolderSettingsResponse.getErrors().get(0); //$NON-NLS-1$
				Log.d(TAG,"webaxs set fail");
			}
		} catch (JSONException e) {
			Log.d(TAG,"response error");
			mErrorMessageId = ""; //$NON-NLS-1$
		} catch (SocketException e) {
			Log.d(TAG,e.toString());
		}
		return result;
	}


	/**
	 * Parses one reply. getBoolean and getJSONArray throw JSONException when success, errors or
	 * data is missing or has the wrong type, and execute catches that exception.
	 */
	private class setWebaxsFolderSettingsResponse
	{
		private boolean success;
		private List<String> errors;
		private List<String> data;

		public setWebaxsFolderSettingsResponse(JSONObject jsonResult) throws JSONException
		{
			// Lists are created before parsing, so a reply with empty arrays still gives empty
			// lists rather than null.
			this.errors = new ArrayList<String>();
			this.data = new ArrayList<String>();

			// 要素解析
			this.success = jsonResult.getBoolean("success");               // success
			Log.d(TAG, "success : " + this.success);

			JSONArray jsonErrors = jsonResult.getJSONArray("errors");       // errors
			for( int index=0; index < jsonErrors.length(); index++ ){
				this.errors.add(jsonErrors.getString(index));
				Log.d(TAG, "errors : " + this.errors.get(index));
			}

			JSONArray jsonData = jsonResult.getJSONArray("data");           // data
			for( int index=0; index < jsonData.length(); index++ ){
				this.data.add(jsonData.getString(index));
				Log.d(TAG, "data : " + this.data.get(index));
			}
		}

		// メンバ変数のゲッター
		public boolean getSuccess() {
			return this.success;
		}
		public List<String> getErrors() {
			return this.errors;
		}
		public List<String> getData() {
			return this.data;
		}
	}
}
