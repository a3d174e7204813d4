/*
 * Shows a shop page in a WebView that is built in code and added to a layout container, with a
 * loading overlay, an error image that reloads the page, and a top bar whose title follows the
 * page. initViews builds the views and installs the two client classes. onFirstResume then wires
 * the bar, registers the JavaScript bridge and loads the start URL, so the bridge is in place
 * before the first page. IOTWebViewClient routes each navigation to the dialer, native login, an
 * external pay app, the Alipay SDK, or an in-view load with extra headers. onResume writes a login
 * cookie into the shared CookieManager, and onDestroy clears all cookies.
 */
package com.calretec.action.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.calretec.action.R;
import com.calretec.action.common.Switcher;
import com.calretec.action.ui.activity.LoginActivity;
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

public class WebShopGoodsDetailActivity extends BaseActivity {
    private RelativeLayout headLayout;
    private LinearLayout loadingLayout;
    private LinearLayout webViewLayout;
    private TextView loadingText;
    private ImageView loadingImage;
    private Animation loadingAnimation;
    TopBarWeb topBar;
    private ImageView shareImage;
    private ImageView errorImage;
    private CustomWebView webView;
    /**
     * One bridge object, given both the WebView and the top bar, is bound under several JavaScript
     * names by addJavascriptInterfaces.
     */
    private WebShopFragmentJavaScriptInter jsInterface;
    /**
     * Set only from an intent whose action is "intent_shop_goods_action"; an activity opened
     * through start() keeps it null.
     */
    private String goodsId;
    /**
     * Holds the URL reported by the most recent onPageFinished, so it trails any navigation still
     * in progress.
     */
    private String currentUrl;


    /**
     * The intent carries no action and no extra, so readGoodsIdFromIntent leaves goodsId
     * untouched.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, WebShopGoodsDetailActivity.class);
        context.startActivity(intent);
    }

    /**
     * The action string and extra key must match the ones readGoodsIdFromIntent compares; if only
     * one side changes, the id is silently dropped.
     */
    public static void startWithGoodsId(Context context, String goodsId) {
        Intent intent = new Intent(context, WebShopGoodsDetailActivity.class);
        intent.setAction("intent_shop_goods_action");
        intent.putExtra("intent_goods_id_home_fragment", goodsId);
        context.startActivity(intent);
    }

    /**
     * The loaded address is read from EJYApplication.Intent_data.deviceModel, not from the
     * parameter; onFirstResume passes an empty string.
     */
    private void loadIntentUrl(String cartUrl) {
        String homeUrl = EJYApplication.Intent_data.deviceModel;
        LogUtil.debug("HttpUtil", homeUrl);
        webView.loadUrl(homeUrl);
    }

