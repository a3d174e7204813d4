/*
 * A WebView that configures itself at construction and shows a loading dialog while pages load.
 * Each constructor runs initWebView, which creates the per-view ProgressDialog, applies the
 * settings and installs CustomWebViewClient. The client shows the dialog in onPageStarted and
 * dismisses it in onPageFinished. On a load error it hides the view and loads the bundled
 * noService page, which makes the view visible again once it finishes and never touches the
 * dialog.
 */
package com.quavador.dca.web;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("SetJavaScriptEnabled")
public class CustomWebview extends WebView {

    /**
     * One per instance. Callbacks act on the dialog of the view that raised them, which holds
     * that view's Context.
     */
    private ProgressDialog loadingDialog;

    public CustomWebview(Context context) {
        super(context);
        // 配置WebView
        initWebView(context);
    }

    /**
     * Used for XML inflation; like the other constructors it calls initWebView, so loadingDialog
     * is set after any construction path.
     */
    public CustomWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView(context);
    }

    public CustomWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebView(context);
    }


    @SuppressLint("NewApi")
    private void initWebView(Context context) {
        // context should be an Activity, since showing a dialog from an application Context fails.
        loadingDialog = new ProgressDialog(context, 2);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setMessage("页面加载中...");

        setVerticalScrollBarEnabled(false);// 不显示横向和纵向的滚动轴
        setHorizontalScrollBarEnabled(false);
        // 删除系统接口
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Removal happens only below API 19 (KitKat).
            this.removeJavascriptInterface("searchBoxJavaBridge_");
        }

        // 获取WebView的属性设置
        WebSettings settings = this.getSettings();// 得到WebSeting对象, 用于声明WebView的状态
        // Any exception stops the remaining settings, but setWebViewClient sits outside the try
        // and still runs.
        try {
            settings.setAllowFileAccess(false);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setUseWideViewPort(true); // 与setLoadWithOverviewMode(true)一起使用进行缩放
            settings.setDomStorageEnabled(true); // 使用DOM存储API
            settings.setLoadWithOverviewMode(true); // 与setUseWideViewPort(true)一起使用进行缩放

            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);  // 不使用缓存,
            settings.setPluginState(WebSettings.PluginState.ON);
            settings.setDatabaseEnabled(true);
            // getDir creates the private directory if it is absent; using the application Context
            // ties the path to the app rather than the Activity.
            settings.setGeolocationDatabasePath(context.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());// 设置定位的数据库路径
            settings.setGeolocationEnabled(true); // 启用定位
            settings.setJavaScriptEnabled(true);
            settings.setSavePassword(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

            settings.setJavaScriptEnabled(true);
            settings.setSavePassword(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setAllowFileAccess(false);
            this.setVerticalScrollbarOverlay(true);
            settings.setUserAgentString(settings.getUserAgentString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 设置WebViewClient对象
        setWebViewClient(new CustomWebViewClient());
    }

    public static class CustomWebViewClient extends WebViewClient {

        /**
         * Returns null for a plain WebView, so the client can serve any WebView and simply skips
         * the dialog steps.
         */
        private static ProgressDialog dialogOf(WebView view) {
            return view instanceof CustomWebview ? ((CustomWebview) view).loadingDialog : null;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("CustomWebview", "onPageFinished : " + url);
            super.onPageFinished(view, url);
            // The error page is excluded so its load leaves the dialog alone.
            if (!url.equals("file:///android_asset/dca/noService.html")) {
                ProgressDialog loadingDialog = dialogOf(view);
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
            // onReceivedError hid the view; it becomes visible only after the error page has
            // finished loading, so the failed content never appears.
            if (url.equals("file:///android_asset/dca/noService.html")) {
                view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("CustomWebview", "onPageStarted : " + url);
            super.onPageStarted(view, url, favicon);
            if (!url.equals("file:///android_asset/dca/noService.html")) {
                ProgressDialog loadingDialog = dialogOf(view);
                // The isShowing check keeps repeated onPageStarted calls from showing the dialog
                // twice.
                if (loadingDialog != null && !loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d("CustomWebview", "onReceivedError : " + errorCode + " " + description);
            // Hiding before loading the error page keeps the failed page out of sight until the
            // replacement finishes.
            view.setVisibility(View.GONE);
            super.onReceivedError(view, errorCode, description, failingUrl);
            view.loadUrl("file:///android_asset/dca/noService.html");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Defers to the default, which returns false and lets the WebView load the URL itself.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
