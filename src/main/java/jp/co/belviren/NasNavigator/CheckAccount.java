/*
 * Provisions a per-user account and share folder on a NAS through blocking HTTP requests,
 * reporting each outcome as a CheckAccountInfo rather than throwing. syncCreateAccount looks the
 * user up by name. For an existing account it checks the given password, then the fallback one;
 * otherwise it creates the user in the group named hdusers. Either way it records the account id
 * in mAccountId. syncCreateFolder reuses that id to find or create a share named after the user
 * and then switches on its web access, SMB and AFP settings, so it must run after
 * syncCreateAccount. Both methods return at the first failing step.
 */
package jp.co.belviren.NasNavigator;

import android.util.Log;
import android.util.Pair;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.CreateShare;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.CreateUser;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.EditAfp;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.EditShare;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.EditSmb;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.EditWebaxs;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.GetDeviceList;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.GetGroupList;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.GetShareList;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.GetUserList;
import jp.co.belviren.NasNavigator.HttpProtocol.NewUi.PasswordConfirm;

public class CheckAccount extends Thread{
	private String TAG = CheckAccount.class.getSimpleName();

	private String mUser = "";
	private String mPassword = "";
	private NasInfo mNasInfo;
	private boolean mIsRekey;
	private String mTempPass ;

	/**
	 * Both ids stay -1 until a lookup or create call fills them, and -1 is how the methods tell
	 * whether an existing account or share was found.
	 */
	private int mAccountId = -1;
	private int mShareId = -1;

	/**
	 * Names the step where a sequence stopped; the SMB and AFP edits also report EDIT_WEBAXS, and
	 * a group-list failure reports GET_USER_LIST.
	 */
	public enum ErrorPosition {
		GET_USER_LIST,
		PASSWORD_CONFIRM,
		CREATE_USER,
		GET_SHARE_LIST,
		CREATE_SHARE,
		EDIT_SHARE,
		EDIT_WEBAXS
	}


	/**
	 * mStatus is CHECKACCOUNT_SUCCESS or CHECKACCOUNT_FAIL. mResult is a step code: -3 for a
	 * failed list fetch, -1 for a rejected password, or the failing request's own return.
	 * mErrorCode is that request's getErrorCode, and mPassword carries the password that actually
	 * worked.
	 */
	public class CheckAccountInfo {
		public static final int CHECKACCOUNT_SUCCESS = 1;
		public static final int CHECKACCOUNT_FAIL = -1;
		public int mStatus;
		public int mResult;
		public ErrorPosition mErrorPosition;
		public int mErrorCode;
		public String mPassword;
		public boolean mRekey;
		public CheckAccountInfo(int status, boolean rekey, int result, ErrorPosition errorPosition, int errorCode, String password) {
			mStatus = status;
			mResult = result;
			mErrorPosition = errorPosition;
			mErrorCode = errorCode;
			mPassword = password;
			mRekey = rekey;
		}
	}

	public interface onCheckAccountListener {
		public void onSuccess(boolean isrekey);
		public void onFail(boolean isrekey ,int errorcode, ErrorPosition errorposition, int wfmcode);
	}

	public CheckAccount(NasInfo nasinfo, String username, String password, String temppass, onCheckAccountListener listener, boolean isRekey) {
		mNasInfo = nasinfo;
		mUser = username;
		mPassword = password;
		mIsRekey = isRekey;
		mTempPass = temppass;
	}

