/*
 * Shows one web page, whose address comes in an intent extra, inside a web view built in code,
 * with a loading spinner, a 20-second timeout and a tap-to-retry error image. start sets a fixed
 * action that parseIntent checks before taking the URL; initViews wires views and clients, and
 * onFirstResume and onNewIntent call loadPage. The web view client, the chrome client and the
 * timeout handler share hasError and timeoutTimer. onPageStarted clears the flag and arms the
 * timer, onReceivedError or the timeout sets the flag, and onProgressChanged at 100 shows the page
 * only while the flag is clear.
 */
package com.calretec.action.activity;

import com.calretec.action.ui.activity.LoginActivity;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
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
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.WebViewSetUtil;
import com.calretec.action.widget.CustomWebView;
import com.calretec.action.widget.TopBarWeb;

import java.util.Timer;
import java.util.TimerTask;

public class WebDeviceInfoDetailActivity extends BaseActivity {
    private Timer timeoutTimer;
    private WebView webView;
    private LinearLayout loadingLayout;
    private ImageView loadingImage;
    private RelativeLayout headLayout;
    private Animation loadAnimation;
    private ImageView errorImage;
    private boolean hasError = false;
    private TextView loadingText;
    private LinearLayout webContainer;
    private String url;
    private boolean titleHidden;
    private String currentUrl;
    TopBarWeb topBar;
    /**
     * A Handler built with no looper argument binds to the thread that constructs the activity, so
     * the timer thread's message is handled on the UI thread, where views may be changed. If
     * progress has reached 100 by the time it runs, it does nothing; otherwise it stops the load,
     * pauses timers and swaps the page for the error image and the network-error text.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (webView.getProgress() < 100) {
                webView.stopLoading();
                webView.pauseTimers();
                // Setting the flag keeps a later onProgressChanged at 100 from revealing the page
                // and keeps onReceivedTitle from setting a title.
                hasError = true;
                webView.setVisibility(View.INVISIBLE);
                loadingLayout.setVisibility(View.INVISIBLE);
                headLayout.setVisibility(View.VISIBLE);
                errorImage.setVisibility(View.VISIBLE);
                loadingText.setText("网络出错了");
            }
        }
    };

    /**
     * The action set here is the one parseIntent requires; an intent built any other way leaves
     * url unchanged.
     */
    public static void start(String url, Activity context) {
        Intent intent = new Intent(context, WebDeviceInfoDetailActivity.class);
        intent.setAction("Intent_Action_WebDeviceinfoDetailActivity");
        intent.putExtra("intent_url", url);
        context.startActivity(intent);
    }

    private void parseIntent() {
        Intent intent = getIntent();
        // url is taken only when the action matches, otherwise it keeps its previous value, which
        // onNewIntent then reloads.
        if (intent != null && intent.getAction().equals("Intent_Action_WebDeviceinfoDetailActivity")) {
            url = intent.getStringExtra("intent_url");
        }
    }

    private void initWebView() {
        WebViewSetUtil.applyWebViewSettings(this, webView);
        webView.setWebChromeClient(new IOTWebChromeClient());
        webView.setWebViewClient(new IOTWebViewClient());
    }

    private void initJsListeners() {

    }

    private void initEmptyView() {
    }

    private void initTopBarListener() {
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

            // Back walks the web history first and closes the screen only when no earlier page
            // remains.
            @Override
            public void onLeftClicked() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_device_info_detail;
    }

    @Override
    protected void initViews() {
        // The web view is created in code and added to its container
        parseIntent();
        // Created in code with the application context, so the container in the layout receives it
        // and onDestroy must detach it.
        webView = new CustomWebView(getApplicationContext());
        webView.setFitsSystemWindows(true);
        webContainer = (LinearLayout) ViewUtil.findView(this, R.id.layout_web_view);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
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
        // Retry resumes the timers that the timeout handler paused and reloads; the reload runs
        // onPageStarted, which clears hasError and re-arms the timer, and onProgressChanged at 100
        // then makes the page visible again.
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
        initWebView();
        initJsListeners();
        initEmptyView();
        initTopBarListener();
    }


