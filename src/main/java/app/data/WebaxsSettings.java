/*
 * Reads a device's remote-access details into a flat string map and copies that map into
 * NasSettings. fetchSettings picks a client by apiVersion. A positive value sends a JSON-RPC
 * "webaxs.detail_service" request; any other value sends the "bufaction=getWebaxsSettings" form
 * post. Both paths fill the same keys ("service", "name", "buffalonas_key", "dns_hostname",
 * "use_name", "use_ssl", "use_upnp", "external_port", "internal_port", "exclusive_session",
 * "expiration_time"), which applyWebaxsMap then parses. fetchSettings needs an instance built from
 * NasSettings, because it casts info and the client field; with the no-argument constructor those
 * casts fail.
 */
package app.data;

import android.util.Log;

import java.io.Serializable;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.dialog.NasSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.HttpPostClient;
import app.http.SessionConfig;

import app.http2.OldUiWebaxsSettings;

/**
 * Holds settings for either client: the no-argument constructor fills every field with an empty
 * HashMap, the other sets only the field matching apiVersion.
 */
public final class WebaxsSettings {
    public final Serializable info;
    /**
     * The NasSettings constructor sets only one of oldUi and newUi and leaves the other null, so
     * callers must branch on apiVersion as fetchSettings does.
     */
    public Object oldUi;
    public Object newUi;

    public WebaxsSettings() {
        this.info = new HashMap<>();
        this.oldUi = new HashMap<>();
        this.newUi = new HashMap<>();
    }

    public WebaxsSettings(NasSettings info) {
        this.info = info;
        // Only a positive apiVersion selects SessionConfig: for example 1 gives newUi, while 0 or
        // -1 give oldUi.
        if (info.apiVersion > 0) {
            this.newUi = new SessionConfig(info);
        } else {
            this.oldUi = new OldUiWebaxsSettings(info);
        }
    }

    /**
     * Copies a detail map into NasSettings and then sets isNew; a null or empty map skips the
     * copy and leaves isNew true.
     */
    public static void applyWebaxsMap(NasSettings nasSettings, HashMap webaxsMap) {
        // Any exception inside the try is caught below. Examples are a missing "service" key, a
        // non-String value or a non-numeric number such as "abc". Fields assigned before the
        // failure keep their new values and the rest keep their old ones.
        if (webaxsMap != null && webaxsMap.size() != 0) {
            try {
                boolean serviceOn;
                // Only the exact text "on" turns the service on, so "ON" or "1" count as off. A
                // missing key fails here before any field is written.
                if (((String) webaxsMap.get("service")).equals("on")) {
                    serviceOn = true;
                } else {
                    serviceOn = false;
                }

                nasSettings.isValidWebaxs = serviceOn;
                nasSettings.buffaloName = (String) webaxsMap.get("name");
                nasSettings.buffalonasKey = (String) webaxsMap.get("buffalonas_key");
                nasSettings.dnsHostname = (String) webaxsMap.get("dns_hostname");
                String value = (String) webaxsMap.get("use_name");
                if (value != null) {
                    // A missing key and the text "null" both give 0, otherwise the text is parsed:
                    // "1" gives 1. The same rule is used for each numeric key below.
                    nasSettings.useBuffaloName = value.equals("null") ? 0 : Integer.parseInt(value);
                } else {
                    nasSettings.useBuffaloName = 0;
                }

                value = (String) webaxsMap.get("use_ssl");
                if (value != null) {
                    nasSettings.useSsl = value.equals("null") ? 0 : Integer.parseInt(value);
                } else {
                    nasSettings.useSsl = 0;
                }

                value = (String) webaxsMap.get("use_upnp");
                if (value != null && !value.equals("null")) {
                    Integer.parseInt(value);
                }

                value = (String) webaxsMap.get("external_port");
                if (value != null) {
                    // For example, "8080" gives externalPort 8080, and the same for internalPort
                    // below.
                    nasSettings.externalPort = value.equals("null") ? 0 : Integer.parseInt(value);
                } else {
                    nasSettings.externalPort = 0;
                }

                value = (String) webaxsMap.get("internal_port");
                if (value != null) {
                    nasSettings.internalPort = value.equals("null") ? 0 : Integer.parseInt(value);
                } else {
                    nasSettings.internalPort = 0;
                }

                value = (String) webaxsMap.get("exclusive_session");
                if (value != null) {
                    nasSettings.exclusiveSession = value.equals("null") ? 0 : Integer.parseInt(value);
                } else {
                    nasSettings.exclusiveSession = 0;
                }

                value = (String) webaxsMap.get("expiration_time");
                if (value != null) {
                    nasSettings.expirationTime = value.equals("null") ? 0 : Integer.parseInt(value);
                } else {
                    nasSettings.expirationTime = 0;
                }
            } catch (Exception e) {
                // The isNew decision below still runs after a parse failure, using whatever fields
                // were set.
                Log.e("WebaxsSettings", "parse error at webAccess info");
            }
        }

        // isNew is false whenever the map is non-empty and the device looks configured; a null or
        // empty map falls through to true.
        if (webaxsMap != null && webaxsMap.size() != 0) {
            boolean notConfigured;
            // The device counts as not configured only when the service is off, buffaloName and
            // dnsHostname are both null or empty, and nickname equals "password"; only then is isNew
            // true for a non-empty map.
            if (!nasSettings.isValidWebaxs) {
                String address = nasSettings.buffaloName;
                if (address == null || address.length() == 0) {
                    String gateway = nasSettings.dnsHostname;
                    // nickname is dereferenced outside the try, so it must be non-null when this
                    // is reached.
                    notConfigured = (gateway == null || gateway.length() == 0) && nasSettings.nickname.equals("password");
                } else {
                    notConfigured = false;
                }
            } else {
                notConfigured = false;
            }

            if (!notConfigured) {
                nasSettings.isNew = false;
                return;
            }
        }

        // Reached for a null or empty map, or when every not-configured condition above held.
        nasSettings.isNew = true;
    }

