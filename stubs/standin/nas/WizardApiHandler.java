// Stand-in for the NAS's JSON-RPC calls of Setting Navi (portal info, users, groups, shares,
// devices, folder services, web access setup, apply and its job): keeps users, shares and the web
// access settings, so a later call returns what was set. NasHttpServer hands each request to it
// first; the web access service state is the server's WebaxsServiceHandler (webaxs.detail_service).
package standin.nas;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WizardApiHandler {
    /** A NAS user account. */
    public static final class User {
        public final String name;
        public volatile String password;
        public final int uid;
        public final List<Integer> groups = new ArrayList<>();

        User(String name, String password, int uid) {
            this.name = name;
            this.password = password;
            this.uid = uid;
        }
    }

    /** A shared folder and what the folder services were told about it. */
    public static final class Share {
        public final String name;
        public final int id;
        public final String deviceId;
        public volatile int restriction;
        public final List<Integer> allowedUids = Collections.synchronizedList(new ArrayList<>());
        public volatile int smb = -1;
        public volatile int afp = -1;
        public volatile int webaxsEnable = -1;
        public volatile int webaxsEnableType = -1;

        Share(String name, int id, String deviceId) {
            this.name = name;
            this.id = id;
            this.deviceId = deviceId;
        }
    }

    /** JSON-RPC error codes (the app's integer nasapi_already_exist / nasapi_not_permitted). */
    public static final int ALREADY_EXIST = -107;
    public static final int NOT_PERMITTED = -103;

    public volatile int initialSettingCompleted = 1;
    public volatile String productName = "LS-X1";
    public volatile String hostname = "NAS01";
    public volatile String ethaddr = "00:11:22:33:44:55";
    /** A public address means the NAS can be reached from the internet; "-1" none. */
    public volatile String globalIpAddress = "203.0.113.10";
    public volatile boolean internetAvailable = true;
    public volatile boolean upnpAvailable = true;
    /** Users (the admin is NasHttpServer's user) and shares by name; devices "array1". */
    public final Map<String, User> users = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, Share> shares = Collections.synchronizedMap(new LinkedHashMap<>());
    public volatile int hdusersGid = 1000;
    public volatile int appliedCount = 0;

    private final NasHttpServer server;
    private int nextUid = 1001;
    private int nextShareId = 1;

    public WizardApiHandler(NasHttpServer server) {
        this.server = server;
    }

    /** Adds a user as if made on the NAS before (e.g. an account that exists). */
    public synchronized User addUser(String name, String password) {
        User user = new User(name, password, nextUid++);
        users.put(name, user);
        return user;
    }

    public synchronized Share addShare(String name, String deviceId) {
        Share share = new Share(name, nextShareId++, deviceId);
        shares.put(name, share);
        return share;
    }

    public Share shareById(int id) {
        synchronized (shares) {
            for (Share share : shares.values()) {
                if (share.id == id) {
                    return share;
                }
            }
        }
        return null;
    }

    /**
     * Puts "result" or "error" into reply when the method is one of these; false leaves the
     * request to NasHttpServer (the admin's Auth.login, get_api_version, webaxs.detail_service).
     */
    public boolean handle(String method, JSONObject params, JSONObject reply) throws Exception {
        JSONObject result = new JSONObject();
        switch (method) {
            case "Auth.login": {
                User user = users.get(params.optString("username"));
                if (user == null) {
                    return false;
                }
                if (!user.password.equals(params.optString("password"))) {
                    return error(reply, 401, "login failed");
                }
                result.put("uid", user.uid).put("sid", "standin-session-" + user.name);
                break;
            }
            case "get_portal_info":
                result.put("is_initial_setting_completed", initialSettingCompleted).put("product_name", productName)
                        .put("hostname", hostname).put("interfaces", new JSONArray().put(new JSONObject().put("ethaddr", ethaddr)));
                break;
            case "user.get_list": {
                JSONArray list = new JSONArray().put(new JSONObject().put("name", server.user).put("uid", 1));
                synchronized (users) {
                    for (User user : users.values()) {
                        list.put(new JSONObject().put("name", user.name).put("uid", user.uid));
                    }
                }
                result.put("users", list);
                break;
            }
            case "group.get_list":
                result.put("groups", new JSONArray().put(new JSONObject().put("name", "admin").put("gid", 100))
                        .put(new JSONObject().put("name", "hdusers").put("gid", hdusersGid)));
                break;
            case "share.get_list": {
                JSONArray list = new JSONArray();
                synchronized (shares) {
                    for (Share share : shares.values()) {
                        list.put(new JSONObject().put("name", share.name).put("share_id", share.id)
                                .put("device_id", share.deviceId).put("device_name", share.deviceId));
                    }
                }
                result.put("shares", list);
                break;
            }
            case "device.get_list":
                result.put("devices", new JSONArray().put(new JSONObject().put("device_name", "array1").put("device_id", "array1")));
                break;
            case "User.create": {
                String name = params.getString("name");
                if (users.containsKey(name) || server.user.equals(name)) {
                    return error(reply, ALREADY_EXIST, "already exist");
                }
                User user = addUser(name, params.getString("password"));
                if (params.has("group_id")) {
                    user.groups.add(params.getInt("group_id"));
                }
                result.put("uid", user.uid);
                break;
            }
            case "Share.create": {
                String name = params.getString("name");
                if (shares.containsKey(name)) {
                    return error(reply, ALREADY_EXIST, "already exist");
                }
                Share share = addShare(name, params.getString("device_id"));
                access(share, params);
                result.put("share_id", share.id);
                break;
            }
            case "Share.edit": {
                Share share = shareById(params.getInt("share_id"));
                if (share == null) {
                    return error(reply, NOT_PERMITTED, "no such share");
                }
                access(share, params);
                break;
            }
            case "smb.edit":
            case "afp.edit":
            case "webaxs.edit": {
                Share share = shareById(params.getInt("share_id"));
                if (share == null) {
                    return error(reply, NOT_PERMITTED, "no such share");
                }
                if (method.equals("smb.edit")) {
                    share.smb = params.getInt("enableService");
                } else if (method.equals("afp.edit")) {
                    share.afp = params.getInt("enableService");
                } else {
                    share.webaxsEnable = params.getInt("enable");
                    share.webaxsEnableType = params.getInt("enable_type");
                }
                break;
            }
            case "webaxs.is_internet_available":
                result.put("is_available", internetAvailable ? "1" : "0");
                break;
            case "webaxs.get_global_ipaddress":
                result.put("global_ipaddress", globalIpAddress);
                break;
            case "webaxs.is_upnp_available":
                result.put("is_available", upnpAvailable ? "1" : "0");
                break;
            case "webaxs.easy_setup":
                server.webaxsService.buffalonasName = params.getString("buffalonas_name");
                server.webaxsService.buffalonasKey = server.mac.replace(":", "");
                server.webaxsService.enableService = 1;
                server.webaxsService.useBuffalonasCom = 1;
                break;
            case "webaxs.edit_service": {
                WebaxsServiceHandler service = server.webaxsService;
                service.enableService = number(params, "enable_service", service.enableService);
                service.useSsl = number(params, "use_ssl", service.useSsl);
                service.useBuffalonasCom = number(params, "use_buffalonas_com", service.useBuffalonasCom);
                service.buffalonasName = params.optString("buffalonas_name", service.buffalonasName);
                service.buffalonasKey = params.optString("buffalonas_key", service.buffalonasKey);
                service.dnsHostname = params.optString("dns_hostname", service.dnsHostname);
                service.useUpnp = number(params, "use_upnp", service.useUpnp);
                service.externalPort = number(params, "external_port", service.externalPort);
                service.internalPort = number(params, "internal_port", service.internalPort);
                service.expirationTime = number(params, "expiration_time", service.expirationTime);
                service.exclusiveSession = number(params, "exclusive_session", service.exclusiveSession);
                break;
            }
            case "apply_settings":
                appliedCount++;
                break;
            case "job.list_jobs":
                result.put("jobs", new JSONArray().put(new JSONObject().put("jobname", "apply_settings").put("percent", 100)));
                break;
            default:
                return false;
        }
        reply.put("result", result);
        return true;
    }

    private static void access(Share share, JSONObject params) throws Exception {
        JSONObject attribute = params.optJSONObject("attribute");
        if (attribute != null) {
            share.restriction = attribute.optInt("restriction");
        }
        JSONArray restrictions = params.optJSONArray("access_restrictions");
        if (restrictions != null) {
            share.allowedUids.clear();
            for (int i = 0; i < restrictions.length(); i++) {
                share.allowedUids.add(restrictions.getJSONObject(i).getInt("account_id"));
            }
        }
    }

    private static int number(JSONObject params, String key, int current) {
        return params.has(key) ? Integer.parseInt(String.valueOf(params.opt(key))) : current;
    }

    private static boolean error(JSONObject reply, int code, String message) throws Exception {
        reply.put("error", new JSONObject().put("code", code).put("message", message));
        return true;
    }
}
