/*
 * Sends one "apply_settings" JSON-RPC 2.0 request to the NAS through the shared HttpPost instance,
 * with an optional restart mode and an optional single flag name, and reports whether the send
 * succeeded.
 */
package jp.co.belviren.NasNavigator.HttpProtocol.NewUi;

import android.util.Log;

import java.net.SocketException;
import java.util.Locale;
import java.util.Random;

import jp.co.belviren.NasNavigator.NasInfo;

public class ApplySettings{
  private NasInfo mNasInfo = null;
  private int mId = 0;
  private boolean mRestart = false;
  private int mErrorCode = 0;
  /**
   * This must stay declared above mPostDataFormat, because static initializers run in text order
   * and the format string would otherwise embed "null" as the method name.
   */
  private static String mMethod = "apply_settings";
  private String mService;
  private static String mPostDataFormat = "{\"jsonrpc\":\"2.0\",\"method\":\"" + mMethod + "\",\"params\":" +
      "{\"sid\":\"%s\"%s%s},\"id\":\"%d\"}";
  private static String TAG = "NewUi.ApplySettings";
  
  public ApplySettings(NasInfo nasInfo, boolean restart, String service){
    mNasInfo = nasInfo;
    mRestart = restart;
    mService = service;
    // The id lies in 0..99999999, is fixed per instance and is sent as a quoted string.
    mId = new Random().nextInt(100000000);
  }
  
  public ApplySettings(NasInfo nasInfo, boolean restart){
    this(nasInfo, restart, null);
  }
  
  public boolean execute(){
    Log.d(TAG, "NewUi.ApplySettings.execute() execute.");
    boolean result = false;
    mErrorCode = 0;
    String restart = "";
    String service_str = "";
    try {
      if (mRestart){
        restart = ",\"mode\":\"restart\"";
      }
      if(mService != null){
        service_str = ",\"flag_names\":[\"" + mService + "\"]";
      }
      // With restart true and service "svc", params becomes
      // {"sid":"…","mode":"restart","flag_names":["svc"]}; with neither, only sid remains, since
      // both fragments carry their own leading comma.
      String json = String.format(Locale.US, mPostDataFormat, HttpPost.getInstance().getSid(mNasInfo.mac_address), restart, service_str, mId);
      result = HttpPost.getInstance().ExecuteNoReply(mNasInfo.ip_char, json, mMethod);
    } catch (SocketException e) {
      e.printStackTrace();
      Log.d(TAG, "SocketException" + e.toString());
    }
  // A SocketException leaves result false; otherwise this is whatever ExecuteNoReply returned.
  return result;
  }
  
  public int getErrorCode(){
    return mErrorCode;
  }

}
