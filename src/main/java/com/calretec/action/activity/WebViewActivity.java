/*
 * Opens the URL stored in SharedVariable.qrCodeValue in the layout's WebView, under a top bar
 * whose left button walks back through history before closing. All setup happens in initViews:
 * settings, two JavaScript bridge objects, a title-following chrome client, the login cookie and
 * the navigation router. When the stored value is empty, nothing is loaded and only a log line is
 * written. The router sends dial, login, external pay and Alipay links out of the view by the same
 * rules as the goods detail screen. onDestroy empties qrCodeValue and clears all cookies.
 */
package com.calretec.action.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.calretec.action.R;
import com.calretec.action.common.Switcher;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.SharedVariable;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ThreadPoolUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.web.webControler.WebShopFragmentJavaScriptInter;
import com.calretec.action.web.webControler.WebShopGoodsDetailActivityJavaScriptInter;
import com.calretec.action.util.WebViewSetUtil;
import com.calretec.action.widget.CustomWebView;
import com.calretec.action.widget.TopBar;

import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends BaseActivity {

    /**
     * Taken from the layout, not built in code, and set up only in initViews.
     */
    private CustomWebView webView;
    private TopBar topBar;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void initViews() {
        topBar = ViewUtil.findView(this, R.id.topBar);
        topBar.setTopBarTitle("");
        topBar.titleText.setSingleLine(true);
        topBar.titleText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
            @Override
            public void onLeftClick() {
                // The left button goes back one page while history remains and closes the screen
                // otherwise, matching the back key in onKeyDown.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }

            @Override
            public void onRightClick() {

            }
        });
        webView = ViewUtil.findView(this, R.id.webView);
        WebViewSetUtil.applyWebViewSettings((Context) this, (WebView) webView);
        // the settings leave the page hidden and its images blocked; this screen has no load callback to undo that
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setBlockNetworkImage(false);
        // Everything below, including loading, depends on a value left in
        // SharedVariable.qrCodeValue by an earlier screen.
        if (!TextUtils.isEmpty(SharedVariable.qrCodeValue)) {
            final String url = SharedVariable.qrCodeValue;
            // Two bridge objects are bound under the same two names, with jsi registered after
            // jsi1. Neither object is given the top bar.
            final WebShopFragmentJavaScriptInter jsi1 = new WebShopFragmentJavaScriptInter(this, webView);
            webView.addJavascriptInterface(jsi1, "EJNativeApp");
            webView.addJavascriptInterface(jsi1, "EJNavigationManager");
            WebShopGoodsDetailActivityJavaScriptInter jsi = new WebShopGoodsDetailActivityJavaScriptInter(this, webView);
            webView.addJavascriptInterface(jsi, "EJNativeApp");
            webView.addJavascriptInterface(jsi, "EJNavigationManager");
            // The title hook is installed only when the bar's title view exists; otherwise the
            // title stays empty.
            if (topBar.titleText != null) {
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        super.onReceivedTitle(view, title);
                        topBar.titleText.setText(title);
                    }
                });
            }
            // The login cookie is written once, before loadUrl, so the first request can carry it.
            // Unlike the goods screen, there is no retry when deviceSn is still empty.
            if (!TextUtils.isEmpty(EJYApplication.Intent_data.deviceSn)) {
                CookieSyncManager.createInstance(this);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.removeSessionCookie();
                cookieManager.setCookie(Switcher.host("https://mall.example/m-wap"), EJYApplication.Intent_data.deviceSn);
                CookieSyncManager.getInstance().sync();
                LogUtil.debug("HttpUtil", "-----------------cookie 添加成功");
            } else {
                LogUtil.debug("HttpUtil", "----------------cookie 值为空,添加cookie失败");
            }
            webView.loadUrl(url);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean isHandled = true;
                    Map<String, String> requestHeaders = new HashMap<>();
                    requestHeaders.put("Referer", "https://gateway.example/webapp/");
                    if (url.contains("common/site/pay")
                            || url.startsWith("https://mclient.alipay.com")) {
                        requestHeaders.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Safari/537.36");
                    } else {
                        requestHeaders.remove("User-Agent");
                    }
                    LogUtil.debug("HttpUtil", "current url is \n" + url);
                    LogUtil.debug("HttpUtil", requestHeaders.toString());
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            LogUtil.debug("HttpUtil", "no activity for dial");
                        }
                    } else if (url.contains("login.html")) {
                        LoginActivity.start(WebViewActivity.this);
                    } else if (url.startsWith("weixin://wap/pay") || url.startsWith("mqqwpa://")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtil.error("HttpUtil", "Exception" + e.getMessage());
                        }
                    } else if (url.startsWith("alipay://alipayclient")) {
                        isHandled = false;
                    } else if (url.startsWith("https://mclient.alipay.com") && AppUtil.isAlipayInstalled()) {
                        final PayTask payTask = new PayTask(WebViewActivity.this);
                        final String ex = payTask.fetchOrderInfoFromH5PayUrl(url);
                        LogUtil.debug("HttpUtil", "ex={" + ex + "}");
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // 调用支付接口，获取支付结果
                                final H5PayResultModel result = payTask.h5Pay(ex, true);
                                LogUtil.debug("HttpUtil", "resultCode={" + result.getResultCode() + "};returnUrl={" + result.getReturnUrl() + "}");
                                // 支付结果处理
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //处理支付返回结果
                                        if (!TextUtils.isEmpty(result.getReturnUrl()))
                                            webView.loadUrl(result.getReturnUrl());
                                        else
                                            webView.loadUrl(Switcher.host("https://mall.example/common/site/pay?area=mobile&platform=Wap&controller=member&action=orders&orderStatus=0"));
                                    }
                                });
                            }
                        };
                        ThreadPoolUtil.execute(payRunnable);
                    } else {
                        // Ordinary links reload in place with the Referer header.
                        webView.loadUrl(url, requestHeaders);
                        isHandled = true;
                    }
                    return isHandled;
                }
            });
        } else {
            LogUtil.debug("HttpUtil", "url 地址错误");
        }

    }

    /**
     * Nothing to do here, since initViews already loaded the page.
     */
    @Override
    protected void onFirstResume() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.setVisibility(View.GONE);
            webView.destroy();
        }
        ((EJYApplication) getApplication()).activities.remove(this);
        // Emptying the shared value means a later launch without a new value takes the empty
        // branch in initViews.
        SharedVariable.qrCodeValue = "";
        //关闭WebView时移除cookie
        CookieSyncManager.createInstance(this);
        // CookieManager is shared by the whole process, so every WebView loses its cookies,
        // including the login cookie set in initViews.
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    /**
     * 解决会退网页事件和android back和webview 的back 冲突
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through WebView history first, then falls to the default activity handling on
        // the first page.
        boolean isHandle;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //返回历史记录
            if (webView.canGoBack()) {
                webView.goBack();
                isHandle = true;
            } else {
                isHandle = super.onKeyDown(keyCode, event);
            }
        } else {
            isHandle = super.onKeyDown(keyCode, event);
        }
        return isHandle;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Timers are not paused here. resumeTimers in onResume still restarts them if another
        // screen paused them, since those timers are shared by every WebView.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
    }
}