    /**
     * Returns a map in the shape applyWebaxsMap reads. On failure the JSON-RPC path returns null
     * and the form-post path returns an empty map; applyWebaxsMap treats both alike.
     */
    public final HashMap fetchSettings() {
        if (((NasSettings) this.info).apiVersion > 0) {
            SessionConfig config = (SessionConfig) this.newUi;
            NasSettings settings = config.session;
            Log.d("NewUi.WebaxsSettings", "NewUi.WebaxsSettings.getWebaxs() execute.");

            try {
                Locale locale = Locale.US;
                Object[] args = new Object[2];
                // requestId fills "id" and the session from getSession for this MAC address fills
                // "sid". For example, 5 and "abc" give
                // {"jsonrpc":"2.0","id":"5",...,"params":{"sid":"abc"}}.
                args[0] = config.requestId;
                HttpPostClient client = HttpPostClient.instance;
                args[1] = client.getSession(settings.macAddress);
                String request = String.format(locale, "{\"jsonrpc\":\"2.0\",\"id\":\"%d\",\"method\":\"webaxs.detail_service\",\"params\":{\"sid\":\"%s\"}}", args);
                JSONObject response = client.postJson(settings.ipAddress, request, "webaxs.detail_service");
                ArrayList messages = new ArrayList();
                HashMap resultMap = new HashMap();
                boolean success = true;
                // Success depends only on the absence of an "error" key; the returned id is logged
                // but never compared with requestId.
                if (!response.has("error")) {
                    Log.v("NewUi.WebaxsSettings", "success : true");
                    Log.v("NewUi.WebaxsSettings", "id : " + response.getInt("id"));
                    JSONObject json = response.getJSONObject("result");
                    String service;
                    // Any non-zero enable_service becomes "on", the only value applyWebaxsMap
                    // treats as enabled.
                    if (json.getInt("enable_service") == 0) {
                        service = "off";
                    } else {
                        service = "on";
                    }

                    resultMap.put("service", service);
                    // Each getString throws JSONException when its field is absent, which ends in
                    // a null result.
                    resultMap.put("name", json.getString("buffalonas_name"));
                    resultMap.put("buffalonas_key", json.getString("buffalonas_key"));
                    resultMap.put("dns_hostname", json.getString("dns_hostname"));
                    // use_buffalonas_com is stored under "use_name", the key applyWebaxsMap reads
                    // into useBuffaloName.
                    resultMap.put("use_name", json.getString("use_buffalonas_com"));
                    resultMap.put("use_ssl", json.getString("use_ssl"));
                    resultMap.put("use_upnp", json.getString("use_upnp"));
                    resultMap.put("external_port", json.getString("external_port"));
                    resultMap.put("internal_port", json.getString("internal_port"));
                    resultMap.put("exclusive_session", json.getString("exclusive_session"));
                    resultMap.put("expiration_time", json.getString("expiration_time"));
                } else {
                    Log.e("NewUi.WebaxsSettings", "success : false");
                    // The error message is collected locally and logged; the caller receives only
                    // null.
                    response = response.getJSONObject("error");
                    messages.add(response.getString("message"));
                    Log.e("NewUi.WebaxsSettings", "success : false");
                    Log.e("NewUi.WebaxsSettings", "message : " + response.getString("message"));
                    success = false;
                }

                if (success) {
                    Log.v("NewUi.WebaxsSettings", "success");
                    return resultMap;
                } else {
                    Log.e("NewUi.WebaxsSettings", "setting fail");
                    return null;
                }
            } catch (JSONException e) {
                Log.e("NewUi.WebaxsSettings", "response error");
                return null;
            } catch (SocketException e) {
                Log.d("NewUi.WebaxsSettings", e.toString());
                return null;
            }
        } else {
            OldUiWebaxsSettings oldUiSettings = (OldUiWebaxsSettings) this.oldUi;
            Log.d("OldUi.WebaxsSettings", "OldUi.WebaxsSettings.getWebaxs() execute.");
            // Returned on every failure of this path, including success false with complete data.
            HashMap emptyMap = new HashMap();
            // Cleared before each request so an earlier failure's message does not carry over.
            oldUiSettings.lastError = "";

            try {
                String host = oldUiSettings.settings.ipAddress;
                JSONObject response = app.http2.HttpPostClient.instance.post(host, "bufaction=getWebaxsSettings", "getWebaxsSettings");
                ArrayList errors = new ArrayList();
                HashMap resultMap = new HashMap();
                boolean succeeded = response.getBoolean("success");
                Log.v("OldUi.WebaxsSettings", "success : " + succeeded);
                // The response must contain both "errors" and "data" arrays even on success; a
                // missing one throws JSONException.
                JSONArray array = response.getJSONArray("errors");

                int i;
                for (i = 0; i < array.length(); ++i) {
                    errors.add(array.getString(i));
                    Log.d("OldUi.WebaxsSettings", "errors : " + (String) errors.get(i));
                }

                array = response.getJSONArray("data");
                // Only the first element of "data" is read. An empty array throws JSONException,
                // and a failed result is an empty map.
                Log.v("OldUi.WebaxsSettings", array.getJSONObject(0).toString());
                resultMap.put("service", array.getJSONObject(0).getString("service"));
                resultMap.put("name", array.getJSONObject(0).getString("name"));
                resultMap.put("buffalonas_key", array.getJSONObject(0).getString("key"));
                resultMap.put("dns_hostname", array.getJSONObject(0).getString("ddns"));
                // applyWebaxsMap parses the four keys filled via toFlag as integers, so toFlag's
                // results must be numeric text or "null" for parsing to succeed.
                resultMap.put("use_name", OldUiWebaxsSettings.OldUiValueConverter.toFlag(array.getJSONObject(0).getString("server")));
                resultMap.put("use_ssl", OldUiWebaxsSettings.OldUiValueConverter.toFlag(array.getJSONObject(0).getString("ssl")));
                resultMap.put("use_upnp", OldUiWebaxsSettings.OldUiValueConverter.toFlag(array.getJSONObject(0).getString("upnp")));
                resultMap.put("external_port", array.getJSONObject(0).getString("port"));
                resultMap.put("internal_port", array.getJSONObject(0).getString("inner_port"));
                resultMap.put("exclusive_session", OldUiWebaxsSettings.OldUiValueConverter.toFlag(array.getJSONObject(0).getString("session_exclusive")));
                resultMap.put("expiration_time", array.getJSONObject(0).getString("session_expire_min"));
                // The map is filled before success is checked, so a failed response still costs a
                // full parse but returns emptyMap.
                if (succeeded) {
                    Log.v("OldUi.WebaxsSettings", "success");
                    return resultMap;
                }

                // Only the first reported error is kept for the caller in lastError.
                if (errors.size() > 0) {
                    oldUiSettings.lastError = (String) errors.get(0);
                }
                Log.e("OldUi.WebaxsSettings", "setting fail");
            } catch (JSONException e) {
                Log.e("OldUi.WebaxsSettings", "response error");
                // After a JSON failure lastError stays empty; it is set only when the device
                // reports success false with errors.
                oldUiSettings.lastError = "";
            } catch (SocketException e) {
                Log.d("OldUi.WebaxsSettings", e.toString());
            }

            return emptyMap;
        }
    }
}
