/*
 * Shows the signed-in user's order page in a WebView that is created in code and added to a
 * container in the layout. On first resume it attaches the JavaScript bridge, loads the order
 * address with the login user id appended as a token, and wires the top bar. Each page load shows
 * a loading layout and starts a 20-second timer, whose message goes to timeoutHandler on the main
 * thread. The load then ends in one of three ways: progress reaches 100 and reveals the page,
 * onReceivedError shows the error image, or the timeout stops the load. The shared loadFailed flag
 * and the timer field keep these paths from overriding each other, and tapping the error image
 * starts a new load.
 */
package com.calretec.action.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.common.Switcher;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.web.webControler.WebOrderActivityJavaScriptInter;
import com.calretec.action.util.WebViewSetUtil;
import com.calretec.action.widget.CustomWebView;
import com.calretec.action.widget.TopBarWeb;

import java.util.Timer;
import java.util.TimerTask;

public class WebOrderActivity extends BaseActivity {

    private WebOrderActivityJavaScriptInter jsInterface;
    private CustomWebView webView;

    private LinearLayout webContainer;

    private RelativeLayout headLayout;
    private LinearLayout loadingLayout;
    private ImageView loadingImage;
    private Animation loadAnimation;
    private ImageView errorImage;
    private TextView loadingText;
    private ImageView shareImage;
    /**
     * Timer for the page load in progress; onPageStarted cancels and replaces it on every new
     * load.
     */
    private Timer timer;
    /**
     * Reset by onPageStarted and set by onReceivedError or timeoutHandler; while true, reaching
     * 100% progress does not reveal the WebView and the page title is not copied to the top bar.
     */
    private boolean loadFailed = false;
    private String currentUrl;
    /**
     * When true, onReceivedTitle clears the top bar title instead of showing the page's own title.
     */
    private boolean hideTitle;
    TopBarWeb topBar;
    /**
     * Opens the screen with no extras, so the order page address comes only from loadOrderPage.
     */
    public static void start(Activity activity) {
        Intent mIntent = new Intent(activity, WebOrderActivity.class);
        activity.startActivity(mIntent);
    }

