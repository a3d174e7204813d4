/*
 * Static helpers that read package details from the application instance or a given Context, open
 * the dialer, query system services and derive device values. getOrCreateTopic stores its value in
 * AppPreferences, so later calls and later launches return the same topic. getApkName builds on
 * getAppName and getVersionName, which, like getPackageName2, turn any failure into a
 * RuntimeException.
 */
package com.calretec.action.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.calretec.action.application.EJYApplication;

import java.util.UUID;

import org.vudroid.core.utils.MD5StringUtil;

public class AppUtil {

    /**
     * 版本名转为版本数
     * @param version 版本名
     * @return 版本数
     */
    public static int parseVersionCode(String version){
        int versionCode;
        try {
            // Dots are removed before parsing, so "3.2.2" becomes 322 and "3.10.0" becomes 3100.
            // Any non-digit part makes the result -1. A null version throws outside this catch.
            versionCode = Integer.parseInt(version.replace(".",""));
        } catch (NumberFormatException e) {
            LogUtil.error("HttpUtil","版本格式异常:" + version);
            versionCode = -1;
        }
        return versionCode;
    }

    /**
     * 获取包名
     *
     * @return 包名
     */
    public static String getPackageName2(){
        try {
            return EJYApplication.getInstance().getPackageName();
        } catch (Exception e) {
            throw new RuntimeException("获取包名失败!");
        }
    }

    /**
     * 获得应用程序版本名称信息
     *
     * @param context 上下文
     * @return 当前应用的版本名称
     */
    public static String getVersionName(final Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            throw new RuntimeException("获取应用程序版本名称信息失败!");
        }
    }

    /**
     * 拨打电话
     *
     * @param context 上下文
     * @param phone   电话号码
     */
    public static void callPhone(Context context, String phone) {
        Intent intent2 = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        // NEW_TASK lets the dial screen start from a Context that is not an Activity, such as the
        // application.
        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent2);
    }

    /**
     * 获取或创建Topic
     *
     * @return Topic
     */
    public static String getOrCreateTopic() {
        String topic = AppPreferences.getInstance().getString("topic");
        // A topic is generated only when none is stored yet; after that, every call returns the
        // saved one.
        if (TextUtils.isEmpty(topic)) {
            String uuid = UUID.randomUUID().toString();
            String md5 = MD5StringUtil.a(uuid);
            // The helper's result is cut to its first 16 characters when longer, giving "u/s/"
            // followed by at most 16 characters.
            md5 = md5.length() > 16 ? md5.substring(0, 16) : md5;
            topic = "u/s/" + md5;
            AppPreferences.getInstance().putString2("topic", topic);
        }
        // Reads back from preferences instead of returning the local value, so the result is
        // exactly what was committed.
        return AppPreferences.getInstance().getString("topic");
    }


    /**
     * 获取应用程序名称
     */
    public static String getAppName() {
        try {
            PackageManager packageManager = EJYApplication.getInstance().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    EJYApplication.getInstance().getPackageName(), 0);
            // labelRes is the resource id of the application label; it is resolved to text through
            // ValueUtil.getString.
            int labelRes = packageInfo.applicationInfo.labelRes;
            return ValueUtil.getString(labelRes);
        } catch (Exception e) {
            throw new RuntimeException("获取应用程序名失败!");
        }
    }

    /**
     * 判断当前应用是否在测试阶段
     *
     * @return 是否调试模式
     */
    public static boolean isDebugMode() {
        // Hard-coded to false, so callers always take the non-debug path.
        return false;
    }

    /**
     * 判断是否安装支付宝
     *
     * @return 是否安装
     */
    public static boolean isAlipayInstalled() {
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // resolveActivity gives null when no installed activity handles this URI scheme, and that
        // is read as not installed.
        ComponentName componentName = intent.resolveActivity(EJYApplication.getInstance().getPackageManager());
        return componentName != null;
    }

    /**
     * 定位服务是否打开 (GPS or network location)
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as disabled; otherwise either the GPS provider or the
        // network provider being on is enough.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * 当前连接的wifi信道, or 0 when no Wi-Fi is connected.
     */
    public static int getWifiChannel() {
        WifiInfo wifiInfo = NetUtil.getWifiInfo();
        int frequency = wifiInfo == null ? 0 : wifiInfo.getFrequency();
        // Worked cases: 2484 MHz is the special channel 14; 2437 MHz gives (2437 - 2407) / 5 = 6;
        // 5180 MHz gives 180 / 5 = 36. Frequencies below 2412, from 2485 to 4999, and 0 all return
        // 0.
        if (frequency == 2484) {
            return 14;
        } else if (frequency >= 2412 && frequency < 2484) {
            return (frequency - 2407) / 5;
        } else if (frequency >= 5000) {
            return (frequency - 5000) / 5;
        }
        return 0;
    }

    /**
     * 升级包的文件名: app name and version, e.g. "安家_3.2.2.apk".
     */
    public static String getApkName() {
        // Any failure in getAppName or getVersionName surfaces here as their RuntimeException.
        return getAppName() + "_" + getVersionName(EJYApplication.getInstance()) + ".apk";
    }

    /**
     * 设备IMEI; where the phone does not give it (no permission, newer systems) the Android id.
     */
    public static String getImei() {
        Context context = EJYApplication.getInstance();
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null manager or an empty id falls through to the Android id below.
            String imei = manager == null ? null : manager.getDeviceId();
            if (!TextUtils.isEmpty(imei)) {
                return imei;
            }
        } catch (SecurityException e) {
            // Without phone-state permission, getDeviceId throws SecurityException; it is logged,
            // and the Android id is returned instead.
            LogUtil.error("HttpUtil", "读取IMEI失败:" + e.getMessage());
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
