/*
 * Connects the device-list web page to the native screen by turning page calls and top-bar taps
 * into native navigation. Each page callback runs on the WebView bridge thread and posts its
 * top-bar changes to the UI thread, where it also records a `currentAction` mode string. The
 * activity can set the same string through `showSomething` when a URL is shown. The left,
 * right-one and right-two tap handlers then branch on that string. The URL, share text and detail
 * path that the page hands over are kept in fields until a later tap uses them.
 */
package com.calretec.action.web.webControler;

import com.calretec.action.common.Switcher;
import android.content.Intent;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.ui.activity.MessageActivity;
import com.calretec.action.ui.activity.QRCodeScannerActivity;
import com.calretec.action.activity.SearchActivity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import com.calretec.action.R;
import com.calretec.action.activity.AddDevicePwdActivity;
import com.calretec.action.activity.WebDeviceDetailActivity;
import com.calretec.action.activity.WebDeviceListActivity;
import com.calretec.action.activity.WebDeviceSettingActivity;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.LoginResult;
import com.calretec.action.util.PopWindowUtil;
import com.calretec.action.util.ShareUtil;
import com.calretec.action.widget.TopBarWeb;

public class WebDeviceListJavaScriptInterface {
    /**
     * Static, so every instance shares it; the right-two tap opens device settings only when this
     * is non-empty and the mode is "device_detail".
     */
    public static String deviceUuid = "";
    private WebDeviceListActivity activity = null;
    private WebView webView = null;
    /**
     * Holds either a page URL (from `showSomething`) or one of the mode strings "device_detail",
     * "device_info", "device_info_detail" and "top_bar_click_search_more"; the right-button
     * handlers branch on it. It starts empty, so no right-one branch runs until it is set.
     */
    private String currentAction = "";
    /**
     * Path relative to the detail base URL, saved by `showDeviceInfo` and loaded when the
     * right-one button is tapped in "device_info_detail" mode.
     */
    public String detailPath = "";
    /**
     * Share text from `showShareButton`, passed to `ShareUtil` on a right-one tap in "device_info"
     * mode; it stays null until the page calls that method.
     */
    private String shareContent = null;
    private ShareUtil shareUtil = null;
    private PopWindowUtil popWindowUtil = null;
    private TopBarWeb topBar;

    public WebDeviceListJavaScriptInterface(WebDeviceListActivity activity, TopBarWeb topBarWeb, WebView webView) {
        this.activity = activity;
        // Registers the `showSomething` callback with the activity, so the activity can later set
        // `currentAction`; the field initializer has already run here, so the callback passed is
        // not null.
        this.activity.setShowSomething(showSomething);
        this.topBar = topBarWeb;
        this.webView = webView;
        this.shareUtil = new ShareUtil(this.activity);
        this.popWindowUtil = new PopWindowUtil();
        this.initTopBarListener();
    }

