/*
 * Creates a local user on the NAS via User.create and returns the new uid. It returns -1 for an
 * error reply or id mismatch, -2 for an unparsable reply and -3 for a socket failure. execute can
 * add group membership fields to the params, then formats the request with the session id from the
 * shared HttpPost, posts it, and parses uid and id from the reply. The server's error code from an
 * error reply is kept for getErrorCode.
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

public class CreateUser {
    private static String TAG = "NewUi.CreateUser";

    private static String mMethod = "User.create";
    private NasInfo mNasInfo = null;
    private String mName = null;
    private String mPassword = null;
    private int mGroupId = 0;
    /**
     * The last %s inside params takes the group fragment, which starts with a comma so it follows
     * the sid field directly; when that fragment is empty the object closes right after sid.
     */
    private static String mPostDataFormat =
                    "{\"jsonrpc\":\"2.0\"," +
                    "\"method\":\"" + mMethod + "\"," +
                    "\"params\":{" +
                    	"\"name\":%s," +
                    	"\"password\":%s," +
                    	"\"sid\":\"%s\"" +
                    	"%s}," +
                    "\"id\":\"%d\"}";
    private int mId = 0;
    private int mErrorCode = 0;
    
    public CreateUser(NasInfo nasinfo, String name, String password, int gid) {
        mNasInfo = nasinfo;
        mName = name;
        mPassword = password;
        // A gid of 0 or below means the user is created without group fields.
        mGroupId = gid;
        mId = new Random().nextInt(100000000);
    }

    public int execute() {
        Log.d(TAG, "NewUi.CreateUser.execute() execute.");
        // Cleared on each call so that only an error reply from this call sets it.
        mErrorCode = 0;

        try {
        	String group_param = "";
        	if(mGroupId > 0)
        	{
        		// For gid 5 this yields , "sub_group_ids":[5], "group_id":5, so the same id fills
        		// both fields.
        		group_param = String.format(Locale.US, ", \"sub_group_ids\":[%d], \"group_id\":%d", mGroupId, mGroupId);
        	
        	}
            // Name and password go through JSONObject.quote, which adds quotes and escapes, so the
            // template leaves their slots unquoted.
            String data = String.format(Locale.US, mPostDataFormat, JSONObject.quote(mName), JSONObject.quote(mPassword), HttpPost.getInstance().getSid(
                            mNasInfo.mac_address), group_param, mId);
            JSONObject jsonObj = HttpPost.getInstance().Execute(mNasInfo.ip_char, data, mMethod);

            CreateUserResponse response = new CreateUserResponse(jsonObj);
            // An error reply leaves id at 0 and success false, so it goes to -1 with its code
            // stored.
            if (response.id == mId && response.success) {
                return response.uid;
            } else {
                mErrorCode = response.errorCode;
                return -1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "JSONException" + e.toString());
            return -2;
        } catch (SocketException e) {
            e.printStackTrace();
            Log.d(TAG, "SocketException" + e.toString());
            return -3;
        }
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    private class CreateUserResponse {
        public boolean success = false;
        public List<String> errors = new ArrayList<String>();
        /**
         * Remains -1 for an error reply.
         */
        public int uid = -1;
        public int id = 0;
        public int errorCode = 0;

        public CreateUserResponse(JSONObject response) throws JSONException {
            if (response.has("error")) {
                this.success = false;
                JSONObject error = response.getJSONObject("error");
                this.errors.add(error.getString("message"));
                Log.d(TAG, "success : " + this.success);
                Log.d(TAG, "message : " + error.getString("message"));
                errorCode = error.getInt("code");
                Log.d(TAG, "code : " + errorCode);
            } else {
                this.success = true;
                // A success reply without result.uid throws JSONException, which execute maps to
                // -2.
                this.uid = response.getJSONObject("result").getInt("uid");
                this.id = response.getInt("id");
                Log.d(TAG, "id : " + this.id);
            }
        }
    }

}
