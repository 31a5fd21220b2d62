/*
 * Creates two shared folders, webaxs and share, on the same NAS volume through the shared
 * HttpPostClient. It first asks for all volume names, sorts them and picks the first in string
 * order. If that request fails or lists no volume, it returns false without adding anything. It
 * then sends one addShare per folder, treating either success or the error code sh_err6 as done;
 * the logs read that code as the folder already existing, so a rerun still returns true.
 * errorMessage ends with the first server error of the failing step, or stays empty.
 */
package app.http2;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.dialog.NasSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SharedFolderTask {
    public final NasSettings server;
    /**
     * Not set by the constructor, so it is null until execute() first runs.
     */
    public String errorMessage;

    public SharedFolderTask(NasSettings set) {
        this.server = set;
    }

    public final boolean execute() {
        Log.d("OldUi.SetSharedFolder","OldUi.SetSharedFolder.execute() execute.");

        Log.d("OldUi.SetSharedFolder","OldUi.SetSharedFolder.getShareAllVolumeList() execute.");

        List<String> errors;
        List<String> data;

        // Filled before success is checked; the failure and exception paths clear it so that the
        // size check below rejects them.
        List<String> volNames = new ArrayList();

        this.errorMessage = "";
        try{
            JSONObject respons = HttpPostClient.instance.post(this.server.ipAddress, "bufaction=getShareAllVolumeList", "getShareAllVolumeList");

            errors = new ArrayList();
            data = new ArrayList();

            boolean success =  respons.getBoolean("success");
            Log.d("OldUi.SetSharedFolder", "success : " + success);

            JSONArray errorsJson = respons.getJSONArray("errors");
            for(int i=0; i<errorsJson.length(); i++){
                errors.add(errorsJson.getString(i));

                Log.d("OldUi.SetSharedFolder", "errors : " + errors.get(i));
            }
            JSONArray dataJson = respons.getJSONArray("data");
            for(int i=0; i<dataJson.length(); i++){
                // Each data entry must be an object with a volName string; otherwise JSONException
                // clears the list.
                volNames.add(dataJson.getJSONObject(i).getString("volName"));

                Log.d("OldUi.SetSharedFolder", "data : " + volNames.get(i));
            }

            if(success){
                Log.d("OldUi.SetSharedFolder", "success");
            }else{

                if(errors.size() > 0){
                    this.errorMessage = errors.get(0);
                }
                Log.d("OldUi.SetSharedFolder", "setting fail");

                volNames.clear();
            }

        }catch(JSONException e) {
            Log.d("OldUi.SetSharedFolder","response error");
            this.errorMessage = "";

            volNames.clear();

        }catch(SocketException e2){
            Log.d("OldUi.SetSharedFolder", e2.toString());

            volNames.clear();
        }

        if (volNames.size() == 0) {
            Log.d("OldUi.SetSharedFolder","volNames.size() == 0");
            return false;
        }

        // Sorting makes the choice independent of the reply's order; for example, volumes
        // ["array2","array1"] yield "array1".
        Collections.sort(volNames);
        String volume = volNames.get(0);

        // webaxs共有フォルダの設定追加
        String bufaction = String.format(Locale.US, "bufaction=addShare&shareName=webaxs&shareDesc=&volume=%s&win=1&apple=1&recycle=1&attributes=rw&offlineFiles=disable",encode(volume));

        // Each access list is an empty JSON array, "[]" URL-encoded as %5B%5D, so no user or group
        // entries go with the share.
        String log_local_users = "&axsConfig_local_users=%5B%5D";
        String log_local_groups = "&axsConfig_local_groups=%5B%5D";
        String domain_users = "&axsConfig_domain_users=%5B%5D";
        String domain_groups = "&axsConfig_domain_groups=%5B%5D";
        String ext_users = "&axsConfig_ext_users=%5B%5D";
        bufaction = bufaction + log_local_users + log_local_groups + domain_users + domain_groups + ext_users;

        this.errorMessage = "";
        try {
            HttpPostClient client = HttpPostClient.instance;
            JSONObject respons = client.post(this.server.ipAddress, bufaction, "addShare");

            errors = new ArrayList();
            data = new ArrayList();

            boolean success = respons.getBoolean("success");
            Log.d("OldUi.SetSharedFolder", "success : " + success);

            JSONArray errorsJson = respons.getJSONArray("errors");
            for(int i=0; i<errorsJson.length(); i++){
                errors.add(errorsJson.getString(i));

                Log.d("OldUi.SetSharedFolder", "errors : " + errors.get(i));
            }
            JSONArray dataJson = respons.getJSONArray("data");
            for(int i=0; i<dataJson.length(); i++){
                data.add(dataJson.getString(i));

                Log.d("OldUi.SetSharedFolder", "data : " + data.get(i));
            }

            // && binds tighter than ||, so this reads success || (errors non-empty && first error
            // is sh_err6). An sh_err6 listed after another error does not count.
            if(success || errors.size() > 0 && errors.get(0).equals("sh_err6")) {
                Log.d("OldUi.SetSharedFolder","success or already webaxs folder");
            }else{
                if (errors.size() > 0) {
                    this.errorMessage = errors.get(0);
                }
                Log.d("OldUi.SetSharedFolder", "setting fail");
                return false;
            }

            // 共有フォルダの設定追加
            bufaction = String.format(Locale.US, "bufaction=addShare&shareName=share&shareDesc=&volume=%s&win=1&apple=1&recycle=1&attributes=rw&offlineFiles=disable",encode(volume));

            // The suffixes are reassigned to the same values, so the second request carries the
            // same empty access lists as the first.
            log_local_users = "&axsConfig_local_users=%5B%5D";
            log_local_groups = "&axsConfig_local_groups=%5B%5D";
            domain_users = "&axsConfig_domain_users=%5B%5D";
            domain_groups = "&axsConfig_domain_groups=%5B%5D";
            ext_users = "&axsConfig_ext_users=%5B%5D";
            bufaction = bufaction + log_local_users + log_local_groups + domain_users + domain_groups + ext_users;

            JSONObject respons2 = client.post(this.server.ipAddress, bufaction, "addShare");

            List<String> errors2 = new ArrayList();
            List<String> data2 = new ArrayList();

            boolean success2 =  respons2.getBoolean("success");
            Log.d("OldUi.SetSharedFolder", "success : " + success2);

            JSONArray errorsJson2 = respons2.getJSONArray("errors");
            for(int i=0; i<errorsJson2.length(); i++){
                errors2.add(errorsJson2.getString(i));

                Log.d("OldUi.SetSharedFolder", "errors : " + errors2.get(i));
            }
            JSONArray dataJson2 = respons2.getJSONArray("data");
            for(int i=0; i<dataJson2.length(); i++){
                data2.add(dataJson2.getString(i));

                Log.d("OldUi.SetSharedFolder", "data : " + data2.get(i));
            }

            // Reaching true means the webaxs step already passed and this request either succeeded
            // or reported sh_err6.
            if(success2 || errors2.size() > 0 && errors2.get(0).equals("sh_err6")){
                Log.d("OldUi.SetSharedFolder","success or already share folder");
                return true;
            }else{

                if (errors2.size() > 0) {
                    this.errorMessage = errors2.get(0);
                }

                Log.d("OldUi.SetSharedFolder", "setting fail");
                return false;
            }

        } catch (JSONException e) {
            // JSONのパースに失敗した場合
            Log.d("OldUi.SetSharedFolder","response error");

            this.errorMessage = "";
            return false;

        } catch (SocketException e2) {

            // A SocketException in either addShare request ends here and falls through to return
            // false with errorMessage empty.
            Log.d("OldUi.SetSharedFolder", e2.toString());
        }

        return false;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
