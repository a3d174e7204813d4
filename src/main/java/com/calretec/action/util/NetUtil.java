/*
 * Reads the device's network state through Android system services: the current Wi-Fi connection
 * and its address as text, whether the active network is Wi-Fi or usable at all, and whether the
 * Wi-Fi radio is switched on. It also offers a plain host-name lookup. Some methods use the App
 * singleton's context and others use a context from the caller. No state is kept between calls.
 */
package com.calretec.action.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.calretec.action.App;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtil {
    public static WifiInfo getWifiInfo() {
        WifiManager wifiManager = (WifiManager) App.getInstance().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    /**
     * Returns null instead of throwing when the name cannot be resolved. The argument must be a
     * bare host name or IP literal, so a full URL with a scheme also gives null. Looking up a name
     * blocks the calling thread.
     */
    public static InetAddress resolveHost(String url) {
        InetAddress host = null;
        try {
            host = InetAddress.getByName(url);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return host;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // When there is no active network, the result is false.
        return activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getWifiIpAddress() {
        // WifiInfo.getIpAddress gives the address packed into an int, and
        // StringUtil.intToIpAddress turns it into dotted text.
        return StringUtil.intToIpAddress(NetUtil.getWifiInfo().getIpAddress());
    }

    // 检查当前是否网络可用
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    /** Wi-Fi 是否打开（不论是否已连上网络） */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }
}
