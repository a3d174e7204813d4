/*
 * Shows a web page in a WebView created in code, at the intent's URL with the device id added as a
 * query parameter. parseIntent in onCreate stores the extras, and onFirstResume and onNewIntent
 * call loadPage. The chrome and view clients switch between a loading panel, the page and an error
 * image. They share the loadError flag and a one-shot 20-second timer that posts to
 * timeoutHandler. The top bar arrow and the hardware back key both walk the WebView history before
 * leaving, and the right-two button opens a popup through the JavaScript bridge.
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.iot.dom.IOTDebugLog;
import com.calretec.action.iot.dom.IOTMessageManager;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.web.webControler.IOTWebControler;
import com.calretec.action.web.webControler.WebCloudFoodJavaScriptInter;
import com.calretec.action.util.WebViewSetUtil;
import com.calretec.action.widget.CustomWebView;
import com.calretec.action.widget.TopBarWeb;

import java.util.Timer;
import java.util.TimerTask;

public class WebCloudFoodActivity extends BaseActivity {
    private final IOTWebControler webControler = new IOTWebControler();
    private WebView webView;
    private String currentUrl;
    private IOTMessageManager messageManager;
    private LinearLayout loadingLayout;
    private ImageView loadingImage;
    private ImageView errorImage;
    private Animation loadAnimation;
    /**
     * Set on a load error or timeout and cleared at each page start. While it is true, finishing
     * at 100% and new titles do not reveal the page.
     */
    private boolean loadError = false;
    private WebCloudFoodJavaScriptInter jsInterface;
    TopBarWeb topBar;
    private boolean hideTitle;
    /**
     * Replaced at each page start after the old one is cancelled, so at most the latest load's
     * timeout is held here.
     */
    private Timer timeoutTimer;
    private LinearLayout webContainer;
    private RelativeLayout headLayout;
    private TextView loadingText;
    /**
     * Filled by parseIntent; loadPage builds an address only when both this and intentDeviceId are
     * non-empty.
     */
    private String intentUrl = null;
    private String intentDeviceId = null;
    /**
     * Holds the last address built by loadPage, and stays empty until a load has been made.
     */
    String fullUrl = "";

    /**
     * Uses the action and extra keys that parseIntent matches; other intents are ignored there.
     */
    public static void start(Activity aty, String url, String deviceId) {
        Intent intent = new Intent(aty, WebCloudFoodActivity.class);
        intent.setAction("to_cloud_food");
        intent.putExtra("intent_url_cloud_food", url);
        intent.putExtra("intent_deviceId_cloud_food", deviceId);
        aty.startActivity(intent);
    }

    /**
     * Calls equals on the action directly, so an intent without an action throws here. Any other
     * action leaves intentUrl and intentDeviceId at their previous values.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getAction().equals("to_cloud_food")) {
                intentUrl = intent.getStringExtra("intent_url_cloud_food");
                intentDeviceId = intent.getStringExtra("intent_deviceId_cloud_food");
            }
        }
    }

    /**
     * Settings first, then the clients that run the loading, error and title UI for every
     * navigation.
     */
    private void initWebView() {
        WebViewSetUtil.applyWebViewSettings(this, webView);
        webView.setWebChromeClient(new IOTWebChromeClient());
        webView.setWebViewClient(new IOTWebViewClient());
    }

    /**
     * Needs webView and topBar already set; initViews calls it after finding the top bar.
     */
    private void initBridge() {
        messageManager = new IOTMessageManager(webView);
        jsInterface = new WebCloudFoodJavaScriptInter(this, topBar, webView);
    }

    /**
     * Must follow initBridge, which creates jsInterface. The same jsInterface instance answers to
     * both JavaScript names, and iotLog is backed by a separate IOTDebugLog.
     */
    private void registerJsInterfaces() {
        webView.addJavascriptInterface(new IOTDebugLog(), "iotLog");
        webView.addJavascriptInterface(jsInterface, "IOTNativeApp");
        webView.addJavascriptInterface(jsInterface, "IOTNavigationManager");
    }

    class IOTWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100% it calls the page's webViewDidFinishLoad. If no error was recorded, it shows
            // the page and hides the loading panel, and when a timer exists it also stops the
            // spinner and the pending timeout.
            if (newProgress == 100) {
                view.loadUrl("javascript:webViewDidFinishLoad()");
                if (!loadError) {
                    webView.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    if (null != timeoutTimer) {
                        loadAnimation.cancel();
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                }
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // A title equal to this fixed string only changes the loading text. Otherwise a
            // non-error load puts the page title in the top bar and turns on image loading, unless
            // hideTitle is set.
            if (title.equals("网页无法打开")) {
                loadingText.setText("网络出错了");
            } else if (hideTitle) {
                topBar.setTopBarTitle("");
            } else {
                if (!loadError) {
                    topBar.setTopBarTitle(title);
                    webView.getSettings().setLoadsImagesAutomatically(true);
                    webView.getSettings().setBlockNetworkImage(false);
                }
            }
        }
    }

    class IOTWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Stores the finished address; loadPage only writes it to the log.
            currentUrl = url;
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setBlockNetworkImage(false);
            LogUtil.debug(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each navigation resets the error flag and shows the loading panel and animation
            // again.
            loadError = false;
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(loadAnimation);
            // Cancels the previous timeout so only the newest load can trigger the error state.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer.purge();
            }
            timeoutTimer = new Timer();
            // Captured so the task cancels the timer it belongs to, even after timeoutTimer has
            // moved on to a newer load.
            final Timer ownTimer = timeoutTimer;
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    timeoutHandler.sendMessage(msg);
                    ownTimer.cancel();
                    ownTimer.purge();
                }
            }, 20000, 1000);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // All branches return true, so the WebView never navigates by itself. tel: opens the
            // dialer and logs if no app handles it, and addresses containing login.html open
            // LoginActivity. Anything else is loaded into this WebView.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtil.debug("HttpUtil", "no activity for dial");
                }
            } else if (url.contains("login.html")) {
                LogUtil.debug("HttpUtil", "调试为什么会跳转到登录界面?");
                LoginActivity.start(WebCloudFoodActivity.this);
            } else {
                webView.loadUrl(url);
                return true;
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Hides the page and loading panel and shows the header and error image. loadError
            // then keeps onProgressChanged from revealing the failed page.
            webView.setVisibility(View.INVISIBLE);
            headLayout.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            loadError = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    // Shows the error state if the page has not finished loading when the timeout fires
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Acts only when the page is still below 100%. It stops loading, pauses WebView timers
            // and shows the error view; the error image click resumes the timers.
            if (webView.getProgress() < 100) {
                webView.stopLoading();
                webView.pauseTimers();
                loadError = true;
                webView.setVisibility(View.INVISIBLE);
                loadingLayout.setVisibility(View.INVISIBLE);
                headLayout.setVisibility(View.VISIBLE);
                errorImage.setVisibility(View.VISIBLE);
                loadingText.setText("网络出错了");
            }
        }
    };

    private void setupTopBar() {
        topBar.setTopBarClickListener(new TopBarWeb.TopBarClickListener() {
            @Override
            public void onLeftClicked() {
                // Goes back in WebView history if possible, otherwise closes the screen, the same
                // as the hardware back key in onKeyDown.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }

            @Override
            public void onRightClicked() {

            }

            @Override
            public void onRightOneClicked() {

            }

            @Override
            public void onRightTwoClicked(View v) {
                // Anchors the bridge's popup to the right-two icon in the top bar, using the list
                // popup layout.
                jsInterface.showPopup(topBar.findViewById(R.id.iv_top_bar_right_two), R.layout.popup_window_listview);
            }
        });
    }

    private void loadPage() {
        if (!TextUtils.isEmpty(intentUrl) && !TextUtils.isEmpty(intentDeviceId)) {
            fullUrl = intentUrl + "?" + "deviceId" + "=" + intentDeviceId;
            webControler.webView = webView;
            webView.loadUrl(fullUrl);
        }
        // Logs currentUrl, which is the last finished page rather than the address just requested.
        LogUtil.debug("WebCloudFoodActivity", currentUrl);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_cloud_food;
    }

    @Override
    protected void initViews() {
        // Created with the application context and inserted into the layout container with
        // MATCH_PARENT parameters, instead of being declared in the layout.
        webView = new CustomWebView(getApplicationContext());
        webView.setFitsSystemWindows(true); // for 状态栏
        webContainer = ViewUtil.findView(this, R.id.layout_web_view);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        webContainer.addView(webView);
        headLayout = ViewUtil.findView(this, R.id.head_layout);
        loadingLayout = ViewUtil.findView(this, R.id.loading_layout);
        loadingImage = ViewUtil.findView(this, R.id.loading_image);
        headLayout.setVisibility(View.VISIBLE);
        loadAnimation = AnimationUtils.loadAnimation(this, R.anim.load_animation);
        topBar = ViewUtil.findView(this, R.id.top_bar);
        topBar.setTopBarTitle("");
        loadingText = ViewUtil.findView(this, R.id.loading_text);
        errorImage = ViewUtil.findView(this, R.id.error_image);
        errorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resumes the timers paused on timeout, then reloads. The reload's onPageStarted
                // clears loadError and schedules a new timeout.
                webView.resumeTimers();
                webView.reload();
                loadingLayout.setVisibility(View.VISIBLE);
                loadingText.setText("正在加载中");
                errorImage.setVisibility(View.INVISIBLE);
                loadingImage.startAnimation(loadAnimation);
            }
        });
        // Order matters: clients, then the bridge (needs webView and topBar), then registration
        // (needs jsInterface).
        initWebView();
        initBridge();
        registerJsInterfaces();
        setupTopBar();
    }

    @Override
    protected void onFirstResume() {
        // The start page loads once; coming back to the screen keeps the page the user went on to.
        loadPage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        EJYApplication app = (EJYApplication) getApplication();
        app.activities.add(this);
        // Stores the intent's URL and device id after super.onCreate so loadPage has them on the
        // first resume.
        parseIntent();
    }

    @Override
    public void onDestroy() {
        // Clears the animation from the image and cancels the timer and queued timeout messages so
        // handleMessage cannot touch the destroyed WebView. After the WebView is removed and
        // destroyed, super.onDestroy runs last.
        loadingImage.clearAnimation();
        loadAnimation.cancel();
        if (null != timeoutTimer) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }
        timeoutHandler.removeCallbacksAndMessages(null);
        messageManager.removeWebViewMessageListen();

        if (webView != null) {
            webView.removeAllViews();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.clearHistory();
            webView.destroy();
        }
        EJYApplication app = (EJYApplication) getApplication();
        app.activities.remove(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        // Back goes through the page history first; only with no earlier page does the default
        // back handling run.
        if (keycode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keycode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent replaces the stored URL and device id and loads at once. If either value is
        // empty, the current page stays.
        setIntent(intent);
        parseIntent();
        loadPage();
    }

    @Override
    public void onPause() {
        // The WebView is paused before super.onPause and resumed before super.onResume.
        // pauseTimers affects every WebView in the process.
        webView.onPause();
        webView.pauseTimers();
        super.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
        webView.resumeTimers();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
