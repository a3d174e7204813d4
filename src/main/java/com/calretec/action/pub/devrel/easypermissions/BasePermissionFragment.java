/*
 * Support Fragment base that receives runtime permission results, hands them to EasyPermission,
 * and forwards the granted or denied outcome to a PermissionCallBackM when one is set. The request
 * code and permissions from the last result are kept, and the Context saved in onAttach lets the
 * permissions be checked again on return from the app settings screen.
 */
package com.calretec.action.pub.devrel.easypermissions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.calretec.action.pub.devrel.easypermissions.easyPermission.EasyPermission;

public abstract class BasePermissionFragment extends Fragment implements
		EasyPermission.PermissionCallback {

	private int requestCode;
	private String[] permissions;
	private PermissionCallBackM callback;
	protected Context context;

	@Override
	public void onPermissionsGranted(int requestCode, String... perms) {
		if (callback != null) {
			callback.onPermissionsGranted(requestCode, perms);
		}

	}

	@Override
	public void onPermissionsDenied(final int requestCode, final String... perms) {
		// True means a rationale applies and its dialog's cancel button reports the denial;
		// otherwise the denial is reported at once.
		boolean denied = EasyPermission.showRationaleIfNeeded(this, "授权啊,不授权没法用啊,去设置里授权大哥",
				android.R.string.ok, android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						if (callback != null) {
							callback.onPermissionsDenied(requestCode, perms);
						}
					}
				}, perms);
		if (!denied && callback != null) {
			callback.onPermissionsDenied(requestCode, perms);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 16061: returned from the app settings screen
		if (requestCode == 16061) {
			// Uses the Context saved in onAttach, because the permission check needs a Context.
			if (EasyPermission.hasPermissions(context, permissions)) {
				onPermissionsGranted(this.requestCode, permissions);
			} else {
				onPermissionsDenied(this.requestCode, permissions);
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// These are stored before handling because the return path from the settings screen reuses
		// them.
		this.requestCode = requestCode;
		this.permissions = permissions;
		EasyPermission.handlePermissionResult(this, requestCode, permissions,
				grantResults);
	}

}
