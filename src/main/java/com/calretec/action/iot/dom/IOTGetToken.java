/*
 * Holds one shared token string: getToken reads the logged-in user ID from EJYApplication on each
 * call and stores it, and page script can store a value through sendToken.
 */
package com.calretec.action.iot.dom;

import android.webkit.JavascriptInterface;

import com.calretec.action.application.EJYApplication;
import com.calretec.action.util.LogUtil;

public class IOTGetToken {
    private String token;
    private static IOTGetToken _getToken = null;

    private IOTGetToken(){

    }
    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized IOTGetToken getInstance(){
        if (_getToken == null){
            _getToken = new IOTGetToken();
        }
        return _getToken;
    }

    public String getToken(){
        token = EJYApplication.getInstance().getLoginUserId();
        return token;
    }
    @JavascriptInterface
    public void sendToken(String token){
        LogUtil.debug("print","token received");
        this.token = token;
    }
}
