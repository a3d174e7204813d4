/*
 * Shows a web page in a WebView, taking its address from the static
 * EJYApplication.Intent_data.deviceExtra field rather than from the Intent, so the caller must set
 * that field before starting the activity. initViews configures the WebView settings, starts
 * loading, then attaches two clients: the WebViewClient keeps link navigation inside the view and
 * hides the progress bar when a page finishes, while the WebChromeClient shows and advances the
 * bar during loading. The back key steps through the WebView history before the activity handles
 * it.
 */
package com.calretec.action.activity;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;

public class PlugDetailActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_plug_detail;
    }

    @Override
    protected void initViews() {
        progressBar = ViewUtil.findView(this, R.id.pbDetail);
        webView = ViewUtil.findView(this, R.id.webViewDetail);
        // Whatever value was last stored in this shared field is loaded, so a stale value from an
        // earlier caller is used if none is set.
        String index = EJYApplication.Intent_data.deviceExtra;
        WebSettings s = webView.getSettings();

        // 是否缩放
        s.setSupportZoom(false);
        // 是否应该支持使用其屏幕缩放控件和手势缩放
        s.setBuiltInZoomControls(false);
        // 支持 viewport 元标签,使用宽视口
        s.setUseWideViewPort(true);
        // 缩放至屏幕的大小
        s.setLoadWithOverviewMode(true);

        s.setAppCacheEnabled(true);
        s.setDomStorageEnabled(true);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // 开启javascript,网页语言
        s.setJavaScriptEnabled(true);

        // 开启window.open()
        s.setJavaScriptCanOpenWindowsAutomatically(true);

        /**
         * 使用缓存: 当加载的网页在缓存里的时候就直接加载本地缓存,当没有缓存的时候才去请求网络进行加载
         */
        s.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.loadUrl(index);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every page, including pages reached by links; onProgressChanged makes
                // the bar visible again for the next load.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    String url) {
                // Loading the url in this same view and returning true keeps navigation inside
                // this WebView instead of handing it to another app.
                view.loadUrl(url);
                LogUtil.debug("HttpUtil", "current url is " + url);
                return true;
            }

        });

        // 设置加载进度
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 nothing is done here, and hiding is left to onPageFinished; for example,
                // 40 sets the bar to 40 and shows it if it was hidden.
                if (newProgress != 100) {
                    // 网页加载中
                    progressBar.setProgress(newProgress);
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }

    @Override
    protected void onFirstResume() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue;

        // While history exists, back goes to the previous page; on the first page the key passes
        // to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            returnValue = true;
        } else {
            returnValue = super.onKeyDown(keyCode, event);
        }

        return returnValue;
    }

}
