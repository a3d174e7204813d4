/*
 * Wraps android.util.Log and appends to each message the thread name, plus the class, method, file
 * and line of the code that called LogUtil.
 */
package com.calretec.action.util;

import android.util.Log;

public class LogUtil {

	/** 打印tag **/
	private static final String tag = AppUtil.getPackageName2();

	/*** 获取调用栈信息 */
	private static String getCallerInfo() {
		// The caller is the first frame that is not native, not Thread (getStackTrace itself) and
		// not LogUtil. If no such frame is found, "null" is appended.
		StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
		if (null != stacks) {
			for (StackTraceElement st : stacks) {
				if (!st.isNativeMethod() && !st.getClassName().equals(Thread.class.getName()) && !st.getClassName().equals(LogUtil.class.getName())) {
					return "[ Thread:" + Thread.currentThread().getName() + ", at " + st.getClassName() + "." + st.getMethodName() + "(" + st.getFileName() + ":" + st.getLineNumber() + ") ]";
				}
			}
		}
		return null;
	}

	/*** 输出调用栈信息 */
	private static String formatWithCaller(String msg) {
		return msg + "\n" + getCallerInfo();
	}

	public static void debug(Object o) {
		debug(tag, o);
	}

	public static void info(Object o) {
		info(tag, o);
	}

	public static void info(String tag, Object o) {
		// o must be non-null here, since toString is called on it directly. By contrast, debug and
		// error print "" for null, and verbose and warn print "null".
		Log.i(tag, formatWithCaller(o.toString()));
	}

	public static void logKeyValue(String key, String val) {
		debug("HttpUtil", key + "=[" + val + "]");
	}

	public static void error(Object o) {
		error(tag, o);
	}

	public static void debug(String tag, Object o) {
		if (o != null) {
			Log.d(tag, formatWithCaller(o.toString()));
		} else {
			Log.d(tag, formatWithCaller(""));
		}
	}

	public static void error(String tag, Object o) {
		if (o != null) {
			Log.e(tag, formatWithCaller(o.toString()));
		} else {
			Log.e(tag, formatWithCaller(""));
		}
	}

	public static void verbose(String tag, Object o) {
		Log.v(tag, formatWithCaller(String.valueOf(o)));
	}

	public static void warn(String tag, Object o) {
		Log.w(tag, formatWithCaller(String.valueOf(o)));
	}
}
