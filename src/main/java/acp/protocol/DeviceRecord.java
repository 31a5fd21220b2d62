package acp.protocol;

/**
 * One discover reply (0xC020), as DiscoverPacket.parseReply fills it (the old PacketDiscoverReply).
 * Each field notes its body offset. A body shorter than 288 bytes leaves every field but reply at
 * its default.
 */
public final class DeviceRecord {
	/** +0 IP address as a little-endian u32 */
	public long ipAddressBits;
	/** +0 IP address text */
	public String ipAddress;
	/** +4 subnet mask as a little-endian u32 */
	public long subnetMaskBits;
	/** +4 subnet mask text */
	public String subnetMask;
	/** +8 flag */
	public long flag;
	/** +12 key (session key for later UDP commands) */
	public long sessionKey;
	/** +16 host_name[16] */
	public byte[] hostNameBytes = new byte[16];
	/** +16 host name text */
	public String hostName;
	/** +32 group_name[16] */
	public byte[] groupNameBytes = new byte[16];
	/** +48 product[64] */
	public byte[] productBytes = new byte[64];
	/** +48 product (model) name text */
	public String modelName;
	/** +136 gateway text */
	public String gatewayAddress;
	/** +156 major version */
	public byte majorVersion;
	/** +157 minor version */
	public byte minorVersion;
	/** +160 product id */
	public long productId;
	/** +164 build_date[24] */
	public byte[] buildDate = new byte[24];
	/** +188 sub_version[32] */
	public byte[] subVersion = new byte[32];
	/** +222 starting mode (2 = emergency mode) */
	public byte startingMode;
	/** +223 flash_sub_ver[32] */
	public byte[] flashSubVersion = new byte[32];
	/** +255 flash_build_date[24] */
	public byte[] flashBuildDate = new byte[24];
	/** +280 eth0 MAC */
	public byte[] macAddr = new byte[6];
	/** header; reply.srcMacText is the NAS identity */
	public ReplyHeader reply;
}
