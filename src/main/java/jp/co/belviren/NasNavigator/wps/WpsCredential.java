/*
 * Decodes a WPS credential from type-length-value bytes into public fields and turns it into an
 * Android Wi-Fi profile. load hands the bytes to WpsTlvParser, descends into a nested Credential
 * element when one is present, and fills the fields from the resulting type map. saveProfile reads
 * those same fields, so load (or the byte-array constructor) must run first. It switches Wi-Fi on
 * if needed, builds a WifiConfiguration from the WpsType codes, replaces any profile for the same
 * SSID, connects and persists the configuration, while the static helpers render byte fields as
 * hex or decoded text.
 */
package jp.co.belviren.NasNavigator.wps;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public class WpsCredential {

    /**
     * Single byte taken from the Network Index element, 0 when the element is absent or empty.
     */
    public byte networkIndex;
    /**
     * Big-endian 16-bit value made of WpsType.AuthenticationType bit flags, 0 when absent or
     * shorter than two bytes.
     */
    public short authenticationType;
    /**
     * WpsType.EncryptionType value, decoded and defaulted the same way as authenticationType.
     */
    public short encryptionType;
    /**
     * Raw SSID bytes assigned straight from the parsed map, null when absent.
     */
    public byte ssid[];
    /**
     * Raw key bytes; saveProfile treats exactly 64 bytes as a hex pre-shared key and any other
     * length as a passphrase.
     */
    public byte networkKey[];
    /**
     * Raw MAC Address element bytes, used here only for logging and toString.
     */
    public byte macAddress[];

    /**
     * Constructor
     */
    public WpsCredential() {
        super();
    }

    /**
     * Constructor
     *
     * @param data
     */
    public WpsCredential(byte[] data) {
        super();
        // Parses at once, so every field is set from data when the constructor returns.
        load(data);
    }

    /**
     * Load property from WPS Credential data.
     *
     * @param data
     */
    public void load(byte[] data) {
        // Every field is reassigned on each call, so a reused instance never keeps values from an
        // earlier load; missing or short elements give 0 or null.
        Map<Integer, byte[]> tlvParsedMap;
        byte[] array;

        // A malformed buffer yields null from the parser; substituting an empty map makes every
        // field fall back to its default instead of failing.
        tlvParsedMap = WpsTlvParser.getParsedMap(data);
        if (tlvParsedMap == null) {
            tlvParsedMap = Collections.emptyMap();
        }
        // When the data wraps everything in a Credential element, its value is itself a TLV list
        // and is parsed again; otherwise the fields are looked up in the top-level map.
        array = tlvParsedMap.get(WpsType.CREDENTIAL);
        if (array != null) {
            tlvParsedMap = WpsTlvParser.getParsedMap(array);
            if (tlvParsedMap == null) {
                tlvParsedMap = Collections.emptyMap();
            }
        }

        array = tlvParsedMap.get(WpsType.NETWORK_INDEX);
        if (array != null && array.length >= 1) {
            networkIndex = array[0];
        } else {
            networkIndex = 0;
        }

        array = tlvParsedMap.get(WpsType.SSID);
        if (array != null) {
            ssid = array;
        } else {
            ssid = null;
        }

        array = tlvParsedMap.get(WpsType.AUTHENTICATION_TYPE);
        if (array != null && array.length >= 2) {
            // Two bytes read big-endian with sign masking, e.g. 00 20 gives 0x0020, the WPA2
            // Personal flag; any extra bytes are ignored.
            authenticationType = (short) ((array[0] & 0xff) * 256 + (array[1] & 0xff));
        } else {
            authenticationType = 0;
        }

        array = tlvParsedMap.get(WpsType.ENCRYPTION_TYPE);
        if (array != null && array.length >= 2) {
            encryptionType = (short) ((array[0] & 0xff) * 256 + (array[1] & 0xff));
        } else {
            encryptionType = 0;
        }

        array = tlvParsedMap.get(WpsType.NETWORK_KEY);
        if (array != null) {
            networkKey = array;
        } else {
            networkKey = null;
        }

        array = tlvParsedMap.get(WpsType.MAC_ADDRESS);
        if (array != null) {
            macAddress = array;
        } else {
            macAddress = null;
        }

        // The SSID is logged as hex and the network key only by its length.
        Log.d("", String.format(Locale.US, "Network Index = %d", networkIndex));
        Log.d("", String.format("SSID = %s", byteArrayToHexString(ssid)));
        Log.d("", String.format("Authentication Type = 0x%x", authenticationType));
        Log.d("", String.format("Encryption Type = 0x%x", encryptionType));
        Log.d("", String.format(Locale.US, "Network Key Length = %d", networkKey != null ? networkKey.length : 0));
        Log.d("", String.format("MAC Address = %s", byteArrayToHexString(macAddress)));
    }

    /**
     * Save in a WiFi Profile.
     *
     * @param context
     * @return
     */
    public boolean saveProfile(Context context) {
        // Blocks the calling thread with one-second sleeps in two wait loops of up to ten tries
        // each; every exception, including an interrupted sleep, is caught and reported as false.
        String plainSSID;
        // Shadows the field of the same name and holds the network id returned by addNetwork.
        int networkIndex;
        int retryCount;

        try {
            WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return false;
            }

            // Wi-Fi must be on before profiles can be added, so it is switched on and then polled
            // up to ten times a second apart.
            if (wifiManager.isWifiEnabled() == false) {
                // Enable WiFi function.
                if (wifiManager.setWifiEnabled(true) == false) {
                    Log.e("", "Failed to enable Wi-Fi (1).");
                    return false;
                }

                // Wait to enabled.
                retryCount = 10;
                while (wifiManager.isWifiEnabled() == false && retryCount > 0) {
                    Thread.sleep(1000);
                    retryCount--;
                }
                if (retryCount <= 0) {
                    Log.e("", "Failed to enable Wi-Fi (2).");
                    return false;
                }
            }

            WifiConfiguration config = new WifiConfiguration();
            // Unquoted hex digits are read by WifiConfiguration as raw SSID bytes, so non-text
            // SSIDs are kept; a null SSID becomes an empty string here and stops the save.
            config.SSID = byteArrayToHexString(ssid);
            if ((config.SSID == null || config.SSID.length() == 0) || config.SSID.equals("\"\"")) {
                Log.e("", "SSID is empty.");
                return false;
            }
            // Open and Shared are matched by exact value while the WPA branch tests bit flags, so
            // a combined value such as 0x0022 falls to the WPA branch.
            if (authenticationType == WpsType.AuthenticationType.OPEN) {
                // Auth:The Open type.
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                // Open with encryption None needs no key; Open with WEP puts the key in slot 0;
                // any other encryption is rejected.
                if (encryptionType != WpsType.EncryptionType.NONE) {
                    // Encr:WEP
                    if (encryptionType == WpsType.EncryptionType.WEP) {
                        // The key is passed as unquoted hex digits, which WifiConfiguration reads
                        // as a raw WEP key.
                        config.wepKeys[0] = byteArrayToHexString(networkKey);
                        config.wepTxKeyIndex = 0;
                    } else {
                        Log.e("", String.format("Illegal authentication/encryption combination. (authentication=0x%x, encryption=0x%x)", authenticationType, encryptionType));
                        return false;
                    }
                }
            } else if (authenticationType == WpsType.AuthenticationType.SHARED) {
                // Auth:The Shared type.
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                // Shared authentication is accepted only together with WEP.
                if (encryptionType == WpsType.EncryptionType.WEP) {
                    config.wepKeys[0] = byteArrayToHexString(networkKey);
                    config.wepTxKeyIndex = 0;
                } else {
                    Log.e("", String.format("Illegal authentication/encryption combination. (authentication=0x%x, encryption=0x%x)", authenticationType, encryptionType));
                    return false;
                }
            } else if ((authenticationType & WpsType.AuthenticationType.WPA_PERSONAL) > 0 ||
                    (authenticationType & WpsType.AuthenticationType.WPA2_PERSONAL) > 0) {
                // Auth:The WPA Personal or WPA2 Personal type.
                if ((authenticationType & WpsType.AuthenticationType.WPA_PERSONAL) > 0) {
                    // WPA Personal adds the WPA protocol with TKIP pairwise and WEP or TKIP group
                    // ciphers.
                    config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                }
                // Reached for WPA, WPA2 or both flags, adding RSN with CCMP, so a WPA Personal
                // credential gets both protocols enabled.
                if ((authenticationType & WpsType.AuthenticationType.WPA2_PERSONAL) > 0 ||
                        (authenticationType & WpsType.AuthenticationType.WPA_PERSONAL) > 0) {
                    config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                }
                // Exactly 64 bytes is taken as a 64-hex-digit pre-shared key and stored unquoted;
                // any other length is a passphrase, which WifiConfiguration expects wrapped in
                // double quotes.
                if (networkKey.length == 64) {
                    // Pre-Shared Key
                    config.preSharedKey = byteArrayToAsciiString(networkKey);
                } else {
                    // ASCII
                    config.preSharedKey = "\"" + byteArrayToAsciiString(networkKey) + "\"";
                }
            } else {
                // Authentication is not supported.
                Log.e("", String.format("WPA/WPA2 Enterprise mode is not supported. (authentication=0x%x, encryption=0x%x)", authenticationType, encryptionType));
                return false;
            }

            // Saved profiles may hold the SSID as hex, bare text or quoted text, so all three
            // forms are compared; the break means only the first match is removed.
            plainSSID = byteArrayToAsciiString(ssid);
            for (WifiConfiguration wc : wifiManager.getConfiguredNetworks()) {
                if (wc.SSID.equals(config.SSID) || wc.SSID.equals(plainSSID) || wc.SSID.equals("\"" + plainSSID + "\"")) {
                    // Remove old network profile.
                    wifiManager.removeNetwork(wc.networkId);
                    break;
                }
            }

            // Add new network profile.
            networkIndex = wifiManager.addNetwork(config);
            // addNetwork returns -1 on failure and otherwise the new network id.
            if (networkIndex < 0) {
                Log.e("", "Failed to add network.");
                return false;
            }

            // Connect to an Access Point.
            wifiManager.disconnect();
            // Passing true disables all other networks so the new one is chosen; the loop then
            // polls the supplicant each second for up to ten seconds and stops once it reaches
            // association or a later handshake state. A refused enable or a timeout is only logged
            // or ignored, and the save goes on.
            if (wifiManager.enableNetwork(networkIndex, true) == true) {
                retryCount = 10;
                while (retryCount > 0) {
                    Thread.sleep(1000);
                    retryCount--;

                    SupplicantState supplicantState = wifiManager.getConnectionInfo().getSupplicantState();
                    if (supplicantState == SupplicantState.ASSOCIATING ||
                            supplicantState == SupplicantState.ASSOCIATED ||
                            supplicantState == SupplicantState.AUTHENTICATING ||
                            supplicantState == SupplicantState.COMPLETED ||
                            supplicantState == SupplicantState.FOUR_WAY_HANDSHAKE ||
                            supplicantState == SupplicantState.GROUP_HANDSHAKE) {
                        break;
                    }
                }
            } else {
                Log.w("", "Failed to enable network.");
            }
            // Re-enables every other saved network without disabling the rest, undoing the
            // exclusive enable above so those networks stay usable.
            for (WifiConfiguration wc : wifiManager.getConfiguredNetworks()) {
                if (wc.networkId != networkIndex) {
                    wifiManager.enableNetwork(wc.networkId, false);
                }
            }

            // Save network profiles.
            if (wifiManager.saveConfiguration() == false) {
                Log.e("", "Failed wifiManager.saveConfiguration()");
                return false;
            }

            // True means the profile was added and saved; it does not promise that the connection
            // completed.
            return true;
        } catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Convert byte array to hexadecimal string.
     *
     * @param data
     * @return
     */
    protected static String byteArrayToHexString(byte[] data) {
        // Null maps to an empty string, which saveProfile treats as a missing SSID.
        if (data == null) {
            return "";
        }

        StringBuilder stringbuilder = new StringBuilder();
        for(byte b : data) {
            // Two lowercase digits per byte with negative bytes shown unsigned, e.g. {0x0a, (byte)
            // 0xff} gives 0aff.
            stringbuilder.append(String.format("%02x", b));
        }

        return stringbuilder.toString();
    }

    /**
     * Convert byte array to ascii string.
     *
     * @param data
     * @return
     */
    protected static String byteArrayToAsciiString(byte[] data) {
        // Null gives an empty string rather than an exception.
        if (data == null) {
            return "";
        }

        StringBuilder stringbuilder = new StringBuilder();
        // The bytes are decoded as UTF-8; malformed sequences become replacement characters
        // instead of throwing.
        stringbuilder.append(new String(data, Charset.forName("UTF-8")));

        return stringbuilder.toString();
    }

    /**
     * Describe the credential as readable text.
     *
     * @return
     */
    @Override
    public String toString() {
        // Unlike the log in load, this prints the whole network key in hex.
        return String.format(Locale.US, "Network Index = %d\n", networkIndex) +
                String.format("SSID = %s\n", byteArrayToHexString(ssid)) +
                String.format("Authentication Type = 0x%x\n", authenticationType) +
                String.format("Encryption Type = 0x%x\n", encryptionType) +
                String.format("Network Key = %s\n", byteArrayToHexString(networkKey)) +
                String.format("MAC Address = %s\n", byteArrayToHexString(macAddress));

    }
}
