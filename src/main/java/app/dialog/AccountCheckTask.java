/*
 * Checks or creates a NAS user account and then prepares a share folder for it, through JSON-RPC
 * calls and helper tasks that use the stored admin settings. checkAccount must run before
 * setupShare. checkAccount leaves in groupId either the number the user list pairs with the name
 * or the uid of a newly created user, and setupShare grants that id access to a share. setupShare
 * finds a share named after the user, or creates one on the first device by name that accepts it.
 * It then edits web access, SMB and AFP on that share in that order. Each outcome is an
 * AccountResult whose step tells which stage stopped.
 */
package app.dialog;

import android.util.Log;
import android.util.Pair;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import app.http.CreateShareTask;
import app.http.DeviceListApi;
import app.http.EditAfpTask;
import app.http.EditSmbTask;
import app.http.EditWebaxsTask;
import app.http.HttpPostClient;
import app.http.PasswordConfirmThread;
import app.http.SessionThread;
import app.http.ShareListThread;
import app.http.UserListThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountCheckTask extends Thread {
    public final boolean autoRegister;
    /**
     * Starts at -1, meaning not found. checkAccount sets it to the number paired with the user
     * name in the user list, to the new uid, or to a negative code when creation fails, and
     * setupShare sends it as the account id.
     */
    public int groupId;
    public String password;
    /**
     * Fallback password, tried only when the given password fails on an existing account and this
     * one is not empty.
     */
    public final String registeredPassword;
    public final NasSettings settings;
    public final String tag;
    /**
     * Starts at -1. setupShare sets it to the share found by the user's name or created for the
     * user, and leaves -1 after every creation attempt fails.
     */
    public int shareId;
    public String userName;

    public AccountCheckTask(NasSettings settings, String userName, String password, String registeredPassword, boolean autoRegister) {
        this.tag = "CheckAccount";
        this.userName = "";
        this.password = "";
        this.groupId = -1;
        this.shareId = -1;
        this.settings = settings;
        this.userName = userName;
        this.password = password;
        this.autoRegister = autoRegister;
        this.registeredPassword = registeredPassword;
    }

    /**
     * Returns status 1 with the password that worked, or status -1 with a step code: 1 when the
     * user or group list cannot be read, 2 when no password is accepted, 3 when user creation
     * fails.
     */
    public final AccountResult checkAccount() {
        NasSettings nasSettings = this.settings;
        String adminName = nasSettings.userName;
        // Runs a confirm for the stored admin name with the stored nickname as the password before
        // any list is read; its result is not checked here.
        new PasswordConfirmThread(nasSettings, adminName, nasSettings.nickname, true).checkPassword();
        ArrayList<Pair<String, Integer>> userList = new UserListThread(nasSettings).getUserList();
        if (userList == null) {
            Log.d(this.tag, "onFailGetUserList");
            // errorCode -3 with step 1 marks a failed list read.
            return new AccountResult(-1, this.autoRegister, -3, 1, 0, "");
        }
        // Linear, case-sensitive search by exact name; the first match wins and its number becomes
        // groupId.
        Iterator<Pair<String, Integer>> it = userList.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Pair<String, Integer> next = it.next();
            if (next.first.equals(this.userName)) {
                this.groupId = next.second.intValue();
                break;
            }
        }
        if (this.groupId != -1) {
            // The admin flag is passed as true only when the checked name equals the stored admin
            // name.
            PasswordConfirmThread passwordConfirmThread = nasSettings.userName.equals(this.userName) ? new PasswordConfirmThread(nasSettings, this.userName, this.password, true) : new PasswordConfirmThread(nasSettings, this.userName, this.password, false);
            // A return of 1 means accepted; any other value falls through to the registered
            // password.
            if (passwordConfirmThread.checkPassword() == 1) {
                Log.d(this.tag, "ExistingAccount");
                return new AccountResult(1, this.autoRegister, 0, 0, 0, this.password);
            }
            Log.d(this.tag, "onFailConfirm");
            // With no registered password there is nothing else to try, so the failure is reported
            // with errorCode -1 and step 2.
            if (this.registeredPassword.length() == 0) {
                return new AccountResult(-1, this.autoRegister, -1, 2, 0, "");
            }
            PasswordConfirmThread registeredConfirmThread = nasSettings.userName.equals(this.userName) ? new PasswordConfirmThread(nasSettings, this.userName, this.registeredPassword, true) : new PasswordConfirmThread(nasSettings, this.userName, this.registeredPassword, false);
            if (registeredConfirmThread.checkPassword() == 1) {
                Log.d(this.tag, "ExistingAccount on RegisterdPass");
                // The registered password is returned so the caller learns which password the
                // server accepted.
                return new AccountResult(1, this.autoRegister, 0, 0, 0, this.registeredPassword);
            }
            Log.d(this.tag, "onFailConfirm on RegisterdPass");
            return new AccountResult(-1, this.autoRegister, -1, 2, 0, "");
        }
        // The name was not in the user list, so from here the user is created.
        Log.d(this.tag, "NewAccount");
        SessionThread sessionThread = new SessionThread(nasSettings);
        // This id is sent in the request and must come back as the response id, or the group list
        // is discarded.
        int requestId = sessionThread.requestId;
        NasSettings sessionSettings = sessionThread.session;
        ArrayList<Pair<String, Integer>> groupList;
        try {
            String request = String.format(Locale.US, "{\"jsonrpc\":\"2.0\",\"method\":\"group.get_list\",\"params\":{\"sid\":\"%s\"},\"id\":\"%d\"}", HttpPostClient.instance.getSession(sessionSettings.macAddress), Integer.valueOf(requestId));
            JSONObject response = HttpPostClient.instance.postJson(sessionSettings.ipAddress, request, "group.get_list");
            ArrayList<String> messages = new ArrayList<>();
            groupList = new ArrayList<>();
            String logMessage;
            boolean success;
            int responseId;
            // An error reply leaves responseId at 0 and success false, so the check below always
            // drops the list.
            if (response.has("error")) {
                JSONObject error = response.getJSONObject("error");
                messages.add(error.getString("message"));
                Log.d("NewUi.GetGroupList", "success : " + false);
                logMessage = "message : " + error.getString("message");
                success = false;
                responseId = 0;
            } else {
                JSONArray groups = response.getJSONObject("result").getJSONArray("groups");
                for (int index = 0; index < groups.length(); index++) {
                    JSONObject group = groups.getJSONObject(index);
                    String name = group.getString("name");
                    groupList.add(new Pair<>(name, Integer.valueOf(group.getInt("gid"))));
                    Log.d("NewUi.GetGroupList", "user : " + group.getString("name"));
                }
                responseId = response.getInt("id");
                logMessage = "id : " + responseId;
                success = true;
            }
            Log.d("NewUi.GetGroupList", logMessage);
            // For example, request id 42 answered with id 42 and no error keeps the list; any
            // other id nulls it, and the method fails at step 1.
            if (responseId != requestId || !success) {
                groupList = null;
            }
        } catch (Exception e) {
            Log.d("NewUi.GetGroupList", e.toString());
            groupList = null;
        }
        if (groupList == null) {
            Log.e(this.tag, "onFailGetGroupList");
            return new AccountResult(-1, this.autoRegister, -3, 1, 0, "");
        }
        // Stays -1 when no group named hdusers exists; the create request then carries no group
        // fields.
        int usersGroupId = -1;
        Iterator<Pair<String, Integer>> groupIterator = groupList.iterator();
        while (true) {
            if (!groupIterator.hasNext()) {
                break;
            }
            Pair<String, Integer> group = groupIterator.next();
            if (group.first.equals("hdusers")) {
                usersGroupId = group.second.intValue();
                break;
            }
        }
        Random random = new Random();
        // Random request id from 0 to 99,999,999, compared with the echoed id below.
        int nextInt = random.nextInt(100000000);
        Log.d("NewUi.CreateUser", "NewUi.CreateUser.execute() execute.");
        int userId;
        int errorCode;
        try {
            // For group id 5 this yields , "sub_group_ids":[5], "group_id":5, sending the id in
            // both fields. Ids of 0 or below give an empty string.
            String groupParams = usersGroupId <= 0 ? "" : String.format(Locale.US, ", \"sub_group_ids\":[%d], \"group_id\":%d", Integer.valueOf(usersGroupId), Integer.valueOf(usersGroupId));
            // JSONObject.quote escapes the name and password and wraps them in quotes, so a double
            // quote in either cannot break the request text.
            String request = String.format(Locale.US, "{\"jsonrpc\":\"2.0\",\"method\":\"User.create\",\"params\":{\"name\":%s,\"password\":%s,\"sid\":\"%s\"%s},\"id\":\"%d\"}", JSONObject.quote(this.userName), JSONObject.quote(this.password), HttpPostClient.instance.getSession(nasSettings.macAddress), groupParams, Integer.valueOf(nextInt));
            JSONObject response = HttpPostClient.instance.postJson(nasSettings.ipAddress, request, "User.create");
            ArrayList<String> messages = new ArrayList<>();
            String logPrefix;
            int loggedValue;
            int responseId;
            boolean success;
            if (response.has("error")) {
                JSONObject error = response.getJSONObject("error");
                messages.add(error.getString("message"));
                Log.d("NewUi.CreateUser", "success : " + false);
                Log.d("NewUi.CreateUser", "message : " + error.getString("message"));
                // The server's error code is kept and returned as detailCode when creation fails.
                errorCode = error.getInt("code");
                logPrefix = "code : ";
                responseId = 0;
                success = false;
                loggedValue = errorCode;
                userId = -1;
            } else {
                userId = response.getJSONObject("result").getInt("uid");
                loggedValue = response.getInt("id");
                logPrefix = "id : ";
                responseId = loggedValue;
                success = true;
                errorCode = 0;
            }
            Log.d("NewUi.CreateUser", logPrefix + loggedValue);
            // A mismatched echo id turns even an error-free reply into userId -1; on a match,
            // errorCode is cleared.
            if (responseId != nextInt || !success) {
                userId = -1;
            } else {
                errorCode = 0;
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
            Log.d("NewUi.CreateUser", "JSONException" + e2.toString());
            userId = -2;
            errorCode = 0;
        } catch (SocketException e3) {
            e3.printStackTrace();
            Log.d("NewUi.CreateUser", "SocketException" + e3.toString());
            userId = -3;
            errorCode = 0;
        }
        // groupId takes the new uid, or the negative failure code, before the check below.
        this.groupId = userId;
        if (userId < 0) {
            // Step 3, with errorCode -1, -2 or -3 and the server error code as detailCode.
            return new AccountResult(-1, this.autoRegister, userId, 3, errorCode, "");
        }
        Log.d(this.tag, "success create user : " + this.groupId);
        return new AccountResult(1, this.autoRegister, 0, 0, 0, this.password);
    }

    /**
     * Returns status 1 with an empty password once the share is ready and its protocol settings
     * are edited. Status -1 carries step 4 for a failed share or device list, 5 for failed
     * creation, 6 for a failed edit, and 7 for a failed protocol edit.
     */
    public final AccountResult setupShare() {
        NasSettings nasSettings = this.settings;
        ShareListThread.ShareListResult shareList = new ShareListThread(nasSettings).getShareList();
        if (shareList == null) {
            Log.d(this.tag, "onFailGetShareList");
            return new AccountResult(-1, this.autoRegister, -3, 4, 0, "");
        }
        // The share is matched by the user's exact name; the first match sets shareId.
        Iterator<Pair<String, Integer>> it = shareList.shares.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Pair<String, Integer> next = it.next();
            if (next.first.equals(this.userName)) {
                this.shareId = next.second.intValue();
                break;
            }
        }
        if (this.shareId == -1) {
            DeviceListApi.DeviceListResult deviceList = new DeviceListApi(nasSettings).getDeviceList();
            if (deviceList == null) {
                Log.d(this.tag, "onFailGetDeviceList");
                return new AccountResult(-1, this.autoRegister, -3, 4, 0, "");
            }
            ArrayList<Pair<String, String>> devices = deviceList.devices;
            // An empty device list is treated like a failed read.
            if (devices.size() == 0) {
                Log.d(this.tag, "onFailGetDeviceList not found device");
                return new AccountResult(-1, this.autoRegister, -3, 4, 0, "");
            }
            // Sorting by the first string of each pair makes creation try devices in that order;
            // for first strings b and a, a is tried first.
            Collections.sort(devices, new PairNameComparator());
            Iterator<Pair<String, String>> deviceIterator = devices.iterator();
            int lastErrorCode = 0;
            while (true) {
                if (!deviceIterator.hasNext()) {
                    break;
                }
                Pair<String, String> device = deviceIterator.next();
                // Each attempt passes the user's account id and the device pair's second string;
                // the loop stops at the first result other than -1.
                CreateShareTask createShareTask = new CreateShareTask(nasSettings, this.userName, this.groupId, device.second);
                int execute = createShareTask.execute();
                this.shareId = execute;
                if (execute != -1) {
                    Log.d(this.tag, "success create share : " + this.shareId);
                    break;
                }
                // Only the error code of the most recent failed attempt is kept for the result.
                lastErrorCode = createShareTask.errorCode;
            }
            if (this.shareId == -1) {
                // Here errorCode is -1, the failed share id.
                return new AccountResult(-1, this.autoRegister, this.shareId, 5, lastErrorCode, "");
            }
        } else {
            int nextInt = new Random().nextInt(100000000);
            Log.d("NewUi.EditShare", "NewUi.EditShare.execute() execute.");
            int editResult;
            int errorCode;
            try {
                // Edits the existing share with writable 1 and restriction 1, granting the user's
                // account id as a local_user with permission 1.
                String format = String.format(Locale.US, "{\"jsonrpc\":\"2.0\",\"method\":\"Share.edit\",\"params\":{\"share_id\":%d,\"attribute\":{\"writable\":1,\"restriction\":%d},\"access_restrictions\":[{\"account_type\":\"local_user\",\"account_id\":%d,\"permission\":1}],\"sid\":\"%s\"},\"id\":\"%d\"}", Integer.valueOf(this.shareId), 1, Integer.valueOf(this.groupId), HttpPostClient.instance.getSession(nasSettings.macAddress), Integer.valueOf(nextInt));
                JSONObject response = HttpPostClient.instance.postJson(nasSettings.ipAddress, format, "Share.edit");
                ArrayList<String> messages = new ArrayList<>();
                String logPrefix;
                int loggedValue;
                int responseId;
                boolean success;
                if (response.has("error")) {
                    JSONObject error = response.getJSONObject("error");
                    messages.add(error.getString("message"));
                    Log.d("NewUi.EditShare", "success : " + false);
                    Log.d("NewUi.EditShare", "message : " + error.getString("message"));
                    loggedValue = error.getInt("code");
                    logPrefix = "code : ";
                    errorCode = loggedValue;
                    success = false;
                    responseId = 0;
                } else {
                    responseId = response.getInt("id");
                    logPrefix = "id : ";
                    success = true;
                    loggedValue = responseId;
                    errorCode = 0;
                }
                Log.d("NewUi.EditShare", logPrefix + loggedValue);
                // Success needs both an error-free reply and the echoed random id; otherwise
                // editResult is -1 and the server code, if any, is kept.
                if (responseId == nextInt && success) {
                    editResult = 0;
                    errorCode = 0;
                } else {
                    editResult = -1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("NewUi.EditShare", "JSONException" + e.toString());
                editResult = -2;
                errorCode = 0;
            } catch (SocketException e2) {
                e2.printStackTrace();
                Log.d("NewUi.EditShare", "SocketException" + e2.toString());
                editResult = -3;
                errorCode = 0;
            }
            if (editResult != 0) {
                return new AccountResult(-1, this.autoRegister, editResult, 6, errorCode, "");
            }
            Log.d(this.tag, "success edit share : " + this.shareId);
        }
        int currentShareId = this.shareId;
        if (currentShareId != -1) {
            // The three edits run in the order web access, SMB, AFP and stop at the first nonzero
            // result, which is returned with step 7 and that task's error code.
            EditWebaxsTask editWebaxsTask = new EditWebaxsTask(nasSettings, currentShareId, 4);
            int webaxsResult = editWebaxsTask.execute();
            if (webaxsResult != 0) {
                return new AccountResult(-1, this.autoRegister, webaxsResult, 7, editWebaxsTask.errorCode, "");
            }
            Log.d(this.tag, "success edit webaxs : " + this.shareId);
            EditSmbTask editSmbTask = new EditSmbTask(nasSettings, this.shareId);
            int smbResult = editSmbTask.execute();
            if (smbResult != 0) {
                return new AccountResult(-1, this.autoRegister, smbResult, 7, editSmbTask.errorCode, "");
            }
            Log.d(this.tag, "success edit smb : " + this.shareId);
            EditAfpTask editAfpTask = new EditAfpTask(nasSettings, this.shareId);
            int afpResult = editAfpTask.execute();
            if (afpResult != 0) {
                return new AccountResult(-1, this.autoRegister, afpResult, 7, editAfpTask.errorCode, "");
            }
            Log.d(this.tag, "success edit afp : " + this.shareId + " and create share folder");
            return new AccountResult(1, this.autoRegister, 0, 0, 0, "");
        }
        return new AccountResult(-1, this.autoRegister, 0, 0, 0, "");
    }

    /**
     * Outcome of one stage. status is 1 or -1, step names the stage that failed and is 0 in
     * success results, errorCode and detailCode hold the local and server codes, and password is
     * the accepted password or empty.
     */
    public final class AccountResult {
        public final int status;
        public final boolean autoRegister;
        public final int errorCode;
        public final int step;
        public final int detailCode;
        public final String password;

        public AccountResult(int status, boolean autoRegister, int errorCode, int step, int detailCode, String password) {
            this.status = status;
            this.autoRegister = autoRegister;
            this.errorCode = errorCode;
            this.step = step;
            this.detailCode = detailCode;
            this.password = password;
        }
    }

    public interface ResultCallback {}
}
