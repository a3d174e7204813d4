/*
 * Plain pair of a Wi-Fi network name and its password.
 */
package com.calretec.action.entity;

public class WifiSp {

	public String ssid;

	public String password;
}
