/*
 * Shows the service agreement page from Constant.Url.agreement in a WebView with JavaScript
 * enabled and a fixed user agent string. A loading indicator shown at start is hidden once page
 * progress passes 80, and the top bar title, blank at first, takes the page's title when the
 * WebView reports it.
 */
package com.calretec.action.ui.activity;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calretec.action.R;
import com.calretec.action.common.Constant;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;

/**
 * 协议
 */

public class AgreementActivity extends BaseActivity{
    WebView webView;
    TopBar topBar;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_agreement;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        showDefaultLoading();
        topBar=(TopBar)ViewUtil.findView(this,R.id.topBar);
        topBar.setTitle("");
        String url  = Constant.Url.agreement;
        LogUtil.debug("HTTP_TAG", "服务协议地址url== \n" + url);
        webView = (WebView) ViewUtil.findView(this, R.id.webView);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);//滚动条风格，为0就是不给滚动条留空间，滚动条覆盖在网页上
        webView.loadUrl(url);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setUserAgentString("EXAMPLEAGENT");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Progress runs from 0 to 100, so the indicator is hidden at 81 or above, before
                // loading fully completes.
                if (progress > 80) {
                    hideLoading();
                }
            }

            @Override
            public void onReceivedTitle(WebView webView2, String s) {
                super.onReceivedTitle(webView2, s);
                // Replaces the blank title set in initContent with whatever title the page
                // declares.
                topBar.setTitle(s);
            }
        });
    }
}
