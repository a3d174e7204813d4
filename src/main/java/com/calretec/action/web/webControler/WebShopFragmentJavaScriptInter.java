/*
 * Exposes shop-page calls to the native app: sharing, sending a logged-out user to login, and
 * opening the message screen. Two constructors differ only in whether a top bar is kept; none of
 * the bridge methods here reads the top bar.
 */
package com.calretec.action.web.webControler;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.calretec.action.application.EJYApplication;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.ui.activity.MessageActivity;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ShareUtil;
import com.calretec.action.widget.TopBarWeb;

public class WebShopFragmentJavaScriptInter {
    private Activity activity = null;
    private View rootView = null;
    private WebView webView = null;
    private TopBarWeb topBar;
    private ShareUtil shareUtil;

    /**
     * Leaves `topBar` null; use this form where the page has no native top bar.
     */
    public WebShopFragmentJavaScriptInter(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.shareUtil = new ShareUtil(activity);
    }

    public WebShopFragmentJavaScriptInter(Activity activity, WebView webView, TopBarWeb topBar) {
        this.activity = activity;
        this.webView = webView;
        this.topBar = topBar;
        this.shareUtil = new ShareUtil(activity);
    }


    @JavascriptInterface
    public void productDetailShareAction(String str) {
        this.shareUtil.share(str, "");
    }

    /**
     * The two overloads act the same, so the page may call with or without an argument; the string
     * is only logged. Login state here comes from `EJYApplication`, and an already logged-in user
     * gets no response.
     */
    @JavascriptInterface
    public void pushToLoginVC() {
        LogUtil.debug("HttpUtil", "调试是否响应这个接口");
        if (!EJYApplication.getInstance().isLoggedIn()) {
            LoginActivity.start(this.activity);//未登录
        }
    }

    @JavascriptInterface
    public void pushToLoginVC(String str) {
        LogUtil.debug("HttpUtil", "调试是否响应这个接口 \n" + str);
        if (!EJYApplication.getInstance().isLoggedIn()) {
            LoginActivity.start(this.activity);// 去登录
        }
    }


    @JavascriptInterface
    public void pushToMessagePage() {
        this.activity.startActivity(new Intent(this.activity, MessageActivity.class));//消息页面
    }

    @JavascriptInterface
    public void toShareByNative(String str) {
        LogUtil.debug("HttpUtil", "调试是否响应这个接口\n" + str);
        // The page sends JSON, and only its "shareUrl" field is shared; a fresh `ShareUtil` is
        // built for the call instead of using the field.
        str = JsonUtil.getJsonString(str, "shareUrl");
        LogUtil.debug("HttpUtil", "-----------------------" + str);
        ShareUtil shareUtil = new ShareUtil(this.activity);
        shareUtil.share(str, "");
    }




}
