package com.calretec.action.web.webControler;

import android.webkit.WebView;

/**
 * 网页控制器：持有页面所在的 WebView
 */
public class IOTWebControler {

    public WebView webView;

    /** Runs script in the page shown by webView. */
    public void evaluateJs(String script, WebView webView) {
        webView.loadUrl("javascript:" + script);
    }
}
