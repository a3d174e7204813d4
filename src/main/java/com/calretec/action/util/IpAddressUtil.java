package com.calretec.action.util;

/** IPv4 addresses as WifiInfo gives them (an int, low byte first). */
public class IpAddressUtil {

    public static String intToIp(int ip) {
        return StringUtil.intToIpAddress(ip);
    }
}
