/*
 * Help and feedback screen: a WebView opened at the help address, with a top bar whose left button
 * walks back through web history and whose right button opens FeedbackActivity. initContent shows
 * a loading indicator, starts the load, then applies settings and attaches clients. The chrome
 * client hides the indicator once progress passes 80. The page client intercepts every navigation,
 * sending tel: links to the dialer and loading all others in place, and swaps in a no-network
 * layout when a page finishes while offline. Page script can open a PDF address in another app or
 * open a device tutorial screen through the IOTNativeApp bridge.
 */
package com.calretec.action.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.common.Constant;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.NetUtil;
import com.calretec.action.util.ViewUtil;

public class UserGuideActivity extends BaseActivity {
    WebView webView;
    TopBar topBar;
    /**
     * Starts at the help address and is overwritten with each finished page's URL, though only the
     * starting value is ever loaded.
     */
    private String currentUrl = Constant.Url.HELP_AND_FEEDBACK;
    private LinearLayout noNetWorkLayout;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // The indicator stays until onProgressChanged reports progress above 80.
        showDefaultLoading();

        topBar = ViewUtil.findView(this, R.id.topBar);
        noNetWorkLayout=ViewUtil.findView(currentActivity,R.id.NoNetWork_Layout);
        topBar.setTitle("帮助与反馈");
        topBar.setTopBarRightText("反馈");
        topBar.setTopBarRightTextColor(-12800513);

        topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
            @Override
            public void onLeftClick() {
                // Matches the hardware back key in onKeyDown: go back a page if possible,
                // otherwise close the screen.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }

            @Override
            public void onRightClick() {
                openActivity(FeedbackActivity.class);
            }
        });
        webView = ViewUtil.findView(this, R.id.webView);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The load is requested here, before the settings and clients below are applied.
        webView.loadUrl(currentUrl);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Replaces the whole user agent string rather than appending to the default.
        settings.setUserAgentString("EJCLOUD");
        // Serves cached copies whenever they exist, even stale ones, and goes to the network only
        // otherwise.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setDomStorageEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setSupportMultipleWindows(true);
        settings.setBuiltInZoomControls(true);
        settings.setAllowFileAccess(true);
        settings.setDefaultTextEncodingName("UTF-8");
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);//硬件加速

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);

                // Images are switched back on after each page finishes, undoing any earlier
                // blocking.
                if (!webView.getSettings().getLoadsImagesAutomatically()) {
                    webView.getSettings().setLoadsImagesAutomatically(true);
                }
                webView.getSettings().setBlockNetworkImage(false);
                currentUrl = url;

                // Offline after a load: hide the WebView, show the no-network layout and wire its
                // refresh and Wi‑Fi settings buttons; online: restore the WebView.
                if(!NetUtil.isNetworkAvailable()){
                    view.setVisibility(View.GONE);
                    noNetWorkLayout.setVisibility(View.VISIBLE);
                    TextView btnRefresh = ViewUtil.findView(currentActivity, R.id.btn_refresh);
                    TextView tvCheckNetwork= ViewUtil.findView(currentActivity,R.id.tvCheck_Network);
                    btnRefresh.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            view.reload();
                        }
                    });
                    tvCheckNetwork.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent=new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);
                        }
                    });
                }else{
                    view.setVisibility(View.VISIBLE);
                    noNetWorkLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both branches return true, so the WebView never navigates on its own: tel: links
                // go to the dialer and every other URL is loaded explicitly into the same view.
                if (url.startsWith("tel:")) {//网页上调用拨打电话的需求
                    try {
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // With no dialer app installed the tap only produces a log line and the
                        // page stays where it was.
                        LogUtil.debug("HttpUtil", "no activity for dial");
                    }
                } else {
                    view.loadUrl(url);
                    LogUtil.debug("HTTP_TAG", "current url is \n" + url);
                    return true;
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Fires on every progress step above 80, so hideLoading can run several times per
                // load.
                if (newProgress > 80) {
                    hideLoading();
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                // Repeats the image settings from onPageFinished so images can load as soon as the
                // title arrives.
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.getSettings().setBlockNetworkImage(false);
            }
        });
        webView.addJavascriptInterface(new UserGuideActivityJavaScriptInter(), "IOTNativeApp");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_agreement;
    }
    @Override
    protected void onDestroy() {
        // Child views are removed before destroy, and both happen before super.onDestroy.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process, not only this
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
     * Registered as IOTNativeApp; its methods run on a WebView thread when page script calls them.
     */
    public class UserGuideActivityJavaScriptInter {
        @JavascriptInterface
        public void pushToIntroductionPDFWebView(String pdfUrl) {
            LogUtil.debug("HTTP_TAG", pdfUrl);
            // The address is handed to whichever installed app handles ACTION_VIEW for it, so the
            // PDF opens outside this WebView.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pdfUrl));
            startActivity(intent);
        }

        @JavascriptInterface
        public void pushToRutorial(String deviceUrl) {
            LogUtil.debug("HTTP_TAG", deviceUrl);
            // Passes the address under the "DEVICE_URL" key to the tutorial screen.
            openActivityWithExtras(WebViewDeviceHomePagerActivity.class, "DEVICE_URL", deviceUrl);
        }
    }
}
