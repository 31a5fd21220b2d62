// Stand-in for one NAS device's identity and state, as the NAS stand-in (NasStandIn) reports it.
package standin.nas;

/**
 * One NAS the stand-in is told to be. Addresses are dotted text and stay in 127.0.0.0/8; a NAS
 * meant to be on another subnet gets another 127.x subnet.
 */
public final class NasDevice {
    public String mac = "02:00:00:00:00:01";
    public String ip = "127.0.0.1";
    public String mask = "255.255.255.0";
    public String gateway = "127.0.0.254";
    /** host name (discover +16, 16 bytes) */
    public String name = "NAS01";
    public String group = "WORKGROUP";
    /** model name (discover +48, 64 bytes) */
    public String product = "LS-X1";
    /** product id (discover +160); 0x3001 is in the bundled nas_drive_preference.xml */
    public long productId = 0x3001;
    /** session key (discover +12) */
    public long key = 0x5A5A1234L;
    /** reported as the discover flag (+8): 1 when on DHCP */
    public boolean dhcp = false;
    public int majorVersion = 1;
    public int minorVersion = 40;
    /** starting mode (discover +222); 2 = emergency mode */
    public int startingMode = 0;
    public String adminUser = "admin";
    public String adminPassword = "password";
    public int apiVersion = 0;
    /** error-state control block version: 101 and up reports byte codes, below 101 legacy texts */
    public int pcbVersion = 101;
    /** error codes (pcb >= 101), at most 10 */
    public int[] errors = new int[0];
    /** information codes (pcb >= 101), at most 10 */
    public int[] notices = new int[0];
    /** legacy error texts (pcb < 101), at most 3 */
    public String[] legacyErrors = new String[0];

    public NasDevice() {
    }

    public NasDevice(String mac, String ip, String name) {
        this.mac = mac;
        this.ip = ip;
        this.name = name;
    }
}
