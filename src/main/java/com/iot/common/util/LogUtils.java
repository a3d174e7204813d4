package com.iot.common.util;

import android.util.Log;

/**
 * 日志类
 *
 */
public class LogUtils {
	/**
	 * Verbose输出日志
	 * @param tag
	 * @param msg
	 */
	public static void verbose(String tag,String msg){
		// Thin pass-throughs to android.util.Log with tag and message unchanged.
		Log.v(tag, msg);
	}
	/**
	 * Error输出日志
	 * @param tag
	 * @param msg
	 */
	public static void error(String tag,String msg){
		Log.e(tag, msg);
	}
}
