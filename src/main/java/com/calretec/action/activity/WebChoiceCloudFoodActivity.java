/*
 * Hosts a web page in a WebView that is created in code and added to the layout container. The
 * page address is a relative path from the launching intent, put after a host prefix, plus device
 * id and type. initViews wires the views, clients and JavaScript bridge, and onFirstResume
 * triggers the load. During each load the two client classes switch between a spinning loading
 * panel, the page and an error image. They share the loadError flag and a one-shot 20-second timer
 * whose message to timeoutHandler forces the error state if progress is still below 100.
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
import com.calretec.action.common.Switcher;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.iot.dom.IOTDebugLog;
import com.calretec.action.iot.dom.IOTMessageManager;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.web.webControler.IOTWebControler;
import com.calretec.action.web.webControler.WebChoiceCloudFoodJavaScriptInter;
import com.calretec.action.util.WebViewSetUtil;
import com.calretec.action.widget.CustomWebView;
import com.calretec.action.widget.TopBarWeb;

import java.util.Timer;
import java.util.TimerTask;

public class WebChoiceCloudFoodActivity extends BaseActivity {
    private final IOTWebControler webControler = new IOTWebControler();
    private CustomWebView webView;
    private String currentUrl;
    private String type;
    private String deviceId4;
    private IOTMessageManager messageManager;
    private LinearLayout loadingLayout;
    private ImageView loadingImage;
    private ImageView errorImage;
    private Animation loadAnimation;
    /**
     * Set by onReceivedError or the timeout handler and cleared at each onPageStarted. While it is
     * true, reaching 100% progress leaves the error view shown and page titles are ignored.
     */
    private boolean loadError = false;
    private WebChoiceCloudFoodJavaScriptInter jsInterface;
    TopBarWeb topBar;
    private boolean hideTitle;
    /**
     * Replaced with a fresh Timer at every page start, after the previous one has been cancelled,
     * so this field refers only to the latest load's timeout.
     */
    private Timer timeoutTimer;
    private LinearLayout webContainer;
    private RelativeLayout headLayout;
    private TextView loadingText;

    /**
     * Packs the arguments under the action string and keys that parseIntent checks; an intent
     * built any other way leaves the url, deviceId and type fields unset.
     */
    public static void start(Activity aty, String url, String deviceId4, String type) {
        Intent intent = new Intent(aty, WebChoiceCloudFoodActivity.class);
        intent.setAction("to WebChoiceCloudFoodActivity");
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("deviceId", deviceId4);
        bundle.putString("type", type);
        intent.putExtras(bundle);
        aty.startActivity(intent);
    }

    /**
     * Puts the relative path after the prefix from Switcher.host. The query string is added only
     * when both deviceId4 and type are non-empty: path "menu.html", id "42" and type "3" give the
     * prefix plus "menu.html?deviceId=42&type=3".
     */
    private void loadPage(String string, String deviceId4, String type) {
        String fullUrl = Switcher.host("https://api.service.example/webapp/") + string;
        String fullUrl2 = "";
        if (!TextUtils.isEmpty(deviceId4) && !TextUtils.isEmpty(type)) {
            fullUrl2 = fullUrl + "?deviceId=" + deviceId4 + "&" + "type" + "=" + type;
        }
        LogUtil.debug("WebChoiceCloudFoodActivity", fullUrl2);
        webControler.webView = webView;
        webView.loadUrl(fullUrl2);
    }

    /**
     * Applies the shared settings before attaching the clients. The two client classes below drive
     * the loading, error and title UI for every navigation.
     */
    private void initWebView() {
        WebViewSetUtil.applyWebViewSettings(this, webView);
        webView.setWebChromeClient(new IOTWebChromeClient());
        webView.setWebViewClient(new IOTWebViewClient());
    }

    /**
     * Needs webView and topBar to be set already, since both are passed to the bridge constructor;
     * initViews calls this only after finding the top bar.
     */
    private void initBridge() {
        messageManager = new IOTMessageManager(webView);
        jsInterface = new WebChoiceCloudFoodJavaScriptInter(this, topBar, webView);
    }

    /**
     * Must run after initBridge, which creates jsInterface. The same jsInterface object is exposed
     * under two JavaScript names, so page script calling either name reaches one instance; iotLog
     * gets its own IOTDebugLog.
     */
    private void registerJsInterfaces() {
        webView.addJavascriptInterface(new IOTDebugLog(), "iotLog");
        webView.addJavascriptInterface(jsInterface, "IOTNativeApp");
        webView.addJavascriptInterface(jsInterface, "IOTNavigationManager");
    }

    private void setupTopBar() {
        topBar.setTopBarClickListener(new TopBarWeb.TopBarClickListener() {
            @Override
            public void onLeftClicked() {
                // The back arrow walks the WebView history first and closes the screen only when
                // there is no earlier page.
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
            }
        });
    }

    class IOTWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Only the final progress step matters. It calls the page's webViewDidFinishLoad
            // function, then, unless this load recorded an error, reveals the page, hides the
            // loading panel and cancels the pending timeout so it cannot flag a finished page.
            if (newProgress == 100) {
                view.loadUrl("javascript:webViewDidFinishLoad()");
                if (!loadError) {
                    webView.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    loadAnimation.cancel();
                    timeoutTimer.cancel();
                    timeoutTimer.purge();
                }
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // A title equal to this fixed string only changes the loading text. Otherwise the bar
            // shows an empty title when hideTitle is set, or shows the page title and turns on
            // image loading when no error was recorded.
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
            // Overwrites the relative path read from the intent with the full address of the page
            // that just finished.
            currentUrl = url;
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setBlockNetworkImage(false);
            LogUtil.debug(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each new load starts clean: the error flag is cleared and the loading panel and
            // animation are shown again.
            loadError = false;
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(loadAnimation);
            // Cancels the previous load's timer so a redirect or new navigation does not leave an
            // older timeout running.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer.purge();
            }
            timeoutTimer = new Timer();
            // The task captures its own timer rather than reading timeoutTimer, which may already
            // point at a newer timer when the task runs.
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
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Switches to the error state: the page and loading panel are hidden, and the header
            // and error image are shown. Setting loadError keeps the later progress-100 callback
            // from showing the page again.
            webView.setVisibility(View.INVISIBLE);
            headLayout.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            loadError = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // Every branch returns true, so the WebView never navigates by itself. tel: links open
            // the dialer, and the failure is logged if no app can take the intent. Any address
            // containing login.html opens LoginActivity instead, and all other addresses are
            // loaded into this same WebView.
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
                LoginActivity.start(WebChoiceCloudFoodActivity.this);
            } else {
                webView.loadUrl(url);
                return true;
            }
            return true;
        }
    }

    // Shows the error state if the page has not finished loading when the timeout fires
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A load that reached 100 before the timer fired is left alone. Otherwise loading
            // stops, WebView timers pause and the error view appears with the network-error text.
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

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_choice_cloud_food;
    }

    @Override
    protected void initViews() {
        // parseIntent runs first so the fields that loadPage needs are filled before
        // onFirstResume.
        parseIntent();
        // Created with the application context rather than the activity, and given MATCH_PARENT
        // parameters before it is inserted into the container.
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
                // Undoes the pauseTimers from the timeout path, then reloads. The reload's
                // onPageStarted clears loadError and schedules a fresh timeout.
                webView.resumeTimers();
                webView.reload();
                loadingLayout.setVisibility(View.VISIBLE);
                loadingText.setText("正在加载中");
                errorImage.setVisibility(View.INVISIBLE);
                loadingImage.startAnimation(loadAnimation);
            }
        });
        // Order matters: clients first, then the bridge, which needs webView and topBar, then
        // registration, which needs the jsInterface that initBridge creates.
        initWebView();
        initBridge();
        registerJsInterfaces();
        setupTopBar();
    }

    @Override
    protected void onFirstResume() {
        // currentUrl is still the relative path from the intent here, because no page has finished
        // loading yet.
        loadPage(currentUrl, deviceId4, type);
    }

    /**
     * Reads the three extras only when the action matches the one start() sets. A null action
     * throws inside the try, where the exception is only printed and the fields keep their earlier
     * values.
     */
    public void parseIntent() {
        Intent intent = getIntent();
        try {
            if (intent.getExtras() != null && intent.getAction().equals("to WebChoiceCloudFoodActivity")) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    currentUrl = extras.getString("url");
                    deviceId4 = extras.getString("deviceId");
                    type = extras.getString("type");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        EJYApplication app = (EJYApplication) getApplication();
        // Adds this screen to the application's activities collection; onDestroy removes it again.
        app.activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the animation and timer and drops queued timeout messages so handleMessage cannot
        // run against a destroyed WebView. It then detaches the message listener, and removes the
        // WebView from its parent before destroying it.
        loadAnimation.cancel();
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }
        timeoutHandler.removeCallbacksAndMessages(null);
        messageManager.removeWebViewMessageListen();

        if (webView != null) {
            webView.removeAllViews();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.setTag(null);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
        EJYApplication app = (EJYApplication) getApplication();
        app.activities.remove(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        parseIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers and resumeTimers act on every WebView in the process, not only this one.
        webView.onPause();
        webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
    }
}
