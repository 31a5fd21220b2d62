/*
 * Sends one setWebaxsSettings post that turns the web access service on, with ssl, server and upnp
 * off, and fills in the ddns and port values given at construction. execute formats the request,
 * posts it to mNasInfo.ip_char, parses the reply into setWebaxsSettingsResponse and maps the
 * outcome to an int code. It keeps the first NAS error string for getErrorMessageId.
 * getWebaxsSettingsResponse handles the read form of the reply, in which each data element is an
 * object, and turns each element into one Hashtable.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.OldUi;

import android.util.Log;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import jp.co.belviren.NasNavigator.NasInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupLocalWebaxs {
	private static String TAG = "OldUi.SetupLocalWebaxs"; //$NON-NLS-1$
	private NasInfo mNasInfo;
	private String mErrorMessageId;
	private String mBuffaloname;
	private String mDns;
	private String mPort;
	private static String mSetBufaction = "setWebaxsSettings"; //$NON-NLS-1$
	/**
	 * Placeholders are filled in order: the first %s is ddns and the second is port.
	 */
	private static String mSetPostDataFormat = 
			"bufaction=setWebaxsSettings&service=on&ssl=off&server=off&ddns=%s&inner_port=9000&session_exclusive=off&session_expire_min=30&detail_settings=on&upnp=off&port=%s"; //$NON-NLS-1$

	/**
	 * Reads the set reply; a missing or mistyped success, errors or data entry throws
	 * JSONException back to execute.
	 */
	private class setWebaxsSettingsResponse
	{
		private boolean success;
		private List<String> errors;
		private List<String> data;

		// コンストラクタ(jsonオブジェクトから生成)
		public setWebaxsSettingsResponse(JSONObject jsonResult) throws JSONException
		{
			// 初期化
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

	private class getWebaxsSettingsResponse
	{
		private boolean success;
		private List<String> errors;
		private List<Hashtable<String, String>> data;

		/**
		 * Keys copied from each data object. getString throws JSONException when any of these six
		 * is absent, so one partial object fails the whole parse.
		 */
		private String[] str = {
		 "service",
		 "server",
		 "name",
		 "ddns",
		 "port",
		 "inner_port",
		};

		// コンストラクタ(jsonオブジェクトから生成)
		public getWebaxsSettingsResponse(JSONObject jsonResult) throws JSONException
		{
			// 初期化
			this.errors = new ArrayList<String>();
			this.data = new ArrayList<Hashtable<String, String>>();

			// 要素解析
			this.success = jsonResult.getBoolean("success");                // success : BOOL
			Log.d(TAG, "success : " + this.success);

			JSONArray jsonErrors = jsonResult.getJSONArray("errors");       // errors
			for( int index=0; index < jsonErrors.length(); index++ ){
				this.errors.add(jsonErrors.getString(index));
				Log.d(TAG, "errors : " + this.errors.get(index));
			}

			JSONArray jsonData = jsonResult.getJSONArray("data");           // data
			for( int index=0; index < jsonData.length(); index++ ){
				Hashtable<String, String> table = new Hashtable<String, String>();
				for( int i=0; i < str.length; i++ ){
					// Each table keeps the JSON key names; an element whose port is "8080" yields
					// a table where get("port") returns "8080".
					table.put(str[i], jsonData.getJSONObject(index).getString(str[i]));
					Log.d(TAG, str[i] + " : " + table.get(str[i]));
				}
				this.data.add(table);
			}
		}

		// メンバ変数のゲッター
		public boolean getSuccess() {
			return this.success;
		}
		public List<String> getErrors() {
			return this.errors;
		}
		public List<Hashtable<String, String>> getData() {
			return this.data;
		}
	}

	/**
	 * Parameters arrive as port then dns. execute passes them to the format as mDns then mPort to
	 * match its ddns-then-port order.
	 */
	public SetupLocalWebaxs(NasInfo nasInfo, String buffaloname, String port, String dns){
		mNasInfo = nasInfo;
		mBuffaloname = buffaloname;
		mDns = dns;
		mPort = port;
	}

	public String getErrorMessageId(){
		return mErrorMessageId;
	}

	/**
	 * Returns 0 on success, -1 when the NAS replies with success false, -2 on a JSON parse failure
	 * and -3 on a SocketException. The error id is set only in the -1 case and stays empty
	 * otherwise.
	 */
	public int execute(){
		Log.d(TAG, "OldUi.SetupLocalWebaxs.execute() execute."); //$NON-NLS-1$
		int result;
		mErrorMessageId = ""; //$NON-NLS-1$
		try {
			// With dns "off" and port "8080" the body ends in
			// "ddns=off&inner_port=9000&...&upnp=off&port=8080".
			String postData = String.format(Locale.US, mSetPostDataFormat, mDns, mPort); //$NON-NLS-1$
			JSONObject jsonResult = HttpPost.getInstance().Execute(mNasInfo.ip_char, postData, mSetBufaction);
			setWebaxsSettingsResponse localWebacsSetupResponse = new setWebaxsSettingsResponse(jsonResult);
			if ( localWebacsSetupResponse.getSuccess() ) {
				result=0;
				Log.d(TAG,"success");
			} else {
				result=-1;
				// Guards get(0): a failure reply with an empty errors array leaves the id empty.
				if(localWebacsSetupResponse.getErrors().size() > 0) {
					mErrorMessageId = localWebacsSetupResponse.getErrors().get(0);
				}
				Log.d(TAG,"setting fail");
			}
		} catch (JSONException e) {
			result = -2;
			e.printStackTrace();
			Log.d(TAG,"response error");
			mErrorMessageId = ""; //$NON-NLS-1$
		} catch (SocketException e) {
			result = -3;
			e.printStackTrace();
			Log.d(TAG,e.toString());
		}
		return result;
	}
}
