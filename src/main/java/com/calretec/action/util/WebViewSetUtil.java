/*
 * Prepares a WebView for the app's pages and clears the storage directory it uses.
 * applyWebViewSettings hides the view, turns on JavaScript, DOM storage and app cache under
 * files/webcache, and bypasses the HTTP cache. It also sets a fixed user agent and picks image and
 * layer handling by Android version. clearWebViewCache empties that same directory, so both
 * methods must keep the same path.
 */
package com.calretec.action.util;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewSetUtil {
    public static void applyWebViewSettings(Context context, WebView webView) {
        // The view stays invisible after this call, so the caller must make it visible again.
        webView.setVisibility(View.INVISIBLE);

        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        // Network images, blocked just below, stay blocked when this method returns, until a
        // caller calls setBlockNetworkImage(false).
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // 先阻止加载网络图片
        webView.getSettings().setBlockNetworkImage(true);

        /*
         * 当js 使用window.open打开新窗口时，是否允许新窗口自动打开
         */
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);


        // WebView 缓存路径
        final String cacheDirPath = context.getFilesDir().getAbsolutePath() + "/webcache";

        // 开启DOM storage API 功能
        webView.getSettings().setDomStorageEnabled(true);
        // 开启Application Cache功能
        webView.getSettings().setAppCacheEnabled(true);
        // 设置数据库路径
        webView.getSettings().setDatabasePath(cacheDirPath);
        // 设置 Application Caches 缓存目录
        webView.getSettings().setAppCachePath(cacheDirPath);
        // 使用宽视口
        webView.getSettings().setUseWideViewPort(true);
        // 网页允许 访问文件
        webView.getSettings().setAllowFileAccess(true);
        // 网页 支持缩放
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // 设置 支持javaScript
        webView.getSettings().setJavaScriptEnabled(true);

        // 设置 User Agent
        webView.getSettings().setUserAgentString("EJCLOUD");
        // 提升渲染的优先级,(e.g LOW/NORMAL/HIGH)
        webView.getSettings().setRenderPriority(android.webkit.WebSettings.RenderPriority.HIGH);


        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setLoadWithOverviewMode(true);
        // 5.0 及以上以兼容模式加载混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        //  19 及以上 自动加载图片
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // API 19 and later load images automatically. From 11 to 18 only the layer type
            // changes and the image setting is left as it was.
            webView.getSettings().setLoadsImagesAutomatically(true);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // 使用软件渲染层
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            // 不自动加载图片
            webView.getSettings().setLoadsImagesAutomatically(false);
        }
    }

    /** Empties the cache directory applyWebViewSettings gives web views (files/webcache): databases and the app cache. */
    public static void clearWebViewCache(Context context) {
        // A missing directory makes listFiles return null, which ends the loop at once. Only the
        // entries are deleted; the directory itself stays.
        java.io.File dir = new java.io.File(context.getFilesDir().getAbsolutePath() + "/webcache");
        java.io.File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            FileUtils.deleteFile(files[i].getAbsolutePath());
        }
    }
}
