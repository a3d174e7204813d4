/*
 * Hosts the shop web page in a WebView and keeps it reloading the last finished page. initViews
 * wires the WebView clients and a script bridge. onPageFinished records each loaded URL in
 * currentUrl and switches between the page and an offline panel. Showing the fragment or resuming
 * it syncs cookies and reloads currentUrl; on resume without a token the load waits 1.5 s in a
 * task that onPause cancels. A page's scan request stores a listener and starts the scanner.
 * onActivityResult passes the scan text back to that listener, which calls the page's named
 * callback.
 */
package com.calretec.action.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.Constant;
import com.calretec.action.ui.activity.QRCodeScannerActivity;
import com.calretec.action.ui.activity.ShopActivity;
import com.calretec.action.ui.base.BackHandlerHelper;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.base.BaseFragment;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.NetUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.WebViewUtil;

public class ShopFragment extends BaseFragment {

    private final String homeUrl = Constant.Url.SHOP_HOME;
    /**
     * Starts at the home URL and is replaced in onPageFinished, so later shows and resumes reload
     * whatever page last finished.
     */
    private String currentUrl = homeUrl;

    private TopBar topBar;
    private WebView webView;
    private LinearLayout noNetworkLayout;
    /**
     * Set only by nativeQRCoderScan and read in onActivityResult; each scan request replaces the
     * previous listener, so only the latest callback name is answered.
     */
    OnScanQrCodeFinishListener scanListener;
    /**
     * Kept so onPause can cancel the pending load posted in onResume.
     */
    private Runnable delayedResume;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_shop;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        topBar = (TopBar) ViewUtil.findView(rootView, R.id.topBar);
        webView = (WebView) ViewUtil.findView(rootView, R.id.webView);
        noNetworkLayout = (LinearLayout) ViewUtil.findView(rootView, R.id.NoNetWork_Layout);


        // The top bar is hidden here but is still bound to the WebView and passed to both clients
        // and the bridge.
        topBar.setVisibility(View.GONE);
        WebViewUtil.bindTopBar(getActivity(), topBar, webView);
        WebViewUtil.initWebSettings(webView);
        webView.setWebChromeClient(new IOTWebChromeClient((BaseActivity) getActivity(), webView, topBar));
        webView.setWebViewClient(new IOTWebViewClient((BaseActivity) getActivity(), webView, topBar));

        // One bridge object is registered under three names, so page scripts using any of these
        // names reach the same methods.
        final JavaScriptInterface jsi = new JavaScriptInterface((BaseActivity) getActivity(), webView);

        webView.addJavascriptInterface(jsi, "EJNativeApp");// 给js提供注册的名字
        webView.addJavascriptInterface(jsi, "EJNavigationManager");// 给js提供注册的名字
        webView.addJavascriptInterface(jsi, "EG_Shop");// 给js提供注册的名字
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        LogUtil.info("HTTP_TAG","------------------------ hidden " + hidden);
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Cookies are synced before loadUrl so that the reload carries them.
            WebViewUtil.syncCookie();// 初始化cookie 在当前launch会话期间