	public CheckAccountInfo syncCreateAccount() {
		CheckAccountInfo info;

		// Checks the administrator credentials held in mNasInfo before the list requests; its
		// return value is not examined, so a failure here does not stop the method.
		PasswordConfirm checkPass = new PasswordConfirm(mNasInfo, null, mNasInfo.user, mNasInfo.password, true);
		checkPass.checkPassword();

		GetUserList getuserlist = new GetUserList(mNasInfo);
		List<Pair<String, Integer>> usreList = getuserlist.execute();

		if(usreList == null) {
			Log.d(TAG, "onFailGetUserList");
			info = new CheckAccountInfo(CheckAccountInfo.CHECKACCOUNT_FAIL, mIsRekey, -3, ErrorPosition.GET_USER_LIST, 0, "");
			return info;
		}
		// Matching is exact and case-sensitive, and the first entry with the same name wins.
		for(Pair<String, Integer> user : usreList) {
			if(user.first.equals(mUser)) {
				mAccountId = user.second;
				break;
			}
		}
		if(mAccountId != -1) {
			// Exist Account
			PasswordConfirm confirm = new PasswordConfirm(mNasInfo, null, mUser, mPassword, false);
			if(confirm.checkPassword() != 1) { //fail
				Log.d(TAG, "onFailConfirm");
				// With an empty fallback password there is nothing else to try, so the rejection
				// is reported at once. Otherwise the fallback is tried, and if it works it is
				// returned in mPassword so the caller uses it instead of the typed one.
				if(mTempPass.length() == 0) {
					info = new CheckAccountInfo(CheckAccountInfo.CHECKACCOUNT_FAIL, mIsRekey, -1, ErrorPosition.PASSWORD_CONFIRM, 0, "");
					return info;
				}
				confirm = new PasswordConfirm(mNasInfo, null, mUser, mTempPass, false);
				if(confirm.checkPassword() != 1) { //fail
					Log.d(TAG, "onFailConfirm on RegisterdPass");
					info = new CheckAccountInfo(CheckAccountInfo.CHECKACCOUNT_FAIL, mIsRekey, -1, ErrorPosition.PASSWORD_CONFIRM, 0, "");
					return info;
				} else {
					Log.d(TAG, "ExistingAccount on RegisterdPass");
					info = new CheckAccountInfo(CheckAccountInfo.CHECKACCOUNT_SUCCESS, mIsRekey, 0, null, 0, mTempPass);
					return info;					
				}
			} else {
				Log.d(TAG, "ExistingAccount");
				info = new CheckAccountInfo(CheckAccountInfo.CHECKACCOUNT_SUCCESS, mIsRekey, 0, null, 0, mPassword);
				return info;
			}
		} else {
			// NewAccount
			Log.d(TAG, "NewAccount");
			GetGroupList getgrouplist = new GetGroupList(mNasInfo);
			List<Pair<String, Integer>> groupList = getgrouplist.execute();
			if(groupList == null) {
				Log.e(TAG, "onFailGetGroupList");
				info = new CheckAccountInfo(CheckAccountInfo.CHECKACCOUNT_FAIL, mIsRekey, -3, ErrorPosition.GET_USER_LIST, 0, "");
				return info;
			}
			// If no group is named hdusers, groupId stays -1 and is passed to CreateUser as is.
			int groupId = -1;
			for(Pair<String, Integer> group : groupList) {
				if(group.first.equals("hdusers")) {
					groupId = group.second;
					break;
				}
			}
			CreateUser createuser = new CreateUser(mNasInfo, mUser, mPassword, groupId);
			mAccountId = createuser.execute();
			// A negative id from CreateUser is both the failure flag and the mResult value, with
			// the request's own error code alongside it.
			if(mAccountId < 0) {
				info = new CheckAccountInfo(CheckAccountInfo.CHECKACCOUNT_FAIL, mIsRekey, mAccountId, ErrorPosition.CREATE_USER, createuser.getErrorCode(), "");
				return info;
			}
			Log.d(TAG, "success create user : " + mAccountId);
			info = new CheckAccountInfo(CheckAccountInfo.CHECKACCOUNT_SUCCESS, mIsRekey, 0, null, 0, mPassword);
			return info;
		}
	}

