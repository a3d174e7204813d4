package com.calretec.action.pub.devrel.easypermissions.easyPermission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime-permission helpers that take an Activity, a support Fragment or a platform Fragment as
 * the object argument.
 */
public class EasyPermission {

    /**
     * Check that all given permissions have been granted. 检查一组给定的权限是否被批准
     *
     * @see ContextCompat
     */
    public static boolean hasPermissions(Context context, String... perms) {
        // Litmus test. 测试在api小于23时，总是返回true
        if (!Utils.isAtLeastMarshmallow() || perms == null || perms.length == 0) {
            return true;
        }

        boolean result = true;
        // Stops at the first permission that is not granted.
        for (String perm : perms) {
            boolean hasPermission = ContextCompat.checkSelfPermission(context, perm)
                    == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Handle the result of a permission request, should be called from the calling {@link
     * Activity}'s {@link ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int,
     * String[], int[])} method.
     * <p>
     * If any permissions were granted or denied, the {@code object} will receive the appropriate
     * callbacks through {@link PermissionCallback}.
     *
     * @param object         Activity or Fragment with {@link ActivityCompat.OnRequestPermissionsResultCallback}.
     * @param requestCode    requestCode argument to permission result callback.
     * @param permissions    permissions argument to permission result callback.
     * @param grantResults   grantResults argument to permission result callback.
     */
    public static void handlePermissionResult(Object object, int requestCode,
                                              String[] permissions, int[] grantResults) {
        // Throws IllegalArgumentException unless object is an Activity or Fragment that also
        // implements PermissionCallback, which makes the cast below valid.
        checkCallerType(object);
        PermissionCallback callbacks = (PermissionCallback) object;
        List<String> mDeniedPermissions = new ArrayList<>();
        // Pairs permissions with grantResults by index. A permission without a result counts as
        // denied, and an empty grantResults (an interrupted request) reports denied.
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                mDeniedPermissions.add(permissions[i]);
            }
        }

        // Success passes every requested permission. Failure passes only the denied ones.
        if (grantResults.length > 0 && Utils.isListEmpty(mDeniedPermissions)) {
            callbacks.onPermissionsGranted(requestCode, permissions);
        } else {
            callbacks.onPermissionsDenied(requestCode,
                    mDeniedPermissions.toArray(new String[mDeniedPermissions.size()]));
        }
    }

    /**
     * Called when permission requests are denied or granted.
     */
    public interface PermissionCallback extends ActivityCompat.OnRequestPermissionsResultCallback {
        void onPermissionsGranted(int requestCode, String... perms);

        void onPermissionsDenied(int requestCode, String... perms);
    }

    /**
     * The container type is checked before the callback type, so each failure has its own message.
     */
    private static void checkCallerType(Object object) {
        if (!(object instanceof Fragment)
                && !(object instanceof Activity)
                && !(object instanceof android.app.Fragment)) {
            throw new IllegalArgumentException("Caller must be an Activity or a Fragment.");
        }

        if (!(object instanceof PermissionCallback)) {
            throw new IllegalArgumentException("Caller must implement PermissionCallback.");
        }
    }

    /**
     * Checks if the calling context should provide a rationale to the user before asking for the
     * permissions, and shows it if so.
     */
    public static boolean showRationaleIfNeeded(final Object object, final String rationale, int positive,
                                                int negative,
                                                final DialogInterface.OnClickListener callback, String... perms) {
        // Only the first permission needing a rationale is handled. The method then returns true
        // even when no Activity is found and no dialog appears. It returns false when none needs
        // one, for example never asked or denied with "don't ask again".
        for (final String perm : perms) {
            boolean showRationale = Utils.shouldShowRationale(object, perm);

            if (!showRationale) {
                continue;
            }

            final Activity activity = Utils.getActivity2(object);
            if (activity != null) {
                // Show a dialog explaining why the permission is needed, offering the app settings screen.
                new AlertDialog.Builder(activity)
                        .setMessage(rationale)
                        .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens this app's page in system Settings. The result comes back
                                // with request code 16061, which the base classes check.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                startActivityForResultSafely(object, intent);
                            }
                        })
                        .setNegativeButton(negative, callback)
                        .create()
                        .show();
            }

            return true;
        }

        return false;
    }

    @TargetApi(11)
    private static void startActivityForResultSafely(Object object, Intent intent) {
        if (object instanceof Activity) {
            ((Activity) object).startActivityForResult(intent, 16061);
        } else if (object instanceof Fragment) {
            ((Fragment) object).startActivityForResult(intent, 16061);
        } else if (object instanceof android.app.Fragment) {
            ((android.app.Fragment) object).startActivityForResult(intent, 16061);
        }
    }

}
