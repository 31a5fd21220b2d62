// Stand-in for the settings actions of the NAS form interface (POST /dynamic.pl) that Setting Navi
// uses: web access settings (with the UPnP probe and names already taken), shares, and the admin
// user's password. It keeps what was set, so a later read returns it. NasHttpServer hands it every
// bufaction it does not answer itself.
package standin.nas;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class FormSettingsHandler {
    private final NasHttpServer server;

    /** Web access settings as last set. */
    public volatile String webaxsName = "";
    public volatile String webaxsKey = "";
    public volatile String webaxsUpnp = "on";
    public volatile String webaxsPort = "9000";
    /** false: the router has no UPnP, so a setting with upnp=on fails with upnp_NoGateway. */
    public volatile boolean upnpRouter = true;
    /** Names the name service reports as taken (error webaxs_err1). */
    public final Set<String> takenNames = Collections.synchronizedSet(new LinkedHashSet<>());
    /** Shares: name -> web access permission ("off", "all", "anony"). */
    public final Map<String, String> shares = Collections.synchronizedMap(new LinkedHashMap<>());
    public volatile String volume = "array1";

    public FormSettingsHandler(NasHttpServer server) {
        this.server = server;
    }

    /** The reply for this bufaction, or null when it is not one of these. */
    public JSONObject handle(String action, Map<String, String> form) throws Exception {
        JSONArray data = new JSONArray();
        String error = null;
        if ("getWebaxsSettings".equals(action)) {
            // Only name, key, UPnP and port follow what was set, and service only follows whether
            // a name is set; the other fields are fixed, where a real NAS reports its
            // configuration.
            data.put(new JSONObject().put("service", webaxsName.isEmpty() ? "off" : "on").put("name", webaxsName)
                    .put("key", webaxsKey).put("ddns", "").put("server", "on").put("ssl", "off")
                    .put("upnp", webaxsUpnp).put("port", webaxsPort).put("inner_port", "9000")
                    .put("session_exclusive", "off").put("session_expire_min", "30"));
        } else if ("setWebaxsSettings".equals(action)) {
            String name = String.valueOf(form.get("name"));
            if ("on".equals(form.get("upnp")) && !upnpRouter) {
                error = "upnp_NoGateway";
            } else if (takenNames.contains(name)) {
                error = "webaxs_err1";
            } else {
                webaxsName = name;
                webaxsKey = String.valueOf(form.get("key"));
                webaxsUpnp = String.valueOf(form.get("upnp"));
                webaxsPort = form.containsKey("port") ? form.get("port") : "9000";
            }
        } else if ("getShareAllVolumeList".equals(action)) {
            // Always exactly one volume, the one held in volume, where a real NAS lists each of
            // its volumes.
            data.put(new JSONObject().put("volName", volume));
        } else if ("addShare".equals(action)) {
            String name = String.valueOf(form.get("shareName"));
            if (shares.containsKey(name)) {
                error = "sh_err6";
            } else {
                shares.put(name, "off");
            }
        } else if ("setWebaxsFolderSettings".equals(action)) {
            String name = String.valueOf(form.get("shareName"));
            if (!shares.containsKey(name)) {
                error = "sh_err2";
            } else {
                shares.put(name, String.valueOf(form.get("webaxs_perm")));
            }
        } else if (action.startsWith("getUserSettings")) {
            String user = action.substring("getUserSettings".length());
            if (!user.equals(server.user)) {
                error = "user_err2";
            } else {
                data.put(new JSONObject().put("quota", "0").put("userMode", "admin").put("userId", "1")
                        .put("primGroup", "admin").put("quota_hard", "").put("quota_soft", "").put("memberOf", "admin")
                        .put("userName", user).put("userDesc", "Administrator"));
            }
        } else if (action.startsWith("setUserSettings")) {
            String user = action.substring("setUserSettings".length());
            String pwd = String.valueOf(form.get("pwd"));
            if (!user.equals(server.user) || !pwd.equals(form.get("confPwd"))) {
                error = "user_err1";
            } else {
                // Changes only the HTTP login password; the ACP admin password held in NasDevice
                // stays as it was, where a real NAS has a single admin password.
                server.password = pwd;
            }
        } else {
            return null;
        }
        JSONArray errors = new JSONArray();
        if (error != null) {
            errors.put(error);
        }
        return new JSONObject().put("success", error == null).put("errors", errors).put("data", data);
    }
}
