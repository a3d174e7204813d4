/*
 * Forwards log calls from page script to LogUtil.debug with the caller's own tag and message.
 */
package com.calretec.action.iot.dom;

import android.webkit.JavascriptInterface;

import com.calretec.action.util.LogUtil;

public class IOTDebugLog {
    @JavascriptInterface
    public void log(String TAG, String msg){
        LogUtil.debug(TAG,msg);
    }

}
