/*
 * Hosts a web page in a WebView built in code and placed inside the fragment_food layout, with a
 * top bar, a loading overlay and an error image around it. initViews builds the views and then
 * runs initWebSettings, initMessageManager, addJsInterfaces and loadHomeUrl in that order. The
 * WebViewClient and WebChromeClient callbacks switch the overlay, error image and WebView
 * visibility as a page starts, makes progress, fails or reports its title. Link clicks are routed
 * to the dialer, the login screen, the WebView itself or other apps. WebView timers are paused and
 * resumed with the fragment lifecycle and with the user-visible hint.
 */
package com.calretec.action.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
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
import com.calretec.action.activity.SearchActivity;
import com.calretec.action.common.Switcher;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.iot.dom.IOTMessageManager;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.ui.base.BackHandlerHelper;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.LoginResult;
import com.calretec.action.util.ShareUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.web.webControler.FoodFragmentJavaScriptInter;
import com.calretec.action.web.webControler.IOTWebControler;
import com.calretec.action.widget.CustomWebView;
import com.calretec.action.widget.TopBarWeb;

public class FoodFragment extends StatedFragment implements BackHandlerHelper.FragmentBackHandler {
    /**
     * Serves as the base of the query string built in loadHomeUrl and as the scheme and host
     * reference in isHomeOrigin.
     */
    private static final String HOME_URL = Switcher.host("https://api.foodhub.example/webapp/plug/IOTRecipe/html/IOTRecipe.html");
    private LinearLayout webContainer;
    private CustomWebView webView;
    private RelativeLayout headLayout;
    private LinearLayout loadingLayout;
    private Animation loadAnimation;
    private ImageView loadingImage;
    private TextView loadingText;
    private ImageView errorImage;
    /**
     * Its webView field is only assigned at the end of loadHomeUrl, so it holds null until
     * initViews has run.
     */
    private final IOTWebControler webControler = new IOTWebControler();
    private IOTMessageManager messageManager;
    private ShareUtil shareUtil = null;
    TopBarWeb topBar;
    private FoodFragmentJavaScriptInter jsInterface;
    /**
     * Given to jsInterface in initMessageManager; share depends on shareUtil, which initViews
     * creates before that call.
     */
    public FoodFragmentJavaScriptInter.ShareMessage shareMessage = new FoodFragmentJavaScriptInter.ShareMessage() {
        @Override
        public void share(String param) {
            shareUtil.share(param, "");

        }
    };