    /**
     * Installs a single click listener on the top bar, whose handlers read `currentAction` at tap
     * time rather than at install time.
     */
    private void initTopBarListener() {
        this.topBar.setTopBarClickListener(new TopBarWeb.TopBarClickListener() {

            @Override
            public void onLeftClicked() {
                // Back walks the WebView history first and closes the activity only when there is
                // no page left to return to.
                if (WebDeviceListJavaScriptInterface.this.webView.canGoBack()) {
                    WebDeviceListJavaScriptInterface.this.webView.goBack();
                } else {
                    WebDeviceListJavaScriptInterface.this.activity.finish();
                }
            }

            @Override
            public void onRightOneClicked() {
                // Every right-one action requires a login; a logged-out user is sent to the login
                // screen, whatever the mode is.
                if (LoginResult.getInstance(WebDeviceListJavaScriptInterface.this.activity).isLoggedIn()) {
                    String str = WebDeviceListJavaScriptInterface.this.currentAction;
                    // A current URL with the device-page prefix means the add-device flow is
                    // shown, opened with activity code 2.
                    if (str.startsWith("http://app.vendor.example/webapp/device.html?")) {
                        AddDevicePwdActivity.startWithActivityCode(WebDeviceListJavaScriptInterface.this.activity, 2);
                    } else if (str.equals("device_detail")) {// 设备详情
                        WebDeviceListJavaScriptInterface.this.activity.startActivity(new Intent(WebDeviceListJavaScriptInterface.this.activity, MessageActivity.class));// 消息页面
                    } else if (str.equals("device_info")) {
                        WebDeviceListJavaScriptInterface.this.shareUtil.share(WebDeviceListJavaScriptInterface.this.shareContent, "");
                    } else if (str.equals("device_info_detail")) {
                        if (!TextUtils.isEmpty(WebDeviceListJavaScriptInterface.this.detailPath)) {
                            // The base is passed through `Switcher.host` before `detailPath` is
                            // appended; an empty path skips the load, so nothing happens before
                            // `showDeviceInfo` has supplied one.
                            String detailUrl = Switcher.host("https://api.vendor.example/webapp/") + WebDeviceListJavaScriptInterface.this.detailPath;
                            WebDeviceListJavaScriptInterface.this.webView.loadUrl(detailUrl);
                        }
                    } else if (str.equals("top_bar_click_search_more")) {
                        SearchActivity.start(WebDeviceListJavaScriptInterface.this.activity);
                    }
                } else {
                    LoginActivity.start(WebDeviceListJavaScriptInterface.this.activity);// 未登录 去登录
                }
            }

            @Override
            public void onRightTwoClicked(View view) {
                //设备管理
                LogUtil.error("WebDeviceListJavaScriptInterface", "------->" + WebDeviceListJavaScriptInterface.deviceUuid);
                // Both checks run independently, but `currentAction` holds one value, so at most
                // one of them acts on a tap.
                if (WebDeviceListJavaScriptInterface.this.currentAction.equals("device_detail")) {
                    if (!TextUtils.isEmpty(WebDeviceListJavaScriptInterface.deviceUuid)) {
                        WebDeviceSettingActivity.start(WebDeviceListJavaScriptInterface.this.activity, WebDeviceListJavaScriptInterface.deviceUuid);
                    }
                }
                // The popup is anchored under the right-two icon view looked up from the top bar.
                if (WebDeviceListJavaScriptInterface.this.currentAction.equals("top_bar_click_search_more")) {
                    WebDeviceListJavaScriptInterface.this.popWindowUtil.showPopWindow(WebDeviceListJavaScriptInterface.this.topBar.findViewById(R.id.iv_top_bar_right_two), R.layout.popup_window_listview, WebDeviceListJavaScriptInterface.this.activity);
                }
            }

            @Override
            public void onRightClicked() {

            }
        });
    }

    /**
     * 二维码扫描
     */
    @JavascriptInterface
    public void nativeQRCoderScan() {
        // Opens the native QR scanner; no result is passed back to the page here.
        this.activity.startActivity(new Intent(this.activity, QRCodeScannerActivity.class));
    }


    /**
     * 跳转到设备详情VC
     *
     * @param deviceType 设备类型
     * @param uuid       设备uuid
     * @param urlStr     跳转链接
     */
    @JavascriptInterface
    public void pushToDeviceDetailVC(String deviceType, String uuid, String urlStr) {
        LogUtil.debug("deviceType:" + deviceType + ",uuid:" + uuid + ",urlStr:" + urlStr);
        // Appends the topic as one more query parameter, which assumes `urlStr` already has a "?"
        // query, e.g. "...?id=7" becomes "...?id=7&topic=<topic>"; `deviceType` and `uuid` are
        // only logged.
        urlStr = urlStr + "&topic=" + AppUtil.getOrCreateTopic();
        WebDeviceDetailActivity.start(this.activity, urlStr);
    }

