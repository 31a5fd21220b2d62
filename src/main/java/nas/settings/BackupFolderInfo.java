/*
 * One serializable backup or sync target folder: path, name, type, and the file, service and
 * device identifiers and names the writer reads.
 */
package nas.settings;

import java.io.Serializable;

/**
 * One backup or sync target folder of a NAS preference file (the older version's
 * Preference/FolderInfo, with the field names the writer reads).
 */
public class BackupFolderInfo implements Serializable {
	/**
	 * Fixed, so serialized objects stay readable as long as this value and the fields do not
	 * change.
	 */
	private static final long serialVersionUID = 7022622732189387387L;

	public String folderPath;
	public String folderName;
	public int folderType;
	public String folderFileId;
	public String folderServiceId;
	public String folderDeviceId;
	public String folderServiceName;
	public String folderDeviceName;

	/**
	 * The parameters come in the order path, name, type, fileId, serviceId, serviceName, deviceId,
	 * deviceName, not in field order; callers must pass the name and id pairs this way round.
	 */
	public BackupFolderInfo(String path, String name, int folderType, String fileId, String serviceId, String serviceName, String deviceId, String deviceName) {
		folderPath = path;
		folderName = name;
		this.folderType = folderType;
		folderFileId = fileId;
		folderServiceId = serviceId;
		folderDeviceId = deviceId;
		folderServiceName = serviceName;
		folderDeviceName = deviceName;
	}
}