    /**
     * 初始化view
     */
    private void initViews(View view) {

        // Built from the application context and given MATCH_PARENT params so it fills the
        // layout_web_view container it is added to.
        webView = new CustomWebView(getActivity().getApplicationContext());
        webView.setFitsSystemWindows(true);
        webContainer = ViewUtil.findView(view, R.id.layout_web_view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        webContainer.addView(webView);

        headLayout = ViewUtil.findView(view, R.id.head_layout);
        loadingLayout = ViewUtil.findView(view, R.id.loading_layout);
        loadingImage = ViewUtil.findView(view, R.id.loading_image);

        headLayout.setVisibility(View.VISIBLE);
        loadAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.load_animation);

        topBar = ViewUtil.findView(view, R.id.top_bar);
        topBar.setTopBarTitle("");
        topBar.setTopBarLeftGone();
        topBar.setTopBarRightTextGone();
        topBar.setTopBarRightOneIcon(R.drawable.navi_search);
        // The only visible action on the top bar: the left side, right text and right-two icon are
        // hidden below, leaving the search icon.
        topBar.setTopBarRightOneClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity.start(getContext());
            }
        });
        topBar.setTopBarRightOneWidth(48);
        topBar.setTopBarRightOneScaleType(ImageView.ScaleType.CENTER);
        topBar.rightTwoIcon.setVisibility(View.GONE);
        topBar.rightText.setVisibility(View.GONE);
        topBar.setTopBarLeftTwoGone();

        loadingText = ViewUtil.findView(view, R.id.loading_text);
        errorImage = ViewUtil.findView(view, R.id.error_image);


        //点击图片，重新加载网页
        errorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.resumeTimers();
                webView.reload();
                loadingLayout.setVisibility(View.VISIBLE);
                loadingText.setText("玩命加载中...");
                errorImage.setVisibility(View.INVISIBLE);
                loadingImage.startAnimation(loadAnimation);
            }
        });




        shareUtil = new ShareUtil(getActivity());
        // On API 19 and above images load automatically; on 11 to 18 the view falls back to a
        // software layer; below that, automatic image loading stays off until onPageFinished turns
        // it on.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.getSettings().setLoadsImagesAutomatically(true);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            webView.getSettings().setLoadsImagesAutomatically(false);
        }

        // Order matters: the clients must be set before loading, jsInterface must exist before
        // addJsInterfaces registers it, and loadHomeUrl runs last.
        initWebSettings();
        initMessageManager();
        addJsInterfaces();
        loadHomeUrl();

    }

    /**
     * 初始化WebViewh和其内部设置
     */
    private void initWebSettings() {
        //隐藏webview 等页面开始加载时显示
        webView.setVisibility(View.INVISIBLE);
        //防止乱码
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        // LOAD_NO_CACHE makes every load go to the network rather than the HTTP cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Network images stay blocked until onPageFinished or onReceivedTitle unblocks them, so
        // the page text appears first.
        webView.getSettings().setBlockNetworkImage(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The same directory under the app's files folder is used as both the database path and
        // the app cache path.
        String dir = getActivity().getFilesDir().getAbsolutePath() + "/webcache";
        //开启dom缓存
        webView.getSettings().setDomStorageEnabled(true);
        //开启Application Cache功能
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabasePath(dir);
        //设置Application Caches 缓存目录
        webView.getSettings().setAppCachePath(dir);
        webView.getSettings().setUseWideViewPort(true);
        //设置可以访问文件
        webView.getSettings().setAllowFileAccess(true);
        //是否可以缩放
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // These clients drive the loading overlay and the error image, and they decide how each
        // clicked URL is handled.
        webView.setWebChromeClient(new IOTWebChromeClient());
        webView.setWebViewClient(new IOTWebViewClient());

        //支持js功能
        webView.getSettings().setJavaScriptEnabled(true);
        // The prefix is joined to the default agent with no separator, so a default of
        // "Mozilla/5.0 ..." becomes "EJCLOUDMozilla/5.0 ...".
        webView.getSettings().setUserAgentString("EJCLOUD" + webView.getSettings().getUserAgentString());
        //设置渲染优先级
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        //自适应网页显示比例
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Mixed-content mode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    /**
     * 初始化消息管理类
     */
    private void initMessageManager() {
        // onDestroyView calls removeWebViewMessageListen on this manager.
        messageManager = new IOTMessageManager(webView);

        // Needs topBar and webView, so it must be created after initViews has assigned both.
        jsInterface = new FoodFragmentJavaScriptInter(getActivity(), topBar, webView);
        jsInterface.setShareMessage(shareMessage);
    }

    /**
     * 添加webView支持的js接口
     */
    private void addJsInterfaces() {
        // The same object is registered under four names, so page scripts that use any of these
        // names reach the same Java methods.
        webView.addJavascriptInterface(jsInterface, "IOTNativeApp");
        webView.addJavascriptInterface(jsInterface, "IOTNavigationManager");
        webView.addJavascriptInterface(jsInterface, "EJNavigationManager");
        webView.addJavascriptInterface(jsInterface, "EJNativeApp");
    }

    /**
     * 加载首页html
     */
    private void loadHomeUrl() {
        String homeUrl;
        // When logged in, token carries the login user id followed by topic; otherwise topic comes
        // first with an empty token, as in HOME_URL?topic=T&token=.
        if (LoginResult.getInstance(getActivity()).isLoggedIn()) {
            homeUrl = HOME_URL + "?token=" + EJYApplication.getInstance().getLoginUserId()
                    + "&topic=" + AppUtil.getOrCreateTopic();
        } else {
            homeUrl = HOME_URL + "?topic=" + AppUtil.getOrCreateTopic() + "&token=";
        }
        // Both branches append a '?', so the indexOf in the log call always finds it, and only the
        // part before the query is logged.
        webView.loadUrl(homeUrl);
        //只记录地址，不记录带token的参数
        LogUtil.debug("HttpUtil", homeUrl.substring(0, homeUrl.indexOf('?')));

        webControler.webView = webView;
    }

    /**
     * Compares only scheme and host, ignoring case, port and path. A URL with no scheme yields a
     * null scheme, for which equalsIgnoreCase returns false.
     */
    private static boolean isHomeOrigin(String url) {
        Uri uri = Uri.parse(url);
        Uri home = Uri.parse(HOME_URL);
        return home.getScheme().equalsIgnoreCase(uri.getScheme())
                && home.getHost().equalsIgnoreCase(uri.getHost());
    }

    @Override
    protected void onRestoreViewState(Bundle savedInstanceState) {
        super.onRestoreViewState(savedInstanceState);
    }

    @Override
    public boolean onBackPressed() {
        // WebView history is used first; only when there is nothing to go back to is the press
        // passed to BackHandlerHelper.
        if (null != this.webView && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return BackHandlerHelper.handleBackForFragment(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if (null == view) {
            // Inflated with no parent root, and initViews then builds a new WebView and starts
            // loading on every onCreateView.
            view = inflater.inflate(R.layout.fragment_food, null);
        }

        initViews(view);
        return view;

    }

    @Override
    public void onDestroyView() {
        // Pending handler messages and the message listener are removed before destroy, so neither
        // one touches the WebView after it has been torn down.
        handler.removeCallbacksAndMessages(null);
        messageManager.removeWebViewMessageListen();

        if (null != webView) {
            webView.destroy();
        }
        super.onDestroyView();


    }

    /**
     * Handles page start, finish and error, and routes each clicked URL.
     */
    class IOTWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Lifts the image block set in initWebSettings once the page has finished loading.
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setBlockNetworkImage(false);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The overlay shown here stays up until the first onProgressChanged hides it.
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(loadAnimation);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Hides the page and shows the error image, whose click handler reloads the page.
            webView.setVisibility(View.INVISIBLE);
            headLayout.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Every branch returns true, so the WebView never follows a link on its own;
            // home-origin URLs are loaded with an explicit loadUrl, and missing handlers for dial
            // or view intents are only logged.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtil.debug("HttpUtil", "no activity for dial");
                }
            } else if (url.contains("login.html")) {
                LoginActivity.start(getActivity());
            } else if (isHomeOrigin(url)) {
                view.loadUrl(url);
                return true;
            } else {
                try {
                    // Any other scheme or host, such as a page on a different site, is handed to
                    // whichever app handles ACTION_VIEW.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    LogUtil.debug("HttpUtil", "no activity for url");
                }
            }
            return true;

        }
    }

    /**
     * Reveals the page on progress and updates the top bar from the page title.
     */
    class IOTWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            //有加载进度时显示webview，隐藏加载动画
            webView.setVisibility(View.VISIBLE);
            // Runs on any progress value, including the first one, so the overlay shown in
            // onPageStarted is hidden as soon as loading begins to report progress.
            loadingLayout.setVisibility(View.GONE);
            loadAnimation.cancel();
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // For this one title, only the loading text changes; the top bar title and the image
            // settings are left as they are.
            if (title.equals("网页无法打开")) {
                loadingText.setText("网络出错了");
            } else {

                topBar.setTopBarTitle("");
                topBar.setTopBarTitle(title);


                //主动加载图片，上面屏蔽了网络图片加载
                webView.getSettings().setLoadsImagesAutomatically(true);
                // Unblocks images again here, as onPageFinished also does.
                webView.getSettings().setBlockNetworkImage(false);

                // Hidden again after each title so that only the search icon remains on the right.
                topBar.setTopBarRightTwoGone();
                topBar.rightTwoIcon.setVisibility(View.GONE);
                topBar.rightText.setVisibility(View.GONE);

            }
        }


    }

    /**
     * The contents of msg are ignored. If the page is below 100% progress, loading is stopped,
     * timers are paused and the error UI is shown; a tap on errorImage undoes this.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (webView.getProgress() < 100) {
                //未加载完成时停止加载，显示错误页
                webView.stopLoading();
                webView.pauseTimers();
                webView.setVisibility(View.INVISIBLE);
                loadingLayout.setVisibility(View.INVISIBLE);
                headLayout.setVisibility(View.VISIBLE);
                errorImage.setVisibility(View.VISIBLE);
                loadingText.setText("网络出错了");
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {

        super.onStart();
    }


    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onPause() {
        // onResume reverses both of these calls.
        webView.onPause();
        webView.pauseTimers();// 小心这个！！！暂停整个 WebView 所有布局、解析、JS。
        super.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
        webView.resumeTimers();// 小心这个！！！恢复所有 WebView 的布局、解析、JS。
        super.onResume();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The null check covers calls made before onCreateView has created the WebView. Visible
        // resumes timers; hidden or not yet visible pauses them.
        if (webView != null && isVisibleToUser) {
            webView.resumeTimers();
            LogUtil.debug("HttpUtil", "resumeTimers()");
        } else if (webView != null) {
            LogUtil.debug("HttpUtil", "pauseTimers()");
            webView.pauseTimers();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }


}
