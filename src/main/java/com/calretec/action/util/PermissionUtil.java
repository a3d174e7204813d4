/*
 * Runs Android runtime permission requests by feature group, where each entry bundles a request
 * code, a label used in dialogs and the permissions it needs. A request finds the group's
 * permissions that are still denied and asks for them on Android 6.0 and later; otherwise it
 * reports a grant at once. The activity must forward its permission result to
 * onRequestPermissionsResult, which checks the group again and tells the listener. The pending
 * code and listener are static, so only one request is tracked and a new request replaces the
 * last.
 */
package com.calretec.action.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.calretec.action.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    /**
     * Entries are looked up by position, so each entry's request code must equal its index.
     * requestPermission indexes this list directly, and onRequestPermissionsResult matches entries
     * by request code.
     */
    public static final List<PermissionEntity> permissionEntities = new ArrayList<>();
    private static OnPermissionListener listener;
    private static int pendingRequestCode = -1;

    static {
        /*
         * 定义 我们用到的所有有关权限需要用户告之的数据
         */
        permissionEntities.add(new PermissionEntity(0, "电话", new String[]{Manifest.permission.CALL_PHONE}));
        permissionEntities.add(new PermissionEntity(1, "短信", new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS}));
        permissionEntities.add(new PermissionEntity(2, "拍照", new String[]{Manifest.permission.CAMERA}));
        permissionEntities.add(new PermissionEntity(3, "读写手机存储", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}));
        permissionEntities.add(new PermissionEntity(4, "蓝牙", new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION}));
        permissionEntities.add(new PermissionEntity(5, "电话权限", new String[]{Manifest.permission.READ_PHONE_STATE}));
        permissionEntities.add(new PermissionEntity(6, "网络定位", new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE}));
        permissionEntities.add(new PermissionEntity(7, "GPS定位", new String[]{Manifest.permission.ACCESS_FINE_LOCATION}));

    }

    public static void requestPermission(Activity activity, int requestCode) {
        // With no listener nothing is reported: an already granted group returns silently, and the
        // result callback exits early because listener is null.
        checkAndRequestPermission(activity, permissionEntities.get(requestCode), null);
    }

    public static void requestPermissionWithListener(Activity activity, int requestCode, OnPermissionListener listener) {
        // A null listener is replaced by the default one, which shows explanatory dialogs on
        // denial.
        if (listener == null) {
            listener = new OnPermissionListener.Null();
        }
        checkAndRequestPermission(activity, permissionEntities.get(requestCode), listener);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or for requests made without a listener, are dropped
        // here.
        if (pendingRequestCode == -1 || requestCode != pendingRequestCode || listener == null) {
            return;
        }
        // Denial is decided by asking the system again about the returned permissions, not by
        // reading grantResults. An empty array means all of them were granted.
        String[] newPermissions = filterDeniedPermissions(activity, permissions);
        for (PermissionEntity permissionEntity : permissionEntities) {
            if (permissionEntity != null && permissionEntity.requestCode == requestCode) {
                if (newPermissions.length > 0) {
                    // The rationale check covers only the permissions that are still denied.
                    boolean showRationale = shouldShowRationale(activity, newPermissions);
                    listener.onPermissionDenied(activity, permissionEntity, showRationale);
                } else {
                    listener.onPermissionGranted();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestEntityPermissions(Activity activity, PermissionEntity permissionEntity) {
        // Asks for every permission in the group, including ones already held. The entity's
        // request code comes back in the activity's result callback.
        activity.requestPermissions(permissionEntity.permissions, permissionEntity.requestCode);
    }

    public static void checkAndRequestPermission(Activity activity, PermissionEntity permissionEntity, OnPermissionListener onPermissionListener) {
        // State is set before the check so the result callback can match this request. A null
        // listener overwrites any earlier one.
        pendingRequestCode = permissionEntity.requestCode;
        listener = onPermissionListener;
        String[] newPermissions = filterDeniedPermissions(activity, permissionEntity.permissions);
        // Below Android 6.0 no runtime request is made, and a listener, if present, is told the
        // group is granted.
        if (newPermissions.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestEntityPermissions(activity, permissionEntity);
        } else if (listener != null) {
            listener.onPermissionGranted();
        }
    }

    /**
     * Keeps the permissions the activity does not hold, in their original order. Example: in the
     * SMS group, with READ_SMS granted and RECEIVE_SMS denied, the result is [RECEIVE_SMS].
     */
    private static String[] filterDeniedPermissions(Activity activity, String[] permissions) {
        List<String> newPermissionsArray = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED)           // 查看是否被禁止
                newPermissionsArray.add(permission);
        }
        return newPermissionsArray.toArray(new String[newPermissionsArray.size()]);
    }

    // 如果用户要求不在提示且拒绝了权限申请(true) , 否则(false)
    private static boolean shouldShowRationale(Activity activity, String... permissions) {
        // Stops at the first permission the system says needs no rationale, so one such permission
        // makes the result true. Below Android 6.0 the result is always false.
        boolean rationale = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    rationale = true;
                    break;
                }
            }
        }
        return rationale;
    }

    public static final class PermissionEntity {
        public int requestCode;
        public String[] permissions;
        public String label;

        public PermissionEntity(int requestCode, String label, String[] permissions) {
            this.requestCode = requestCode;
            this.label = label;
            this.permissions = permissions;
        }
    }

    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied(Activity activity, PermissionEntity deniedPermission, boolean showRationale);

        class Null implements OnPermissionListener {
            @Override
            public void onPermissionGranted() {

            }

            @Override
            public void onPermissionDenied(final Activity activity, final PermissionEntity entity, boolean showRationale) {
                // True means a still-denied permission will not be asked for again, so confirming
                // opens the app's system settings page instead of requesting again.
                if (showRationale) {
                    DialogUtil.showConfirmDialog(activity, "提示", "请在 设置-应用管理-" + activity.getString(R.string.app_name) + "-权限管理 (将" + entity.label + "权限打开)",
                            "取消", "去设置", new DialogUtil.ConfirmCancelInterface.Null() {
                                @Override
                                public void onConfirm() {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                    activity.startActivity(intent);
                                }
                            });
                } else {
                    // Here confirming requests the group again. The static pending code and
                    // listener from the first call still apply, unless another request has
                    // replaced them.
                    DialogUtil.showConfirmDialog(activity, "提示", "我们需要" + entity.label + "权限才能正常使用该功能",
                            "取消", "验证权限", new DialogUtil.ConfirmCancelInterface.Null() {
                                @Override
                                public void onConfirm() {
                                    //  request PermissionEntity again
                                    PermissionUtil.requestEntityPermissions(activity, entity);
                                }
                            });
                }
            }
        }
    }
}
