/*
 * Hosts the in-app shop in a WebView that is created in code and added to the layout container,
 * with a top bar and a loading/error overlay around it. initData creates a JavaScript bridge,
 * registers it under three names and then loads the shop home URL. For each navigation,
 * IOTWebViewClient either dials a number, opens login, hands off to a payment or chat app, runs an
 * Alipay H5 payment through PayTask, or loads the page itself with extra headers. The top bar is
 * shown only away from the home URL. onResume sets the device serial as a cookie for the shop URL,
 * and onDestroyView clears all cookies and destroys the WebView.
 */
package com.calretec.action.fragment;

import com.calretec.action.common.Switcher;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.calretec.action.R;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.ui.base.BackHandlerHelper;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ThreadPoolUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.web.webControler.WebShopFragmentJavaScriptInter;
import com.calretec.action.util.WebViewSetUtil;
import com.calretec.action.widget.CustomWebView;
import com.calretec.action.widget.TopBarWeb;

import java.util.HashMap;
import java.util.Map;

public class ShopFragment extends BaseFragment implements BackHandlerHelper.FragmentBackHandler {
    private RelativeLayout headLayout;
    private CustomWebView webView;
    /**
     * Home address, compared by exact string equality with loaded URLs to decide whether the top
     * bar is hidden, so the same page with a different query or a trailing slash counts as a
     * subpage.
     */
    private String shopUrl = Switcher.host("https://shop.example/m-wap");
    private LinearLayout webViewContainer;
    TopBarWeb topBar;
    /**
     * 加载进度相关的控件
     */
    private LinearLayout loadingLayout;
    private ImageView loadingImage;
    private Animation loadingAnimation;
    private TextView loadingText;
    private ImageView errorImage;
    private boolean hasError = false;
    private boolean firstLoad = true;

    private ImageView shareImage;
    private WebShopFragmentJavaScriptInter jsInterface;

    /**
     * 创建 JavaScript 接口对象
     */
    private void tryRestoreViewState() {
        // The bridge holds the activity, the WebView and the top bar so page scripts can act on
        // them; it needs initView to have set webView and topBar first.
        jsInterface = new WebShopFragmentJavaScriptInter(getActivity(), webView, topBar);
    }

    /**
     * 注册 JavaScript 接口
     * <p>
     * 此方法调用在 tryRestoreViewState()方法之后
     */
    private void restoreViewState() {
        // One object is exposed under three global names, so scripts calling any of them reach the
        // same methods; this must happen before loadUrl in createViewState so the first page can
        // see the bridge.
        webView.addJavascriptInterface(jsInterface, "EJNativeApp");
        webView.addJavascriptInterface(jsInterface, "EJNavigationManager");
        webView.addJavascriptInterface(jsInterface, "EG_Shop");
    }

    /**
     * 这里才是真正的页面初始化
     */
    private void createViewState() {
        /* <1>加载h5*/
        webView.loadUrl(shopUrl);
        // The home page starts with the bar hidden; onPageFinished and shouldOverrideUrlLoading
        // show it again on other pages.
        topBar.setTopBarLeftGone();
        topBar.setTopBarLeftTwoGone();
        topBar.setVisibility(View.GONE);
    }

