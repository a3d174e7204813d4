/*
 * Requests a batch of runtime permissions under request code 100 and handles the system's reply.
 * requestMultiPermissions scans the list twice with getNoGrantedPermissions: once for missing
 * permissions that need no rationale, and once for missing ones where a rationale is due. The
 * first group is requested directly. Otherwise the second group is requested after a confirm
 * dialog. Only when both are empty does onGranted(100) run at once. The activity must forward its
 * onRequestPermissionsResult here, which sends code 100 to dispatchGrantResults and treats other
 * codes as single-permission indexes. A denial leads to showSettingDialog, which either finishes
 * the app through HomeActivity or opens this app's system settings page.
 */
package com.calretec.action.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.calretec.action.R;
import com.calretec.action.activity.HomeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.lemonsoft.lemonhello.LemonHello;
import net.lemonsoft.lemonhello.LemonHelloAction;
import net.lemonsoft.lemonhello.LemonHelloInfo;
import net.lemonsoft.lemonhello.LemonHelloView;
import net.lemonsoft.lemonhello.interfaces.LemonHelloActionDelegate;

public class PermissionUtils2 {


    private static final String TAG = PermissionUtils2.class.getSimpleName();

    /**
     * A single-permission request code is an index into this list (0 CALL_PHONE through 5
     * MOUNT_UNMOUNT_FILESYSTEMS), and the result handler also uses it to index
     * R.array.permissions.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.CALL_PHONE,Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_SMS,
            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS
    };

    /**
     * 请求指定权限的结果回调
     */
    public interface PermissionGrant {
        void onGranted(int requestCode);
    }