	/**
	 * Relies on mAccountId set by syncCreateAccount; if this runs first, -1 is passed as the
	 * account id to CreateShare or EditShare.
	 */
	public CheckAccountInfo syncCreateFolder() {
		CheckAccountInfo info;

		GetShareList sharelist = new GetShareList(mNasInfo);
		GetShareList.GetShareListResponse response = sharelist.execute();

		// Failure is detected through a null shareList inside the response, not through a null
		// response.
		if(response.shareList == null) {
			Log.d(TAG, "onFailGetShareList");
			info = new CheckAccountInfo(CheckAccountInfo.CHECKACCOUNT_FAIL, mIsRekey, -3, ErrorPosition.GET_SHARE_LIST, 0, "");
			return info;
		}
		for(Pair<String, Integer> share : response.shareList) {
			if(share.first.equals(mUser)) {
				mShareId = share.second;
				break;
			}
		}

		int shareError = 0;
		if(mShareId == -1) {
			// create share
			GetDeviceList devicelist = new GetDeviceList(mNasInfo);
			GetDeviceList.GetDeviceListResponse device = devicelist.getList();
			if(device == null) {
				Log.d(TAG, "onFailGetDeviceList");
				info = new CheckAccountInfo(CheckAccountInfo.CHECKACCOUNT_FAIL, mIsRekey, -3, ErrorPosition.GET_SHARE_LIST, 0, "");
				return info;
			}
			if(device.deviceList.size() == 0) {
				Log.d(TAG, "onFailGetDeviceList not found device");
				info = new CheckAccountInfo(CheckAccountInfo.CHECKACCOUNT_FAIL, mIsRekey, -3, ErrorPosition.GET_SHARE_LIST, 0, "");
				return info;
			}
			// sort device list
			Collections.sort(device.deviceList, new Comparator<Pair<String, String>>(){
				@Override
				public int compare(Pair<String, String> info1, Pair<String, String> info2) {
					return info1.first.compareTo(info2.first);
				}});
			for(int i = 0; i < device.deviceList.size(); i++) {
				CreateShare createshare = new CreateShare(mNasInfo, mUser, mAccountId, device.deviceList.get(i).second, true); // create share
				mShareId = createshare.execute();
				if(mShareId != -1) {
					Log.d(TAG, "success create share : " + mShareId);
					break;
				} else {
					// Only the last failing device's error code survives, so when a, b and c all
					// fail the report carries c's code.
					shareError	= createshare.getErrorCode();
				}
			}
			if(mShareId == -1) {
				info = new CheckAccountInfo(CheckAccountInfo.CHECKACCOUNT_FAIL, mIsRekey, mShareId, ErrorPosition.CREATE_SHARE, shareError, "");
				return info;
			}
		} else {
			// edit share
			EditShare editshare = new EditShare(mNasInfo, mShareId, mAccountId, true); // edit share
			int result = -1;
			// EditShare signals success with 0; any other value becomes mResult.
			if((result = editshare.execute()) != 0) {
				info = new CheckAccountInfo(CheckAccountInfo.CHECKACCOUNT_FAIL, mIsRekey, result, ErrorPosition.EDIT_SHARE, editshare.getErrorCode(), "");
				return info;
			} else
				Log.d(TAG, "success edit share : " + mShareId);
		}
		// The three setting edits run in a fixed order (web access, SMB, then AFP), and the first
		// nonzero result ends the chain and becomes mResult.
		if(mShareId != -1) {
			int result = -1;
			EditWebaxs webaxs = new EditWebaxs(mNasInfo, mShareId, EditWebaxs.WebAxsType.ENABLE_LIMITUSER);
			if((result = webaxs.execute()) != 0) {
				info = new CheckAccountInfo(CheckAccountInfo.CHECKACCOUNT_FAIL, mIsRekey, result, ErrorPosition.EDIT_WEBAXS, webaxs.getErrorCode(), "");
				return info;
			} else
				Log.d(TAG, "success edit webaxs : " + mShareId);
			EditSmb smb = new EditSmb(mNasInfo, mShareId, true, true, false, true);
			if((result = smb.execute()) != 0) {
				info = new CheckAccountInfo(CheckAccountInfo.CHECKACCOUNT_FAIL, mIsRekey, result, ErrorPosition.EDIT_WEBAXS, smb.getErrorCode(), "");
				return info;
			} else
				Log.d(TAG, "success edit smb : " + mShareId);
			EditAfp afp = new EditAfp(mNasInfo, mShareId, true);
			if((result = afp.execute()) != 0) {
				info = new CheckAccountInfo(CheckAccountInfo.CHECKACCOUNT_FAIL, mIsRekey, result, ErrorPosition.EDIT_WEBAXS, afp.getErrorCode(), "");
				return info;
			} else
				Log.d(TAG, "success edit afp : " + mShareId + " and create share folder");
			info = new CheckAccountInfo(CheckAccountInfo.CHECKACCOUNT_SUCCESS, mIsRekey, 0, null, 0, "");
			return info;
		}
		info = new CheckAccountInfo(CheckAccountInfo.CHECKACCOUNT_FAIL, mIsRekey, 0, null, 0, "");
		return info;
	}
}