    /**
     * The action is null-checked before equals, so an intent without an action, as from start(),
     * leaves goodsId as it was. onNewIntent calls this again and overwrites the id only on a
     * matching action.
     */
    private void readGoodsIdFromIntent() {
        Intent intent = getIntent();
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("intent_shop_goods_action")) {
                goodsId = intent.getStringExtra("intent_goods_id_home_fragment");
            }
        }
    }

    /**
     * Injected names become visible to page scripts only on the next page load, which is why
     * onFirstResume calls this before loadIntentUrl.
     */
    private void addJavascriptInterfaces() {
        jsInterface = new WebShopFragmentJavaScriptInter(this, webView, topBar);
        webView.addJavascriptInterface(jsInterface, "IOTNativeApp");
        webView.addJavascriptInterface(jsInterface, "IOTNavigationManager");
        webView.addJavascriptInterface(jsInterface, "EJNavigationManager");
        webView.addJavascriptInterface(jsInterface, "EJNativeApp");
        webView.addJavascriptInterface(jsInterface, "EJNativeApp");
        webView.addJavascriptInterface(jsInterface, "EJNavigationManager");
        webView.addJavascriptInterface(jsInterface, "EG_Shop");
    }

    /**
     * Only the left button acts, closing the screen; the three right-side callbacks do nothing.
     */
    private void setTopBarListener() {
        topBar.setTopBarClickListener(new TopBarWeb.TopBarClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }

            @Override
            public void onRightClicked() {

            }

            @Override
            public void onRightTwoClicked(View view) {

            }

            @Override
            public void onRightOneClicked() {

            }
        });
    }


    class IOTWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress below 100 keeps the overlay. After onReceivedError shows the error image, a
            // later progress of 100 also returns early, so the hidden page is not revealed over
            // the error state.
            if (newProgress < 100 || errorImage.getVisibility() == View.VISIBLE) {
                return;
            }
            webView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            loadingAnimation.cancel();
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // A page whose title equals this fixed text changes the loading label and leaves the
            // bar title as it was; any other title goes to the top bar.
            if (title.equals("网页无法打开")) {
                loadingText.setText("网络出错了");
            } else {
                topBar.setTopBarTitle(title);
            }
        }
    }

    class IOTWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            currentUrl = url;
            // Image loading is turned back on once a page finishes, undoing the blocking applied
            // while the text loads; without this the page stays imageless.
            if (!webView.getSettings().getLoadsImagesAutomatically()) {
                webView.getSettings().setLoadsImagesAutomatically(true);
            }
            webView.getSettings().setBlockNetworkImage(false);
            LogUtil.debug(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Runs for every navigation, including reloads and links followed inside the page, so
            // the overlay reappears each time.
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(loadingAnimation);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Hides the page and shows the error image; the error image's click listener undoes
            // this by reloading.
            webView.setVisibility(View.INVISIBLE);
            headLayout.setVisibility(View.VISIBLE);
            //重新加载按钮
            errorImage.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean isHandled = true;

            Map<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("Referer", "https://mall.example");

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
                LoginActivity.start(WebShopGoodsDetailActivity.this);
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
                // Returning false lets the WebView itself handle this scheme.
                isHandled = false;
            } else if (url.startsWith("https://mclient.alipay.com") && AppUtil.isAlipayInstalled()) {
                // fetchOrderInfoFromH5PayUrl runs on the UI thread. h5Pay blocks, so it runs on
                // the thread pool, and the resulting load is posted back with runOnUiThread
                // because WebView must be driven from the UI thread. An empty return URL falls
                // back to the mall's order-list page.
                final PayTask payTask = new PayTask(WebShopGoodsDetailActivity.this);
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
                // The Referer is resent on each link followed, because every ordinary navigation
                // is reloaded here with the header map.
                webView.loadUrl(url, requestHeaders);
                isHandled = true;
            }
            return isHandled;
        }
    }

    /**
     * 将登录cookie同步到WebView
     */
    private void syncCookies() {
        // The whole deviceSn string is written as the cookie for the host that Switcher.host
        // returns, after session cookies are dropped. With an empty value nothing is written, and
        // only a log line records it.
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
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_shop_goods_detail;
    }

    @Override
    protected void initViews() {
        readGoodsIdFromIntent();
        // The view is created with the application context, then added to layout_web_view and
        // stretched to fill it.
        webView = new CustomWebView(getApplicationContext());
        webView.setFitsSystemWindows(true);
        webViewLayout = ViewUtil.findView(this, R.id.layout_web_view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        webViewLayout.addView(webView);
        // Settings are applied before the clients are set and before any URL loads.
        WebViewSetUtil.applyWebViewSettings((Context) this, (WebView) webView);
        headLayout = ViewUtil.findView(this, R.id.head_layout);
        loadingLayout = ViewUtil.findView(this, R.id.loading_layout);
        loadingImage = ViewUtil.findView(this, R.id.loading_image);
        shareImage = ViewUtil.findView(this, R.id.image_share);
        headLayout.setVisibility(View.VISIBLE);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.load_animation);
        //init topBar
        topBar = ViewUtil.findView(this, R.id.top_bar);
        topBar.setTopBarTitle("");
        // init loading text
        loadingText = ViewUtil.findView(this, R.id.loading_text);
        //init errorImage
        errorImage = ViewUtil.findView(this, R.id.error_image);
        //点击刷新按钮
        errorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.resumeTimers();//激活WebView为活跃状态，能正常加载网页
                // reload repeats the current URL. The error image is hidden here because
                // onProgressChanged only hides the overlay while that image is not visible.
                webView.reload();
                loadingLayout.setVisibility(View.VISIBLE);//进入加载状态
                loadingText.setText("正在加载中");
                errorImage.setVisibility(View.INVISIBLE);
                loadingImage.startAnimation(loadingAnimation);
            }
        });
        // Both clients read views found above, so they must be installed after those findView
        // calls.
        webView.setWebChromeClient(new IOTWebChromeClient());
        webView.setWebViewClient(new IOTWebViewClient());
        // 分享按钮，禁用
        shareImage.setBackgroundResource(R.color.user_info_bg);
        shareImage.setEnabled(false);
        shareImage.setClickable(false);
    }

    @Override
    protected void onFirstResume() {
        // The listener and the bridge are set up before the first load so the first page can reach
        // them.
        setTopBarListener();
        addJavascriptInterfaces();
        loadIntentUrl("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers the screen in the application's activity list; onDestroy removes it.
        super.onCreate(savedInstanceState);
        // 添加标志来启用硬件加速功能
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    protected void onDestroy() {
        /*将WebView中的view从在View树中移除*/
        if (webView != null) {
            // Child views are removed and the WebView is destroyed before super.onDestroy.
            webView.removeAllViews();
            webView.destroy();
        }
        ((EJYApplication) getApplication()).activities.remove(this);
        //关闭WebView时移除cookie
        CookieSyncManager.createInstance(this);
        // CookieManager is process-wide, so this clears cookies for every WebView in the app. The
        // next onResume of this screen writes the login cookie again.
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        super.onDestroy();
    }


    /**
     * 解决会退网页事件和android back和webview 的back 冲突
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only on the first page does the key fall through
        // to the default activity handling.
        boolean isHandle = true;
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
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only goodsId is refreshed; the page shown is not reloaded.
        readGoodsIdFromIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        // pauseTimers acts on all WebViews in the process; onResume and the error-image click
        // resume them.
        webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
        //cookie值为空时，延后一段时间再同步
        if (TextUtils.isEmpty(EJYApplication.Intent_data.deviceSn))
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncCookies();
                }
            }, 1500);
        else
            syncCookies();
    }

}
