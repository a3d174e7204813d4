/*
 * Gives the product-detail page a single bridge call, which shares a string passed by the page
 * through a `ShareUtil` built once in the constructor.
 */
package com.calretec.action.web.webControler;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.calretec.action.util.ShareUtil;

public class WebShopGoodsDetailActivityJavaScriptInter {

    private Activity activity = null;
    private WebView webView = null;
    private ShareUtil shareUtil;

    public WebShopGoodsDetailActivityJavaScriptInter(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.shareUtil = new ShareUtil(activity);
    }

    @JavascriptInterface
    public void productDetailShareAction(String str) {
        // The page's string is passed to `ShareUtil` as is; the second argument is always the
        // empty string.
        this.shareUtil.share(str, "");
    }


}
