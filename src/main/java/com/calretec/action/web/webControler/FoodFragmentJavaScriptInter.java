package com.calretec.action.web.webControler;

import android.app.Activity;
import android.webkit.WebView;

import com.calretec.action.widget.TopBarWeb;

/**
 * The recipe tab's page bridge: it keeps the page's screen, top bar and WebView, and the handler
 * its share requests go to.
 */
public class FoodFragmentJavaScriptInter {

    public interface ShareMessage {
        void share(String param);
    }

    private Activity activity;
    private TopBarWeb topBar;
    private WebView webView;
    private ShareMessage shareMessage;

    public FoodFragmentJavaScriptInter(Activity activity, TopBarWeb topBar, WebView webView) {
        this.activity = activity;
        this.topBar = topBar;
        this.webView = webView;
    }

    public void setShareMessage(ShareMessage shareMessage) {
        this.shareMessage = shareMessage;
    }
}
