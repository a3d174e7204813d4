/*
 * Device list screen: it builds a device page URL from the switched host, the login user's token,
 * device ids taken from the intent and a topic, then loads it in a web view built in code. A
 * single JavaScript bridge object is exposed to the page under several names. Loading, the
 * 20-second timeout and the error-and-retry views work through the hasError flag and timeoutTimer
 * shared by the clients and the handler. File inputs in the page open an image picker with request
 * code 10000; the chrome client stores the callback and onActivityResult answers it. showSomething
 * must be set before initViews, since loadDeviceUrl calls it.
 */
package com.calretec.action.activity;

import com.calretec.action.common.Switcher;
import com.calretec.action.ui.activity.LoginActivity;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.web.webControler.WebDeviceListJavaScriptInterface;
import com.calretec.action.util.WebViewSetUtil;
import com.calretec.action.widget.CustomWebView;
import com.calretec.action.widget.TopBarWeb;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 设备列表入口
 */
public class WebDeviceListActivity extends BaseActivity {

    private CustomWebView webView;
    private LinearLayout loadingLayout;
    private ImageView loadingImage;
    private RelativeLayout headLayout;
    private Animation loadAnimation;
    private ImageView errorImage;
    private ImageView shareImage;
    private TextView loadingText;
    private LinearLayout webContainer;
    TopBarWeb topBar;
    private boolean hasError = false;
    private WebDeviceListJavaScriptInterface jsInterface;
    private String deviceUrl;
    private Timer timeoutTimer;

    private ValueCallback<Uri> uploadCallback;
    private ValueCallback<Uri[]> uploadCallbacks;

    private String deviceId6, deviceToken, deviceUuid;
    private boolean titleHidden;
    private String currentUrl;
    public ShowSomething showSomething;
    /**
     * Bound to the UI thread that builds the activity; on timeout with progress under 100 it stops
     * the load and shows the error views, and any exception while doing so is printed rather than
     * thrown.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (webView.getProgress() < 100) {
                try {
                    webView.stopLoading();
                    webView.pauseTimers();
                    hasError = true;
                    webView.setVisibility(View.INVISIBLE);
                    loadingLayout.setVisibility(View.INVISIBLE);
                    headLayout.setVisibility(View.VISIBLE);
                    errorImage.setVisibility(View.VISIBLE);
                    loadingText.setText("网络出错了");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Answers the multi-file callback from onShowFileChooser. Clip data yields one URI per item,
     * but a non-null data string replaces that list with a single URI; example: three picked
     * images with no data string give an array of 3. A cancelled pick sends null. The callback is
     * always answered and then cleared, so the page can open a chooser again.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleFileResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 10000 && uploadCallbacks != null) {
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    if (dataString != null)
                        results = new Uri[]{Uri.parse(dataString)};
                }
            }
            uploadCallbacks.onReceiveValue(results);
            uploadCallbacks = null;
        }
    }

    /**
     * Returns early when there are no extras and reads the ids only for the matching action; any
     * exception, such as a missing action, is printed and the ids keep their previous values.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        try {
            if (intent.getExtras() == null) return;
            if (intent.getAction().equals("device native to web and device list")) {
                Bundle reciveParams = intent.getExtras();
                if (reciveParams != null) {
                    // An absent key gives null, which string concatenation in loadDeviceUrl writes
                    // into the query as "null".
                    deviceId6 = reciveParams.getString("deviced_id");
                    deviceToken = reciveParams.getString("device_to_token");
                    deviceUuid = reciveParams.getString("device_uuid");
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private void initJsInterface() {
        // Built after topBar is found in initViews, since the bridge receives it along with the
        // web view.
        jsInterface = new WebDeviceListJavaScriptInterface(this, topBar, webView);
    }

    private void addJsInterfaces() {
        // The same object answers scripts under each of these names, so pages written for any of
        // them reach the one bridge.
        webView.addJavascriptInterface(jsInterface, "IOTNativeApp");
        webView.addJavascriptInterface(jsInterface, "IOTNavigationManager");
        webView.addJavascriptInterface(jsInterface, "IOTNavigationManager");
        webView.addJavascriptInterface(jsInterface, "EJNavigationManager");
    }

    private void loadDeviceUrl() {
        deviceUrl = Switcher.host("https://www.device-portal.example/webapp/device.html");
        // The query carries token, did, uuid and topic in that order; deviceId6 and deviceUuid
        // come from parseIntent, which initViews runs first.
        deviceUrl += "?token=" + EJYApplication.getInstance().getLoginUser().getToken() + "&did=" + deviceId6 + "&uuid=" + deviceUuid + "&topic=" + AppUtil.getOrCreateTopic();
        // The listener sees the full URL before the load starts.
        showSomething.showUrl(deviceUrl);
        webView.loadUrl(deviceUrl);
    }


    private void initEmptyView() {

    }

    private void initWebView() {
        WebViewSetUtil.applyWebViewSettings(this, webView);
        webView.setWebChromeClient(new IOTWebChromeClient());
        webView.setWebViewClient(new IOTWebViewClient());
    }

    /**
     * Asks for openable images only, wrapped in a system chooser; the request code 10000 is the
     * one onActivityResult and handleFileResult test.
     */
    private void openImageChooser() {
        Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
        intent1.addCategory(Intent.CATEGORY_OPENABLE);
        intent1.setType("image/*");

        Intent intent2 = Intent.createChooser(intent1, "Image Chooser");
        startActivityForResult(intent2, 10000);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_device_list;
    }

