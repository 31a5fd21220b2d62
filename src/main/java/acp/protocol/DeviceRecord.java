package acp.protocol;

/**
 * One discover reply (0xC020), as DiscoverPacket.parseReply fills it (the old PacketDiscoverReply).
 * The names do not say what they hold; each field notes its body offset. A body shorter than 288
 * bytes leaves every field but reply at its default.
 */
public final class DeviceRecord {
	/** +0 IP address as a little-endian u32 */
	public long totalByte;
	/** +0 IP address text */
	public String name;
	/** +4 subnet mask as a little-endian u32 */
	public long remain;
	/** +4 subnet mask text */
	public String path;
	/** +8 flag */
	public long modifiedTime;
	/** +12 key (session key for later UDP commands) */
	public long createdTime;
	/** +16 host_name[16] */
	public byte[] nonce = new byte[16];
	/** +16 host name text */
	public String userName;
	/** +32 group_name[16] */
	public byte[] iv = new byte[16];
	/** +48 product[64] */
	public byte[] token = new byte[64];
	/** +48 product (model) name text */
	public String group;
	/** +136 gateway text */
	public String myIp;
	/** +156 major version */
	public byte modelType;
	/** +157 minor version */
	public byte modelGeneration;
	/** +160 product id */
	public long volume;
	/** +164 build_date[24] */
	public byte[] keyA = new byte[24];
	/** +188 sub_version[32] */
	public byte[] keyB = new byte[32];
	/** +222 starting mode (2 = emergency mode) */
	public byte dhcpEnabled;
	/** +223 flash_sub_ver[32] */
	public byte[] keyC = new byte[32];
	/** +255 flash_build_date[24] */
	public byte[] keyD = new byte[24];
	/** +280 eth0 MAC */
	public byte[] macAddr = new byte[6];
	/** header; reply.srcMacText is the NAS identity */
	public ReplyHeader reply;
}
