/*
 * IOException subtype that stores an array of permission names given at construction and returns
 * it unchanged from getTagetPermission.
 */
package jp.co.belviren.NasNavigator;

import java.io.IOException;

public class PermissionException extends IOException {
	private static final long serialVersionUID = 1L;

	private String[] targetPermission;
	
	public PermissionException(String[] targetPermission){
		super();
		this.targetPermission = targetPermission;
	}
	
	public PermissionException(String message, String[] targetPermission){
		super(message);
		this.targetPermission = targetPermission;
	}
	
	public String[] getTagetPermission(){
		return this.targetPermission;
	}
}
