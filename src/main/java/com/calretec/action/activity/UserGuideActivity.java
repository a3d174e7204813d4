/*
 * Shows the help-center web page in a WebView created in code and added to a layout container,
 * with a top bar whose title follows the page title. Links on the help-center origin load inside
 * the view and other links go to an external app. Both the top bar's left button and the hardware
 * back key step back through web history before closing the screen. From the first resume, a
 * JavaScript bridge named IOTNativeApp lets the page open the PDF or tutorial screen with a URL,
 * and pause, resume and destroy are forwarded to the WebView.
 */
package com.calretec.action.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.CustomWebView;
import com.calretec.action.widget.TopBar;

/**
 * WebView页面
 */

public class UserGuideActivity extends BaseActivity {

    private static final String HELP_CENTER_URL = "https://apis.service.example/webapp//helpCenterTest.html";

    private TopBar topBar;
    private ProgressBar progressBar;
    private CustomWebView webView;
    private LinearLayout webContainer;
    private UserGuideActivityJavaScriptInter jsInterface;

    public static void start(Context context) {
        Intent intent = new Intent(context, UserGuideActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_guide;
    }

    @Override
    protected void initViews() {

        topBar = (TopBar) ViewUtil.findView(this, R.id.topBar);
        topBar.setTopBarTitle("");
        // Long page titles stay on one line with the middle cut out.
        topBar.titleView.setSingleLine(true);
        topBar.titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {

            @Override
            public void onRightClick() {
            }

            @Override
            public void onLeftClick() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        progressBar = (ProgressBar) ViewUtil.findView(this, R.id.pbDetail);
        webContainer = (LinearLayout) ViewUtil.findView(UserGuideActivity.this, R.id.layout_web_view);
        // Built with the application context and attached to the container in code rather than
        // declared in the layout; onDestroy tears it down explicitly.
        webView = new CustomWebView(this.getApplication());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);

        webContainer.addView(webView);
        webView.getSettings().setDomStorageEnabled(true);

        WebSettings settings = webView.getSettings();
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        settings.setSupportZoom(true);
        settings.setJavaScriptEnabled(true);

        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        int curApiVersion = Build.VERSION.SDK_INT;
        // Below API 19 images start disabled; onPageFinished re-enables them once the first page
        // completes, after which they stay on.
        if (curApiVersion >= Build.VERSION_CODES.KITKAT) {//大于等于4.4
            //设置加载加载图片。
            webView.getSettings().setLoadsImagesAutomatically(true);
        } else {//小于4.4
            //设置不加载图片。
            webView.getSettings().setLoadsImagesAutomatically(false);
        }
        settings.setUserAgentString("APPAGENT");
        // Cached content is used whenever present, even if stale, and the network is used only on
        // a cache miss.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.loadUrl(HELP_CENTER_URL);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                if (!webView.getSettings().getLoadsImagesAutomatically()) {
                    webView.getSettings().setLoadsImagesAutomatically(true);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true in both cases means the WebView never follows a link by itself:
                // same-origin links are reloaded explicitly, others go to an external activity,
                // and if no app can open them the click does nothing.
                if (isHelpCenterUrl(url)) {
                    view.loadUrl(url);
                    return true;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // 没有可处理该链接的应用
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is updated and reshown for every value below 100; the report of 100 is
                // skipped and onPageFinished hides the bar instead.
                if (newProgress != 100) {
                    progressBar.setProgress(newProgress);
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                topBar.setTopBarTitle(title);
            }
        });
    }

    /**
     * Only scheme, host and port are compared, so any path on the help-center origin matches. The
     * base URL has no explicit port, so getPort gives -1, and a target with an explicit port such
     * as :443 fails. A URL without scheme or host also fails, because equalsIgnoreCase(null) is
     * false.
     */
    private static boolean isHelpCenterUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(HELP_CENTER_URL);
        return base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    @Override
    protected void onFirstResume() {
        jsInterface = new UserGuideActivityJavaScriptInter();
        // The object is exposed to the page's JavaScript as window.IOTNativeApp; only methods
        // annotated with @JavascriptInterface are callable.
        webView.addJavascriptInterface(jsInterface, "IOTNativeApp");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //将所有的Activity集中管理,退出程序结束所有的Activity
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Child views are removed before destroy, and the null check covers the case where the
            // WebView was never created.
            webView.removeAllViews();
            webView.destroy();
        }
        //将所有的Activity集中管理,退出程序结束所有的Activity
        ((EJYApplication) getApplication()).activities.remove(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isBack = false;
        // 逐级返回操作
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            isBack = true;
        } else {
            isBack = super.onKeyDown(keyCode, event);
        }
        return isBack;
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process, not just this
        // one; onResume resumes them.
        webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
    }

    /**
     * Each method ignores a null or empty URL and otherwise opens the matching screen with it.
     */
    public class UserGuideActivityJavaScriptInter {
        @JavascriptInterface
        public void pushToIntroductionPDFWebView(String url) {
            if(!TextUtils.isEmpty(url))
                PDFActivity.start(url, UserGuideActivity.this);
        }

        @JavascriptInterface
        public void pushToRutorial(String url) {
            if(!TextUtils.isEmpty(url))
                GuideTutorialActivity.start(url, UserGuideActivity.this);
        }
    }
}
