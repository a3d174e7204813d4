package com.calretec.action.web.webControler;

import android.app.Activity;
import android.webkit.WebView;

import com.calretec.action.widget.TopBarWeb;

/**
 * The device list page's bridge (NoopsycheFragment2 gives it to the page as IOTNativeApp and
 * IOTNavigationManager): it keeps the screen, the page's WebView and the top bar the page drives.
 */
public class JavaScriptInter {

    private Activity activity;
    private WebView webView;
    private TopBarWeb topBar;

    public JavaScriptInter(Activity activity, WebView webView, TopBarWeb topBar) {
        this.activity = activity;
        this.webView = webView;
        this.topBar = topBar;
    }
}
