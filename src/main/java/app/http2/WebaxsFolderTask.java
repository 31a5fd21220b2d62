/*
 * Sets web-access permissions on two shared folders through the shared HttpPostClient. The webaxs
 * folder gets webaxs_perm=all, then the share folder gets off when shareOff is true and anony
 * otherwise. The second request runs only when the first reports success. The first reply is
 * parsed inline and the second through ApiResult, which reads the same success, errors and data
 * fields. execute() returns true only when both requests succeed; otherwise errorMessage holds the
 * failing step's first server error, or stays empty.
 */
package app.http2;

import android.util.Log;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import app.dialog.NasSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebaxsFolderTask {
    /**
     * Not set by the constructor, so it is null until execute() first runs.
     */
    public String errorMessage;
    public final NasSettings server;
    public final boolean shareOff;

    public WebaxsFolderTask(NasSettings set, boolean shareOff) {
        this.server = set;
        this.shareOff = shareOff;
    }

    public final boolean execute() {
        Log.d("OldUi.SetWebaxsFolderSettings","OldUi.SetWebaxsFolderSettings.execute() execute.");

        boolean result = false;
        this.errorMessage = "";
        try{

            HttpPostClient client = HttpPostClient.instance;
            JSONObject respons = client.post(this.server.ipAddress, "bufaction=setWebaxsFolderSettings&shareName=webaxs&shareDesc=&webaxs_perm=all", "setWebaxsFolderSettings");

            List<String> errors = new ArrayList();
            List<String> data = new ArrayList();

            boolean success =  respons.getBoolean("success");
            Log.d("OldUi.SetWebaxsFolderSettings", "success : " + success);

            JSONArray errorsJson = respons.getJSONArray("errors");
            for(int i=0; i<errorsJson.length(); i++){
                errors.add(errorsJson.getString(i));

                Log.d("OldUi.SetWebaxsFolderSettings", "errors : " + errors.get(i));
            }
            // Every data element is read as a string; the list is only logged and does not affect
            // the outcome.
            JSONArray dataJson = respons.getJSONArray("data");
            for(int i=0; i<dataJson.length(); i++){
                data.add(dataJson.getString(i));

                Log.d("OldUi.SetWebaxsFolderSettings", "data : " + data.get(i));
            }

            if(success){
                Log.d("OldUi.SetWebaxsFolderSettings", "webaxs set success");
            }else{

                // A failed response with an empty errors array leaves errorMessage empty.
                this.errorMessage = errors.isEmpty() ? "" : errors.get(0);
                Log.d("OldUi.SetWebaxsFolderSettings", "webaxs set fail");
                return false;
            }

            // A JSONException thrown inside ApiResult's constructor reaches the same catch below
            // as a parse failure of the first reply.
            ApiResult res;

            if(this.shareOff){
                res = new ApiResult(client.post(this.server.ipAddress, "bufaction=setWebaxsFolderSettings&shareName=share&shareDesc=&webaxs_perm=off", "setWebaxsFolderSettings"));

            }else{
                res = new ApiResult(client.post(this.server.ipAddress, "bufaction=setWebaxsFolderSettings&shareName=share&shareDesc=&webaxs_perm=anony", "setWebaxsFolderSettings"));
            }

            if(res.success){
                Log.d("OldUi.SetWebaxsFolderSettings", "share set success");

                result = true;
            }else{
                // The same empty-errors case leaves errorMessage empty for the second call.
                this.errorMessage = res.errors.isEmpty() ? "" : res.errors.get(0);
                Log.d("OldUi.SetWebaxsFolderSettings", "share set fail");

                result = false;
            }

            // result is true only on this path; every earlier exit and both catches end with
            // false.
            return result;

        } catch (JSONException e) {
            // JSONのパースに失敗した場合
            Log.d("OldUi.SetWebaxsFolderSettings","response error");

            this.errorMessage = "";

            result = false;

        } catch (SocketException e2) {

            // A socket failure in either request leaves result false and errorMessage empty.
            Log.d("OldUi.SetWebaxsFolderSettings", e2.toString());
        }

        return result;
    }

    /**
     * An inner, non-static class, so it can only be built from a WebaxsFolderTask instance. Its
     * constructor reads success, errors and data, and any missing field throws JSONException to
     * the caller.
     */
    public final class ApiResult {
        public final boolean success;
        public final ArrayList<String> errors = new ArrayList<>();
        public final ArrayList<String> data = new ArrayList<>();


        public ApiResult(JSONObject respons) throws JSONException{
            this.success =  respons.getBoolean("success");
            Log.d("OldUi.SetWebaxsFolderSettings", "success : " + this.success);

            JSONArray errorsJson = respons.getJSONArray("errors");
            for(int i=0; i<errorsJson.length(); i++){
                this.errors.add(errorsJson.getString(i));

                Log.d("OldUi.SetWebaxsFolderSettings", "errors : " + this.errors.get(i));
            }
            JSONArray dataJson = respons.getJSONArray("data");
            for(int i=0; i<dataJson.length(); i++){
                this.data.add(dataJson.getString(i));

                Log.d("OldUi.SetWebaxsFolderSettings", "data : " + this.data.get(i));
            }
        }
    }
}
