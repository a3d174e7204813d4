/*
 * Shows a web page in a WebView wired to the TopBar, whose title is replaced with each page's
 * title. Setup, the JavaScript bridge, cookie sync and pause, resume and destroy handling are
 * delegated to WebViewUtil. The back key steps back through the WebView history before it closes
 * the screen.
 */
package com.calretec.action.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calretec.action.R;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.WebViewUtil;

public class CloudFecipesDetailsActivity extends BaseActivity {

    private WebView webView;
    private TopBar topBar;

    private String pageUrl = "";

    @Override
    protected void initContent(Bundle savedInstanceState) {

        // 设置界面
        topBar = (TopBar) ViewUtil.findView(currentActivity, R.id.topBar);
        webView = (WebView) ViewUtil.findView(currentActivity, R.id.webView);

        //绑定WebView和topBar
        WebViewUtil.bindTopBar(currentActivity, topBar, webView);
        //WebView 配置
        WebViewUtil.initWebSettings(webView);
        webView.setWebChromeClient(new IOTWebChromeClient());
        webView.setWebViewClient(new IOTWebViewClient());
        WebViewUtil.JavaScriptInterface inter = new WebViewUtil.JavaScriptInterface(currentActivity, webView, topBar);
        webView.addJavascriptInterface(inter, "");
        webView.loadUrl(pageUrl);
    }

    @Override
    public void finish() {

        // The whole view tree, WebView included, is detached before super.finish(); onDestroy
        // later hands the same webView to WebViewUtil.destroyWebView.
        ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView();
        viewGroup.removeAllViews();

        super.finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cloudfecipes_details;
    }

    private class IOTWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Defers to the default handling, passing the webView field instead of view; it is the
            // only WebView on this screen.
            return super.shouldOverrideUrlLoading(webView, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Once a page finishes, automatic image loading and network images are switched on, so
            // a page whose images were held back shows them after its text.
            if (!webView.getSettings().getLoadsImagesAutomatically()) {
                webView.getSettings().setLoadsImagesAutomatically(true);
            }

            webView.getSettings().setBlockNetworkImage(false);
        }
    }

    private class IOTWebChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            topBar.setTitle(title);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebViewUtil.destroyWebView(webView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves the screen only when the WebView has no earlier page; otherwise it navigates
        // back and consumes the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            LogUtil.debug("HTTP_TAG", "-------------" + webView.getUrl());
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        WebViewUtil.pauseWebView(webView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cookies are synced through WebViewUtil before the WebView resumes.
        WebViewUtil.syncCookie();
        WebViewUtil.resumeWebView(webView);
    }

}
