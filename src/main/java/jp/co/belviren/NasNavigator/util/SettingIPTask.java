/*
 * Runs an IP change on one NAS off the UI thread and turns the outcome into listener callbacks.
 * The constructor stores the target NasInfo, this device's MAC address and the requested IP,
 * subnet, gateway and auto flag. doInBackground hands these to NasChangeIp and waits on
 * syncChangeIp. onPreExecute and the two end callbacks bracket the run with a permit from a
 * semaphore shared by every instance, and the end callbacks clear the listener after reporting.
 */
package jp.co.belviren.NasNavigator.util;

import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.Semaphore;

import jp.co.belviren.NasNavigator.NasChangeIp;
import jp.co.belviren.NasNavigator.NasInfo;

public class SettingIPTask extends AsyncTask<Void, Void, NasChangeIp.NasChangeIpInfo> {
  private static final String TAG = "SettingIPTask";
  /**
   * One permit shared by all instances, taken in onPreExecute and given back by whichever of
   * onPostExecute or onCancelled ends the run.
   */
  private static final Semaphore mTouchSemaphore = new Semaphore(1);

  private final NasInfo mNasInfo;
  private final String myMacAddress;
  private final String mPre_ip;
  private final String mPre_subnet;
  private final String mPre_gateway;
  private final boolean mPre_auto;

  private SettingIPTaskListener mListener = null;

  public SettingIPTask(final NasInfo nasInfo, final String myMacAddress, final String pre_ip, final String pre_subnet, final String pre_gateway, final boolean pre_auto) {
    mNasInfo      = nasInfo;
    this.myMacAddress = myMacAddress;
    mPre_ip       = pre_ip;
    mPre_subnet   = pre_subnet;
    mPre_gateway  = pre_gateway;
    mPre_auto     = pre_auto;
  }

  public void setListener(final SettingIPTaskListener listener) {
    mListener = listener;
  }

  @Override
  protected void onPreExecute() {
    // Takes the permit only if it is free and never waits, so starting the task does not block the
    // UI thread.
    mTouchSemaphore.tryAcquire();

    if (mListener != null) {
      mListener.onSettingIPStart();
    }
  }

  @Override
  protected NasChangeIp.NasChangeIpInfo doInBackground(Void... params) {
    final NasChangeIp nasChangeIp = new NasChangeIp(myMacAddress, mNasInfo.mac_address, mNasInfo.password,  mNasInfo.timeout, mNasInfo);
    nasChangeIp.setChangeIp(mPre_ip, mPre_subnet, mPre_gateway, mPre_auto);
    final NasChangeIp.NasChangeIpInfo result = nasChangeIp.syncChangeIp();
    // A cancelled run returns null, and AsyncTask then calls onCancelled instead of onPostExecute.
    if (isCancelled() == true ) {
      return null;
    }
    return result;
  }

  @Override
  protected void onPostExecute(NasChangeIp.NasChangeIpInfo result) {
    super.onPostExecute(result);

    Log.d(TAG, "onPostExecute");
    if (mListener != null) {
      // Finish is always reported before the outcome. mStatus picks the outcome: 1 is success, -1
      // is failure with a result code and step, -2 is a connection failure, and -3 is a timeout at
      // a step. A null result or any other status gets only the finish call.
      mListener.onSettingIPFinish();
      if (result != null) {
        switch (result.mStatus) {
        case 1:
          mListener.onSuccess();
          break;
        case -1:
          mListener.onFail(result.mResult, result.mStep);
          break;
        case -2:
          mListener.onFailConnect();
          break;
        case -3:
          Log.d(TAG, "timeout at step " + result.mStep);
          mListener.onTimeout(result.mStep);
          break;
        default:
          break;
        }
      }
    }

    // Dropping the listener stops any further callbacks from this instance.
    setListener(null);
    mTouchSemaphore.release();
  }

  @Override
  protected void onCancelled() {
    Log.d(TAG, "onCancelled");
    super.onCancelled();

    if (mListener != null) {
      mListener.onSettingIPCancel();
    }

    setListener(null);
    mTouchSemaphore.release();
  }

  public void cancel() {
    Log.d(TAG, "cancel");
    // Passing true interrupts the worker thread if it is running.
    super.cancel(true);
  }

  public interface SettingIPTaskListener {
    public void onSettingIPStart();
    public void onSettingIPFinish();
    public void onSettingIPCancel();
    public void onSuccess();
    public void onFail(final long result, final int step);
    public void onFailConnect();
    public void onTimeout(final int step);
  }
}