            webView.loadUrl(currentUrl);
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean successful;
        // Back first walks the page history; only when there is none does the fragment fall back
        // to the shared back handler.
        if (null != webView && webView.canGoBack()) {
            webView.goBack();
            successful = true;
        } else {
            successful = BackHandlerHelper.handleBackForFragment(this);
        }
        return successful;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (visible) {
            ToastUtil.showToast("-----------");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cookies are cleared before the WebView is destroyed.
        WebViewUtil.clearCookies();// 清除cookie 在app session 结束期间
        WebViewUtil.destroyWebView(webView);

    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtil.info("HTTP_TAG","------------------------ onResume ");
        // With a token the page loads at once. Without one the same steps run 1500 ms later,
        // unless onPause removes the task first.
        if (!TextUtils.isEmpty(App.Intent_data.token)) {

            WebViewUtil.syncCookie();// 初始化cookie 在当前launch会话期间
            WebViewUtil.resumeWebView(webView);
            webView.loadUrl(currentUrl);
            LogUtil.info("HTTP_TAG","------------------------ onResume0");

        }else{

            // 稍后再加载页面
            webView.postDelayed(delayedResume = new Runnable() {
                @Override
                public void run() {

                    WebViewUtil.syncCookie();// 初始化cookie 在当前launch会话期间
                    WebViewUtil.resumeWebView(webView);
                    webView.loadUrl(currentUrl);
                    LogUtil.info("HTTP_TAG","------------------------ onResume1 ");
                }
            },1500L);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.removeCallbacks(delayedResume);
        WebViewUtil.pauseWebView(webView);
    }

    interface OnScanQrCodeFinishListener {
        void onScanFinish(String msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 202 is the request code used in nativeQRCoderScan. The result is forwarded only when a
        // listener exists, the Intent is present and the text is non-empty.
        if (202 == requestCode) {
            if (null != scanListener) {
                if (null != data) {

                    if (StringUtil.isEmpty((CharSequence) data.getStringExtra("QR_CODE_RESULT_FROM_CLOUD")))
                        LogUtil.debug("HTTP_TAG", "二维码数据为空");
                    else {
                        LogUtil.debug("HTTP_TAG", "二维码数据: \n" + data.getStringExtra("QR_CODE_RESULT_FROM_CLOUD"));

                        scanListener.onScanFinish(data.getStringExtra("QR_CODE_RESULT_FROM_CLOUD"));
                    }
                }
            }
        }
    }

    class JavaScriptInterface extends WebViewUtil.JavaScriptInterface {

        public JavaScriptInterface(BaseActivity activity, WebView webView) {
            super(activity, webView, ShopFragment.this.topBar);
        }

        @JavascriptInterface
        public void nativeQRCoderScan(final String msg) {

            LogUtil.debug("HTTP_TAG", "------ 调试是否调用云食谱扫一扫接口\n" + msg);

            // Takes the fourth piece after splitting on double quotes, which is the second quoted
            // string. For example, {"callback":"onScan"} splits into {, callback, :, onScan, } and
            // yields onScan. The message needs at least three double quotes, or the index throws.
            final String callbackName = msg.split("\"")[3];// 回调函数名
            scanListener = new OnScanQrCodeFinishListener() {
                @Override
                public void onScanFinish(String msg) {

                    String jsParams = StringUtil.toJsonParams("scanData", msg);

                    String jsUrl = StringUtil.buildJsCall(callbackName, jsParams);

                    LogUtil.debug("HTTP_TAG", "jsUrl\n" + jsUrl);

                    ShopFragment.this.webView.loadUrl(jsUrl);
                }
            };
            // The extra tells the scanner it was opened from here; its result comes back through
            // onActivityResult with code 202.
            ShopFragment.this.startActivityForResult(new Intent(ShopFragment.this.getActivity(), QRCodeScannerActivity.class).putExtra("IS_FROM_CLOUD_FRAGMENT_INTO_Q_R_SCAN", true), 202);
        }
    }

    class IOTWebViewClient extends WebViewUtil.ShopWebViewClient {

        public IOTWebViewClient(BaseActivity activity, WebView webView, TopBar topBar) {
            super(activity, webView, topBar);
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            super.onPageFinished(view, url);

            // Pages that StringUtil rejects are replaced by the home URL, so a later reload never
            // targets them.
            if (StringUtil.isUnusableUrl(url))
                currentUrl = Constant.Url.SHOP_HOME;
            else
                currentUrl = url;

            /**
             * 有网络状态下
             */
            if (NetUtil.isNetworkAvailable()) {
                view.setVisibility(View.VISIBLE);
                noNetworkLayout.setVisibility(View.GONE);
            }
            /**
             * 无网络状态下
             */
            else {
                view.setVisibility(View.GONE);
                noNetworkLayout.setVisibility(View.VISIBLE);
                TextView btn_refresh = (TextView) ViewUtil.findView((Object) rootView, R.id.btn_refresh);
                TextView tvCheck_Network = (TextView) ViewUtil.findView((Object) rootView, R.id.tvCheck_Network);

                btn_refresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retries the page that just finished; if the network is back, the next
                        // onPageFinished shows the page again.
                        view.reload();

                    }
                });
                tvCheck_Network.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent settingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        ShopFragment.this.startActivity(settingsIntent);
                    }
                });
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }



        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {

            LogUtil.info("HTTP_TAG", "current url is \n" + url);
            openActivityWithExtras2(ShopActivity.class, "SHOP_URL", url);
            return true;
        }
    }

    class IOTWebChromeClient extends WebViewUtil.ShopWebChromeClient {

        public IOTWebChromeClient(BaseActivity activity, WebView webView, TopBar topBar) {
            super(activity, webView, topBar);
        }
    }
}