    /**
     * Returns only permissions not yet granted, split by the rationale flag. With justRationale
     * true it returns those for which shouldShowRequestPermissionRationale is true; with false it
     * returns the rest. For example, if CAMERA was denied once and READ_SMS was never asked, the
     * true call gives [CAMERA] and the false call gives [READ_SMS]. It returns null, after a
     * toast, if any check throws.
     */
    public static ArrayList<String> getNoGrantedPermissions(Activity activity,boolean justRationale) {
        int checkPermissionFlag;
        ArrayList<String> shouldRationalePermissionsList = new ArrayList<>();
        for (int i = 0; i < PERMISSIONS.length; i++) {
            String permission = PERMISSIONS[i];
            // Only system apps can hold this permission, so it is never requested.
            if (Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS.equals(permission)) {
                continue;
            }
            try {
                checkPermissionFlag = ActivityCompat.checkSelfPermission(activity, permission);
            } catch (RuntimeException e) {
                Toast.makeText(activity, "please open those permission", Toast.LENGTH_SHORT).show();
                LogUtil.error(TAG, "RuntimeException:" + e.getMessage());
                // Null means the scan failed partway, so callers must check for it before using
                // the list.
                return null;
            }

            if (checkPermissionFlag != PackageManager.PERMISSION_GRANTED) {
                LogUtil.info(TAG, "getNoGrantedPermission ActivityCompat.checkSelfPermission != PackageManager.PERMISSION_GRANTED:"+permission);
                // Provide an additional rationale to the user if the permission was not granted
                // and the user would benefit from additional context for the use of the permission.
                //
                // If the user selected 'Never Ask Again' previously, permission is still
                // not granted, and ActivityCompat.shouldShowRequestPermissionRationale returns false.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    LogUtil.debug(TAG, "shouldShowRequestPermissionRationale if");
                    // Each missing permission goes into exactly one of the two calls' results,
                    // depending on this flag.
                    if (justRationale) {
                        shouldRationalePermissionsList.add(permission);
                    }
                } else {
                    if (!justRationale) {
                        shouldRationalePermissionsList.add(permission);
                    }
                    LogUtil.debug(TAG, "shouldShowRequestPermissionRationale else");
                }
            }
        }
        return shouldRationalePermissionsList;
    }

    /**
     * Routes the system's answer by request code. Code 100 is the batch code; codes 0 to 5 are
     * single-permission indexes. Any other code is logged and toasted with no callback.
     */
    public static void onRequestPermissionsResult(final Activity activity, int requestCode,
                                                  String[] permissions, int[] grantResults,
                                                  PermissionGrant permissionGrant) {
        if (activity == null) {
            return;
        }
        LogUtil.debug(TAG, "requestPermissionsResult requestCode:" + requestCode);

        // 100 is the code requestMultiPermissions uses in both of its request paths.
        if (requestCode == 100) {
            dispatchGrantResults(activity, permissions, grantResults, permissionGrant);
            return;
        }
        if (requestCode < 0 || requestCode >= PERMISSIONS.length) {
            LogUtil.error(TAG, "requestPermissionsResult illegal requestCode:" + requestCode);
            Toast.makeText(activity, "illegal requestCode:" + requestCode, Toast.LENGTH_SHORT).show();
            return;
        }
        LogUtil.info(TAG, "onRequestPermissionsResult requestCode:" + requestCode +
                ",permissions:" + permissions.toString() +
                ",grantResults:" + grantResults.toString() +
                ",length:" + grantResults.length);
        // Success needs exactly one result that is granted. An empty array from an interrupted
        // request therefore falls into the denial branch and shows the settings dialog.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission has been granted.
            LogUtil.info(TAG, "onRequestPermissionsResult PERMISSION_GRANTED");

            permissionGrant.onGranted(requestCode);
        } else {
            // Permission request was denied.
            LogUtil.info(TAG, "onRequestPermissionsResult PERMISSION NOT GRANTED");
            // The text is "Result" joined directly to the entry of R.array.permissions at
            // requestCode, with no separator.
            showSettingDialog(activity, "Result" + activity.getResources().getStringArray(R.array.permissions)[requestCode]);
        }
    }

    /**
     * Both scans run before anything is requested, so each list reflects the same moment.
     */
    public static void requestMultiPermissions(final Activity activity, final PermissionGrant permissionGrant) {

        final List<String> permissionsList = getNoGrantedPermissions(activity, false);
        final List<String> shouldRationalePermissionsList = getNoGrantedPermissions(activity, true);

        // Either null means a permission check threw, so nothing is requested and the callback
        // does not run.
        if(permissionsList == null || shouldRationalePermissionsList == null){
            return ;
        }
        LogUtil.debug(TAG, "requestMultiPermissions permissionsList:" + permissionsList.size()
                + ",shouldRationalePermissionsList:" + shouldRationalePermissionsList.size());

        // Permissions needing no rationale take priority. Rationale-due ones are asked for only on
        // a call where the first list is empty.
        if (permissionsList.size() > 0) {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(activity,
                    permissionsList.toArray(new String[permissionsList.size()]),
                    100);
            LogUtil.debug(TAG, "showMessageOKCancel requestPermissions");
        } else if (shouldRationalePermissionsList.size() > 0) {
            // Only the positive button sends the request; the negative button just closes the
            // dialog.
            showMessageDialog(activity, "应该打开这些权限", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(activity,
                            shouldRationalePermissionsList.toArray(new String[shouldRationalePermissionsList.size()]),
                            100);
                    LogUtil.debug(TAG, "showMessageOKCancel requestPermissions");
                }
            });
        } else {
            // Reached when nothing is missing apart from the skipped MOUNT_UNMOUNT_FILESYSTEMS.
            permissionGrant.onGranted(100);
        }
    }

    /**
     * 跳转打开应用程序详细设置页面
     */

    private static void showSettingDialog(final Activity activity, String massage) {
        // The activity must be a HomeActivity, because the cancel action casts to it to call
        // finishAll. The confirm action opens the app details settings screen.
        LemonHello.getInformationHello("提示", massage)
                .addAction(new LemonHelloAction[]{
                        new LemonHelloAction("取消", new LemonHelloActionDelegate() {
                            @Override
                            public void onClick(LemonHelloView helloView,
                                                LemonHelloInfo helloInfo, LemonHelloAction helloAction) {
                                helloView.hide();
                                ((HomeActivity) activity).finishAll();
                            }
                        })}).addAction(new LemonHelloAction[]{
                new LemonHelloAction("确定", Color.RED, new LemonHelloActionDelegate() {
                    @Override
                    public void onClick(LemonHelloView helloView, LemonHelloInfo helloInfo,
                                        LemonHelloAction helloAction) {
                        helloView.hide();
                        Intent intent = new Intent();
                        // This is the action string of the platform's app-details settings screen.
                        // The "package" URI below selects this app's own page.
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");

                        LogUtil.debug(TAG, "getPackageName(): " + activity.getPackageName());
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        // Nothing is re-requested here. The permission state is checked again only
                        // on a later request call.
                        activity.startActivity(intent);
                    }
                })}).show(activity);
    }

    /**
     * Passing null as the negative listener makes cancel only dismiss the dialog.
     */
    private static void showMessageDialog(Activity activity, String massage, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(activity)
                .setMessage(massage)
                .setPositiveButton(R.string.confirm, okListener)
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * onGranted(100) runs only when no result is denied. Empty arrays mean the request was
     * interrupted; nothing is reported. Any denial shows the settings dialog instead.
     */
    private static void dispatchGrantResults(final Activity activity, String[] permissions, int[] grantResults, PermissionGrant permissionGrant) {
        if (activity == null) {
            return;
        }
        HashMap<String, Integer> perm = new HashMap<>();
        ArrayList<String> notGrantedPermissions = new ArrayList<>();
        LogUtil.debug(TAG, "onRequestPermissionsResult permissions length:" + permissions.length);
        // grantResults is indexed with the same i, so it must be at least as long as permissions,
        // as the platform's paired arrays are.
        for (int i = 0; i < permissions.length; i++) {
            LogUtil.error(TAG, "permissions: [i]:" + i + ", permissions[i]" + permissions[i] + ",grantResults[i]:" + grantResults[i]);
            perm.put(permissions[i], grantResults[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                notGrantedPermissions.add(permissions[i]);
            }
        }
        if (grantResults.length == 0) {
            // An interrupted request is neither granted nor refused; the next resume asks again.
            return;
        }
        // For example, results [GRANTED, DENIED] leave one entry in notGrantedPermissions, so the
        // settings dialog shows instead of the callback.
        if (notGrantedPermissions.size() == 0) {
            permissionGrant.onGranted(100);
        } else {
            showSettingDialog(activity, "该App需要打电话,短信类所有,拍照,读写存储卡,手机识别权限,否则App将拒绝使用");
        }
    }
}
