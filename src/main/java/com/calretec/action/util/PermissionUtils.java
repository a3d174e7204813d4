/*
 * Requests one Android runtime permission picked by its index in PERMISSIONS, and uses that same
 * index as the request code. requestPermission rejects a null activity or an out-of-range index
 * and then checks the current state. If the permission is already held, it calls
 * PermissionGrant.onGranted at once. If a rationale is due, showRationale shows a warning dialog
 * whose text comes from R.array.permissions at the same index, and confirming sends the system
 * request. Otherwise the request goes out directly. The system's answer to a request goes to the
 * activity's onRequestPermissionsResult, so this class calls the callback only on the
 * already-granted path.
 */
package com.calretec.action.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.calretec.action.R;

import net.lemonsoft.lemonhello.LemonHello;
import net.lemonsoft.lemonhello.LemonHelloAction;
import net.lemonsoft.lemonhello.LemonHelloInfo;
import net.lemonsoft.lemonhello.LemonHelloView;
import net.lemonsoft.lemonhello.interfaces.LemonHelloActionDelegate;

/**
 * Permission request helper
 */
public class PermissionUtils {

    private static final String TAG = PermissionUtils.class.getSimpleName();

    /**
     * The order is part of the contract, because a caller's request code is an index here and also
     * into R.array.permissions. For example, code 8 is WRITE_EXTERNAL_STORAGE and code 3 is
     * CALL_PHONE.
     */
    private static final String[] PERMISSIONS = {
        Manifest.permission.RECORD_AUDIO, Manifest.permission.GET_ACCOUNTS,
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
        Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_SMS, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS
    };

    private static final String[] NO_PERMISSIONS = new String[] {};
    /**
     * 请求指定权限的结果回调
     */
    public interface PermissionGrant {
        /**
         * Receives the same index that was passed to requestPermission.
         */
        void onGranted(int requestCode);
    }

    /**
     * Requests the permission at the given index of PERMISSIONS.
     */
    public static void requestPermission(
            Activity activity, final int requestCode, PermissionGrant permissionGrant) {
        // A null activity returns silently, so the callback never runs.
        if (activity == null) {
            return;
        }
        LogUtil.info(TAG, "requestPermission requestCode:" + requestCode);
        // The list has 11 entries, so only 0 to 10 pass. A code of 11 or -1 is logged and dropped
        // without calling the callback.
        if (requestCode < 0 || requestCode >= PERMISSIONS.length) {
            LogUtil.error(TAG, "requestPermission illegal requestCode:" + requestCode);
            return;
        }
        String permission = PERMISSIONS[requestCode];
        int checkPermissionFlag;
        // A RuntimeException from the check ends the call with a toast, no request and no
        // callback.
        try {
            checkPermissionFlag = ActivityCompat.checkSelfPermission(activity, permission);
        } catch (RuntimeException e) {
            Toast.makeText(activity, "please open this permission", Toast.LENGTH_SHORT).show();
            LogUtil.error(TAG, "RuntimeException:" + e.getMessage());
            return;
        }

        if (checkPermissionFlag != PackageManager.PERMISSION_GRANTED) {
            LogUtil.info(TAG, "ActivityCompat.checkSelfPermission != PackageManager.PERMISSION_GRANTED");
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            //
            // If the user selected 'Never Ask Again' previously, permission is still
            // not granted, and ActivityCompat.shouldShowRequestPermissionRationale returns false.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                LogUtil.info(TAG, "requestPermission shouldShowRequestPermissionRationale");
                showRationale(activity, requestCode, permission);
            } else {
                // Permission has not been granted yet. Request it directly.
                LogUtil.debug(TAG, "requestCameraPermission else");
                // The index doubles as the request code so the activity's result handler can map
                // the answer back to the permission.
                ActivityCompat.requestPermissions(activity, new String[]{permission},
                        requestCode);
            }
        } else {
            // Permission is already granted.
            LogUtil.debug(TAG, "ActivityCompat.checkSelfPermission ==== PackageManager.PERMISSION_GRANTED");
            // This is the only path on which onGranted runs, and it runs synchronously.
            permissionGrant.onGranted(requestCode);
        }
    }

    /**
     * Shows why the permission is needed and requests it on confirmation.
     */
    private static void showRationale(final Activity activity, final int requestCode,
                                      final String permission) {

        // The message is looked up by requestCode, so R.array.permissions must have an entry at
        // every index of PERMISSIONS. The first action only hides the dialog, so nothing is
        // requested and no callback runs. The red second action hides it and then sends the system
        // request.
        LemonHello.getWarningHello("警告",
                "Rationale: " + activity.getResources().getStringArray(R.array.permissions)[requestCode])
                .addAction(new LemonHelloAction[] { new LemonHelloAction("取消", new LemonHelloActionDelegate() {
                    @Override
                    public void onClick(LemonHelloView helloView,
                                        LemonHelloInfo helloInfo, LemonHelloAction helloAction) {
                        helloView.hide();
                    }
                }) }).addAction(new LemonHelloAction[] {
                new LemonHelloAction("确定", Color.RED, new LemonHelloActionDelegate() {
                    @Override
                    public void onClick(LemonHelloView helloView, LemonHelloInfo helloInfo,
                                        LemonHelloAction helloAction) {
                        helloView.hide();
                        // The same index is sent as the request code as in the direct path, so the
                        // activity handles both answers the same way.
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                        LogUtil.debug(TAG, "showMessageOKCancel requestPermissions:" + permission);
                    }
                }) }).show(activity);
    }

}
