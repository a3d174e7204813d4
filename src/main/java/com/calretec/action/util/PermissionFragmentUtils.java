/*
 * Runs the runtime-permission flow for a support Fragment, one permission per request code; the
 * code is the permission's index in the permissions array. requestPermission calls back at once if
 * the permission is already granted. Otherwise it asks the system, after a rationale dialog when
 * the platform says one should be shown. The fragment must forward its results to
 * onRequestPermissionsResult here, which calls back on a grant or else offers the app's settings
 * screen. Code 100 marks a batch whose results are judged together. Dialog labels come from
 * R.array.permissions at the same index, so both arrays must keep one order.
 */
package com.calretec.action.util;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.calretec.action.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.lemonsoft.lemonhello.LemonHello;
import net.lemonsoft.lemonhello.LemonHelloAction;
import net.lemonsoft.lemonhello.LemonHelloInfo;
import net.lemonsoft.lemonhello.LemonHelloView;
import net.lemonsoft.lemonhello.interfaces.LemonHelloActionDelegate;

public class PermissionFragmentUtils {
    private static final String logTag = PermissionFragmentUtils.class.getSimpleName();

    /**
     * The index is the request code. There are 11 entries, so valid codes are 0 to 10; for
     * example, 4 requests CAMERA.
     */
    private static final String[] permissions = {
            Manifest.permission.RECORD_AUDIO,                               // 录音
            Manifest.permission.GET_ACCOUNTS,                               // 获取账户
            Manifest.permission.READ_PHONE_STATE,                           // 手机状态
            Manifest.permission.CALL_PHONE,                                 // 打电话
            Manifest.permission.CAMERA,                                     // 相机
            Manifest.permission.ACCESS_FINE_LOCATION,                       // GPS
            Manifest.permission.ACCESS_COARSE_LOCATION,                     // 网络
            Manifest.permission.READ_EXTERNAL_STORAGE,                      // 读存儲
            Manifest.permission.WRITE_EXTERNAL_STORAGE,                     // 写存儲
            Manifest.permission.READ_SMS,                                   // 短信
            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,                  // 挂载文件系统
    };


