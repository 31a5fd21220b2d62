/*
 * Holds one NAS model's capabilities, filled from tag name and content pairs. setValue takes
 * element text by tag name, setAttribute collects function flags and partition paths from
 * attribute maps, and setVersion records the version. Fields never set stay at their defaults,
 * which is null for the Boolean flags.
 */
package jp.co.belviren.NasNavigator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NasDriveInfo {
	public String mPreferenceVersion;
	long mProductId;
	String mProductName;
	String mProductNameWithCapacity;
	String mIcon;
	Boolean mIsTeraStation;
	Boolean mSupportBNADT;
	Boolean mIsWSS;
	Boolean mSupportRaid;
	Boolean mSupportFeatureCapacity;
	Boolean mSupportRAIDInfo;
	long mCapacityType;
	long mSectorCorrection;
	String mDefaultPassword;
	long mIPChangeTimeout;
	long mAfterIPChangeWaitTime;
	Boolean mNeedEnableSpecialAndAuth;
	Boolean mOpenShareFolderWithNetUse;
	Boolean mCanForceSetup;
	Boolean mCanChangeWorkgroup;
	HashMap<String, Boolean> mFunctionList = new HashMap<String, Boolean>();
	List<String> mPartitionList = new ArrayList<String>();	

	public NasDriveInfo(){
	}

	/**
	 * Only "yes" gives true; "no" and any other text give false, and a null value throws
	 * NullPointerException.
	 */
	private Boolean getBoolean(String value){
		Boolean bRet = false;
		if(value.equals("yes")){
			bRet = true;
		}else if(value.equals("no")){
			bRet = false;
		}
		return bRet;

	}

	/**
	 * Numeric fields use Long.decode, so "0x10", "010" and "16" parse as 16, 8 and 16, and text
	 * that is not a number throws NumberFormatException. Unknown tag names are ignored.
	 */
	public void setValue(String value, String content){
		if(value.equals("productId")){
			mProductId = Long.decode(content);
		}else if(value.equals("productName")){
			mProductName = content;
		}else if(value.equals("productNameWithCapacity")){
			mProductNameWithCapacity = content;
		}else if(value.equals("icon")){
			mIcon = content;
		}else if(value.equals("isTeraStation")){
			mIsTeraStation = getBoolean(content);
		}else if(value.equals("supportBNADT")){
			mSupportBNADT = getBoolean(content);
		}else if(value.equals("isWSS")){
			mIsWSS = getBoolean(content);
		}else if(value.equals("supportRaid")){
			mSupportRaid = getBoolean(content);
		}else if(value.equals("capacityType")){
			mCapacityType = Long.decode(content);
		}else if(value.equals("sectorCorrection")){
			mSectorCorrection = Long.decode(content);
		}else if(value.equals("defaultPassword")){
			mDefaultPassword = content;
		}else if(value.equals("supportFeatureCapacity")){
			mSupportFeatureCapacity = getBoolean(content);
		}else if(value.equals("supportRAIDInfo")){
			mSupportRAIDInfo = getBoolean(content);
		}else if(value.equals("IPChangeTimeout")){
			mIPChangeTimeout = Long.decode(content);
		}else if(value.equals("afterIPChangeWaitTime")){
			mAfterIPChangeWaitTime = Long.decode(content);
		}else if(value.equals("needEnableSpecialAndAuth")){
			mNeedEnableSpecialAndAuth = getBoolean(content);
		}else if(value.equals("openShareFolderWithNetUse")){
			mOpenShareFolderWithNetUse = getBoolean(content);
		}else if(value.equals("canForceSetup")){
			mCanForceSetup = getBoolean(content);
		}else if(value.equals("canChangeWorkgroup")){
			mCanChangeWorkgroup = getBoolean(content);
		}

	}
	/**
	 * A function entry with a repeated name overwrites the earlier flag, and a missing enable key
	 * reaches getBoolean as null. Partition paths are appended in arrival order, duplicates
	 * included.
	 */
	public void setAttribute(String att, HashMap<String, String> values){
		if(att.equals("function")){
			String name = values.get("name");
			String sEnable = values.get("enable");
			Boolean bEnable = getBoolean(sEnable);
			mFunctionList.put(name, bEnable);
		}else if(att.equals("partition")){
			String path = values.get("path");
			mPartitionList.add(path);
		}
		
	}
	/**
	 * Only the tag named version is stored; any other name leaves mPreferenceVersion unchanged.
	 */
	public void setVersion(String value, String content){
		if(value.equals("version")){
			mPreferenceVersion = content;
		}
	}
}
