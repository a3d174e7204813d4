/*
 * Hosts a shop web page in a WebView and links it to native features. initContent reads the start
 * address from the "SHOP_URL" extra, wires the top bar, settings and clients from WebViewUtil,
 * registers one JavaScript bridge under three names, then loads the page. When the page asks for a
 * QR scan, the bridge stores scanListener and opens QRCodeScannerActivity with request code 202.
 * onActivityResult later passes the scanned text through that listener back into the page as a
 * script URL. Lifecycle callbacks pause, resume, sync cookies for and destroy the WebView, and the
 * back key walks the web history before leaving.
 */
package com.calretec.action.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.NetUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.WebViewUtil;

public class ShopActivity extends BaseActivity {
    private WebView webView;
    private TopBar topBar;
    /**
     * Starts empty so currentUrl has a value even when the intent carries no extras; initContent
     * overwrites it together with shopUrl.
     */
    private String currentUrl = "";
    /**
     * Start address of the shop; onPageFinished tests every finished URL against it as a prefix to
     * decide whether the close button is offered.
     */
    private String shopUrl;
    private LinearLayout noNetWorkLayout;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // Both fields get the same value; because of the default, a missing or null "SHOP_URL"
        // yields "" instead of null.
        if (getIntent() != null && getIntent().getExtras() != null) {
            shopUrl = currentUrl = getIntent().getExtras().getString("SHOP_URL", "");
        }
        noNetWorkLayout = ViewUtil.findView(currentActivity, R.id.NoNetWork_Layout);
        topBar = ViewUtil.findView(currentActivity, R.id.topBar);
        webView = ViewUtil.findView(currentActivity, R.id.webView);

        // The top bar has to be looked up before this point and before the bridge below, whose
        // constructor reads the topBar field.
        WebViewUtil.bindTopBar(currentActivity, topBar, webView);
        WebViewUtil.initWebSettings(webView);

        webView.setWebChromeClient(new WebViewUtil.ShopWebChromeClient(currentActivity, webView, topBar));
        webView.setWebViewClient(new WebViewClient(currentActivity, webView, topBar));

        // One bridge object is registered under three names, so page scripts reach the same
        // methods, including nativeQRCoderScan, through any of those globals.
        JavaScriptInterface jsi=new JavaScriptInterface(currentActivity, webView);
        webView.addJavascriptInterface(jsi, "EJNativeApp");
        webView.addJavascriptInterface(jsi, "EJNavigationManager");
        webView.addJavascriptInterface(jsi, "EG_Shop");

