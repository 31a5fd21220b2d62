package app.dialog;

import java.util.ArrayList;

import nas.settings.NasPreferenceFragment;

/**
 * NAS接続処理の基底クラス。
 */
public abstract class NasProbe {
    /**
     * Base class for one way of connecting to a NAS; subclasses report back through the listener
     * given to setListener.
     */
    public boolean connected = false;
    public Listener listener = null;

    /**
     * Returns whether the attempt could be started. Once the listener has the result, the getters
     * below read what the probe found: UPnP, whether the NAS is set up, its users and shares.
     */
    public abstract boolean tryConnect(androidx.fragment.app.FragmentActivity activity, NasSettings info);
    public abstract boolean isNasInitialized();
    public abstract int getUpnpUsable();

    /*
     * 結果通知用のコールバック
     */
    public interface Listener { }

    public abstract ArrayList<String> getShareList();

    public abstract void cancel();
    public abstract ArrayList<String> getUserList();
    public abstract void setListener(NasPreferenceFragment.NaviSetupResultListener call_back);
}
