/*
 * Holds an activity, WebView, top bar and a `ShareUtil` built on the activity. It declares no
 * methods beyond its constructor, so a page bound to it has nothing to call.
 */
package com.calretec.action.web.webControler;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.calretec.action.util.ShareUtil;
import com.calretec.action.widget.TopBarWeb;

public class WebOrderActivityJavaScriptInter {
    private Activity activity = null;
    private View rootView = null;
    private WebView webView = null;
    private TopBarWeb topBar;
    private ShareUtil shareUtil;

    public WebOrderActivityJavaScriptInter(Activity activity, WebView webView, TopBarWeb topBar) {
        this.activity = activity;
        this.webView = webView;
        this.topBar = topBar;
        this.shareUtil = new ShareUtil(activity);
    }

}