        LogUtil.debug("HTTP_TAG", "------------------------ mUrl \n" + currentUrl);
        webView.loadUrl(currentUrl);
    }

    @Override
    public void finish() {
        // Removes every child of the window's root view, detaching the WebView from the window
        // before the activity finishes.
        ViewGroup view = (ViewGroup) getWindow().getDecorView();
        view.removeAllViews();
        super.finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_shop;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The shared helper sees every result first; the switch below handles only the scanner's
        // request.
        WebViewUtil.onActivityResult(currentActivity, requestCode, resultCode, data);

        if (data != null && resultCode == RESULT_OK) {
            data.getData();
        }

        switch (requestCode) {
            // 202 is the request code used by startActivityForResult in nativeQRCoderScan, which
            // sets scanListener just before opening the scanner.
            case 202:
                //商城webView Fragment触发调用二维码扫描界面的回调，返回二维码扫描结果到webView
                if (scanListener != null && data != null) {
                    // An empty or missing scan result is only logged, so the page gets no callback
                    // in that case.
                    if (StringUtil.isEmpty(data.getStringExtra("QR_CODE_RESULT_FROM_CLOUD"))) {
                        LogUtil.debug("HTTP_TAG", "二维码数据为空");
                    } else {
                        LogUtil.debug("HTTP_TAG", "二维码数据: \n" + data.getStringExtra("QR_CODE_RESULT_FROM_CLOUD"));
                        scanListener.onQrCodeScanned(data.getStringExtra("QR_CODE_RESULT_FROM_CLOUD"));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebViewUtil.destroyWebView(webView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; only when there is no earlier page does
        // the key fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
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
        LogUtil.debug("HTTP_TAG", "------------------------ onResume ");

        // With a token present the cookie sync and WebView resume happen at once; with an empty
        // token the same two calls run 1500 ms later on the WebView's message queue.
        if (!TextUtils.isEmpty(App.Intent_data.token)) {
            WebViewUtil.syncCookie();
            WebViewUtil.resumeWebView(webView);
        } else {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WebViewUtil.syncCookie();
                    WebViewUtil.resumeWebView(webView);
                }
            }, 1500);
        }
    }

    /**
     * Extends the shop client from WebViewUtil despite its name; only onPageFinished adds
     * behaviour, and the other two overrides just delegate.
     */
    private class WebViewClient extends WebViewUtil.ShopWebViewClient {
        public WebViewClient(BaseActivity baseActivity, WebView webView, TopBar topBar) {
            super(baseActivity, webView, topBar);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);

            // The close button gets a null listener when the finished URL starts with shopUrl, for
            // example a sub-page under the start address, or when the history list is empty; on
            // any other page it finishes the activity.
            topBar.setCloseListener(url.startsWith(shopUrl) || webView.copyBackForwardList().getSize() < 1 ? null : new OnNoDoubleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    finish();
                }
            });

            // The network check runs after every finished load, so the WebView and the no-network
            // layout always swap according to the latest result.
            if (!NetUtil.isNetworkAvailable()) {
                view.setVisibility(View.GONE);
                noNetWorkLayout.setVisibility(View.VISIBLE);
                // The refresh and settings buttons sit in the no-network layout; their listeners
                // are reassigned on every offline load, each time capturing the current WebView.
                TextView btnRefresh = ViewUtil.findView(currentActivity, R.id.btn_refresh);
                TextView tvCheckNetwork = ViewUtil.findView(currentActivity, R.id.tvCheck_Network);
                btnRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reloading triggers onPageFinished again, which shows the WebView once
                        // the network is back.
                        view.reload();
                    }
                });
                tvCheckNetwork.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    }
                });
            } else {
                view.setVisibility(View.VISIBLE);
                noNetWorkLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    interface OnScanQrCodeFinishListener {
        void onQrCodeScanned(String scannedCode);
    }

    /**
     * Set by nativeQRCoderScan and read in onActivityResult; each scan request replaces the
     * previous listener, and it stays set afterwards.
     */
    OnScanQrCodeFinishListener scanListener;

    class JavaScriptInterface extends WebViewUtil.JavaScriptInterface {
        public JavaScriptInterface(BaseActivity baseActivity, WebView webView) {
            // Reads ShopActivity's topBar field at construction, which is why initContent finds
            // the top bar before creating the bridge.
            super(baseActivity, webView, ShopActivity.this.topBar);
        }

        @JavascriptInterface
        public void nativeQRCoderScan(String jsonParamString) {
            LogUtil.debug("HTTP_TAG", "------ 调试是否调用云食谱扫一扫接口\n" + jsonParamString);

            // Takes the fourth piece after splitting on double quotes, which is the second quoted
            // string: for {"callback":"onScan"} the pieces are {, callback, :, onScan, } so
            // scanUrl is onScan. Input with fewer than three quotes makes the index throw.
            final String scanUrl = jsonParamString.split("\"")[3];

            scanListener = new OnScanQrCodeFinishListener() {
                @Override
                public void onQrCodeScanned(String scannedCode) {
                    // The scanned text is paired with the key scanData, combined with the page's
                    // callback name into a script URL, and loaded into the page so the callback
                    // receives the result.
                    String formatParam = StringUtil.toJsonParams(new String[]{"scanData", scannedCode});
                    String jsUrl = StringUtil.buildJsCall(scanUrl, formatParam);
                    LogUtil.debug("HTTP_TAG", "jsUrl\n" + jsUrl);
                    webView.loadUrl(jsUrl);
                }
            };
            // Request code 202 ties this launch to the case in onActivityResult; the boolean extra
            // is set for the scanner screen to read.
            startActivityForResult(new Intent(currentActivity, QRCodeScannerActivity.class)
                    .putExtra("IS_FROM_CLOUD_FRAGMENT_INTO_Q_R_SCAN", true), 202);
        }
    }
}
