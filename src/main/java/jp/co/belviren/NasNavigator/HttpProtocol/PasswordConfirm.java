/*
 * Runs a password check against the NAS on its own thread by handing the work to one of two
 * implementations. The choice depends on whether the NAS reports a positive apiVersion. Only the
 * matching delegate is built, and every method picks it again from the same apiVersion test. That
 * value must therefore not cross zero after construction, or the unbuilt delegate would be
 * dereferenced.
 */
package jp.co.belviren.NasNavigator.HttpProtocol;

import jp.co.belviren.NasNavigator.NasInfo;

public class PasswordConfirm extends Thread {

  public static final int CONFIRM_STATUS_SUCCESS = 1;
  public static final int CONFIRM_STATUS_INPUT_FAILED = 129;
  public static final int CONFIRM_STATUS_RESPONSE_FAILED = 130;
  public static final int CONFIRM_STATUS_SOCKET_ERROR = 131;
  private NasInfo mNasInfo;
  private jp.co.belviren.NasNavigator.HttpProtocol.OldUi.PasswordConfirm oldConfim;
  private jp.co.belviren.NasNavigator.HttpProtocol.NewUi.PasswordConfirm newConfim;

  public PasswordConfirm(NasInfo nasInfo, onPasswordConfirmListener listener, String password, String confirmpasswrd, String[] other_key_list, String[] other_key_value_list, String[] hidden_key_list, String[] hidden_key_value_list) {
    mNasInfo = nasInfo;
    if(nasInfo.apiVersion > 0){
      // The newer API gets only the two passwords and a fixed true. The other, hidden key and
      // value arrays are used only by the older form-based path.
      newConfim = new jp.co.belviren.NasNavigator.HttpProtocol.NewUi.PasswordConfirm(nasInfo, listener, password, confirmpasswrd, true);
    } else {
      oldConfim = new jp.co.belviren.NasNavigator.HttpProtocol.OldUi.PasswordConfirm(nasInfo, listener, password, confirmpasswrd, other_key_list, other_key_value_list, hidden_key_list, hidden_key_value_list);
    }
  }

  @Override
  public void run() {
    // This calls execute() on the new thread. Calling execute() directly runs the same check on
    // the caller's thread instead.
    this.execute();
  }

  public int checkPassword() {
    if(mNasInfo.apiVersion > 0){
      return newConfim.checkPassword();
    } else {
      return oldConfim.checkPassword();
    }
  }

  public void execute() {
    if(mNasInfo.apiVersion > 0){
      newConfim.execute();
    } else {
      oldConfim.execute();
    }
  }

  public static interface onPasswordConfirmListener {

    void onSuccess(String password);

    void onFail(int code);

    void onSocketError(String message);

    void setPassword(String path, String password, boolean save);
  }

}
