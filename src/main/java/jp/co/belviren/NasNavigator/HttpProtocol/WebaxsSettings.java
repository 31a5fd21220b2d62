/*
 * Reads the NAS's web-access settings through the older or newer protocol, chosen by apiVersion,
 * and returns them as a string map. applyWebaxsInfo copies that map onto a NasInfo. It then
 * decides whether the NAS counts as new.
 */
package jp.co.belviren.NasNavigator.HttpProtocol;

import android.util.Log;

import java.util.Map;

import jp.co.belviren.NasNavigator.NasInfo;

public class WebaxsSettings {
  private static final String DEFAULT_PASSWORD = "password";
  private NasInfo mNasInfo;
  private jp.co.belviren.NasNavigator.HttpProtocol.OldUi.WebaxsSettings oldWebaxs;
  private jp.co.belviren.NasNavigator.HttpProtocol.NewUi.WebaxsSettings newWebaxs;
  
  public WebaxsSettings(NasInfo nasInfo) {
    mNasInfo = nasInfo;
    if(mNasInfo.apiVersion > 0){
      newWebaxs = new jp.co.belviren.NasNavigator.HttpProtocol.NewUi.WebaxsSettings(nasInfo);
    } else {
      oldWebaxs = new jp.co.belviren.NasNavigator.HttpProtocol.OldUi.WebaxsSettings(nasInfo);
    }
  }
  
  public Map<String, String> getWebaxs() {
    if(mNasInfo.apiVersion > 0){
      return newWebaxs.getWebaxs();
    } else {
      return oldWebaxs.getWebaxs();
    }
  }

  private static boolean isNewNas(final NasInfo nas) {
    // All four conditions must hold, and password must be non-null. The NAS counts as new only if
    // web access is off, both names are empty and the password is still the default.
    return !nas.isValidWebaxs &&
      (nas.buffalo_name == null || nas.buffalo_name.length() == 0) &&
      (nas.dns_hostname == null || nas.dns_hostname.length() == 0) &&
      nas.password.equals(DEFAULT_PASSWORD);
  }

  public static void applyWebaxsInfo(final NasInfo nas, final Map<String, String> map) {
    // A null or empty map skips the copy and leaves every field on nas unchanged.
    if (map != null && map.size() != 0)
    {
      try {
        // A missing "service" key throws here. The catch below then leaves this and all later
        // fields unchanged.
        nas.isValidWebaxs = map.get("service").equals("on");
        nas.buffalo_name = map.get("name");
        nas.buffalonas_key = map.get("buffalonas_key");
        nas.dns_hostname = map.get("dns_hostname");
        String str = map.get("use_name");
        // A missing value or the literal text "null" becomes 0, while "8443" becomes 8443.
        // Non-numeric text throws and stops the copy at that field, so fields set before it keep
        // their new values.
        nas.use_buffalo_name = ((str == null) || (str.equals("null")) ? 0 : Integer.parseInt(str));
        str = map.get("use_ssl");
        nas.use_ssl = ((str == null) || (str.equals("null")) ? 0 : Integer.parseInt(str));
        str = map.get("use_upnp");
        nas.use_upnp = ((str == null) || (str.equals("null")) ? 0 : Integer.parseInt(str));
        str = map.get("external_port");
        nas.external_port = ((str == null) || (str.equals("null")) ? 0 : Integer.parseInt(str));
        str = map.get("internal_port");
        nas.internal_port = ((str == null) || (str.equals("null")) ? 0 : Integer.parseInt(str));
        str = map.get("exclusive_session");
        nas.exclusive_session = ((str == null) || (str.equals("null")) ? 0 : Integer.parseInt(str));
        str = map.get("expiration_time");
        nas.expiration_time = ((str == null) || (str.equals("null")) ? 0 : Integer.parseInt(str));
      }
      catch (Exception e) {
        Log.e("WebaxsSettings", "parse error at webAccess info");
      }
    }

    // isNewNas runs after the copy, so it sees the values just applied. When the map is empty,
    // isNew is true without checking the NAS at all.
    if ((map == null) || (map.size() == 0) || (isNewNas(nas)) )
      nas.isNew = true;
    else
      nas.isNew = false;
  }
}