    @Override
    protected void onFirstResume() {
        // The start page loads once; coming back to the screen keeps the page the user went on to.
        loadPage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware acceleration is requested for the whole window before the layout is used.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    protected void onDestroy() {
        // The timer and pending handler messages are cleared before the web view is destroyed, so
        // a late timeout cannot touch a destroyed view.
        loadingImage.clearAnimation();
        loadAnimation.cancel();
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }
        timeoutHandler.removeCallbacksAndMessages(null);
        if (webView != null) {
            // The view is detached from its container before destroy is called on it.
            webView.removeAllViews();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.clearHistory();
            webView.destroy();
        }
        ((EJYApplication) getApplication()).activities.remove(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so parseIntent reads its URL before the
        // page reloads.
        setIntent(intent);
        parseIntent();
        loadPage();
    }

    @Override
    protected void onPause() {
        // Pausing timers here and resuming them in onResume stops page scripts from running while
        // the screen is hidden.
        webView.onPause();
        webView.pauseTimers();
        super.onPause();
    }

    @Override
    protected void onResume() {
        webView.onResume();
        webView.resumeTimers();
        super.onResume();
    }

    private void loadPage() {
        webView.loadUrl(url);
    }

    class IOTWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            currentUrl = url;
            // Image loading is switched on after each finished page, whatever the settings applied
            // earlier left.
            WebDeviceInfoDetailActivity.this.webView.getSettings().setLoadsImagesAutomatically(true);
            WebDeviceInfoDetailActivity.this.webView.getSettings().setBlockNetworkImage(false);
            LogUtil.debug("HttpUtil", url);

        }

        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
            super.onPageStarted(webView, s, bitmap);
            hasError = false;
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(loadAnimation);
            //            每次加载page的的时候启动延迟线程 如果到达截止时间仍没有成功加载 则停止加载 提示失败页面
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer.purge();
            }
            // Each page start replaces the previous timer, so only the newest load can time out.
            // Example: page A starts at 0 s and a link opens B at 5 s; A's timer is cancelled and
            // B's fires at 25 s.
            timeoutTimer = new Timer();
            final Timer ownTimer = timeoutTimer;
            // Delay 20000 ms with a 1000 ms period, but run cancels ownTimer after its first run,
            // so only one message is sent. The local copy is used because the field may already
            // point at a newer timer.
            timeoutTimer.schedule(new TimerTask() {
                public void run() {
                    Message message = Message.obtain();
                    message.what = 1;
                    timeoutHandler.sendMessage(message);
                    //                    无论在响应的线程之前是否有成功加载 都取消本次延迟任务
                    ownTimer.cancel();
                    ownTimer.purge();
                }
            }, 20000, 1000);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            webView.setVisibility(View.INVISIBLE);
            headLayout.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            hasError = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * tel: links open the dialer and URLs containing login.html open the native login screen;
         * everything else loads in the same view. Every branch returns true, so the web view never
         * loads the tel or login URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //判断url中是否含有拨打电话的链接
            if (url.startsWith("tel:")) {
                Intent intent = new Intent("android.intent.action.DIAL",
                        Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtil.debug("HttpUtil", "no activity for dial");
                }
            } else if (url.contains("login.html")) {
                LoginActivity.start(WebDeviceInfoDetailActivity.this);
            } else {
                view.loadUrl(url);//加载新的页面
                return true;
            }
            return true;//返回true代表webview已经对自己的request对象处理了，不需要再处理
        }
    }

    class IOTWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            //当前进度
            if (newProgress == 100) {
                // The page's webViewDidFinishLoad script is called on every full load, even after
                // an error.
                view.loadUrl("javascript:webViewDidFinishLoad()");
                if (!hasError) {
                    WebDeviceInfoDetailActivity.this.webView.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    // The timer is cancelled only when the page finished without an error, so a
                    // failed load keeps its error state.
                    if (timeoutTimer != null) {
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
            // A page whose title is the can't-open text switches the loading text to the
            // network-error message instead of showing a title.
            if (title.equals("网页无法打开")) {
                loadingText.setText("网络出错了");
            } else if (titleHidden) {
                topBar.setTopBarTitle("");
            } else if (!hasError) {
                topBar.setTopBarTitle(title);
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.getSettings().setBlockNetworkImage(false);
            }
        }
    }
}
