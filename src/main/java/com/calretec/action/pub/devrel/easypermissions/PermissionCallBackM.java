/*
 * Receives the final granted or denied outcome of a permission request.
 */
package com.calretec.action.pub.devrel.easypermissions;

public interface PermissionCallBackM {

	void onPermissionsGranted(int requestCode, String... perms);

	void onPermissionsDenied(int requestCode, String... perms);

}
