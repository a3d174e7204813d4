/*
 * Hosts a web page inside an activity, building its address from the URL extra plus a login token,
 * and covering the page with a loading or error layout. start passes the URL in, initViews builds
 * the web view and wires its two clients, and onFirstResume or onNewIntent call loadPage. Each
 * page start arms a 20-second timer whose message reaches timeoutHandler; if progress is still
 * under 100 at that point, the load is stopped and the error layout is shown. The loadFailed flag
 * is shared by the timeout handler, the error callback and the chrome client, so a failed load is
 * never revealed as finished.
 */
package com.calretec.action.activity;

import com.calretec.action.common.Switcher;
import com.calretec.action.ui.activity.LoginActivity;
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
import com.calretec.action.application.EJYApplication;
import com.calretec.action.iot.dom.IOTDebugLog;
import com.calretec.action.iot.dom.IOTMessageManager;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.LoginResult;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.web.webControler.IOTWebControler;
import com.calretec.action.util.WebViewSetUtil;
import com.calretec.action.widget.CustomWebView;
import com.calretec.action.widget.TopBarWeb;

import java.util.Timer;
import java.util.TimerTask;

public class WebDeviceSettingActivity extends BaseActivity {
    private CustomWebView webView;

    TopBarWeb topBar;
    private LinearLayout loadingLayout;
    private ImageView loadingImage;
    private ImageView errorImage;
    private RelativeLayout headLayout;
    private TextView loadingText;
    private Animation loadAnimation;
    /**
     * Replaced on every page start; its task fires once after 20000 ms and then cancels its own
     * timer.
     */
    private Timer timeoutTimer;
    private LinearLayout webContainer;
    private IOTMessageManager messageManager;

    private String url;

    /**
     * When true, onReceivedTitle shows a blank title instead of the page title.
     */
    private boolean titleSuppressed;



    private final IOTWebControler webControler = new IOTWebControler();

    /**
     * Set by onReceivedError or the timeout and cleared in onPageStarted; while true, the
     * finished-load path keeps the web view hidden and leaves the title unchanged.
     */
    private boolean loadFailed = false;

