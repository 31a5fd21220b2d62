/*
 * Shows and edits a NAS's IP address, subnet mask and default gateway as preference rows, then
 * checks them and hands them to a NasSettingTask. onViewCreated reads a serialized NasSettings
 * from the fragment arguments, fills the row summaries and sets the auto switch from the two
 * lowest bits of its flag. Clicking a row opens showIpDialog, where IpTextWatcher checks the typed
 * text as it changes. The OK button leads through OkClickListener to validateAndSave, which reads
 * the values back from the row summaries, so the summaries hold the current values. Once isSetting
 * is true, further edits and submissions are refused, and ConnectFailListener reports a failed
 * connection.
 */
package nas.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.dialog.MaxLengthFilter;
import app.dialog.NasSettings;
import app.nas.task.NasSettingTask;
import jp.co.belviren.NasNavigator.ButtonPreference;
import jp.co.belviren.NasNavigator.R;
import jp.co.belviren.NasNavigator.util.NetworkUtil;

public class IpSettingFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

  private static final String TAG = "SettingIpPrefFragment";

  /** IP·Subnet·Gateway*/
  public Preference _ipPref;
  public Preference _subnetPref;
  public Preference _gatewayPref;

  /** IP_Auto */
  public SwitchPreferenceCompat _autoSwicth;
  /**
   * Generated in onViewCreated by NetworkUtil.getRandomMacAddress and passed to each
   * NasSettingTask this fragment starts.
   */
  public String _sessionToken;

  /** NAS information*/
  public NasSettings _nasInfo;

  /**
   * Set to true when validateAndSave starts a task; onPreferenceClick and OkClickListener return
   * early while it is true, and nothing in this class sets it back to false.
   */
  public boolean isSetting = false;

  /**
   * Assigned in onAttach only when the host context implements IpSettingListener, and cleared in
   * onDetach.
   */
  public IpSettingListener _listener = null;
  /**
   * Kept so onDetach can clear the task's callback.
   */
  public NasSettingTask _settingTask = null;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    PreferenceManager manager = getPreferenceManager();
    // Fails at once when no PreferenceManager exists yet, since setPreferencesFromResource needs
    // one.
    if (manager == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    }
    setPreferencesFromResource(R.xml.nasip_pref, rootKey);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Log.d(TAG, "onViewCreated");
    _sessionToken = NetworkUtil.getRandomMacAddress();
      Bundle arguments = getArguments();
      int sdkVersion = Build.VERSION.SDK_INT;
      // Throws NullPointerException if the fragment was created without arguments; everything
      // below depends on the NAS_INFO entry.
      Objects.requireNonNull(arguments);
      // API 33 and later use the typed getSerializable overload; older versions only have the
      // untyped one, so that result is cast.
      _nasInfo = sdkVersion >= 33
              ? arguments.getSerializable("NAS_INFO", NasSettings.class)
              : (NasSettings) arguments.getSerializable("NAS_INFO");
    Log.d(TAG, "pass length : " + _nasInfo.nickname.length());

    /** 自動取得*/
    _autoSwicth = (SwitchPreferenceCompat) findPreference("auto");

    /** IPアドレス*/
    _ipPref = findPreference("ip");
    _ipPref.setSummary(_nasInfo.ipAddress);
    _ipPref.setOnPreferenceClickListener(this);

    /** サブネットマスク*/
    _subnetPref = findPreference("subnet");
    _subnetPref.setSummary(_nasInfo.subnetMask);
    _subnetPref.setOnPreferenceClickListener(this);

    /** デフォルトゲートウェイ*/
    _gatewayPref = findPreference("gateway");
    // A NAS with no gateway reports 0.0.0.0; the row then stays empty, which the checks read as none.
    if (_nasInfo.gatewayAddress.equals("") || _nasInfo.gatewayAddress.equals("0.0.0.0")) {
      _gatewayPref.setSummary("");
    } else {
      _gatewayPref.setSummary(_nasInfo.gatewayAddress);
    }
    _gatewayPref.setOnPreferenceClickListener(this);

    /** OKボタン*/
    if (_nasInfo.enabled) {
      Log.d(TAG, "[IP address can be changed]Reason: System default admin user");
      findPreference("ok").setVisible(true); /** OKボタン表示*/
      findPreference("ok_disable").setVisible(false); /** OKボタン非表示*/
      ButtonPreference okbutton = (ButtonPreference) findPreference("ok");
      okbutton.setClickListener(new OkClickListener()); //Add OnClickListener
    } else {
      Log.d(TAG, "[Cannot change IP address]Reason: Not the system default admin user");
      findPreference("ok").setVisible(false); /** OKボタン非表示*/
      findPreference("ok_disable").setVisible(true); /** OKボタン表示*/
      // Both branches attach the same OkClickListener, so the button shown for a non-enabled NAS
      // reaches the same click handling.
      ButtonPreference okbutton = (ButtonPreference) findPreference("ok_disable");
      okbutton.setClickListener(new OkClickListener());
    }

    /** リスナーの設定*/
    Log.d(TAG,"mNasInfo.isHttpConnect = "+_nasInfo.externalPort);
    Log.d(TAG," ****** mNainfo.flag : "+_nasInfo.flag);
    // Automatic mode starts on only when both lowest flag bits are set: a flag of 3 or 7 turns it
    // on, while 1 or 2 leaves it off and the rows editable.
    if ( (_nasInfo.flag & 3L) == 3L){
      _autoSwicth.setChecked(true);
      _ipPref.setEnabled(false);
      _subnetPref.setEnabled(false);
      _gatewayPref.setEnabled(false);
    } else {
      _autoSwicth.setChecked(false);
      _ipPref.setEnabled(true);
      _subnetPref.setEnabled(true);
      _gatewayPref.setEnabled(true);
    }
    // Returning true lets the switch store the new state; the rows are enabled exactly when
    // automatic mode is off, matching the initial state set above.
    _autoSwicth.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue1) {
        boolean isChecked = (Boolean) newValue1;
        _ipPref.setEnabled(!isChecked);
        _subnetPref.setEnabled(!isChecked);
        _gatewayPref.setEnabled(!isChecked);
        return true;
      }
    });
  }

  /*
   * Validates the IP address typed into the dialog.
   */
  public final class IpTextWatcher implements TextWatcher {
    // 0: IP address, 1: subnet mask, 2: default gateway
    public int mode = 0;
    // for the dialog
    public AlertDialog dialog;
    public TextInputLayout layout;
    public EditText editText;
    /**
     * Points back to this watcher so afterTextChanged can detach and reattach itself around its
     * own setText call.
     */
    public IpTextWatcher selfWatcher;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      String text = s.toString();
      // Non-empty text is checked in every mode; only the gateway (mode 2) accepts an empty field,
      // which enables OK and clears the error.
      if ((mode != 2) || (text.length() != 0)) {
        // Check by IP address format
        if (text.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")) {
          String[] tag = text.split("\\.");
          boolean changeFlag = false;
          for (int i = 0; i < tag.length; i++) {
            while (tag[i].startsWith("0")) {
              if (tag[i].length() > 1) {
                tag[i] = tag[i].substring(1);
                changeFlag = true;
              } else {
                break;
              }
            }
          }
          if (changeFlag) {
            StringJoiner joiner = new StringJoiner(".");
            for (String item : tag) {
              joiner.add(item);
            }
            text = joiner.toString();
            // The watcher is removed while the cleaned text is written back, because setText would
            // otherwise run afterTextChanged again on this same watcher; the cursor is then moved
            // to the end.
            editText.removeTextChangedListener(selfWatcher);
            editText.setText(text);
            editText.setSelection(text.length());
            editText.addTextChangedListener(selfWatcher);
          }
          // Octets longer than three digits are refused before they are parsed.
          if ( tag.length == 4 && text.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}") && Integer.decode(tag[0]) <= 0xFF && Integer.decode(tag[1]) <= 0xFF &&  Integer.decode(tag[2]) <= 0xFF && Integer.decode(tag[3]) <= 0xFF){
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            layout.setError(null);
            return;
          }
        }
        // Not a valid IP address
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        showError();
      } else {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        layout.setError(null);
      }
    }

    /**
     * The subnet mask gets its own message; the IP address and the gateway share the other.
     */
    public void showError() {
      if (mode == 1) {  // subnet mask
        layout.setError(getString(R.string.ipset_textinputlayout_subnet_error_message));
      } else {
        layout.setError(getString(R.string.ipset_textinputlayout_error_message));
      }
    }
  }

  /* Show TextInputDialog */
  public void showIpDialog(Preference pref, int mode) {
    FragmentActivity activity = getActivity();

    IpTextWatcher watcher = new IpTextWatcher();
    LayoutInflater inflater = getLayoutInflater();
    View dialogView = inflater.inflate(R.layout.ipaddress_dialog_view, null);
    TextInputLayout textInputLayout = (TextInputLayout) dialogView.findViewById(
        R.id.textinputlayout_ip_address);
    textInputLayout.setHint(pref.getTitle());
    TextInputEditText input = (TextInputEditText) dialogView.findViewById(R.id.edittext_ip_address);
    // The summary is set before the watcher is attached, so this initial text is not checked while
    // the watcher's dialog field is still null.
    input.setText(pref.getSummary());
    input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
    input.addTextChangedListener(watcher);
    input.setFilters(new InputFilter[] {new MaxLengthFilter(1)});

    String msg_text = null;
    if (mode == 1) {
      msg_text = getString(R.string.ipset_message2);
    } else {
      msg_text = getString(R.string.ipset_message);
    }

    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
    builder.setTitle(pref.getTitle());
    builder.setMessage(msg_text);
    builder.setView(dialogView);
    builder.setPositiveButton(getResources().getString(R.string.text_ok),
        new NasDialogClickListener(pref, input, 0));
    builder.setNegativeButton(getResources().getString(R.string.text_cancel), null);
    // The watcher's fields are filled after create but before show, because afterTextChanged reads
    // all of them and user edits can only start once the dialog is shown.
    watcher.dialog = builder.create();
    watcher.mode = mode;
    watcher.layout = textInputLayout;
    watcher.editText = input;
    watcher.selfWatcher = watcher;
    watcher.dialog.show();
  }

  public static final int[] zeroMask = new int[]{0, 0, 0, 0};
  public static final int[] fullMask = new int[]{0xFF, 0xFF, 0xFF, 0xFF};

  /**
   * Compares only the first four elements, so both arrays need at least four.
   */
  public static boolean sameAddress(int[] a, int[] b) {
    for (int i=0; i < 4; i++) {
      if (a[i] != b[i]) {
        return false;
      }
    }
    return true;
  }

  // Combines two addresses octet by octet: "AND", "OR", or "NOT" (a AND NOT b)
  public static int[] applyMask(int[] a, int[] b, String flag) {
    int[] result = new int[]{0, 0, 0, 0};
    for (int i=0; i < 4; i++) {
      if (flag.equals("AND")) {
        result[i] = a[i] & b[i];
      } else if (flag.equals("OR")) {
        result[i] = a[i] | b[i];
      } else if (flag.equals("NOT")) {
        result[i] = a[i] & (~b[i]);
      }
    }
    return result;
  }

  /**
   * Checks the manual values held in the row summaries and, if no check fails, starts a
   * NasSettingTask; when the auto switch is on, every check is skipped.
   */
  public void validateAndSave() {
    boolean errlag = false;
    if (!_autoSwicth.isChecked()) {
      int[] ip_a;
      int[] subnet_a;
      int[] gateway_a;
      // An empty gateway summary means there is no gateway, so its checks are skipped and
      // gateway_a stays all zero.
      boolean usegateway = _gatewayPref.getSummary().length() != 0;
      {
        String ip = (String) _ipPref.getSummary();
        ip_a = new int[4];
        // Each summary must split into at least four parts that Integer.decode accepts; otherwise
        // an exception ends the method here.
        String[] tag = ip.split("\\.");
        for (int i = 0; i < 4; i++) {
          ip_a[i] = Integer.decode(tag[i]).intValue();
        }
        String subnet = (String) _subnetPref.getSummary();
        subnet_a = new int[4];
        tag = subnet.split("\\.");
        for (int i = 0; i < 4; i++) {
          subnet_a[i] = Integer.decode(tag[i]).intValue();
        }
        gateway_a = new int[4];
        if (usegateway) {
          String gateway = (String) _gatewayPref.getSummary();
          tag = gateway.split("\\.");
          for (int i = 0; i < 4; i++) {
            gateway_a[i] = Integer.decode(tag[i]).intValue();
          }
        }
      }
      // Subnet mask check
      if (!errlag) {
        int[] tmp = new int[]{0xFF, 0, 0, 0};
        boolean isExistSubMask = false;
        for (int i=1; i < 4; i++) {
          while (tmp[i] < 0xFF) {
            if (sameAddress(subnet_a, tmp)) {
              isExistSubMask = true;
              break;
            }
            tmp[i] += 1;
          }
        }
        if (!isExistSubMask) {
          Log.d(TAG, "subnet is 0.0.0.0 or 255.255.255.255");
          errlag = true;
        }
      }
      // IP address check
      if (sameAddress(applyMask(ip_a, subnet_a, "NOT"), zeroMask)) {
        Log.d(TAG, "ip is x.x.x.0");
        errlag = true;
      } else if (sameAddress(applyMask(ip_a, subnet_a, "AND"), zeroMask)) {
        Log.d(TAG, "ip is 0.0.0.x");
        errlag = true;
      } else if (sameAddress(applyMask(ip_a, subnet_a, "OR"), fullMask)) {
        Log.d(TAG, "ip is broadcast address");
        errlag = true;
      } else if (ip_a[0] == 127 && ip_a[1] == 0 && ip_a[2] == 0) {
        Log.d(TAG, "ip is 127.0.0.x");
        errlag = true;
      } else if (224 <= ip_a[0] && ip_a[0] <= 239) {
        Log.d(TAG, "ip is 224.0.0.0\uff5e239.0.0.0");
        errlag = true;
      }

      // Default gateway  check
      if (usegateway &&
          !sameAddress(applyMask(ip_a, subnet_a, "AND"), applyMask(gateway_a, subnet_a, "AND"))) {
        Log.d(TAG, "ip is different from gateway");
        errlag = true;
      } else if (usegateway &&
          sameAddress(applyMask(gateway_a, subnet_a, "AND"), zeroMask)) {
        Log.d(TAG, "gateway is 0.0.0.x");
        errlag = true;
      } else if (usegateway &&
          sameAddress(gateway_a, zeroMask)) {
        Log.d(TAG, "gateway is 0.0.0.0");
        errlag = true;
      } else if (usegateway && (sameAddress(applyMask(gateway_a, subnet_a, "NOT"), zeroMask) ||
          sameAddress(applyMask(gateway_a, subnet_a, "OR"), fullMask))) {
        Log.d(TAG, "ip is broadcast address");
        errlag = true;
      }
    }
    // error
    if (errlag) {
      // Any failed check shows the same error dialog and returns without starting a task.
      FragmentActivity activity = getActivity();
      MaterialAlertDialogBuilder ad =
          new MaterialAlertDialogBuilder(activity);
      ad.setTitle(getResources().getString(R.string.text_error));
      ad.setMessage(getResources().getString(R.string.ipset_ettot_message));
      ad.setPositiveButton(getResources().getString(R.string.text_ok), null);
      AlertDialog dialog = ad.create();
      dialog.show();
      return;
    }

    // OK
    Log.d(TAG," ********** user:"+ _nasInfo.userName
            +" pass len:"+ _nasInfo.nickname.length()
            +" saveUser:"+_nasInfo.groupName
            +" savePass len:"+_nasInfo.sid.length());

    Log.d(TAG," ********** set : "+_autoSwicth.isChecked() +" ip:"+_ipPref.getSummary());
    if (!isSetting) {
      // Starts IP setting
      try {
        if (! isSetting) {
          // The flag is set before the task is built, so a repeated call finds it true and creates
          // no second task.
          isSetting = true;
          _settingTask = new NasSettingTask(
              _nasInfo, _sessionToken, (String) _ipPref.getSummary(), (String) _subnetPref.getSummary(), (String) _gatewayPref.getSummary(),
              _autoSwicth.isChecked());
          // set connectFail listener
          _settingTask.callback = new ConnectFailListener();
          // A new single-thread executor is created for each start to run the task's SettingRunner
          // off the calling thread; it is held only in this local variable.
          ExecutorService executor = Executors.newSingleThreadExecutor();
          // SettingRunner is an inner class of NasSettingTask, so it is created through the task
          // instance.
          executor.submit(_settingTask.new SettingRunner());
        } else {
          Log.d(TAG, "already Setting..");
        }
      } catch (Exception e) {
        // Exceptions from building or submitting the task are only logged.
        Log.e(TAG,e.toString());
      }

    }
  }



  /**
   * Ignores clicks while a setting runs, asks for the admin password when the NAS is on a
   * different IP segment, and otherwise checks and saves at once.
   */
  public final class OkClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      if (isSetting) {
        Log.d(TAG, "Now IpSetting...");
        return;
      }
      Log.d(TAG, "click ok");
      if(_nasInfo.isDifferentIPSegment) {
        // password  Input
        FragmentActivity activity = getActivity();
        LayoutInflater inflater =
            (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dialogView = inflater.inflate(R.layout.dialog_admin_password, null);
        EditText adminPass = (EditText) dialogView.findViewById(
            R.id.dialog_pass_password);
        adminPass.setFilters(new InputFilter[]{new MaxLengthFilter(2)});

        MaterialAlertDialogBuilder adminDialog =new MaterialAlertDialogBuilder(activity);
        adminDialog.setView(dialogView);
        // On this path the password dialog's OK is handled by NasDialogClickListener with this
        // fragment and mode 1, not by a direct call to validateAndSave.
        adminDialog.setPositiveButton(getResources().getString(R.string.text_ok),
            new NasDialogClickListener(IpSettingFragment.this, adminPass, 1));
        adminDialog.setNegativeButton(getResources().getString(R.string.text_cancel), null);
        adminDialog.create();
        adminDialog.show();

      } else {
        validateAndSave();
      }
    }
  }

  /**
   * Receives connection failures from the NasSettingTask and shows a failure dialog in the
   * fragment's activity.
   */
  public final class ConnectFailListener implements  NasSettingTask.ConnectCallback {
    public final IpSettingFragment owner = IpSettingFragment.this;

    @Override
    public void onConnectFailed() {
      Log.d(TAG, "fail on connect");
      FragmentActivity activity = getActivity();
      MaterialAlertDialogBuilder ad =
          new MaterialAlertDialogBuilder(activity);
      ad.setTitle(getString(R.string.ipset_result_fail_title));
      ad.setMessage(getString(R.string.ipset_result_fail_connect));
      ad.setPositiveButton(getResources().getString(R.string.text_ok), null);
      AlertDialog dialog = ad.create();
      dialog.show();
      return;
    }
  }


  /**
   * Clears the task's callback so a later failure no longer reaches this listener, which calls
   * getActivity, and drops the host listener.
   */
  @Override
  public void onDetach() {
    super.onDetach();
    if(_settingTask != null) {
      _settingTask.callback = null;
    }
    _listener = null;
  }

  /**
   * Maps the row key to the dialog mode: subnet gives 1, gateway 2, and ip or any other key 0.
   * Clicks are ignored while a setting runs, but still report the click as handled.
   */
  @Override
  public boolean onPreferenceClick(Preference preference) {
    if (isSetting) {
      Log.d(TAG, "Now IpSetting...");
      return true;
    }
    Log.d(TAG,"click");
    String key = preference.getKey();
    int mode = 0;
    switch (key) {
      case "subnet":
        mode = 1;
        break;
      case "gateway":
        mode = 2;
        break;
    }
    showIpDialog(preference, mode);
    return true;
  }

  @Override
  public void onAttach(Context context) {
    Log.d(TAG,"onAttach(Context)");
    super.onAttach(context);
    Log.d(TAG,"onAttachContext");
    // Otherwise _listener stays null and only an error is logged.
    if(context instanceof IpSettingListener) {
      _listener = (IpSettingListener)context;
    } else {
      Log.e(TAG, "activity is not instanceof SettingIpPreferenceListener");
    }
  }


  /**
   *
   * ネットワーク設定変更コールバック
   */
  public interface IpSettingListener {
    void onIpSetSuccess();
    void onIpSetError(String errorMsg);
    void onIpSetCancel();
  }

}
