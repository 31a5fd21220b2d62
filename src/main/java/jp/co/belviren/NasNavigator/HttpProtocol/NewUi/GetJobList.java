/*
 * Reports the progress of the NAS's "apply_settings" jobs from a "job.list_jobs" request that
 * carries the session id. getApplyProgress() posts through the shared HttpPost instance with a
 * fresh random id. It returns the lowest percent among those jobs, and returns 100 whenever it
 * cannot read one.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.NewUi;

import android.util.Log;

import java.util.Locale;
import java.util.Random;

import jp.co.belviren.NasNavigator.NasInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetJobList {
	private static String TAG = "NewUi.GetJobList";
	
	private NasInfo mNasInfo;
	/**
	 * Set anew on each getApplyProgress() call, not in the constructor.
	 */
	private int mId = 0;
	private static String mPostDataFormat = 
			"{\"jsonrpc\":\"2.0\",\"method\":\"job.list_jobs\",\"params\":{\"sid\":\"%s\"},\"id\":\"%d\"}";
	private static String mMethod = "get_dirty_flags";
	
	public GetJobList(NasInfo nas) {
		mNasInfo = nas;
	}
	
	/**
	 * Returns 100 when no "apply_settings" job is listed, when the reply's id differs, or on any
	 * exception. For example, two such jobs at 40 and 75 give 40.
	 */
	public int getApplyProgress() {
		Log.d(TAG, "NewUi.GetJobList.getApplyProgress() execute.");
		mId = new Random().nextInt(100000000);
		try {
			String postData =
					String.format(Locale.US, mPostDataFormat, 
							HttpPost.getInstance().getSid(mNasInfo.mac_address),
							mId);
			
			JSONObject json = HttpPost.getInstance().Execute(mNasInfo.ip_char, postData, mMethod);
			
			GetJobListResponse response = new GetJobListResponse(json);
			if (response.getId() == mId) {
				Log.d(TAG, "getApplyProgress res : " + response.apply_percent);
				return response.apply_percent;
			}
			Log.d(TAG, "");
		} catch (Exception e) {
			Log.d(TAG, "get job list fail");
		}
		return 100;
	}
	
	private class GetJobListResponse {
		private int id = 0;
		
		// Lowest progress among the "apply_settings" jobs
		public int apply_percent = 0;
		public GetJobListResponse(JSONObject json) throws JSONException {
			// An error reply leaves id at 0 and apply_percent at 0. The caller's id check then
			// fails unless the random id was 0, so 100 is returned.
			if (json.has("error") == true) {
				Log.d(TAG, "GetApiVersionResponse error");
			}else {
				// Starts at 100 so a list with no "apply_settings" job reports 100.
				apply_percent = 100;
				JSONObject result = json.getJSONObject("result");
				JSONArray jobs_array = result.getJSONArray("jobs");
				for (int i=0; i<jobs_array.length(); i++) {
					JSONObject job = jobs_array.getJSONObject(i);
					if (job.getString("jobname").equals("apply_settings")) {
						int percent = job.getInt("percent");
						if (percent < apply_percent) {
							apply_percent = percent;
						}
					}
				}
				// The id is read after the job loop, so a job missing "jobname" or "percent"
				// throws first and the caller returns 100.
				id = json.getInt("id");
			}
		}
		
		public int getId() {
			return id;
		}
	}
}