    /**
     * 请求相应的权限(requestCode: 0 - 10)
     *
     * @param fragment 发起该请求的Fragment
     * @param callback 权限允许后相应处理接口
     */
    public static void requestPermission(Fragment fragment, final int requestCode, PermissionGrant callback)
    {
        // A null fragment returns silently, without calling back.
        if ( null == fragment ) return;

        LogUtil.info(logTag, "requestPermission requestCode:" + requestCode);

        // Codes outside 0 to 10, including 100, are logged and dropped, so batch requests never go
        // through here.
        if (requestCode < 0 || requestCode >= permissions.length) {
            LogUtil.error(logTag, "requestPermission illegal requestCode:" + requestCode);
            return;
        }

        // 检测是否已经有该权限
        String realPermissionString = permissions[requestCode];

        // The default is read only when the check succeeds. If the check throws, a toast is shown
        // and the method returns with no request and no callback.
        int checkSelfPermissionResult = PackageManager.PERMISSION_GRANTED;
        try {
            checkSelfPermissionResult = ActivityCompat.checkSelfPermission(fragment.getActivity(), realPermissionString);
        } catch (RuntimeException e) {
            Toast.makeText(fragment.getActivity(), "please open this permission", Toast.LENGTH_SHORT).show();

            LogUtil.error(logTag, "RuntimeException:" + e.getMessage());

            return;
        }

        if (checkSelfPermissionResult != PackageManager.PERMISSION_GRANTED) {
            LogUtil.info(logTag, "ActivityCompat.checkSelfPermission != PackageManager.PERMISSION_GRANTED");

            // 需要征求用户同意
            // 回答真还是假，取决于用户之前是否回答过“不再询问”，那么需要提示用户为什么需要质询权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), realPermissionString)) {
                LogUtil.info(logTag, "requestPermission shouldShowRequestPermissionRationale");

                // The system request waits until the user confirms the dialog; cancelling ends the
                // flow with no callback.
                showRationaleDialog(fragment, requestCode, realPermissionString);
            } else {
                LogUtil.debug(logTag, "requestCameraPermission else");
                // The result comes back to the fragment's onRequestPermissionsResult with this
                // requestCode.
                fragment.requestPermissions(new String[]{realPermissionString}, requestCode);
            }
        } else {
            LogUtil.debug(logTag, "ActivityCompat.checkSelfPermission ==== PackageManager.PERMISSION_GRANTED");

            // The permission is already granted, so the callback runs synchronously, before
            // requestPermission returns.
            callback.onPermissionGranted(requestCode);
        }
    }

    /*--------------------------------------------PermissionGrant--------------------------------------------*/

    public interface PermissionGrant {
        /**
         * Receives the code that was granted: 0 to 10 for a single permission, or 100 when a whole
         * batch was granted.
         */
        void onPermissionGranted(int requestCode);
    }

    /*-----------------------------------------------dialog---------------------------------*/

    private static void showRationaleDialog(final Fragment fragment, final int requestCode, final String permission)
    {
        // 发出一个提醒

        LemonHello.getWarningHello("警告", "Rationale: "+ fragment.getActivity().getResources().getStringArray(R.array.permissions)[requestCode])
                .addAction(new LemonHelloAction[]{new LemonHelloAction("取消", new LemonHelloActionDelegate() {
                    @Override
                    public void onClick(LemonHelloView helloView, LemonHelloInfo helloInfo, LemonHelloAction helloAction) {
                        // Cancel only hides the dialog; the permission stays ungranted and no
                        // callback runs.
                        helloView.hide();
                    }
                })})
                .addAction(new LemonHelloAction[]{new LemonHelloAction("确定", Color.RED, new LemonHelloActionDelegate() {
                    @Override
                    public void onClick(LemonHelloView helloView, LemonHelloInfo helloInfo, LemonHelloAction helloAction) {
                        // Hides the dialog and then makes the system request that the rationale
                        // was shown for. The dialog's label is R.array.permissions at requestCode.
                        helloView.hide();
                        fragment.requestPermissions(new String[]{permission}, requestCode);
                        LogUtil.debug(logTag, "showMessageOKCancel requestPermissions:" + permission);
                    }
                })})
                .show(fragment.getActivity());
    }

    /**
     * The fragment's own onRequestPermissionsResult must forward to this method with the same
     * arguments; otherwise no callback or dialog follows a system request.
     */
    public static void onRequestPermissionsResult(Fragment fragment, int requestCode, String[] permissions, int[] grantResults, PermissionGrant callback)
    {
        if ( null == fragment ) return;
        LogUtil.debug(logTag, "requestPermissionsResult requestCode:" + requestCode);

        /**
         * requestCode == 100 表示一次请求多个权限
         * requestCode: 0 - 10(录音、账户、手机状态、打电话、相机、gps、网络、读/写存储、短信、挂载文件系统)
         */
        if (requestCode == 100){
            handlePermissionResults(fragment, permissions, grantResults, callback);
            return;
        }

        if (requestCode < 0 || requestCode >= PermissionFragmentUtils.permissions.length) {
            LogUtil.error(logTag, "requestPermissionsResult illegal requestCode:" + requestCode);
            return;
        }
        LogUtil.info(logTag, "onRequestPermissionsResult requestCode:" + requestCode + ",permissions:" + permissions.toString() + ",grantResults:" + grantResults.toString() + ",length:" + grantResults.length);
        // Exactly one granted result counts as success. A denial, or the empty result the platform
        // returns when a request is interrupted, leads to the settings dialog.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LogUtil.info(logTag, "onRequestPermissionsResult PERMISSION_GRANTED");

            // 调用回调
            callback.onPermissionGranted(requestCode);
        } else {
            LogUtil.info(logTag, "onRequestPermissionsResult PERMISSION NOT GRANTED");

            // 显示“权限不可用”
            showSettingsDialog(fragment, "Result"+ fragment.getActivity().getResources().getStringArray(R.array.permissions)[requestCode]);
        }
    }

    /**
     * 处理一次请求多个权限的结果
     */
    private static void handlePermissionResults (Fragment fragment, String[] permissions, int[] grantResults, PermissionGrant callback) {

        // Results are judged as a whole: if all are granted, the callback runs once with 100; any
        // denial shows a single settings dialog rather than one per permission.
        if (null == fragment) return;

        LogUtil.debug(logTag, "onRequestPermissionsResult permissions length:" + permissions.length);

        Map<String, Integer> perms = new HashMap<String, Integer>();

        // 初始化没有得到的权限列表
        ArrayList<String> notGrantedPermissions = new ArrayList<String>();
        // Reads grantResults at each index of permissions, so the two arrays are taken to be the
        // same length, as the platform delivers them.
        for (int i = 0; i < permissions.length; i++) {
            LogUtil.debug(logTag, "permissions: [i]:" + i+ ", permissions[i]" + permissions[i] + ",grantResults[i]:" + grantResults[i]);
            perms.put(permissions[i], grantResults[i]);

            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                notGrantedPermissions.add(permissions[i]);
        }

        // 结果为空表示请求被中断,既不算授权也不算拒绝
        if (grantResults.length == 0) {
            // When a request is interrupted both arrays are empty, so the loop did nothing and
            // this return skips both the callback and the dialog.
            return;
        }
        // 全部得到授权
        if (notGrantedPermissions.size() == 0){
            callback.onPermissionGranted(100);
        } else {
            showSettingsDialog(fragment, "those permission need granted!");
        }
    }

    private static void showSettingsDialog(final Fragment fragment, final String message)
    {
        // Cancel only hides the dialog, and confirm opens this app's details page in system
        // settings. Returning from settings triggers no callback from this class.
        LemonHello.getInformationHello("提示", message)
                .addAction(new LemonHelloAction[]{new LemonHelloAction("取消", new LemonHelloActionDelegate() {
                    @Override
                    public void onClick(LemonHelloView helloView, LemonHelloInfo helloInfo, LemonHelloAction helloAction) {
                        // 取消的处理
                        helloView.hide();
                    }
                })})
                .addAction(new LemonHelloAction[]{new LemonHelloAction("确定", Color.RED, new LemonHelloActionDelegate() {
                    @Override
                    public void onClick(LemonHelloView helloView, LemonHelloInfo helloInfo, LemonHelloAction helloAction) {
                        // 确定的处理
                        helloView.hide();
                        // 直接打开应用的详细设置界面
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        LogUtil.debug(logTag, "getPackageName(): "+fragment.getActivity().getPackageName());

                        // Builds a uri of "package:" followed by the app's package name, which
                        // ACTION_APPLICATION_DETAILS_SETTINGS needs to open this app's page.
                        Uri uri = Uri.fromParts("package", fragment.getActivity().getPackageName(), null);
                        intent.setData(uri);
                        fragment.getActivity().startActivity(intent);
                    }
                })})
                .show(fragment.getActivity());
    }

}
