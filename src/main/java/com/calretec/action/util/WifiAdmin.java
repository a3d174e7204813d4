package com.calretec.action.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/** The Wi-Fi the phone is connected to. */
public class WifiAdmin {

    private final WifiManager wifiManager;

    public WifiAdmin(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public WifiInfo getWifiInfo() {
        return wifiManager.getConnectionInfo();
    }

    /** The network name without the quotes WifiInfo puts around it, or null. */
    public String getSSID() {
        WifiInfo info = getWifiInfo();
        String ssid = info == null ? null : info.getSSID();
        return ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
    }
}
