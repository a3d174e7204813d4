/*
 * Shows the cloud recipe H5 page in a CustomWebView that it creates in code and adds to a layout
 * container. initViews sets up the top bar, attaches the view, applies settings and both clients,
 * builds the JavaScript interface object and only then loads the page URL, so the clients are in
 * place before the first load. The URL carries the topic and, for a logged-in user, the token. The
 * view is hidden on load errors, shown again on progress, titled from the page, and destroyed in
 * onDestroy.
 */
package com.calretec.action.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.Constant;
import com.calretec.action.common.CustomWebView;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.ui.base.BackHandlerHelper;
import com.calretec.action.ui.base.BaseFragment;
import com.calretec.action.ui.listener.FoodFragmentJavaScriptInter;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.WebViewSetUtil;

//  云食谱
public class CloudMenuFragment extends BaseFragment {

    private CustomWebView customWebView;
    private LinearLayout webViewContainer;
    private TopBar topBar;
//    JavaScript 接口对象
    private FoodFragmentJavaScriptInter jsInterface;
    
    //  创建 JavaScript 接口
    private void initJsInterface(final TopBar topBar) {
        // Needs customWebView to exist already, which initViews ensures by creating it first.
        jsInterface = new FoodFragmentJavaScriptInter(getActivity(), topBar, customWebView);
    }

    //  获取去HTML的路径
    private void loadRecipeUrl() {
        String url;
//        判断有没有登陆
        if (App.Intent_data.userData == null || TextUtils.isEmpty(App.Intent_data.userData.toString())) {
//            未登录状态加载
            url = Constant.Url.H5_HOST + "/plug/IOTRecipe/html/IOTRecipe.html?topic=" + App.Intent_data.topic+ "&token=";
            // A user counts as logged out when userData is null or its toString is empty; the
            // token is then left blank, e.g. topic t1 gives …/IOTRecipe.html?topic=t1&token=.
            customWebView.loadUrl(url);
        } else {
//            登陆后状态加载
            url = Constant.Url.H5_HOST + "/plug/IOTRecipe/html/IOTRecipe.html?token=" + App.Intent_data.token + "&topic=" + App.Intent_data.topic;
            // Logged in, the token comes first, e.g. token abc and topic t1 give
            // …/IOTRecipe.html?token=abc&topic=t1.
            customWebView.loadUrl(url);
        }
        LogUtil.debug("HTTP_TAG", "云食谱的链接：\n" + url);
    }

    //  初始化WebView
    private void initWebView() {
        //  初始化js webView
        WebViewSetUtil.applyWebViewSettings(getActivity(), customWebView);
        //设置Web视图
        customWebView.setWebChromeClient(new IOTWebChromeClient());
        customWebView.setWebViewClient(new IOTWebViewClient());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

//      释放destroy WebView
        if (customWebView != null) {
            // Destroying and nulling the view makes a later onBackPressed skip the WebView and
            // fall through to BackHandlerHelper.
            customWebView.destroy();
            customWebView = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cloud_menu;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
//       标题栏控制
        topBar = (TopBar) ViewUtil.findView(rootView, R.id.topBar);
        topBar.setTitle("云食谱");
        topBar.showTopBar();
        topBar.setTopBarLeftGone();
//      搜索和消息栏
        topBar.setTopBarRightIcon(R.mipmap.iconfont_search);
        //  初始化WebView
        customWebView = new CustomWebView(rootView.getContext());
//      包裹WebView的控件
        webViewContainer = (LinearLayout) ViewUtil.findView(rootView,R.id.layout_web_view);
        customWebView.setFitsSystemWindows(true);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        customWebView.setLayoutParams(layoutParams);
//       添加WebView
        webViewContainer.addView(customWebView);
        //  初始化WebView
        initWebView();
//        管理 JavaScript接口类
        initJsInterface(topBar);
//        获取去HTML的路径
        loadRecipeUrl();
    }

    @Override
    public boolean onBackPressed() {
        // Local copy so the null check and the later calls use the same reference.
        CustomWebView webView = customWebView;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return BackHandlerHelper.handleBackForFragment(this);
        }
    }


    /**
     * 自定义WebViewClient类
     */
    class IOTWebViewClient extends WebViewClient {

        /**在页面加载开始时调用。**/
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**在页面加载结束时调用**/
        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
            // Turns image loading on once the page has finished, whatever the settings applied at
            // start.
            customWebView.getSettings().setLoadsImagesAutomatically(true);
            customWebView.getSettings().setBlockNetworkImage(false);
        }

        /**拦截电话和登录链接，其余链接在当前的webView里加载*/
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Always true: every URL is handled here and never left to the default loader.
            boolean handled = true;
            if (url.startsWith("tel:")) {
                // tel: links open the dialer with the number filled in rather than placing the
                // call.
                startActivity(new Intent("android.intent.action.DIAL", Uri.parse(url)));
            } else if (url.contains("login.html")) {
                // Any URL containing login.html anywhere opens the native login screen instead,
                // and the page is not loaded.
                openActivity(LoginActivity.class);
            } else {
                view.loadUrl(url);
            }
            return handled;
        }

        /**当页面加载错误时调用。**/
        @Override
        public void onReceivedError(WebView webView, int i, String s, String s2) {
            // Hides the view on an error; the next progress update in IOTWebChromeClient makes it
            // visible again.
            customWebView.setVisibility(View.INVISIBLE);
            super.onReceivedError(webView, i, s, s2);
        }
    }

    /**
     * 自定义WebViewChrome类
     */
    class IOTWebChromeClient extends WebChromeClient {

        public IOTWebChromeClient() {}

        /**当网页加载进度发生改变时调用**/
        @Override
        public void onProgressChanged(WebView webView, int i) {
            super.onProgressChanged(webView, i);
            // Runs on every progress change, so the view reappears as soon as any new load makes
            // progress.
            customWebView.setVisibility(View.VISIBLE);
        }

        /**当网页加载结束时调用。获取网页title**/
        @Override
        public void onReceivedTitle(WebView webView, String s) {
            super.onReceivedTitle(webView, s);
            // Replaces the initial 云食谱 title with each loaded page's own title.
            topBar.setTitle(s);
        }
    }

}
