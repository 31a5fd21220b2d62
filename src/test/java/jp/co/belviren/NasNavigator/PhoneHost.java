/*
 * Static helpers that shape the emulated phone through Robolectric shadows before an activity is
 * built. They set the Wi-Fi state with an address and a matching active network, and install the
 * web access package. phoneOnWifi combines wifiUp with installWebAccess at the version read from
 * the resources. Tests call these in setUp, before the code under test reads the system services.
 */
package jp.co.belviren.NasNavigator;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * What the phone gives the app, set through Robolectric's shadows: a Wi-Fi connection with an
 * address, and the web access app installed or not.
 */
public final class PhoneHost {
    private PhoneHost() {
    }

    /** Wi-Fi on and connected, the phone at the given (loopback) address on a /24. */
    public static void wifiUp(Context context, String ip) throws Exception {
        // getByName parses a literal address without a lookup; an unparsable host throws, which is
        // why the method declares Exception.
        InetAddress address = InetAddress.getByName(ip);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The shadow's factory creates the WifiInfo; its address and SSID are set through the
        // shadow, and it becomes what getConnectionInfo returns.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(address);
        shadowOf(info).setSSID("standin-wifi");
        shadowOf(wifi).setConnectionInfo(info);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected Wi-Fi in the NetworkInfo form; the network from getActiveNetwork then also
        // gets Wi-Fi transport and a link address, so NetworkInfo-based and capability-based
        // checks see the same link.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        LinkProperties links = new LinkProperties();
        links.addLinkAddress(new LinkAddress(address, 24));
        shadowOf(connectivity).setLinkProperties(network, links);
    }

    /** Wi-Fi up with the given address, and the Web Access app installed. */
    public static void phoneOnWifi(String ip) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        wifiUp(context, ip);
        // Installs at exactly the version supportedWebAccessVersion reads.
        installWebAccess(context, supportedWebAccessVersion(context));
    }

    /** Wi-Fi off, no network. */
    public static void wifiDown(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info makes the connectivity manager report no network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** Installs the web access app (the package and activity the app's resources name). */
    public static void installWebAccess(Context context, long versionCode) {
        // The names come from the same resources the app reads, so the installed package matches
        // what the app looks for.
        String packageName = context.getString(R.string.webaccess_packeage);
        String activityName = context.getString(R.string.webaccess_activity);
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        // Tests pass the value from supportedWebAccessVersion here.
        packageInfo.setLongVersionCode(versionCode);
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.name = activityName;
        activityInfo.packageName = packageName;
        activityInfo.applicationInfo = packageInfo.applicationInfo;
        // The activity is registered both in the PackageInfo and through addActivityIfNotPresent,
        // so it is found by package and by component.
        packageInfo.activities = new ActivityInfo[] {activityInfo};
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(packageName, activityName));
    }

    /** The web access version the app asks for at least. */
    public static long supportedWebAccessVersion(Context context) {
        // Read from the integer resource as an int and widened to long.
        return context.getResources().getInteger(R.integer.webaxs_customURLschemes_supported_version);
    }
}
