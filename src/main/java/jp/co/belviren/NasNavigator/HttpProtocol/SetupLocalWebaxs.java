/*
 * Sets up a name, user and password on the NAS through the older or newer protocol, chosen by
 * apiVersion. It reduces the delegate's integer result to a boolean.
 */
package jp.co.belviren.NasNavigator.HttpProtocol;

import jp.co.belviren.NasNavigator.NasInfo;

public class SetupLocalWebaxs {
  private NasInfo mNasInfo;
  private jp.co.belviren.NasNavigator.HttpProtocol.OldUi.SetupLocalWebaxs oldLocalWebaxs;
  private jp.co.belviren.NasNavigator.HttpProtocol.NewUi.SetupLocalWebaxs newLocalWebaxs;
  
  public SetupLocalWebaxs(NasInfo nasInfo, String user_name, String password) {
    mNasInfo = nasInfo;
    if(mNasInfo.apiVersion > 0){
      // The name is always taken from nasInfo.buffalo_name, not from a parameter.
      newLocalWebaxs = new jp.co.belviren.NasNavigator.HttpProtocol.NewUi.SetupLocalWebaxs(nasInfo, nasInfo.buffalo_name, user_name, password);
    } else {
      oldLocalWebaxs = new jp.co.belviren.NasNavigator.HttpProtocol.OldUi.SetupLocalWebaxs(nasInfo, nasInfo.buffalo_name, user_name, password);
    }
  }
  
  public boolean execute() {
    if(mNasInfo.apiVersion > 0){
      // Only a delegate result of 0 counts as success, so every nonzero code becomes false.
      return (newLocalWebaxs.execute() == 0);
    } else {
      return (oldLocalWebaxs.execute() == 0);
    }
  }
}
