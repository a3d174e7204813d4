/*
 * Shows one web page, whose URL arrives as an intent extra, in a WebView built in code and put
 * into a layout container. A loading overlay with an animation covers the page from each page
 * start until progress reaches 100. A Timer started at page start posts to timeoutHandler after 20
 * seconds, which switches to an error state if the page is still below 100; load errors give the
 * same state, and tapping the error image reloads. loadFailed, shared by both clients and the
 * handler, keeps a failed page hidden. The URL is loaded in onFirstResume, after initViews has
 * read the intent.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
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
import com.calretec.action.web.webControler.IOTWebControler;
import com.calretec.action.widget.TopBarWeb;

import java.util.Timer;
import java.util.TimerTask;

public class GuideTutorialActivity extends BaseActivity {
    private WebView webView;
    private LinearLayout webContainer;
    TopBarWeb topBar;
    private String videoUrl;
    private final IOTWebControler webControler = new IOTWebControler();
    private boolean hideTitle;
    private RelativeLayout headLayout;
    private LinearLayout loadingLayout;
    private ImageView loadingImage;
    private ImageView errorImage;
    private TextView loadingText;
    /**
     * Set by onPageFinished to the last finished URL.
     */
    private String currentUrl;
    /**
     * Set by the timeout and by onReceivedError, cleared at each page start; while set, progress
     * 100 neither reveals the page nor sets the title.
     */
    private boolean loadFailed = false;
    private final Handler mainHandler = new Handler();
    private Animation loadingAnimation;


    private Timer loadTimer;
    /**
     * Runs on the main thread and does not check msg.what. It acts only below 100, e.g. a page
     * stuck at 80 after 20 seconds: loading stops, WebView timers pause, and the error image and
     * error text replace the page.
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

    private void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Builds the intent readIntent accepts: the action must match, and the URL goes in the extra
     * under the key as spelled here.
     */
    public static void start(String data, Context context) {
        Intent intent = new Intent(context, GuideTutorialActivity.class);
        intent.setAction("guide_action_info");
        intent.putExtra("video_url_paht", data);
        context.startActivity(intent);
    }

    /**
     * The WebView stays invisible until onProgressChanged reports 100. JavaScript and DOM storage
     * are on, and the wide viewport with overview mode scales the page to the screen width.
     */
    private void initWebView() {
        readIntent();
        webView.setVisibility(View.INVISIBLE);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);// 是否启用内置缩放机制
        webSettings.setUseWideViewPort(true);//将图片调整到适合webView的大小
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSavePassword(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new IOTWebChromeClient());
        webView.setWebViewClient(new IOTWebViewClient());
    }

    private void initTopBar() {
        // Only the left button acts, finishing the activity.
        topBar.setTopBarClickListener(new TopBarWeb.TopBarClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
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

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide_tutorial;
    }

    @Override
    protected void initViews() {
        // Built with the application context, so the WebView keeps no reference to this activity;
        // it must exist before initWebView configures it.
        webView = new WebView(getApplicationContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        webContainer = (LinearLayout) ViewUtil.findView(this, R.id.layout_web_view);
        webContainer.addView(webView);
        headLayout = (RelativeLayout) ViewUtil.findView(this, R.id.head_layout);
        loadingLayout = (LinearLayout) ViewUtil.findView(this, R.id.loading_layout);
        loadingImage = (ImageView) ViewUtil.findView(this, R.id.loading_image);
        headLayout.setVisibility(View.VISIBLE);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.load_animation);
        topBar = (TopBarWeb) ViewUtil.findView(this, R.id.top_bar);
        topBar.setTopBarTitle("");
        loadingText = (TextView) ViewUtil.findView(this, R.id.loading_text);
        errorImage = (ImageView) ViewUtil.findView(this, R.id.error_image);
        // pauseTimers affects every WebView in the process, so a retry after a timeout resumes
        // timers before reloading, and the overlay and animation return during the reload.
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
        initWebView();
        initTopBar();
    }

    @Override
    protected void onFirstResume() {
        // An empty or missing URL leaves the WebView blank.
        if (!TextUtils.isEmpty(videoUrl)) {
            loadUrl(videoUrl);
        }
    }

    /**
     * The URL is taken only when the action is "guide_action_info"; any other intent leaves
     * videoUrl as it was.
     */
    public void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            if ("guide_action_info".equals(intent.getAction())) {
                videoUrl = intent.getStringExtra("video_url_paht");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EJYApplication myApplication = (EJYApplication) getApplication();
        myApplication.activities.add(this);
    }

    /**
     * The timer and any queued timeout messages are cleared before the WebView is destroyed, so a
     * late timeout cannot reach a destroyed WebView; child views are removed before destroy.
     */
    @Override
    protected void onDestroy() {
        loadingImage.clearAnimation();
        loadingAnimation.cancel();

        if (loadTimer != null) {
            loadTimer.cancel();
            loadTimer.purge();
        }
        timeoutHandler.removeCallbacksAndMessages(null);

        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
        EJYApplication myApplication = (EJYApplication) getApplication();
        myApplication.activities.remove(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readIntent();
    }

    /**
     * Pausing the WebView and its timers stops page scripts while in the background; onResume
     * restores both.
     */
    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
    }

    class IOTWebChromeClient extends WebChromeClient {

        /**
         * Reveals the page and cancels the timeout only when no failure is recorded; a page
         * reaching 100 after an error stays behind the error image.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100 && !loadFailed) {
                webView.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                if (loadTimer != null) {
                    loadingAnimation.cancel();
                    loadTimer.cancel();
                    loadTimer.purge();
                }
            }
        }

        /**
         * A title equal to the fixed error string only changes the loading text; otherwise, unless
         * hideTitle is set, a page that has not failed puts its title in the top bar and turns
         * image loading on.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (title.equals("网页无法打开"))
                loadingText.setText("网络出错了");
            else if (hideTitle) {
                topBar.setTopBarTitle("");
            } else if (!loadFailed) {
                topBar.setTopBarTitle(title);
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.getSettings().setBlockNetworkImage(false);
            }
        }
    }

    class IOTWebViewClient extends WebViewClient {

        /**
         * Records the finished URL and makes sure images load automatically and network images are
         * not blocked.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            currentUrl = url;
            if (!webView.getSettings().getLoadsImagesAutomatically())
                webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setBlockNetworkImage(false);
            LogUtil.debug(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadFailed = false;
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(loadingAnimation);
            // The period is 1000 ms, but the task cancels its own timer on the first run, so one
            // timeout message is sent per page start. A previous page's timer is cancelled first.
            if (loadTimer != null) {
                loadTimer.cancel();
                loadTimer.purge();
            }
            loadTimer = new Timer();
            final Timer ownTimer = loadTimer;
            loadTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    timeoutHandler.sendMessage(msg);
                    ownTimer.cancel();
                    ownTimer.purge();
                }
            }, 20 * 1000, 1000);
        }

        /**
         * Gives the same error state as the timeout, but without pausing WebView timers.
         */
        @Override
        public void onReceivedError(WebView views, int errorCode, String description, String failingUrl) {
            webView.setVisibility(View.INVISIBLE);
            headLayout.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            loadFailed = true;
            super.onReceivedError(views, errorCode, description, failingUrl);
        }

        /**
         * Returning the default lets the WebView follow links itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

    }
}
