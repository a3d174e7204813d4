/*
 * Shows a fixed service-terms page in a WebView that is created in code. The activity registers
 * itself in the application's activities list while it lives. Loading uses the same pattern as the
 * order screen: onPageStarted shows a loading layout and starts a 20-second timer, and a
 * main-thread handler then stops an unfinished load and shows a tappable error image. loadFailed,
 * set by the error and timeout paths, keeps a failed load from being revealed at 100% progress.
 * Every link is loaded inside the same WebView, and the top bar's left button closes the screen
 * without walking the page history.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.calretec.action.common.Switcher;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.WebViewSetUtil;
import com.calretec.action.widget.CustomWebView;
import com.calretec.action.widget.TopBarWeb;

import java.util.Timer;
import java.util.TimerTask;

public class WebServiceTreatyActivity extends BaseActivity {

    private CustomWebView webView;

    private String currentUrl;
    private LinearLayout webContainer;

    private RelativeLayout headLayout;
    private LinearLayout loadingLayout;
    private ImageView loadingImage;
    private Animation loadAnimation;
    private ImageView errorImage;
    private TextView loadingText;
    private Timer timer;
    private boolean loadFailed = false;
    private boolean hideTitle;
    private TopBarWeb topBar;

    public static void start(Context context) {
        Intent mIntent = new Intent(context, WebServiceTreatyActivity.class);
        context.startActivity(mIntent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_service_treaty;
    }

    @Override
    protected void initViews() {
        // Built with the application context and put into the layout container, so onDestroy can
        // detach it and destroy it.
        webView = new CustomWebView(getApplicationContext());
        webView.setFitsSystemWindows(true);
        webContainer = (LinearLayout) ViewUtil.findView(this, R.id.layout_web_view);
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(mParams);
        webContainer.addView(webView);

        headLayout = (RelativeLayout) ViewUtil.findView(this, R.id.head_layout);
        loadingLayout = (LinearLayout) ViewUtil.findView(this, R.id.loading_layout);
        loadingImage = (ImageView) ViewUtil.findView(this, R.id.loading_image);
        headLayout.setVisibility(View.VISIBLE);
        loadAnimation = AnimationUtils.loadAnimation(this, R.anim.load_animation);
        topBar = (TopBarWeb) ViewUtil.findView(this, R.id.top_bar);
        // The title starts empty and is filled by onReceivedTitle once the page reports one.
        topBar.setTopBarTitle("");

        loadingText = (TextView) ViewUtil.findView(this, R.id.loading_text);
        errorImage = (ImageView) ViewUtil.findView(this, R.id.error_image);
        // resumeTimers undoes the pause done by timeoutHandler. reload leads to onPageStarted,
        // which clears loadFailed and restarts the timeout.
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
    }

    @Override
    protected void onFirstResume() {
        // The address goes through Switcher.host before loading. The left button finishes the
        // activity directly, and the other buttons have no action.
        webView.loadUrl(Switcher.host("https://apis.vendor.example/webapp/Service.html"));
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

    /**
     * 设置WebView默认属性
     */
    private void initWebView() {
        // The clients are set after applyWebViewSettings, so they are the ones in effect.
        WebViewSetUtil.applyWebViewSettings(this, webView);
        webView.setWebChromeClient(new IOTWebChromeClient());
        webView.setWebViewClient(new IOTWebViewClient());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    protected void onDestroy() {
        ((EJYApplication) getApplication()).activities.remove(this);
        if (timer != null) {
            timer.cancel();
        }
        timeoutHandler.removeCallbacksAndMessages(null);
        webContainer.removeView(webView);
        webView.destroy();
        super.onDestroy();
    }

    class IOTWebViewClient extends WebViewClient {


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            currentUrl = url;
            // Asks the top bar to lay itself out again after each finished page, for example after
            // onReceivedTitle has changed its text.
            topBar.requestLayout();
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
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            // The task holds its own timer, so it cancels only itself even if a later load has
            // already replaced the field.
            final Timer ownTimer = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 需要做的事:发送消息
                    Message message = Message.obtain();
                    message.what = 1;
                    timeoutHandler.sendMessage(message);
                    ownTimer.cancel();// 退出计时器
                    ownTimer.purge();
                }
            }, 20 * 1000, 1000);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            webView.setVisibility(View.INVISIBLE);
            headLayout.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            // Stops the later progress callback from making the WebView visible again over the
            // error image.
            loadFailed = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded inside this WebView, and true is returned.
            webView.loadUrl(url);
            return true;
        }

    }

    class IOTWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100% progress on a load that has not failed, the page is revealed and the
            // animation and the timer that onPageStarted started are stopped.
            if (newProgress == 100 && !loadFailed) {
                webView.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                // 加载完成
                loadAnimation.cancel();
                timer.cancel();
                timer.purge();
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

    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler is created while the activity is built on the main thread, so the
            // Timer's message runs there. A page that has already reached 100% is left alone.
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