    /**
     * 显示设备信息详情
     *
     * @param str 详情地址
     */
    @JavascriptInterface
    public void showDeviceInfo(String str) {
        // Saved on the bridge thread before posting, so a right-one tap made after this call sees
        // the new path.
        this.detailPath = str;
        LogUtil.error(this.detailPath);
        if (this.activity != null && !this.activity.isFinishing()) {
            // Bridge calls do not run on the UI thread, so all top-bar view changes are posted to
            // it, and nothing is posted once the activity is finishing.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Switches to the detail mode and restyles the bar: the right-two icon is
                    // hidden and the right-one icon is made 24 wide with a 16 right margin, on a
                    // white bar with black text.
                    WebDeviceListJavaScriptInterface.this.currentAction = "device_info_detail";
                    WebDeviceListJavaScriptInterface.this.topBar.resetColors();
                    WebDeviceListJavaScriptInterface.this.topBar.resetDefaults();
                    WebDeviceListJavaScriptInterface.this.topBar.setTopBarRightTwoIconMarginRight(0);
                    WebDeviceListJavaScriptInterface.this.topBar.setTopBarRightTwoGone();
                    WebDeviceListJavaScriptInterface.this.topBar.setTopBarRightOneWidth(24);
                    WebDeviceListJavaScriptInterface.this.topBar.setTopBarRightOneIconMarginRight(16);
                    WebDeviceListJavaScriptInterface.this.topBar.setTopBarRightOneIcon(R.mipmap.device_info_detail);
                    WebDeviceListJavaScriptInterface.this.topBar.setTopBarTextColor(Color.BLACK);
                    WebDeviceListJavaScriptInterface.this.topBar.setTopBarBackgroundColor(WebDeviceListJavaScriptInterface.this.activity.getResources().getColor(R.color.white));
                    WebDeviceListJavaScriptInterface.this.topBar.requestLayout();
                }
            });
        }
    }

    /**
     * 显示搜索和发现更多
     */
    @JavascriptInterface
    public void showSearchAndMore() {
        // Sets search mode, in which right-one opens search and right-two opens the popup list.
        if (this.activity != null && !this.activity.isFinishing()) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebDeviceListJavaScriptInterface.this.currentAction = "top_bar_click_search_more";
                    WebDeviceListJavaScriptInterface.this.topBar.resetColors();
                    WebDeviceListJavaScriptInterface.this.topBar.resetDefaults();
                    WebDeviceListJavaScriptInterface.this.topBar.setTopBarRightTextGone();
                    WebDeviceListJavaScriptInterface.this.topBar.setTopBarRightOneIcon(R.drawable.navi_search);
                    WebDeviceListJavaScriptInterface.this.topBar.setTopBarRightOneWidth(48);
                    WebDeviceListJavaScriptInterface.this.topBar.setTopBarRightOneScaleType(ImageView.ScaleType.CENTER);
                }
            });
        }
    }

    @JavascriptInterface
    public void showShareButton(String str) {
        LogUtil.error("WebDeviceListJavaScriptInterface", "ok------------------>");
        // Stored immediately, although the mode switch to "device_info" only happens when the
        // posted runnable runs.
        this.shareContent = str;
        if (this.activity != null && !this.activity.isFinishing()) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebDeviceListJavaScriptInterface.this.currentAction = "device_info";
                    WebDeviceListJavaScriptInterface.this.topBar.resetColors();
                    // Unlike the other two callbacks, this does not call `resetDefaults`, so any
                    // settings it does not override stay as they were.
                    WebDeviceListJavaScriptInterface.this.topBar.setTopBarRightTwoIconMarginRight(0);
                    WebDeviceListJavaScriptInterface.this.topBar.setTopBarRightTwoGone();
                    WebDeviceListJavaScriptInterface.this.topBar.setTopBarRightOneWidth(24);
                    WebDeviceListJavaScriptInterface.this.topBar.setTopBarRightOneIconMarginRight(16);
                    WebDeviceListJavaScriptInterface.this.topBar.setTopBarRightOneIcon(R.mipmap.share);
                    WebDeviceListJavaScriptInterface.this.topBar.requestLayout();
                }
            });
        }
    }

    /**
     * Handed to the activity in the constructor; it overwrites the mode with whatever string the
     * activity reports, such as the current URL.
     */
    public WebDeviceListActivity.ShowSomething showSomething = new WebDeviceListActivity.ShowSomething() {
        @Override
        public void showUrl(String str) {
            WebDeviceListJavaScriptInterface.this.currentAction = str;
        }
    };

}
