/*
 * Hosts a WebView for choosing a device type and carries the device details received as intent
 * extras ("MAC", "image", "IP", "brand", "type") on to AddDevicedingActivity. initViews reads
 * those extras and turns on JavaScript, DOM storage and database storage, with GBK as the default
 * text encoding. onFirstResume installs the JavaScript interface and the clients, so links are
 * only intercepted after the first resume. Each navigation is loaded inside this WebView. A URL
 * containing a fixed host and "uuid" also starts AddDevicedingActivity with six characters taken
 * from its end. All WebView cookies are removed in onDestroy.
 */
package com.calretec.action.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.util.LogUtil;

public class SelectDeviceTypeActivity extends BaseActivity {
    WebView webView;
    String deviceMac;
    String deviceIp;
    String deviceImage;
    String deviceBrand;
    String deviceType;
    /**
     * Holds the tail of the last intercepted URL, and it is overwritten on every navigation.
     */
    String uuid = null;

    @Override
    protected int getLayoutId(){
        return R.layout.activity_seletor_device_type;
    }
    @Override
    protected void initViews(){
        Intent in = getIntent();
        deviceMac = in.getStringExtra("MAC");
        deviceImage = in.getStringExtra("image");
        deviceIp = in.getStringExtra("IP");
        deviceBrand = in.getStringExtra("brand");
        deviceType = in.getStringExtra("type");
        webView = (WebView) findViewById(R.id.wv_sel_dev_type);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDefaultTextEncodingName("GBK");
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

    }
    /**
     * Creates the CookieSyncManager instance before using CookieManager. removeAllCookie clears
     * the app-wide WebView cookie store, not only this page's cookies.
     */
    public void clearCookies(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    @SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
    @Override
    protected void onFirstResume(){
        // The object registered under the name "demo" declares no methods of its own.
        webView.addJavascriptInterface(new Object() {
        }, "demo");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each URL is loaded in this WebView and the method returns true, so no external
                // browser is asked to handle the link.
                view.loadUrl(url);
                LogUtil.debug("HttpUtil","url:"+url);
                try {
                    // For a URL ending "?uuid=ABCDEFGH12", indexOf points at the "u" of "uuid=",
                    // and +1 yields "uid=ABCDEFGH12". If "uuid=" is absent, indexOf returns -1 and
                    // the whole URL is kept.
                    uuid = url.substring(url.indexOf("uuid=") + 1);
                    LogUtil.debug("HttpUtil","uuid_js（1）:"+uuid);
                    // 跳转地址带有uuid时，取其末6位进入添加设备界面
                    if (url.indexOf("www.baidu.com")>=0 && url.indexOf("uuid") >=0){
                        Intent in = new Intent(SelectDeviceTypeActivity.this,AddDevicedingActivity.class);
                        in.putExtra("MAC",deviceMac);
                        in.putExtra("IP",deviceIp);
                        in.putExtra("image",deviceImage);
                        in.putExtra("brand",deviceBrand);
                        in.putExtra("type",deviceType);
                        LogUtil.debug("HttpUtil","uuid_js2:"+uuid);
                        // Continuing the example, substring(1) gives "id=ABCDEFGH12", and its last
                        // six characters "EFGH12" become the "UUID" extra.
                        uuid = uuid.substring(1);
                        LogUtil.debug("HttpUtil","uuid_js3:"+uuid.substring(uuid.length()-6));
                        in.putExtra("UUID",uuid.substring(uuid.length()-6));
                        startActivity(in);
                    }
                } catch (Exception ex) {
                    LogUtil.error("HttpUtil",ex.getMessage());
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                super.onProgressChanged(view, newProgress);

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, so cookies are cleared once the activity's teardown has
        // finished.
        clearCookies(this);
        ((EJYApplication) getApplication()).activities.remove(this);
    }


}