    @Override
    protected void initViews() {
        // The web view is created in code and added to its container
        parseIntent();
        webView = new CustomWebView(getApplicationContext());
        webView.setFitsSystemWindows(true);
        webContainer = (LinearLayout) ViewUtil.findView(this, R.id.layout_web_view);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        webContainer.addView(webView);

        headLayout = (RelativeLayout) ViewUtil.findView(this, R.id.head_layout);
        loadingLayout = (LinearLayout) ViewUtil.findView(this, R.id.loading_layout);
        loadingImage = (ImageView) ViewUtil.findView(this, R.id.loading_image);
        shareImage = (ImageView) ViewUtil.findView(this, R.id.image_share);
        headLayout.setVisibility(View.VISIBLE);
        loadAnimation = AnimationUtils.loadAnimation(this, R.anim.load_animation);
        topBar = (TopBarWeb) ViewUtil.findView(this, R.id.top_bar);
        topBar.setTopBarTitle("");
        topBar.setTopBarRightTextGone();
        topBar.setTopBarRightOneIcon(R.mipmap.view_webview_title_add);
        topBar.setTopBarRightOneIconPadding(8);
        loadingText = (TextView) ViewUtil.findView(this, R.id.loading_text);
        errorImage = (ImageView) ViewUtil.findView(this, R.id.error_image);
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
        initJsInterface();
        addJsInterfaces();
        loadDeviceUrl();
        initEmptyView();
    }

    /**
     * Nothing to do here because initViews already loaded the device page.
     */
    @Override
    protected void onFirstResume() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 10000) {
            // Returns early when no chooser callback is pending, for example after both were
            // answered.
            if (uploadCallback == null && uploadCallbacks == null) return;
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();

            // The array callback from onShowFileChooser takes precedence; the single-URI callback
            // gets the intent data only on RESULT_OK, otherwise null.
            if (uploadCallbacks != null)
                handleFileResult(requestCode, resultCode, intent);
            else {
                if (uploadCallback != null) {
                    uploadCallback.onReceiveValue(result);
                    uploadCallback = null;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so no timeout reaches the view while it is torn down.
        loadAnimation.cancel();
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }

        // createInstance is called before getInstance; all cookies for every site are removed and
        // synced when the screen closes.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
        // Clients are detached and JavaScript is turned off so no callback reaches the activity
        // during destruction.
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.clearCache(true);
        timeoutHandler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.pauseTimers();
            webView.stopLoading();
            webView.removeAllViews();
            webView.clearHistory();
            try {
                webView.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ((EJYApplication) getApplication()).activities.remove(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Only the ids are updated; the page is not reloaded, because the device URL is built once
        // in initViews.
        parseIntent();
    }

    @Override
    protected void onPause() {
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

    public void setShowSomething(ShowSomething showSomething) {
        // The listener is stored for loadDeviceUrl and not called here.
        this.showSomething = showSomething;
    }

    class IOTWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            currentUrl = url;
            // Image loading is enabled once each page finishes.
            WebDeviceListActivity.this.webView.getSettings().setLoadsImagesAutomatically(true);
            WebDeviceListActivity.this.webView.getSettings().setBlockNetworkImage(false);
            // The query carries the user token, so only the part before it is logged
            LogUtil.debug(url != null && url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')) : url);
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
            // Each page start replaces the old timer so only the latest load can time out; the
            // task cancels its own timer after one run, so it sends a single message 20 s after
            // the start.
            timeoutTimer = new Timer();
            final Timer ownTimer = timeoutTimer;
            timeoutTimer.schedule(new TimerTask() {
                public void run() {
                    Message message = Message.obtain();
                    message.what = 1;
                    timeoutHandler.sendMessage(message);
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
         * tel: opens the dialer and login.html opens the native login screen; other URLs load in
         * the activity's web view. Every branch returns true, so the web view itself never loads
         * the URL.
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
                LogUtil.debug("HttpUtil", "调试为什么会跳转到登录界面?");
                LoginActivity.start(WebDeviceListActivity.this);
            } else {
                webView.loadUrl(url);//加载新的页面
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
                // The page's finish script runs on every full load, even when the load failed.
                view.loadUrl("javascript:webViewDidFinishLoad()");
                if (!hasError) {
                    // Shown only when no error was recorded since the last page start.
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
            // The can't-open title switches the loading text to the network-error message;
            // otherwise the title goes to the top bar unless titleHidden is set or an error was
            // recorded.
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


        /**
         * Not an override: older platform web views look up these openFileChooser signatures to
         * handle file inputs; the single-URI callback is kept for onActivityResult.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            uploadCallback = uploadMsg;
            openImageChooser();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

            uploadCallback = uploadMsg;
            openImageChooser();
        }

        /**
         * Returning true tells the web view the app will answer filePathCallback, which
         * handleFileResult does after the picker returns.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams
                fileChooserParams) {
            uploadCallbacks = filePathCallback;
            openImageChooser();
            return true;
        }
    }

    /**
     * Receives the device page URL just before it is loaded.
     */
    public interface ShowSomething {
        void showUrl(String url);
    }
}