    /**
     * The left button walks back through the WebView history first and closes the screen only when
     * there is nothing left to go back to, the same as the Back key in onKeyDown; the other
     * buttons have no action.
     */
    private void setupTopBar() {
        topBar.setTopBarClickListener(new TopBarWeb.TopBarClickListener() {
            @Override
            public void onRightTwoClicked(View v) {
            }

            @Override
            public void onRightClicked() {
            }

            @Override
            public void onLeftClicked() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }

            @Override
            public void onRightOneClicked() {

            }
        });
    }



    /**
     * Needs both webView and topBar, which initViews assigns, so it is called from onFirstResume.
     */
    private void initJsInterface() {
        jsInterface = new WebOrderActivityJavaScriptInter(this, webView, topBar);
    }

    private void initExtra() {
    }

    private void loadOrderPage(){
        String orderPage = Switcher.host("https://iot.vendor.example/webapp//ShopWebApp/mall/my_orders.html");
        // The token is the login user id, so if the id were "42" the request would end in
        // "?token=42"; the debug log below prints the address without it.
        String order = orderPage + "?token=" + EJYApplication.getInstance().getLoginUserId();
        LogUtil.debug("HttpUtil", orderPage);
        webView.loadUrl(order);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_order_web;
    }

    @Override
    protected void initViews() {
        // Built with the application context and added by code, so onDestroy can tear it down
        // explicitly.
        webView =new CustomWebView(getApplicationContext());
        webView.setFitsSystemWindows(true);
        webContainer=(LinearLayout)ViewUtil.findView(this,R.id.layout_web_view);
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(mParams);
        webContainer.addView(webView);
        topBar = (TopBarWeb) ViewUtil.findView(this, R.id.top_bar);
        WebViewSetUtil.applyWebViewSettings(this, webView);

        headLayout = (RelativeLayout) ViewUtil.findView(this, R.id.head_layout);
        loadingLayout = (LinearLayout) ViewUtil.findView(this, R.id.loading_layout);
        loadingImage = (ImageView) ViewUtil.findView(this, R.id.loading_image);
        shareImage = (ImageView) ViewUtil.findView(this, R.id.image_share);
        headLayout.setVisibility(View.VISIBLE);
        loadAnimation = AnimationUtils.loadAnimation(this, R.anim.load_animation);
        topBar = (TopBarWeb) ViewUtil.findView(this, R.id.top_bar);
        topBar.setTopBarTitle("我的订单");

        loadingText = (TextView) ViewUtil.findView(this, R.id.loading_text);
        errorImage = (ImageView) ViewUtil.findView(this, R.id.error_image);
        // A retry needs resumeTimers because timeoutHandler paused them. reload then triggers
        // onPageStarted, which clears loadFailed and starts a fresh timer. The WebView itself
        // stays invisible until progress reaches 100.
        errorImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                webView.resumeTimers();
                webView.reload();
                loadingLayout.setVisibility(View.VISIBLE);
                loadingText.setText("正在加载中");
                errorImage.setVisibility(View.INVISIBLE);
                loadingImage.startAnimation(loadAnimation);
            }
        });

        // These clients are set after WebViewSetUtil.applyWebViewSettings, so they are the ones in
        // effect once initViews returns.
        webView.setWebChromeClient(new IOTWebChromeClient());
        webView.setWebViewClient(new IOTWebViewClient());
    }

    @Override
    protected void onFirstResume() {
        // Order matters: the bridge is created before the first load, and the top bar listener is
        // set after it.
        initJsInterface();
        initExtra();
        loadOrderPage();
        setupTopBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        // Drops any pending timeout message so handleMessage cannot run against a destroyed
        // WebView.
        timeoutHandler.removeCallbacksAndMessages(null);
        // WebView删除
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process, so onResume must
        // call resumeTimers to undo it.
        webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
    }


    class IOTWebViewClient extends WebViewClient {


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            currentUrl = url;
            // Image loading is switched on once each page finishes, whatever the initial settings
            // were.
            if (!webView.getSettings().getLoadsImagesAutomatically()) {
                webView.getSettings().setLoadsImagesAutomatically(true);
            }
            webView.getSettings().setBlockNetworkImage(false);
            LogUtil.debug(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadFailed = false;
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(loadAnimation);
            if (timer != null) {
                timer.cancel();
            }
            // The task cancels this local reference rather than the field, because by the time it
            // runs the field may already hold a newer load's timer.
            final Timer pageTimer = new Timer();
            timer = pageTimer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 需要做的事:发送消息
                    Message message = Message.obtain();
                    message.what = 1;
                    timeoutHandler.sendMessage(message);
                    pageTimer.cancel();// 退出计时器
                    pageTimer.purge();
                }
            }, 20 * 1000, 1000);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Setting loadFailed here keeps onProgressChanged from revealing the error page when
            // progress later reaches 100.
            webView.setVisibility(View.INVISIBLE);
            headLayout.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            loadFailed = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true means the WebView does not load the address itself: tel: links open
            // the dialer and login pages open LoginActivity. Any other address is loaded here and
            // true is returned.
            boolean remain = true;
            // If no app can handle the dial intent, the exception is only logged and the screen
            // stays as it is.
            if (url.startsWith("tel:")) {// 拨打电话
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtil.debug("HttpUtil", "no activity for dial");
                }
            } else if (url.contains("login.html")) { // 用户未登录
                LoginActivity.start(WebOrderActivity.this);
            } else { // 其他
                webView.loadUrl(url);
            }
            return remain;
        }

    }

    class IOTWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Every successful load ends here. It hides the loading layout and stops the timeout
            // timer before the 20 seconds run out.
            if (newProgress == 100 && !loadFailed) {
                webView.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                // 加载完成
                if (timer != null) {
                    loadAnimation.cancel();
                    timer.cancel();
                    timer.purge();
                }
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // 处理网页无法打开的情况
            if (title.equals("网页无法打开")) {
                loadingText.setText("网络出错了");
            } else if (hideTitle) {
                topBar.setTopBarTitle("");
            } else if (!loadFailed) {
                topBar.setTopBarTitle(title);
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.getSettings().setBlockNetworkImage(false);
            }
        }

    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so the
     * Timer thread's message is handled on the UI thread. If the page reached 100% before the
     * message was handled, nothing changes.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (webView.getProgress() < 100) {
                webView.stopLoading();
                webView.pauseTimers();
                loadFailed = true;
                webView.setVisibility(View.INVISIBLE);
                loadingLayout.setVisibility(View.INVISIBLE);
                headLayout.setVisibility(View.VISIBLE);
                errorImage.setVisibility(View.VISIBLE);
                loadingText.setText("网络出错了");
            }
        }
    };

}
