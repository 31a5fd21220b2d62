/*
 * Holds everything the list and its follow-up screens know about one NAS: network addresses,
 * identity and firmware fields, login names, remote-access settings and two pairs of
 * status-message lists. Fields are public and read or written directly; the list adapter reads
 * host_name_char, ip_char, isNew, info_mes, error_mes and product_id and writes iconname.
 * Implementing Serializable lets the whole object, lists included, travel as the "NAS_INFO" Intent
 * extra. The constructor sizes the byte-array fields, and setHeaderReply and setDiscoverReply
 * later fill fields from received objects; both write mac_address, so whichever runs last decides
 * it.
 */
package jp.co.belviren.NasNavigator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import acp.protocol.ReplyHeader;
import app.dialog.NasSettings;

public class NasInfo implements Serializable {

	/**
	 * Kept fixed so an instance written into an Intent extra reads back against this class.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Empty by default; a list tap with an empty password sends "password" instead.
	 */
	public String password = "";
	public String savePassword = "";
	/**
	 * Passed unchanged as the user id when the NAS is tapped in the list.
	 */
	public String user = "admin";
	public String saveUser = "admin";
	
	/**
	 * Stays -1 until setDiscoverReply copies a value.
	 */
	public int apiVersion = -1;
	
	public String ip_char_memory1;
	public String mask_char_memory1;
	public boolean isDhcp_memory1;
	public String ip_char_memory2;
	public String mask_char_memory2;
	public boolean isDhcp_memory2;
	public String gateway_char_memory;
	public String primary_dns_char_memory;
	public String secondary_dns_char_memory;
	public boolean isDifferentIPSegment = false;
	/**
	 * While true the list row shows its "image_new" badge.
	 */
	public boolean isNew = true;
	public boolean isLogIn = false;
	public boolean supportWebaxs = true;
	public boolean isValidWebaxs = true;

	/**
	 * A long holds every 32-bit unsigned value without going negative; the list row shows ip_char,
	 * not this.
	 */
	public long ip;//*unsigned int
	public String ip_char;
	public long mask;//*unsigned int
	public String mask_char;
	public long flag;
	public long key;
	/**
	 * setDiscoverReply sets only host_name_char, not this array.
	 */
	public byte[] host_name;//16bytes
	public String host_name_char;
	public byte[] group_name;//16bytes
	public String group_name_char;
	public byte[] product;//64bytes
	public String product_char;
	public int hardware_info;
	public int ap_servd_ver;
	public long capacity_high;
	public long capacity_low;
	public short year;
	public short month;
	public short date;
	public short hour;
	public short min;
	public short sec;
	public long gateway;
	public String gateway_char;
	public long DNS1;
	public long DNS2;
	public long WINS1;
	public long WINS2;
	public byte major_ver;
	public byte minor_ver;
	public long product_id;
	public byte[] build_date;//24bytes
	public String build_date_char;
	public byte[] sub_version; //32bytes
	public String sub_version_char;
	public byte flash_major_ver;
	public byte flash_minor_ver;
	public byte starting_mode;
	public short reserve1;
	public byte[] flash_sub_ver;//32bytes
	public String flash_sub_ver_char;
	public byte[] flash_build_date;//24bytes
	public String flash_build_date_char;
	/**
	 * Allocated at its fixed wire size by the constructor; setDiscoverReply leaves it as is.
	 */
	public byte[] eth0_mac;//6bytes
	public String mac_address;
	public byte reserve2;
	public byte reserve3;
	public byte exp_version;

	/* BUFFALO NAS Information */
	public String buffalo_name = "";
	public String buffalonas_key = "";
	public String dns_hostname = "";
	public int use_buffalo_name = 1;
	public int use_ssl = 0;
	public int use_upnp = 1;
	public int external_port = 0;
	public int internal_port = 9000;
	public int exclusive_session = 0;
	public int expiration_time = 30;
	/* BUFFALO NAS Information */
	
	/* BUFFALO NAS System Status */
	public List<String> info_mes = new ArrayList<String>();
	public List<String> info_mes_time = new ArrayList<String>();
	public List<String> error_mes  = new ArrayList<String>();
	public List<String> error_mes_time = new ArrayList<String>();
	/* BUFFALO NAS System Status */
	
	public int icon = 0;
	/**
	 * Replaced on every list redraw by the icon key the adapter picks.
	 */
	public String iconname = "";
	public boolean isHttpConnect = true;
	
	public long timeout = 0;
	
	public NasInfo() {
		host_name = new byte[16];
		group_name = new byte[16];
		product = new byte[64];
		build_date = new byte[24];
		sub_version = new byte[32];
		flash_sub_ver = new byte[32];
		flash_build_date = new byte[24];
		eth0_mac = new byte[6];
		
	}

	public void setHeaderReply(ReplyHeader data) {
		this.mac_address = data.srcMacText;
	}
	
	/**
	 * Copies the NAS record of the new version (app.dialog.NasSettings, which holds the discovery
	 * reply, the login and the web access settings under other names) onto this object; the status
	 * lists are left untouched.
	 */
	public void setDiscoverReply(NasSettings data) {
		this.ip = data.ipAddressBits;
		this.ip_char = data.ipAddress;
		this.mask = data.subnetMaskBits;
		this.mask_char = data.subnetMask;
		this.flag = data.flag;
		this.key = data.sessionKey;
		this.host_name_char = data.hostName;
		this.product_char = data.modelName;
		this.gateway_char = data.gatewayAddress;
		this.major_ver = data.majorVersion;
		this.minor_ver = data.minorVersion;
		this.product_id = data.productId;
		this.starting_mode = data.startingMode;
		this.mac_address = data.macAddress;
		this.user = data.userName;
		this.password = data.nickname;
		this.apiVersion = data.apiVersion;
		this.isNew = data.isNew;
		this.isValidWebaxs = data.isValidWebaxs;
		this.timeout = data.timeout;
		this.iconname = data.iconName;
		this.buffalo_name = data.buffaloName;
		this.buffalonas_key = data.buffalonasKey;
		this.dns_hostname = data.dnsHostname;
		this.use_buffalo_name = data.useBuffaloName;
		this.use_ssl = data.useSsl;
		this.external_port = data.externalPort;
		this.internal_port = data.internalPort;
		this.exclusive_session = data.exclusiveSession;
		this.expiration_time = data.expirationTime;
	}
	
}
