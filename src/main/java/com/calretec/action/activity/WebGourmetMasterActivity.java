/*
 * Hosts web pages in an activity, loading the URL extra with a device id appended and covering the
 * view with a loading or error layout. start tags the intent with a fixed action, and parseIntent
 * reads extras only from an intent carrying that action. A navigation JavaScript interface shares
 * the historyTitles list and the top bar, and the back key uses that list to restore the previous
 * title while the web view goes back. The loadFailed flag, set on error and cleared on each page
 * start, keeps a failed page hidden when progress reaches 100.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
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
import com.calretec.action.util.JListKit;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.web.webControler.IOTWebControler;
import com.calretec.action.web.webControler.WebGourmetMasterJavaScriptInter;
import com.calretec.action.util.WebViewSetUtil;
import com.calretec.action.widget.TopBarWeb;

import java.util.List;

public class WebGourmetMasterActivity extends BaseActivity {

    private WebView webView;

    TopBarWeb topBar;
    private LinearLayout loadingLayout;
    private ImageView loadingImage;
    private ImageView errorImage;
    private RelativeLayout headLayout;
    private TextView loadingText;
    private Animation loadAnimation;

    private IOTMessageManager messageManager;

    private String url;

    private String deviceId;

    private final IOTWebControler webControler = new IOTWebControler();

    /**
     * Set by onReceivedError or timeoutHandler and cleared in onPageStarted.
     */
    private boolean loadFailed = false;

    /**
     * Page titles in navigation order; onKeyDown treats the last entry as the current page's
     * title.
     */
    private List<String> historyTitles = JListKit.newList();

    private WebGourmetMasterJavaScriptInter jsInterface;

    /**
     * On a message while progress is under 100, stops the load, pauses WebView timers process-wide
     * and shows the error layout; the error image's click listener resumes them.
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
     * parseIntent checks this action string, so an intent without it leaves url and deviceId
     * unset.
     */
    public static void start(Activity context, String url, String deviceId) {
        Intent intent = new Intent(context, WebGourmetMasterActivity.class);
        intent.setAction("gourmet master activity");
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putString("deviceId", deviceId);
        intent.putExtras(b);
        context.startActivity(intent);
    }


    private void loadPage(String url,String deviceId) {
        // The device id follows a bare question mark: path "x.html" with device id "42" gives base
        // + "x.html?42".
        String fullURL = Switcher.host("https://api.service.example/webapp/") + url+"?"+deviceId;

        LogUtil.debug("HttpUtil",url);

        // Only this baking-world path hides the right side of the top bar.
        if (url.equals("plug/IOTBreadSecond/html/IOTBreadSecondBakingWorld.html")){
            topBar.setTopBarRightGone();
        }
        //加载页面
        webControler.webView = webView;
        webView.loadUrl(fullURL);

    }

    private void initWebView() {
        WebViewSetUtil.applyWebViewSettings(this,webView);
        webView.setWebChromeClient(new IOTWebChromeClient());
        webView.setWebViewClient(new IOTWebViewClient());
    }

    /**
     * The JS interface is built here, after initViews has found topBar, so that addJsInterfaces
     * can register it. It receives historyTitles, the same list that onKeyDown trims.
     */
    private void initMessageManager() {
        messageManager = new IOTMessageManager(webView);
        jsInterface = new WebGourmetMasterJavaScriptInter(this, topBar, webView, historyTitles);
    }

    private void addJsInterfaces() {
        webView.addJavascriptInterface(new IOTDebugLog(), "iotLog");
        webView.addJavascriptInterface(jsInterface, "IOTNavigationManager");
    }
    private void initEmpty(){

    }



    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_gourmet_master;
    }


    @Override
    protected void initViews() {
        parseIntent();
        // The web view is inflated from the layout, so onDestroy detaches it from that layout
        // parent before destroying it.
        webView = (WebView) ViewUtil.findView(this, R.id.baseWebview);
        headLayout = (RelativeLayout) ViewUtil.findView(this, R.id.head_layout);
        loadingLayout = (LinearLayout) ViewUtil.findView(this, R.id.loading_layout);
        loadingImage = (ImageView) ViewUtil.findView(this, R.id.loading_image);
        headLayout.setVisibility(View.VISIBLE);
        loadAnimation = AnimationUtils.loadAnimation(this, R.anim.load_animation);
        topBar = (TopBarWeb) ViewUtil.findView(this, R.id.top_bar);
        topBar.setTopBarTitle("");
        // Hides the right text and sets the right-one icon slot to width 48 with centred scaling,
        // then requests a new layout.
        topBar.setTopBarRightTextGone();
        topBar.setTopBarRightTextGone();
        topBar.setTopBarRightOneWidth(48);
        topBar.setTopBarRightOneScaleType(ImageView.ScaleType.CENTER);
        topBar.requestLayout();
        loadingText = (TextView) ViewUtil.findView(this, R.id.loading_text);
        errorImage = (ImageView) ViewUtil.findView(this, R.id.error_image);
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
        initEmpty();

    }

    @Override
    protected void onFirstResume() {
        // Loads with whatever parseIntent set; there is no emptiness check here.
        loadPage(url,deviceId);
    }
    public void parseIntent() {
        Intent intent = getIntent();
        try {
            // A null action makes equals throw; the catch prints the stack trace and leaves the
            // fields as they were.
            if (intent.getExtras() != null && intent.getAction().equals("gourmet master activity")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null){
                    url = bundle.getString("url");
                    deviceId = bundle.getString("deviceId");
                }
            }
        } catch (Exception e){
            e.printStackTrace();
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
    public void onDestroy() {
        // The animation and pending timeout messages are stopped before the web view is destroyed;
        // afterwards every cookie held by the app's CookieManager is removed.
        loadAnimation.cancel();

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
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        EJYApplication app = (EJYApplication) getApplication();
        app.activities.remove(this);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with history goes back, drops the last title and shows the new last one. For
        // example, titles [A, B, C] become [A, B] and B is shown. Without history, the key goes to
        // the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            historyTitles.remove(historyTitles.size() - 1);
            topBar.setTopBarTitle(historyTitles.get(historyTitles.size() - 1));

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        parseIntent();
    }
    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    class IOTWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Ignores partial progress and failed loads; a good load at 100% shows the page and
            // stops the spinner.
            if (newProgress < 100 || loadFailed) {
                return;
            }
            webView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            loadAnimation.cancel();
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Only the error title is handled here; page titles do not reach the top bar from this
            // callback.
            if (title.equals("网页无法打开")) {
                loadingText.setText("网络出错了");
            }
        }
    }

    class IOTWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Keeps the finished page's URL in the activity's url field.
            WebGourmetMasterActivity.this.url = url;
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setBlockNetworkImage(false);
            LogUtil.debug(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each page start clears loadFailed and shows the loading spinner; no timeout is armed
            // here.
            loadFailed = false;
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(loadAnimation);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every URL is handled here and true is returned. tel: opens the dialer, any URL
            // containing login.html opens LoginActivity, and all others load into this web view.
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
                LoginActivity.start(WebGourmetMasterActivity.this);
                return true;
            } else {
                webView.loadUrl(url);
                return true;
            }


        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Marks the load as failed, so onProgressChanged leaves the page hidden and the error
            // image, whose click reloads, stays visible.
            webView.setVisibility(View.INVISIBLE);
            headLayout.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            loadFailed = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
