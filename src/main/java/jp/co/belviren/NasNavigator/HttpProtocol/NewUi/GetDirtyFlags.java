/*
 * Posts a "get_dirty_flags" request with no session id through the shared HttpPost instance and
 * reports whether the reply has no "error" member. The reply's id is not compared, and no other
 * field of the reply is read.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.NewUi;

import android.util.Log;

import java.net.SocketException;
import java.util.Locale;
import java.util.Random;

import jp.co.belviren.NasNavigator.NasInfo;

import org.json.JSONObject;

public class GetDirtyFlags {
	private static String TAG = "NewUi.GetDirtyFlags";
	
	private NasInfo mNasInfo;
	private int mId = 0;
	private static String mPostDataFormat =
			"{\"jsonrpc\":\"2.0\",\"method\":\"get_dirty_flags\",\"id\":\"%d\"}";
	private static String mMethod = "get_dirty_flags";
	
	public GetDirtyFlags(NasInfo nas) {
		mNasInfo = nas;
		mId = new Random().nextInt(100000000);
	}
	
	public boolean execute() {
		Log.d(TAG, "NewUi.GetDirtyFlags.execute() execute.");
		
		// Stays false unless a reply arrives without an "error" member.
		boolean isOk = false;
		
		try {
			String postData =
					String.format(Locale.US, mPostDataFormat,
							mId);
			
			JSONObject json = HttpPost.getInstance().Execute(mNasInfo.ip_char, postData, mMethod);
			Log.d(TAG, "GetDirtyFlags() ret=" + json.toString());
			if (!json.has("error")) {
				isOk = true;
			}
		} catch (SocketException e) {
			e.printStackTrace();
			Log.d(TAG, "SocketException" + e.toString());
		}
		
		return isOk;
	}
}
