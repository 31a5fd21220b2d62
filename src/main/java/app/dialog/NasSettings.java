/*
 * Serializable record of one NAS: addresses in text and numeric form, ports, web access and SSL
 * options, session data, message lists and the admin credentials used by other classes. The
 * constructor sets defaults, and loadFromInfo overwrites the identity and network fields from a
 * discovered DeviceRecord, leaving ports, options and credentials alone. AccountCheckTask reads
 * userName as the admin name, nickname as that admin's password, and macAddress and ipAddress to
 * reach the device.
 */
package app.dialog;

import acp.protocol.DeviceRecord;

import java.io.Serializable;
import java.util.ArrayList;

public final class NasSettings implements Serializable {
    public String buffaloName;
    public int externalPort;
    public long sessionKey;
    public String dnsHostname;
    public int exclusiveSession;
    public String hostName;
    public long subnetMaskBits;
    public int useSsl;
    public String buffalonasKey;
    /**
     * infoMessages and infoTimes, like errorMessages and errorTimes, are raw lists created empty
     * by the constructor and, being final, never replaced.
     */
    public final ArrayList infoMessages;
    public long timeout;
    public long productId;
    public long ipAddressBits;
    public String macAddress;
    public byte minorVersion;
    public final ArrayList infoTimes;
    public boolean enabled;
    public int internalPort;
    public long flag;
    public int expirationTime;
    public byte startingMode;
    public String modelName;
    public String ipAddress;
    public String gatewayAddress;
    public byte majorVersion;
    public int useBuffaloName;
    public boolean supportWebaxs;
    public boolean isDifferentIPSegment;
    public boolean isNew;
    public boolean isLocked;
    public boolean checkUpdate;
    public boolean isValidWebaxs;
    public String iconName;
    public String subnetMask;
    public final ArrayList errorMessages;
    public final ArrayList errorTimes;
    public String groupName = "admin";
    public int apiVersion = -1;
    /**
     * Sent as the admin's password in the first confirm of AccountCheckTask.checkAccount.
     */
    public String nickname = "";
    public String sid = "";
    /**
     * Compared with the account being checked in AccountCheckTask; when they match, password
     * checks pass the admin flag.
     */
    public String userName = "admin";

    /**
     * Defaults: internal port 9000, 30-minute expiry, the web access name in use, and new, web
     * access supported and valid, and update checks on.
     */
    public NasSettings() {
        this.supportWebaxs = true;
        this.isDifferentIPSegment = false;
        this.isNew = true;
        this.isLocked = false;
        this.checkUpdate = true;
        this.isValidWebaxs = true;
        this.buffaloName = "";
        this.buffalonasKey = "";
        this.dnsHostname = "";
        this.useBuffaloName = 1;
        this.useSsl = 0;
        this.externalPort = 0;
        this.internalPort = 9000;
        this.exclusiveSession = 0;
        this.expirationTime = 30;
        this.infoMessages = new ArrayList();
        infoTimes = new ArrayList();
        errorMessages = new ArrayList();
        errorTimes = new ArrayList();
        this.iconName = "";
        this.enabled = true;
        this.subnetMaskBits = 0L;
    }

    /**
     * Copies the discover reply by body offset: productId the product id (+160), the IP and mask as
     * u32 (+0/+4), the flag (+8), the session key (+12), the gateway text (+136), the
     * major/minor version and the starting mode (+222).
     */
    public final void loadFromInfo(DeviceRecord deviceRecord) {
        // Every field here is replaced, even with null or zero, so values from an earlier record
        // do not survive.
        this.productId = deviceRecord.productId;
        this.ipAddress = deviceRecord.ipAddress;
        this.subnetMaskBits = deviceRecord.subnetMaskBits;
        this.subnetMask = deviceRecord.subnetMask;
        this.flag = deviceRecord.flag;
        this.sessionKey = deviceRecord.sessionKey;
        // Host and model names are copied as well.
        this.hostName = deviceRecord.hostName;
        this.modelName = deviceRecord.modelName;
        this.gatewayAddress = deviceRecord.gatewayAddress;
        this.majorVersion = deviceRecord.majorVersion;
        this.minorVersion = deviceRecord.minorVersion;
        this.ipAddressBits = deviceRecord.ipAddressBits;
        this.startingMode = deviceRecord.startingMode;
    }
}
