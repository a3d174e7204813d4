/*
 * Shows a web page in a WebView, taking the URL from an Intent extra and layering a loading
 * spinner and a tap-to-retry error image over it. start() packs the URL under a fixed action
 * string, and loadIntentData() reads it back only when that action matches. initViews() binds the
 * views and attaches the page clients, and onFirstResume() loads the stored URL. The two client
 * classes share the pageError flag with the timeout handler: page start clears it, a load error or
 * timeout sets it, and full progress reveals the WebView only while it is still false. onDestroy()
 * detaches and destroys the WebView and unregisters the activity from the application's activity
 * list.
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
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.iot.dom.IOTDebugLog;
import com.calretec.action.iot.dom.IOTMessageManager;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.web.webControler.IOTWebControler;
import com.calretec.action.util.WebViewSetUtil;
import com.calretec.action.widget.TopBarWeb;

public class IntentNetWebActivity extends BaseActivity {

    private WebView webView;
    private ImageView errorImage;
    private LinearLayout loadingLayout;
    private RelativeLayout headLayout;
    private TextView loadingText;
    private ImageView loadingImage;
    private Animation loadingAnimation;
    /**
     * Its webView field is assigned only in loadUrl(), just before the first load, so it is null
     * until the page is requested.
     */
    private final IOTWebControler webControler = new IOTWebControler();
    private IOTMessageManager messageManager;
    TopBarWeb topBar;

    /**
     * Set from the Intent, then overwritten in onPageFinished() with the URL the page actually
     * finished on, which may differ after redirects.
     */
    private String url;

    /**
     * The action string set here is the same one loadIntentData() compares against; if either side
     * changes alone, the URL is silently ignored.
     */
    public static void start(Activity activity, String url) {
        Intent intent = new Intent(activity, IntentNetWebActivity.class);
        intent.setAction("to IntentNetWebActivity");
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    private void loadUrl(String url) {
        // A null or empty URL leaves the WebView blank, with no error view shown.
        if (!TextUtils.isEmpty(url)) {
            webControler.webView = webView;
            webView.loadUrl(url);
        }
    }

    private void loadIntentData() {
        Intent intent = getIntent();
        try {
            if (intent.getExtras() != null) {
                // If extras exist but the action is null, this throws a NullPointerException,
                // which the catch below swallows, leaving url unchanged.
                if (intent.getAction().equals("to IntentNetWebActivity")) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        url = bundle.getString("url");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class IOTWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            IntentNetWebActivity.this.url = url;
            // Image loading is turned on only once a page has finished, so the text can render
            // before the images are fetched.
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setBlockNetworkImage(false);
            LogUtil.debug("HttpUtil", url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Clearing the flag here means a retry that succeeds after an earlier error lets
            // onProgressChanged() show the WebView again.
            pageError = false;
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(loadingAnimation);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The WebView is hidden rather than removed, so reload() from the error image can
            // reuse it.
            webView.setVisibility(View.INVISIBLE);
            headLayout.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            pageError = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Every branch returns true, so the WebView never handles a navigation itself: tel:
            // links open the dialer, login.html opens the native login screen without loading the
            // page, and all other URLs are reloaded explicitly into this WebView.
            boolean flag = true;
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtil.debug("HttpUtil", "no activity for dial");
                }
            }else if(url.contains("login.html")){
                LoginActivity.start(IntentNetWebActivity.this);
                flag = true;
            }else {
                flag = true;
                IntentNetWebActivity.this.webView.loadUrl(url);
            }
            return flag;
        }
    }

    class IOTWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Progress is reported from 0 to 100; only the final value hides the spinner, and the
            // WebView stays hidden if an error was flagged during the load.
            if (progress >= 100) {
                if (!pageError) {
                    webView.setVisibility(View.VISIBLE);
                }
                loadingLayout.setVisibility(View.GONE);
                loadingAnimation.cancel();
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Matches the title of the system's "page cannot be opened" page and changes the
            // spinner text to the network-error message.
            if (title.equals("网页无法打开")) {
                loadingText.setText("网络出错了");
            }
        }
    }

    private void initWebView() {
        WebViewSetUtil.applyWebViewSettings(this, webView);
        webView.setWebChromeClient(new IOTWebChromeClient());
        webView.setWebViewClient(new IOTWebViewClient());
    }

    private void initMessageManager() {
        messageManager = new IOTMessageManager(webView);
    }

    private void initJsInterface() {
        IOTDebugLog debugLog = new IOTDebugLog();
        // Pages loaded here can call the debug logger from JavaScript under the name iotLog.
        webView.addJavascriptInterface(debugLog, "iotLog");
    }

    private void initTopBar() {
        topBar.setTopBarClickListener(new TopBarWeb.TopBarClickListener() {
            @Override
            public void onRightOneClicked() {
            }

            @Override
            public void onRightTwoClicked(View view) {
            }

            @Override
            public void onRightClicked() {
            }

            @Override
            public void onLeftClicked() {
                // The back button in the top bar walks back through the WebView's history first
                // and closes the activity only when there is nothing to go back to.
                if (webView.canGoBack()) {
                    webView.goBack();
                }else{
                    finish();
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_intent_net_web;
    }

    @Override
    protected void initViews() {
        // Runs before the views are bound so that url is ready when onFirstResume() calls
        // loadUrl().
        loadIntentData();
        webView = ViewUtil.findView(this, R.id.baseWebview);
        headLayout = ViewUtil.findView(this, R.id.head_layout);
        loadingLayout = ViewUtil.findView(this, R.id.loading_layout);
        loadingImage = ViewUtil.findView(this, R.id.loading_image);
        headLayout.setVisibility(View.VISIBLE);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.load_animation);
        topBar = ViewUtil.findView(this, R.id.top_bar);
        topBar.setTopBarTitle("");
        topBar.setTopBarRightTextGone();
        topBar.setTopBarRightGone();
        loadingText = ViewUtil.findView(this, R.id.loading_text);
        errorImage = (ImageView) ViewUtil.findView(this, R.id.error_image);
        errorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Timers are resumed because the timeout handler pauses them when it aborts a
                // load.
                webView.resumeTimers();
                webView.reload();
                loadingLayout.setVisibility(View.VISIBLE);
                loadingText.setText("正在加载中");
                errorImage.setVisibility(View.INVISIBLE);
                loadingImage.startAnimation(loadingAnimation);
            }
        });

        initWebView();
        initMessageManager();
        initJsInterface();
        initTopBar();
    }

    @Override
    protected void onFirstResume() {
        loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 打开硬件加速
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loadingAnimation.cancel();
        // Drops any pending timeout message so handleMessage() cannot touch views after
        // destruction.
        loadTimeoutHandler.removeCallbacksAndMessages(null);
        messageManager.removeWebViewMessageListen();
        if (webView != null) {
            webView.removeAllViews();
            ViewGroup parent = (ViewGroup) webView.getParent();
            // The WebView is removed from its parent before destroy(), the usual order for
            // releasing a WebView.
            parent.removeView(webView);
            webView.setTag(null);
            // 清除历史记录
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
        ((EJYApplication) getApplication()).activities.remove(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Only the url field is refreshed here; the page itself is not reloaded.
        loadIntentData();
    }

    /**
     * Shared by both clients and the timeout handler; true means the error image should stay up
     * instead of the WebView.
     */
    private boolean pageError = false;

    private Handler loadTimeoutHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // A message that arrives after the page reached 100 does nothing, so a late timeout
            // cannot override a page that loaded.
            if(webView != null && webView.getProgress() < 100){
                webView.stopLoading();
                webView.pauseTimers();
                pageError = true;
                webView.setVisibility(View.INVISIBLE);
                loadingLayout.setVisibility(View.INVISIBLE);
                headLayout.setVisibility(View.VISIBLE);
                errorImage.setVisibility(View.VISIBLE);
                loadingText.setText("网络出错了");
            }
        };
    };
}
