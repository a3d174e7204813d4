/*
 * Returns Android build values: the OS release string and the device model name.
 */
package com.calretec.action.util;

public class SystemUtil {
    /**
     * 获取当前手机操作系统版本号
     */
    public static String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 获取当前手机型号
     */
    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }
}
