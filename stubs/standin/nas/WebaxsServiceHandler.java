// Stand-in for the NAS's web access service state as the JSON-RPC interface reports it
// (webaxs.detail_service), which the NAS menu's "open" reads. NasHttpServer hands it the method.
package standin.nas;

import org.json.JSONObject;

public final class WebaxsServiceHandler {
    /** 1: the web access service is on; 0: off. */
    public volatile int enableService = 0;
    public volatile String buffalonasName = "";
    public volatile String buffalonasKey = "";
    public volatile String dnsHostname = "";
    public volatile int useBuffalonasCom = 1;
    public volatile int useSsl = 0;
    public volatile int useUpnp = 1;
    public volatile int externalPort = 9000;
    public volatile int internalPort = 9000;
    public volatile int exclusiveSession = 0;
    public volatile int expirationTime = 30;

    /** The reply's result for this method, or null when it is not one of these. */
    public JSONObject handle(String method) throws Exception {
        if (!"webaxs.detail_service".equals(method)) {
            return null;
        }
        return new JSONObject().put("enable_service", enableService).put("buffalonas_name", buffalonasName)
                .put("buffalonas_key", buffalonasKey).put("dns_hostname", dnsHostname)
                .put("use_buffalonas_com", useBuffalonasCom).put("use_ssl", useSsl).put("use_upnp", useUpnp)
                .put("external_port", externalPort).put("internal_port", internalPort)
                .put("exclusive_session", exclusiveSession).put("expiration_time", expirationTime);
    }
}