    /**
     * Receives the timer's message on the thread that created the activity. The progress check
     * lets a page that finished just before the message arrives stay visible. pauseTimers applies
     * to every WebView in the process, so the retry click resumes them.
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

    /**
     * CLEAR_TOP together with SINGLE_TOP makes an instance already on top of the task receive
     * onNewIntent instead of starting a second instance.
     */
    public static void start(Activity context, String url) {
        Intent intent = new Intent(context, WebDeviceSettingActivity.class);
        Bundle b = new Bundle();
        b.putString("url", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(b);
        context.startActivity(intent);
    }


    /**
     * Appends the page path and a token query to the base returned by Switcher.host. For path
     * "a/b.html", a logged-in user with id 7 gets base + "a/b.html?token=7", and a logged-out user
     * gets base + "a/b.html?token=".
     */
    private void loadPage(String url) {
        String fullURL = Switcher.host("https://api.service.example/webapp/") + url;
        if (LoginResult.getInstance(this).isLoggedIn()){
            fullURL += "?token=" + EJYApplication.getInstance().getLoginUserId();
        }else {
            fullURL += "?token=";
        }
        LogUtil.debug("WebDeviceSettingActivity", url);
        //加载页面
        webControler.webView = webView;
        webView.loadUrl(fullURL);

    }

    /**
     * Both clients are inner classes that read this activity's views, so initViews must find those
     * views before the first load.
     */
    private void initWebView() {
        WebViewSetUtil.applyWebViewSettings(this,webView);
        webView.setWebChromeClient(new IOTWebChromeClient());
        webView.setWebViewClient(new IOTWebViewClient());
    }

    private void initMessageManager() {
        messageManager = new IOTMessageManager(webView);
    }

    /**
     * Exposes an IOTDebugLog object to page scripts under the name iotLog.
     */
    private void addJsInterfaces() {
        webView.addJavascriptInterface(new IOTDebugLog(), "iotLog");
    }
    private void setTopBarListener(){
        topBar.setTopBarClickListener(new TopBarWeb.TopBarClickListener() {
            @Override
            public void onLeftClicked() {
                WebDeviceSettingActivity.this.finish();
            }

            @Override
            public void onRightClicked() {

            }

            @Override
            public void onRightTwoClicked(View rightView) {

            }

            @Override
            public void onRightOneClicked() {

            }
        });
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_device_setting;
    }



    @Override
    protected void initViews() {
        parseIntent();
        // The web view is built in code with the application context and added to the layout
        // container rather than inflated from the layout.
        webView = new CustomWebView(getApplicationContext());
        webView.setFitsSystemWindows(true);
        webContainer = (LinearLayout) ViewUtil.findView(this, R.id.layout_web_view);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(lp);
        webContainer.addView(webView);
        headLayout = (RelativeLayout) ViewUtil.findView(this, R.id.head_layout);
        loadingLayout = (LinearLayout) ViewUtil.findView(this, R.id.loading_layout);
        loadingImage = (ImageView) ViewUtil.findView(this, R.id.loading_image);
        headLayout.setVisibility(View.VISIBLE);
        loadAnimation = AnimationUtils.loadAnimation(this, R.anim.load_animation);
        topBar = (TopBarWeb) ViewUtil.findView(this, R.id.top_bar);
        topBar.setTopBarTitle("");
        loadingText = (TextView) ViewUtil.findView(this, R.id.loading_text);
        errorImage = (ImageView) ViewUtil.findView(this, R.id.error_image);
        // Retry resumes the WebView timers paused by the timeout, reloads, and shows the loading
        // state. The reload passes through onPageStarted again, which clears loadFailed and rearms
        // the timer.
        errorImage.setOnClickListener(new View.OnClickListener(){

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
        initWebView();
        initMessageManager();
        addJsInterfaces();
        setTopBarListener();

    }

    @Override
    protected void onFirstResume() {
        // url is set by parseIntent at the start of initViews; an empty or absent extra loads
        // nothing.
        if (!TextUtils.isEmpty(url)) {
            loadPage(url);
        }
    }
    /**
     * Leaves url unchanged when the intent or its extras are missing.
     */
    public void parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null){
                url = bundle.getString("url");
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        EJYApplication app = (EJYApplication) getApplication();
        app.activities.add(this);
    }

    @Override
    protected void onDestroy() {
        // The animation, the timer and any pending handler messages are stopped before the web
        // view is destroyed, so no late callback touches it. The web view is detached from its
        // parent before destroy.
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

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes parseIntent read the new extras rather than the ones the activity was
        // created with.
        setIntent(intent);
        parseIntent();
        if (!TextUtils.isEmpty(url)) {
            loadPage(url);
        }
    }
    @Override
    protected void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        webView.onResume();
        super.onResume();
    }

    class IOTWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At full progress, the page's webViewDidFinishLoad script function is called whether
            // or not the load failed. Only a good load reveals the page, hides the loading layout
            // and stops the timer, so the timeout never fires.
            if (newProgress == 100) {
                view.loadUrl("javascript:webViewDidFinishLoad()");
                if (!loadFailed) {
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
            // A title equal to the error title only changes the loading text. Other titles go to
            // the top bar unless titles are suppressed or the load failed, and they also turn
            // image loading back on.
            if (title.equals("网页无法打开")) {
                loadingText.setText("网络出错了");
            } else {
                if (titleSuppressed){
                    topBar.setTopBarTitle("");
                }else {
                    if (!loadFailed) {
                        topBar.setTopBarTitle(title);
                        webView.getSettings().setLoadsImagesAutomatically(true);
                        webView.getSettings().setBlockNetworkImage(false);
                    }
                }


            }
        }
    }

    class IOTWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Stores the finished page's URL in the url field; it may be the full URL with the
            // token query or a followed link.
            WebDeviceSettingActivity.this.url = url;
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setBlockNetworkImage(false);
            LogUtil.debug(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadFailed = false;
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(loadAnimation);
            // Show the error state if the page is still loading after 20 seconds
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer.purge();
            }
            timeoutTimer = new Timer();
            // The task cancels the timer captured here, not the field, so a newer timer made by a
            // later page start keeps running.
            final Timer ownTimer = timeoutTimer;
            // The delay is 20000 ms with a period of 1000, but the task cancels its timer on its
            // first run, so only one message is sent.
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = Message.obtain();
                    msg.what = 0x1;
                    timeoutHandler.sendMessage(msg);
                    ownTimer.cancel();
                    ownTimer.purge();
                }
            }, 20000, 1000);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every URL is handled here and true is returned. tel: links open the dialer, which is
            // logged if no dialer exists; any URL containing login.html opens LoginActivity
            // without loading; all others load into this same web view.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtil.debug("HttpUtil", "no activity for dial");
                }
                return true;
            } else if (url.contains("login.html")) {
                LogUtil.debug("HttpUtil","调试为什么会跳转到登录界面?");
                LoginActivity.start(WebDeviceSettingActivity.this);
                return true;
            } else {
                webView.loadUrl(url);
                return true;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Shows the error layout and sets loadFailed, so the later 100% progress callback
            // leaves the web view hidden.
            webView.setVisibility(View.INVISIBLE);
            headLayout.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            loadFailed = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
