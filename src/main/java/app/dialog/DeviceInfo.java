/*
 * Collects device attributes from parsed entries and key-value properties. It keeps the product
 * id, icon, WSS flag, IP change timeout, function flags and partition paths, and later values for
 * the same key overwrite earlier ones.
 */
package app.dialog;

import java.util.ArrayList;
import java.util.HashMap;

public final class DeviceInfo {
    public long productId;
    public String icon;
    public Boolean isWss;
    public long ipChangeTimeout;
    public final HashMap<String, Boolean> functions = new HashMap<>();
    public final ArrayList partitions = new ArrayList<>();

    public final void parseEntry(String name, HashMap<String, String> attrs) {
        if (name.equals("function")) {
            // Maps the function name to its parsed enable flag; a repeated name keeps its last
            // value.
            this.functions.put(attrs.get("name"), parseYesNo(attrs.get("enable")));
        } else if (name.equals("partition")) {
            // Partition paths are appended in the order their entries arrive.
            this.partitions.add(attrs.get("path"));
        }
    }

    // Values of keys without a field are still parsed and then dropped.
    public final void parseProperty(String key, String value) {
        if (key.equals("productId")) {
            // Long.decode accepts decimal, 0x or # hex and leading-zero octal, so "0x10" and "16"
            // both give 16; malformed text throws NumberFormatException.
            this.productId = Long.decode(value).longValue();
            return;
        }
        if (key.equals("productName") || key.equals("productNameWithCapacity")) {
            return;
        }
        if (key.equals("icon")) {
            this.icon = value;
            return;
        }
        if (key.equals("isTeraStation") || key.equals("supportBNADT")) {
            parseYesNo(value);
            return;
        }
        if (key.equals("isWSS")) {
            this.isWss = parseYesNo(value);
            return;
        }
        if (key.equals("supportRaid")) {
            parseYesNo(value);
            return;
        }
        if (key.equals("capacityType") || key.equals("sectorCorrection")) {
            // Decoding still throws on malformed text even though the value is dropped.
            Long.decode(value).longValue();
            return;
        }
        if (key.equals("defaultPassword")) {
            return;
        }
        if (key.equals("supportFeatureCapacity") || key.equals("supportRAIDInfo")) {
            parseYesNo(value);
            return;
        }
        if (key.equals("IPChangeTimeout")) {
            this.ipChangeTimeout = Long.decode(value).longValue();
            return;
        }
        if (key.equals("afterIPChangeWaitTime")) {
            Long.decode(value).longValue();
            return;
        }
        if (key.equals("needEnableSpecialAndAuth") || key.equals("openShareFolderWithNetUse")
                || key.equals("canForceSetup") || key.equals("canChangeWorkgroup")) {
            parseYesNo(value);
        }
    }

    /**
     * Maps exactly "yes" to TRUE and every other text, including "Yes" or an empty string, to
     * FALSE; a null argument throws NullPointerException.
     */
    public static Boolean parseYesNo(String str) {
        if (str.equals("yes")) {
            return Boolean.TRUE;
        }
        if (str.equals("no")) {
            return Boolean.FALSE;
        }
        Boolean bool = Boolean.FALSE;
        return bool;
    }
}