    /**
     * Called by the top bar's left button; does nothing when there is no history to go back to.
     */
    private void goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            topBar.setVisibility(View.GONE);
            topBar.setTopBarLeftGone();
        }
    }

    @Override
    protected void initView(View view) {
        /* <1>初始化webView*/
        webView = new CustomWebView(getActivity());
        webView.setFitsSystemWindows(true);
        webViewContainer = (LinearLayout) ViewUtil.findView(view, R.id.layout_web_view);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(param);
        webViewContainer.addView(webView);
        topBar = (TopBarWeb) ViewUtil.findView(view, R.id.top_bar);
        topBar.setVisibility(View.GONE);
        // Shared settings are applied first; the explicit WebSettings calls below run later, so
        // they take precedence for the options they set.
        WebViewSetUtil.applyWebViewSettings(getActivity(), webView);
        headLayout = (RelativeLayout) ViewUtil.findView(view, R.id.head_layout);
        loadingLayout = (LinearLayout) ViewUtil.findView(view, R.id.loading_layout);
        loadingImage = (ImageView) ViewUtil.findView(view, R.id.loading_image);
        shareImage = (ImageView) ViewUtil.findView(view, R.id.image_share);
        headLayout.setVisibility(View.VISIBLE);
        loadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.load_animation);
        loadingText = (TextView) ViewUtil.findView(view, R.id.loading_text);
        errorImage = (ImageView) ViewUtil.findView(view, R.id.error_image);
        // Retry: resumes JavaScript timers, which onPause pauses, then reloads and swaps the error
        // icon for the spinning overlay. The WebView that onReceivedError hid becomes visible
        // again in onProgressChanged.
        errorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.resumeTimers();
                webView.reload();
                loadingLayout.setVisibility(View.VISIBLE);
                loadingText.setText("正在加载中");
                errorImage.setVisibility(View.INVISIBLE);
                loadingImage.startAnimation(loadingAnimation);
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        // LOAD_NO_CACHE makes every resource come from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new IOTWebChromeClient());
        webView.setWebViewClient(new IOTWebViewClient());
    }

    @Override
    public boolean onBackPressed() {
        boolean processed;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            processed = true;
        } else {
            processed = BackHandlerHelper.handleBackForFragment(this);
        }
        return processed;
    }

    @Override
    protected void initListener(View view) {
        /*<2>监听*/
        topBar.setTopBarClickListener(new TopBarWeb.TopBarClickListener() {
            @Override
            public void onRightOneClicked() {

            }

            @Override
            public void onRightTwoClicked(View v) {

            }

            @Override
            public void onRightClicked() {

            }

            @Override
            public void onLeftClicked() {
                goBack();
            }
        });

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_shop;
    }

    @Override
    protected void initData() {
        // The order matters: the bridge object is created, then registered, then the first page is
        // loaded.
        tryRestoreViewState();
        restoreViewState();
        createViewState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears every cookie in the process-wide CookieManager, not only the shop's, including
        // the device cookie set in onResume.
        CookieSyncManager.createInstance(getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();

        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // pauseTimers applies to all WebViews in the process; onResume and the retry button resume
        // them.
        webView.onPause();
        webView.pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
        LogUtil.debug("HttpUtil", "----------------------------debug   onResume");
        // Only a non-empty deviceSn is written. Session cookies are dropped first, then the serial
        // string is passed unchanged as the cookie value for shopUrl and flushed with sync.
        if (!TextUtils.isEmpty(EJYApplication.Intent_data.deviceSn)) {
            CookieSyncManager.createInstance(getContext());
            CookieManager cookieManager = CookieManager.getInstance();

            cookieManager.setAcceptCookie(true);
            cookieManager.removeSessionCookie();
            cookieManager.setCookie(shopUrl, EJYApplication.Intent_data.deviceSn);
            CookieSyncManager.getInstance().sync();
            LogUtil.debug("HttpUtil", "-----------------cookie 添加成功 ");
        } else {
            LogUtil.debug("HttpUtil", "----------------cookie 值为空,添加cookie失败");
        }
    }

    class IOTWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            //恢复图片的自动加载
            if (!webView.getSettings().getLoadsImagesAutomatically()) {
                webView.getSettings().setLoadsImagesAutomatically(true);
            }
            webView.getSettings().setBlockNetworkImage(false);
            // Same exact-URL test as in shouldOverrideUrlLoading: the bar is hidden on the home
            // page and shown with a back button elsewhere.
            if (shopUrl.equals(url)) {
                topBar.setVisibility(View.GONE);
            } else {
                topBar.setVisibility(View.VISIBLE);
                topBar.setTitleSize(16);
                topBar.setTopBarLeftShow();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The loading overlay appears at the start of every navigation; onProgressChanged
            // hides it again.
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(loadingAnimation);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Hides the WebView and shows the error icon; the listener set in initView handles the
            // retry.
            webView.setVisibility(View.INVISIBLE);
            headLayout.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            hasError = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean bReturn = true;
            // Referer is sent on every page the app loads itself; pay pages and Alipay
            // mobile-client pages also get a desktop User-Agent header.
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Referer", "https://shop.example");
            if (url.contains("common/site/pay") || url.startsWith("https://mclient.alipay.com")) {
                extraHeaders.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) " +
                        "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Safari/537.36");
            } else {
                extraHeaders.remove("User-Agent");
            }
            LogUtil.debug("HttpUtil", "current url is \n" + url);
            LogUtil.debug("HttpUtil", extraHeaders.toString());
            //判断打电话
            if (url.startsWith("tel:")) {
                Intent intentPhone = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    startActivity(intentPhone);
                } catch (ActivityNotFoundException e) {
                    LogUtil.debug("HttpUtil", "no activity for dial");
                }
                // 欢迎页面点击立即注册或登陆
            } else if (url.contains("login.html")) {
                LoginActivity.start(getActivity());
            } else if (url.startsWith("weixin://wap/pay")
                    || url.startsWith("mqqwpa://")
                    || url.startsWith("alipays://platformapi/startApp")) {
                // WeChat Pay, QQ chat and Alipay app links are handed to the system; if no app
                // takes them the exception is logged and the current page stays.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.error("HttpUtil", "Exception" + e.getMessage());
                }
            } else if (url.startsWith("alipay://alipayclient")) {
                return false;
            } else if (url.startsWith("https://mclient.alipay.com") && AppUtil.isAlipayInstalled()) {
                final PayTask payTask = new PayTask(getActivity());
                // Pulls order info out of the H5 pay URL; h5Pay blocks, so it runs on a pool
                // thread and its result is posted back to the UI thread.
                String out_trade_no = payTask.fetchOrderInfoFromH5PayUrl(url);
                final String orderInfo = out_trade_no;
                LogUtil.debug("HttpUtil", "ex={" + out_trade_no + "}");
                ThreadPoolUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        final H5PayResultModel result = payTask.h5Pay(orderInfo, true);

                        LogUtil.debug("HttpUtil", "resultCode={" + result.getResultCode() + "};returnUrl={" + result.getReturnUrl() + "}");

                        // The fragment may have been detached during payment; in that case the
                        // result is dropped.
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Loads the return URL from Alipay when there is one, otherwise a
                                // fallback orders page.
                                if (!TextUtils.isEmpty(result.getReturnUrl())) {
                                    webView.loadUrl(result.getReturnUrl());
                                } else {
                                    webView.loadUrl(Switcher.host("https://shop.example/common/site/pay?area=mobile&platform=Wap&controller=member&action=orders&orderStatus=0"));
                                }
                            }
                        });
                    }
                });
            } else {
                // Loads the page in this WebView with the extra headers and sets the top bar at
                // once from the target URL; onPageFinished repeats the check when the page is
                // done.
                webView.loadUrl(url, extraHeaders);
                if (shopUrl.equals(url)) {
                    topBar.setVisibility(View.GONE);
                } else {
                    topBar.setVisibility(View.VISIBLE);
                    topBar.setTitleSize(16);
                    topBar.setTopBarLeftShow();
                }
                bReturn = true;
            }
            return bReturn;
        }
    }

    class IOTWebChromeClient extends WebChromeClient {
        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            LogUtil.error("HttpUtil", String.format(
                    "sourceID: %s lineNumber: %d%n message: %s", sourceID, lineNumber, message));
            super.onConsoleMessage(message, lineNumber, sourceID);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Returning true marks each console message as handled, so the WebView does not log it
            // itself.
            return true;
        }

        @Override
        public void onProgressChanged(WebView mSystemWebView, int newProgress) {
        // Past 10 percent progress the page is shown and the overlay hidden, before loading
        // completes; this also shows the WebView again after onReceivedError hid it.
        if (newProgress > 10) {
                webView.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                loadingAnimation.cancel();
        }

        }


        @Override
        public void onReceivedTitle(WebView webView, String s) {
            super.onReceivedTitle(webView, s);
            // The page title becomes the top bar title.
            topBar.setTopBarTitle(s);
        }
    }

}
