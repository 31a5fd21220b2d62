/*
 * Serializable holder for one folder's path, name and type, its file id, and the ids and names of
 * its service and device. Only the file id can be changed after construction, through its setter.
 */
package jp.co.belviren.NasNavigator.Preference;

import java.io.Serializable;

public class FolderInfo implements Serializable {
	private static final long serialVersionUID = 7022622732189387387L;

	protected String mPath;
	protected String mName;
	protected int mFolderType;
	protected String mFileId;
	protected String mServiceId;
	protected String mDeviceId;
	protected String mServiceName;
	protected String mDeviceName;

	/**
	 * Arguments run serviceId, serviceName, deviceId, deviceName, which differs from the field
	 * order, so callers must pass the service name before the device id.
	 */
	public FolderInfo(String path, String name, int folderType, String fileId, String serviceId, String serviceName, String deviceId, String deviceName) {
		mPath = path;
		mName = name;
		mFolderType = folderType;
		mFileId = fileId;
		mServiceId = serviceId;
		mDeviceId = deviceId;
		mServiceName = serviceName;
		mDeviceName = deviceName;
	}

	/**
	 * Leaves every string null and the folder type at -1.
	 */
	public FolderInfo() {
		mPath = null;
		mName = null;
		mFolderType = -1;
		mFileId = null;
		mServiceId = null;
		mDeviceId = null;
		mServiceName = null;
		mDeviceName = null;
	}
	
	public String getFileId() {
		return mFileId;
	}
	public void setFileId(String fileId) {
		mFileId = fileId;
	}

	public String getPath() {
		return mPath;
	}

	public String getName() {
		return mName;
	}
	
	public int getFolderType() {
		return mFolderType;
	}

	public String getServiceId() {
		return mServiceId;
	}
	
	public String getDeviceId() {
		return mDeviceId;
	}
	
	public String getDeviceName() {
		return mDeviceName;
	}

	public String getServiceName() {
		return mServiceName;
	}
}
