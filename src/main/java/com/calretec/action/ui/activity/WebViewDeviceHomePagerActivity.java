/*
 * Hosts a device's H5 page in a WebView, gives the page a set of native calls, and mirrors its
 * state in the top bar and status bar. initContent reads the start URL and device identifiers from
 * the launching intent, wires the web clients and the JavaScript bridge, and then loads the page.
 * For the "DeviceH5" type it also fetches a plugin URL by uuid and loads that once the request
 * succeeds. Each finished page gets a page-type call, offline handling and top-bar adjustments.
 * Back navigation stays inside the WebView only while the previous history entry still begins with
 * the start URL. While the activity is in the foreground, a broadcast receiver reads the latest
 * MQTT message from the shared client.
 */
package com.calretec.action.ui.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorEvent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quavador.dca.DcaListener;
import com.quavador.dca.DcaSdk;
import com.quavador.dca.resource.bean.comm.Album;
import com.quavador.dca.resource.bean.comm.ResCommType;
import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.CommonAdapter;
import com.calretec.action.common.CommonViewHolder;
import com.calretec.action.common.Constant;
import com.calretec.action.common.Switcher;
import com.calretec.action.common.device.DeviceUtil;
import com.calretec.action.common.device.MqttClientHelper;
import com.calretec.action.entity.DevicePlugManageEntity;
import com.calretec.action.entity.MqttResponseEntity;
import com.calretec.action.entity.TaiDengTopBarRightMenuEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.BroadcastUtil;
import com.calretec.action.util.CollectionUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.DimenUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.NetUtil;
import com.calretec.action.util.PermissionUtil;
import com.calretec.action.util.SensorUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ValueUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.WebViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.io.IOException;
import java.util.List;

/**
 * 设备H5插件页面：根据 uuid 获取插件页面地址并加载，同时为 H5 提供原生接口
 */
public class WebViewDeviceHomePagerActivity extends BaseActivity {

    private WebView webView;
    private TopBar topBar;
    private int savedStatusBarColor;//系统状态栏颜色
    /**
     * Light-sensor listener shared by getBrightness, stopCaptureBrightness and onDestroy; each
     * getBrightness call unregisters the old one before it replaces it.
     */
    private SensorUtil.TYPE_LIGHT.Null lightListener;
    private LinearLayout noNetworkLayout;

    /**
     * URL the activity first loads; title and top-bar choices compare against it, and it is not
     * updated as the page navigates.
     */
    private String currentUrl = "";
    /**
     * Fixed start URL used as a prefix: canGoBackInApp and the close-button rule in onPageFinished
     * treat any URL that begins with it as part of this device page.
     */
    private String deviceUrl;
    private String deviceType;
    private String deviceUuid;
    private String deviceDid;
    private String skillKey;//只针对 技能列表用

    private final String logTag = "HTTP_TAG";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_view_device_home_pager;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void initContent(Bundle savedInstanceState) {
        savedStatusBarColor = ValueUtil.getStatusBarColor(currentActivity);//保存最初的状态栏颜色，在退出页面以后恢复成默认颜色
        noNetworkLayout = ViewUtil.findView(currentActivity, R.id.NoNetWork_Layout);

        // Without extras the string fields keep their defaults, and deviceType stays null even
        // though later code calls isEmpty on it.
        if (getIntent() != null && getIntent().getExtras() != null) {
            currentUrl = getIntent().getExtras().getString("DEVICE_URL", "");
            deviceUrl = currentUrl;
            deviceType = getIntent().getExtras().getString("DEVICE_TYPE", "");
            deviceUuid = getIntent().getExtras().getString("DEVICE_UUID", "");
            deviceDid = getIntent().getExtras().getString("DEVICE_DID", "");
            LogUtil.debug(logTag, "------ 新打开的外部activity的webview连接====" + deviceUrl);
            LogUtil.debug(logTag, "------ 新打开的外部activity传递过来的deviceType====" + deviceType);
        }

        topBar = ViewUtil.findView(currentActivity, R.id.topBar);
        webView = ViewUtil.findView(currentActivity, R.id.webView);
        // Binding the top bar before the clients lets WebViewUtil link bar actions to this
        // WebView.
        WebViewUtil.bindTopBar(currentActivity, topBar, webView);

        // Settings and clients are set before any loadUrl, so the first page already runs with
        // JavaScript settings, the overridden callbacks and the bridge.
        WebViewUtil.initWebSettings(webView);
        webView.setWebChromeClient(new WebChromeClient(currentActivity, webView, topBar));
        WebViewClient mWebViewClient = new WebViewClient(currentActivity, webView, topBar);
        webView.setWebViewClient(mWebViewClient);
        // 同一个接口对象以多个名称暴露给 H5
        JavaScriptInterface jsi = new JavaScriptInterface(currentActivity, webView);
        // Every @JavascriptInterface method of one bridge object can be called under each of these
        // global names, so a page can call either EG_IOT.getBrightness(...) or
        // IOTNativeApp.getBrightness(...) and reach the same instance and its fields.
        webView.addJavascriptInterface(jsi, "IOTNavigationManager");
        webView.addJavascriptInterface(jsi, "EJNavigationManager");
        webView.addJavascriptInterface(jsi, "IOTNativeApp");
        webView.addJavascriptInterface(jsi, "EG_IOT");
        webView.addJavascriptInterface(jsi, "EG_Recipes");
        webView.addJavascriptInterface(jsi, "EJNativeApp");
        webView.addJavascriptInterface(jsi, "EJNavigationManager");
        webView.addJavascriptInterface(jsi, "EG_Shop");

        //根据不同的页面类型显示不同的标题栏
        initTopBarByPageType();
        //根据不同的网页显示不同的标题栏
        hideTopBarForUrl(currentUrl);

        // For "DeviceH5" the plugin URL is loaded later from the HTTP callback in
        // loadDeviceH5Page; this call loads whatever URL came with the intent.
        webView.loadUrl(currentUrl);
    }

    /**
     * Removes every view from the window's decor before the normal finish, which takes the WebView
     * out of the view tree first.
     */
    @Override
    public void finish() {
        ((ViewGroup) getWindow().getDecorView()).removeAllViews();
        super.finish();
    }

    /** Whether url is a page of the app's own sites (the API, web, recipe and shop hosts). */
    private static boolean isOwnSite(String url) {
        // Only the host part is compared, case-insensitively. A null URL, or a URL with no host,
        // never matches, so userData sends nothing to such pages.
        String host = url == null ? null : Uri.parse(url).getHost();
        // Constant.Url.H5_HOST and the three Switcher URLs are parsed on each call, so changes to
        // the Switcher values take effect at once.
        for (String site : new String[]{Constant.Url.H5_HOST, Switcher.webUrl, Switcher.recipeUrl, Switcher.shopUrl}) {
            if (host != null && host.equalsIgnoreCase(Uri.parse(site).getHost())) {
                return true;
            }
        }
        return false;
    }

    /**
     * false adds FLAG_KEEP_SCREEN_ON and FLAG_DISMISS_KEYGUARD to the window, and true clears them
     * again; cookingState calls it with "0" mapped to false and "1" mapped to true.
     */
    private void setFullScreenMode(boolean isNormalMode) {
        if (!isNormalMode) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Sets up the top bar for the two special page types. "ElcInstruction" gets a fixed title when
     * no URL was given and a back button that finishes the activity. "DeviceH5" starts the plugin
     * lookup, or when offline only wires the retry and Wi-Fi settings buttons.
     */
    private void initTopBarByPageType() {
        if (!deviceType.isEmpty() && "ElcInstruction".equals(deviceType)) {
            if (StringUtil.isEmpty(currentUrl)) {
                topBar.setTitle("说明书");
            }
            topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
                @Override
                public void onLeftClick() {
                    LogUtil.debug(logTag, "---------------------------finish");
                    finish();
                }

                @Override
                public void onRightClick() {
                }
            });
        }

        //若有类型为 DeviceH5 ，则在每次进入时加载好网址
        if (!deviceType.isEmpty() && "DeviceH5".equals(deviceType)) {

            // When offline, the no-network layout is not made visible here; onPageFinished does
            // that after the first page load ends.
            if (NetUtil.isNetworkAvailable()) {
                loadDeviceH5Page(deviceUuid, deviceDid);
            } else {
                TextView btnRefresh = ViewUtil.findView(currentActivity, R.id.btn_refresh);
                TextView tvCheck_Network = ViewUtil.findView(currentActivity, R.id.tvCheck_Network);
                btnRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadDeviceH5Page(deviceUuid, deviceDid);
                    }
                });
                tvCheck_Network.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Asks the server for the device record by uuid. On success it builds the plugin URL and loads
     * it; a record that fails to parse, is not successful or has no data is sent to onFailure2,
     * which shows a "plugin does not exist" toast.
     */
    private void loadDeviceH5Page(final String deviceUuid, final String deviceDid) {
        HttpService.getDeviceInfoByUuid(deviceUuid, new HttpUtil.ResponseCallBack() {
            @Override
            public void onSuccess(String response) {
                hideLoading();

                DevicePlugManageEntity plugManageEntity = JsonUtil.fromJson(response, DevicePlugManageEntity.class);
                // The query string appends the session token, the MQTT topic, the uuid and the
                // did, joined in that order with no URL encoding, as
                // pluginUrl?token=T&topic=P&uuid=U&did=D.
                if (plugManageEntity != null && plugManageEntity.isSuccess() && plugManageEntity.data != null) {
                    //拼接页面地址
                    String plugInUrl = StringUtil.concat(plugManageEntity.data.pluginUrl, "?token=", App.Intent_data.token, "&topic=", App.Intent_data.topic, "&uuid=", deviceUuid, "&did=", deviceDid);
                    WebViewDeviceHomePagerActivity.this.webView.loadUrl(plugInUrl);
                    LogUtil.debug(logTag, "--------------device url \n" + plugManageEntity.data.pluginUrl);
                } else {
                    // Falls back to the failure path itself, so a bad body and a failed request
                    // end the same way.
                    onFailure2(response);
                }
            }

            @Override
            public void onFailure2(String response) {
                hideLoading();
                ToastUtil.showToast("插件不存在...");
            }
        });
    }

    //根据不同的网页显示不同的标题栏
    private void hideTopBarForUrl(String url) {
        // Only hides the bar, and only while online, when the URL contains "Lamp" or the
        // configured hide-bar page; showing it again is left to onPageFinished or
        // hidenNativeNaviBar.
        if (NetUtil.isNetworkAvailable() && (url.contains("Lamp") || url.contains(Constant.Url.HIDE_TOP_BAR_PAGE))) {
            topBar.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the history has an earlier entry and that entry's original URL begins with
     * deviceUrl. With deviceUrl D, an entry at index 1 whose index-0 URL is D plus "/list" gives
     * true, and any other earlier URL gives false.
     */
    public boolean canGoBackInApp() {
        return !(webView == null || webView.copyBackForwardList() == null) && webView.copyBackForwardList().getCurrentIndex() > 0 && webView.copyBackForwardList().getItemAtIndex(webView.copyBackForwardList().getCurrentIndex() - 1).getOriginalUrl().startsWith(deviceUrl);
    }

    /**
     * Returns within the WebView only when canGoBackInApp holds. Otherwise it finishes, so history
     * that leads back to pages outside deviceUrl closes the activity rather than showing those
     * pages.
     */
    public void goBackOrFinish() {
        if (webView != null && webView.canGoBack()) {
            if (canGoBackInApp()) {
                LogUtil.error(logTag, "go back url is \n" + webView.copyBackForwardList().getItemAtIndex(webView.copyBackForwardList().getCurrentIndex() - 1).getOriginalUrl());
                webView.goBack();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // File-chooser and other results are first handed to WebViewUtil, which gets the activity,
        // request code, result code and data.
        WebViewUtil.onActivityResult(currentActivity, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tear-down runs after super.onDestroy: the WebView is destroyed, the status bar colour
        // saved in initContent is restored, and any light listener still active is unregistered.
        WebViewUtil.destroyWebView(webView);
        ValueUtil.setStatusBarColor(this, savedStatusBarColor);//在退出页面时恢复最初的状态栏颜色
        SensorUtil.TYPE_LIGHT.getInstance().unregister(lightListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {//监听返回键
            goBackOrFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        WebViewUtil.pauseWebView(webView);
        // Pairs with the registration in onResume, so MQTT broadcasts reach this page only while
        // it is in the foreground.
        BroadcastUtil.unregisterReceiver(mqttReceiver5);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebViewUtil.syncCookie();
        // Cookies are synced before the WebView resumes, so requests made after resuming carry the
        // current session.
        WebViewUtil.resumeWebView(webView);
        // mqtt监听系统广播
        BroadcastUtil.registerReceiver(mqttReceiver5);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LogUtil.debug(logTag, "----------------------mWebView.reload()-url==" + currentUrl);
        if ("DeviceH5".equals(deviceType) || !hasFocus) {
        }
        LogUtil.debug(logTag, "----------------------mWebView.reload()");
    }

    /**
     * Handles only the "MQTT_MESSAGE_ARRIVED" action. The message is not read from the intent but
     * from MqttClientHelper's lastResponse, so it reflects whatever arrived last when this runs.
     */
    private BroadcastReceiver mqttReceiver5 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"MQTT_MESSAGE_ARRIVED".equals(intent.getAction())) {
                return;
            }
            MqttResponseEntity mqttResponseEntity = MqttClientHelper.getInstance().lastResponse;

            // Type 20010 carries a device status. The status text or JSON is turned into a label
            // that is only written to the log and is not passed to the page.
            if (mqttResponseEntity.ejcloudMessageType == 20010) {
                String did = "" + MqttClientHelper.getInstance().lastResponse.ejcloudMessageSender;
                String deviceState = "";

                String message = MqttClientHelper.getInstance().lastResponse.ejcloudMessageMessage;
                LogUtil.debug("REPEAT_TAG", "--------------mqtt 设备消息 =" + message + "\n--------------mqtt did =" + did);

                if (!TextUtils.isEmpty(message)) {
                    // The codes "9", "1" and "7" map to the offline, online and upgrading labels.
                    // Messages that begin with "AA" are skipped, and any other text is parsed as
                    // JSON for runstateText.
                    if ("9".equals(message)) {
                        deviceState = "离线";
                    } else if ("1".equals(message)) {
                        deviceState = "在线";
                    } else if ("7".equals(message)) {
                        deviceState = "升级中";
                    } else if (!message.startsWith("AA")) {
                        if (JsonUtil.isJson(message)) {
                            MqttResponseEntity.DeviceStateEntity deviceState2 = JsonUtil.fromJson(message, MqttResponseEntity.DeviceStateEntity.class);

                            if (deviceState2 != null) {
                                LogUtil.debug("REPEAT_TAG", "--------------mqtt deviceState=" + deviceState2);
                                deviceState = deviceState2.runstateText;
                            } else {
                                LogUtil.debug("REPEAT_TAG", "--------------mqtt deviceState==null");
                            }
                        } else {
                            LogUtil.error("REPEAT_TAG", "返回的数据错误,不是json格式 " + message);
                        }
                    }
                }
                LogUtil.debug("REPEAT_TAG", "--------------mqtt did =" + did + "---mqtt state" + deviceState);
            } else {
                LogUtil.debug(logTag, "mqttResponseEntity.ejcloudMessageMessageType " + mqttResponseEntity.ejcloudMessageMessageType);
                // Type 10001 shows a confirm dialog with the message text. The shared
                // forcedLogoutDialogShown flag stops a second dialog while one is already up, and
                // confirming logs out, clears the flag and sets loginLost.
                if (mqttResponseEntity.ejcloudMessageType == 10001 && !App.Intent_data.forcedLogoutDialogShown) {
                    //弹窗提示
                    DialogUtil.showConfirmDialog(currentActivity, "", mqttResponseEntity.ejcloudMessageMessage, new DialogUtil.ConfirmInterface() {
                        @Override
                        public void onConfirm() {
                            logout();
                            App.Intent_data.forcedLogoutDialogShown = false;
                            App.Intent_data.loginLost = true;
                        }
                    });
                    App.Intent_data.forcedLogoutDialogShown = true;
                }
            }
        }
    };

    /**
     * Adds nothing to the shared shop client; it exists so this activity has a named client bound
     * to its own WebView and top bar.
     */
    public class WebChromeClient extends WebViewUtil.ShopWebChromeClient {
        public WebChromeClient(BaseActivity activity, WebView webView, TopBar topBar) {
            super(activity, webView, topBar);
        }
    }

    /**
     * Adds custom URL handling, per-type page-finish handling and SSL error handling to the shared
     * shop WebView client.
     */
    public class WebViewClient extends WebViewUtil.ShopWebViewClient {
        public WebViewClient(BaseActivity activity, WebView webView, TopBar topBar) {
            super(activity, webView, topBar);
        }

        /**
         * URLs containing "youku:" or "device:" are consumed and never loaded. Every other URL
         * goes to the base client, always with the activity's WebView rather than the view
         * argument.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //被打开的页面优酷：/详情页 ,点击标题栏返回
            if (url.contains("youku:")) {// Top Bar: Back
                // A "youku:" link only changes the back button so that it finishes the activity;
                // the link itself is not opened.
                topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
                    @Override
                    public void onLeftClick() {
                        finish();
                    }

                    @Override
                    public void onRightClick() {

                    }
                });
                return true;
            }

            if (url.contains("device:")) {
                return true;
            }

            // Passing the activity's own WebView keeps base-class navigation on the same instance
            // that the bridge and back handling use.
            return super.shouldOverrideUrlLoading(WebViewDeviceHomePagerActivity.this.webView, url);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // The branches match deviceType: "DeviceH5", "ElcInstruction", then all other types.
            // Each branch shows the no-network layout and hides the WebView when offline, and
            // swaps them back once a later page finishes while online.
            if (!deviceType.isEmpty() && "DeviceH5".equals(deviceType)) {
                topBar.setVisibility(View.VISIBLE);
                LogUtil.debug(logTag, "------------是否调用pageRootType接口");
                // Tells the page its root type through the pageRootType JS function: "1" here for
                // plugin pages, and "2" in the default branch.
                String p = StringUtil.toJsonParams("rootType", "1");
                String jsUrl = StringUtil.buildJsCall("pageRootType", p);
                LogUtil.debug(logTag, "------------params++++++参数" + p);
                LogUtil.debug(logTag, "------------jsUrl++++++地址" + jsUrl);
                webView.loadUrl(jsUrl);
                // Runs after pageRootType, so the page already knows its root type when
                // webViewDidFinishLoad fires.
                webView.loadUrl("javascript:webViewDidFinishLoad()");

                if (!NetUtil.isNetworkAvailable()) {
                    view.setVisibility(View.GONE);
                    noNetworkLayout.setVisibility(View.VISIBLE);
                    TextView btnRefresh = ViewUtil.findView(currentActivity, R.id.btn_refresh);
                    TextView tvCheck_Network = ViewUtil.findView(currentActivity, R.id.tvCheck_Network);
                    btnRefresh.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // For plugin pages, retry fetches the plugin URL again instead of
                            // reloading, because the current page may be the intent URL and not
                            // the plugin.
                            loadDeviceH5Page(deviceUuid, deviceDid);
                        }
                    });
                    tvCheck_Network.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);
                        }
                    });
                } else {
                    view.setVisibility(View.VISIBLE);
                    noNetworkLayout.setVisibility(View.GONE);
                }
            } else if (!deviceType.isEmpty() && "ElcInstruction".equals(deviceType)) {

                // Repeats the set-up done in initTopBarByPageType on every finished page, which
                // would override any listener a loaded page had set in the meantime.
                if (StringUtil.isEmpty(currentUrl)) {
                    topBar.setTitle("说明书");
                }
                topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
                    @Override
                    public void onLeftClick() {
                        LogUtil.debug(logTag, "---------------------------finish");
                        finish();
                    }

                    @Override
                    public void onRightClick() {
                    }
                });

                if (!NetUtil.isNetworkAvailable()) {
                    view.setVisibility(View.GONE);
                    noNetworkLayout.setVisibility(View.VISIBLE);
                    TextView btnRefresh = ViewUtil.findView(currentActivity, R.id.btn_refresh);
                    TextView tvCheck_Network = ViewUtil.findView(currentActivity, R.id.tvCheck_Network);
                    btnRefresh.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Other page types retry by reloading the current page.
                            view.reload();
                        }
                    });
                    tvCheck_Network.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);
                        }
                    });
                } else {
                    view.setVisibility(View.VISIBLE);
                    noNetworkLayout.setVisibility(View.GONE);
                }
            } else {
                LogUtil.debug(logTag, "------------是否调用pageRootType接口");
                String p = StringUtil.toJsonParams("rootType", "2");
                String jsUrl = StringUtil.buildJsCall("pageRootType", p);
                LogUtil.debug(logTag, "------------params++++++参数" + p);
                LogUtil.debug(logTag, "------------jsUrl++++++地址" + jsUrl);
                webView.loadUrl(jsUrl);

                if (!NetUtil.isNetworkAvailable()) {
                    view.setVisibility(View.GONE);
                    noNetworkLayout.setVisibility(View.VISIBLE);
                    TextView btnRefresh = ViewUtil.findView(currentActivity, R.id.btn_refresh);
                    TextView tvCheck_Network = ViewUtil.findView(currentActivity, R.id.tvCheck_Network);
                    btnRefresh.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            view.reload();
                        }
                    });
                    tvCheck_Network.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);
                        }
                    });
                } else {
                    view.setVisibility(View.VISIBLE);
                    noNetworkLayout.setVisibility(View.GONE);
                }
            }
            // Cookie sync runs before the base onPageFinished, for every page type.
            WebViewUtil.syncCookie();

            super.onPageFinished(view, url);
            // The close button is changed only when the page has a URL and a title and the URL
            // does not contain the title. It then finishes the activity when the URL is outside
            // deviceUrl and there is no in-app back step, and is cleared (null) in every other
            // case.
            if (view.getUrl() != null && view.getTitle() != null) {
                if (!view.getUrl().contains(view.getTitle())) {
                    topBar.setCloseListener(!url.startsWith(deviceUrl) && !canGoBackInApp() ? new OnNoDoubleClickListener() {
                        @Override
                        public void onSingleClick(View view) {
                            finish();
                        }
                    } : null);
                }
            }

            //根据不同的网页显示不同的标题栏
            hideTopBarForUrl(url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load before the base handler is called.
            handler.cancel();
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * 暴露给 H5 调用的原生接口
     */
    public class JavaScriptInterface extends WebViewUtil.JavaScriptInterface {
        /**
         * Stored on the bridge and read inside the posted Runnable, so if titleInfo is called
         * again before the Runnable runs, the later value is the one used.
         */
        private String titleHidden;
        /**
         * Number of light readings sent to the page since the last getBrightness call; it is reset
         * to 0 on each call.
         */
        int brightnessCount = 0;

        public JavaScriptInterface(BaseActivity activity, WebView webView) {
            // The bridge uses the activity's top bar, which is already assigned because
            // initContent creates the bridge after findView.
            super(activity, webView, WebViewDeviceHomePagerActivity.this.topBar);
        }

        @JavascriptInterface
        public void nativeQRCoderScan() {
            LogUtil.debug(logTag, "------ 调试是否调用此接口 nativeQRCoderScan ");
            // Called on the WebView's bridge thread; it opens the scanner without any result being
            // sent back to the page.
            openActivity(QRCodeScannerActivity.class);
        }

        /**
         * 设置状态栏颜色
         *
         * @param jsonStr
         */
        @JavascriptInterface
        public void changeBackgroudColor(String jsonStr) {
            LogUtil.debug(logTag, "---------------before changeBackgroudColor \n" + jsonStr);

            // Any argument containing "null" restores the colour saved when the activity started.
            if (jsonStr.contains("null")) {
                LogUtil.debug(logTag, "---------------reset  statusBarColor");
                //恢复最初的状态栏颜色
                ValueUtil.setStatusBarColor(currentActivity, savedStatusBarColor);
            } else {
                // Takes the fourth quote-delimited piece, the first value in a flat one-key JSON
                // object: {"color":"#112233"} splits into {, color, :, #112233, } and index 3 is
                // #112233. Input with fewer than three quote marks throws
                // ArrayIndexOutOfBoundsException.
                String colorStr = jsonStr.split("\"")[3];
                LogUtil.debug(logTag, "---------------after changeBackgroudColor\n" + colorStr);

                //将 colorStr 转换为颜色的int
                int color = Color.parseColor(colorStr);
                LogUtil.debug(logTag, "---------------转换的 color: \n red=" + Color.red(color) + "; green=" + Color.green(color) + "; blue=" + Color.blue(color) + ";");
                // Color.parseColor accepts #RRGGBB or #AARRGGBB and colour names it knows, and
                // throws IllegalArgumentException on anything else.
                ValueUtil.setStatusBarColor(currentActivity, color);
            }
        }

        /**
         * 烹饪状态：0 时保持屏幕常亮，1 时取消
         *
         * @param jsonStr
         */
        @JavascriptInterface
        public void cookingState(String jsonStr) {
            LogUtil.debug(logTag, "------ 调试是否调用此接口");
            LogUtil.debug(logTag, "------ 传进来的参数==" + jsonStr);
            // Bridge methods run off the UI thread, so the window flag change is posted with
            // runOnUiThread; values other than "0" and "1" change nothing.
            final String state = JsonUtil.getString(jsonStr, "state");
            WebViewDeviceHomePagerActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("0".equals(state)) {
                        setFullScreenMode(false);
                    } else if ("1".equals(state)) {
                        setFullScreenMode(true);
                    }
                }
            });
        }

        /**
         * 隐藏/显示原生导航条
         */
        @Override
        @JavascriptInterface
        public void hidenNativeNaviBar(String jsonStr) {
            // Reads the value with the same index-3 quote split used by changeBackgroudColor, so
            // the argument must be a flat one-key JSON object.
            final String state = jsonStr.split("\"")[3];

            // While online, "1" hides the bar, "2" shows it and other values change nothing;
            // offline, the bar is always shown so the no-network layout keeps a back button.
            if (NetUtil.isNetworkAvailable()) {
                WebViewDeviceHomePagerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.debug(logTag, "------ 调试是否调用此接口\n" + state);
                        // 1 --- 隐藏原生导航条
                        if ("1".equals(state)) {
                            topBar.setVisibility(View.GONE);
                        }
                        //  2 --- 显示原生导航条
                        else if ("2".equals(state)) {
                            topBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                WebViewDeviceHomePagerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        topBar.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        /**
         * 隐藏/显示标题栏右侧按钮
         */
        @JavascriptInterface
        public void titleInfo(String jsonStr) {
            LogUtil.debug(logTag, "------ 调试是否调用此接口");
            LogUtil.debug(logTag, "------ 传进来的参数==" + jsonStr);

            // The "isHidden" value uses 1 to hide and 2 to show the right button; other values
            // leave it as it is.
            this.titleHidden = JsonUtil.getString(jsonStr, "isHidden");//1：隐藏 2：显示

            WebViewDeviceHomePagerActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // 隐藏
                    if ("1".equals(titleHidden)) {
                        topBar.rightButton.setVisibility(View.GONE);
                        LogUtil.debug(logTag, "------ 拿到的参数值==" + titleHidden);
                    }
                    // 显示
                    else if ("2".equals(titleHidden)) {
                        topBar.rightButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        /**
         * 显示设置原生导航栏右边按钮
         */
        @JavascriptInterface
        public void showRightMenu(final String menu) {
            WebViewDeviceHomePagerActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.debug(logTag, "showRightMenu  menu \n" + menu);

                    // An empty string, any text containing "null", or exactly {"menu":[]} hides
                    // the right button. Anything else must parse to an entity with a non-empty
                    // menus list, or nothing changes.
                    if (StringUtil.isEmpty(menu) || menu.contains("null") || menu.equals("{\"menu\":[]}")) {
                        topBar.rightButton.setVisibility(View.GONE);
                    } else {
                        LogUtil.debug(logTag, "------ 拿到的参数值==00000");
                        final TaiDengTopBarRightMenuEntity entity = JsonUtil.fromJson(menu, TaiDengTopBarRightMenuEntity.class);
                        // Replaces the whole top-bar listener, so the back button also changes
                        // here to goBackOrFinish.
                        if (entity != null && !CollectionUtil.isEmpty(entity.menus)) {
                            topBar.setTopBarRightIcon(R.mipmap.nav_more1);
                            topBar.rightButton.setEnabled(true);
                            topBar.rightButton.setFocusable(true);
                            topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
                                @Override
                                public void onLeftClick() {
                                    //将webView回退1级，若没有回退的就finish本界面
                                    goBackOrFinish();
                                }

                                @Override
                                public void onRightClick() {

                                    // 弹出右侧菜单
                                    LinearLayout linearLayout = new LinearLayout(currentActivity);
                                    linearLayout.setGravity(Gravity.CENTER);
                                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    //菜单高度按行数计算
                                    final ListView launcherList = new ListView(currentActivity);
                                    launcherList.setDivider(new ColorDrawable(-7763575));
                                    launcherList.setDividerHeight(DimenUtil.dpToPx(1));
                                    // The height is 36dp per row plus a 1dp divider between rows:
                                    // three items give 3×36 + 2×1 = 110dp, converted to pixels,
                                    // with the same height used for the popup.
                                    launcherList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DimenUtil.dpToPx(36) * entity.menus.size() + DimenUtil.dpToPx(1) * (entity.menus.size() - 1)));
                                    launcherList.setAdapter(new CommonAdapter<TaiDengTopBarRightMenuEntity.MenuEntity>(currentActivity, entity.menus, R.layout.adapter_list_view_web_view_top_menu_taideng) {
                                        @Override
                                        public void convert(CommonViewHolder viewHolder, int itemPosition, TaiDengTopBarRightMenuEntity.MenuEntity item) {
                                            viewHolder.getView().setMinimumHeight(DimenUtil.dpToPx(36));
                                            viewHolder.setText2(R.id.tvContent, item.menuName);
                                        }
                                    });
                                    ViewGroup.LayoutParams layoutParams = launcherList.getLayoutParams();
                                    // The width set by ViewUtil.measureMaxWidth replaces
                                    // WRAP_CONTENT before the list is added to the layout.
                                    layoutParams.width = ViewUtil.measureMaxWidth(launcherList);
                                    launcherList.setLayoutParams(layoutParams);
                                    linearLayout.addView(launcherList);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        linearLayout.setBackground(ValueUtil.getDrawable(R.drawable.bg_popupwindow));
                                    }

                                    // A focusable popup with outside touch enabled and a non-null
                                    // background closes when the user taps outside it.
                                    final PopupWindow popupWindow = new PopupWindow(linearLayout, ViewGroup.LayoutParams.WRAP_CONTENT, DimenUtil.dpToPx(36) * entity.menus.size() + DimenUtil.dpToPx(1) * (entity.menus.size() - 1), true);
                                    popupWindow.setOutsideTouchable(true);
                                    popupWindow.setBackgroundDrawable(new ColorDrawable(0));

                                    // Placed at the top end of the screen, 7px from the edge
                                    // horizontally and the status bar height plus 42dp from the
                                    // top.
                                    popupWindow.showAtLocation(linearLayout, Gravity.TOP | Gravity.END, 7, DimenUtil.getStatusBarHeight() + DimenUtil.dpToPx(42));

                                    //点击菜单项
                                    launcherList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            popupWindow.dismiss();
                                            // "设备信息" (device info) and any other name load the
                                            // item's urlString in this WebView; "分享设备" (share
                                            // device) shares the item's did natively.
                                            if ("设备信息".equals(entity.menus.get(position).menuName)) {
                                                webView.loadUrl(entity.menus.get(position).urlString);
                                            } else if ("分享设备".equals(entity.menus.get(position).menuName)) {
                                                DeviceUtil.shareDevice(currentActivity, entity.menus.get(position).did);
                                            } else {
                                                webView.loadUrl(entity.menus.get(position).urlString);
                                                LogUtil.debug(logTag, "menu url is \n " + entity.menus.get(position).toString());
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            });
        }

        /**
         * 显示分享图标并禁用右侧按钮
         *
         * @param state
         */
        @JavascriptInterface
        public void showShareButton(String state) {
            LogUtil.debug(logTag, "------ 调试是否调用此接口 showShareButton ");
            LogUtil.debug(logTag, state);
            WebViewDeviceHomePagerActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the grey share icon and disables the right button; the state argument
                    // is only logged.
                    topBar.setTopBarRightIcon(R.mipmap.ic_share_gray);
                    topBar.rightButton.setEnabled(false);
                    topBar.rightButton.setFocusable(false);
                }
            });
        }

        /**
         * 向本站 H5 页面回传用户数据，未登录时跳转登录页
         *
         * @param json
         */
        @Override
        @JavascriptInterface
        public void userData(final String json) {
            WebViewDeviceHomePagerActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Permission request 5 is made on every call, before the login check.
                    PermissionUtil.requestPermission(currentActivity, 5);

                    LogUtil.debug(logTag, "------ 调试是否调用此接口 \n" + json);
                    String funName = JsonUtil.getString(json, "funName");
                    LogUtil.debug(logTag, "funName\n" + funName);
                    // With no logged-in user the login screen opens and nothing is sent back to
                    // the page.
                    if (App.Intent_data.userData == null) {
                        LogUtil.debug(logTag, "------ 用户未登陆...");
                        openActivity(LoginActivity.class);
                    } else if (isOwnSite(webView.getUrl())) {
                        // Sends phone, icon, uid, token, nickname, IMEI and type "2" as JSON to
                        // the page's funName function, but only when the current page's host is
                        // one of the app's own sites (isOwnSite).
                        String p = StringUtil.toJsonParams("phone", App.Intent_data.userData.phone, "uicon", App.Intent_data.userData.uicon, "uid", App.Intent_data.userData.uid, "token", App.Intent_data.userData.token, "nickname", App.Intent_data.userData.nickname, "imei", AppUtil.getImei(), "type", "2");

                        String jsUrl = StringUtil.buildJsCall(funName, p);
                        webView.loadUrl(jsUrl);

                        String callbackUrl = JsonUtil.getString(json, "callbackUrl");
                        LogUtil.debug(logTag, "callbackUrl\n" + callbackUrl);
                        // A non-blank callbackUrl is loaded after the JS call has been issued.
                        if (StringUtil.isNotBlank(callbackUrl)) {
                            webView.loadUrl(callbackUrl);
                        }
                    }
                }
            });
        }

        /**
         * This method and the four pushTo methods after it only log their arguments, except
         * pushToRecipesDetailVC, which loads a URL.
         */
        @JavascriptInterface
        public void showMessageAndSetting(String params) {
            LogUtil.debug(logTag, "------ 调试是否调用此接口 showMessageAndSetting ");
            LogUtil.debug(logTag, params);
        }

        @JavascriptInterface
        public void pushToBoutiqueVC(String first, String second, String third) {
            LogUtil.debug(logTag, "------ 调试是否调用此接口 pushToBoutiqueVC ");
            LogUtil.debug(logTag, second);
            LogUtil.debug(logTag, first);
            LogUtil.debug(logTag, third);
        }

        @JavascriptInterface
        public void pushToGourmetMaster(String first, String second) {
            LogUtil.debug(logTag, "------ 调试是否调用此接口 pushToGourmetMaster ");
            LogUtil.debug(logTag, second);
            LogUtil.debug(logTag, first);
        }

        @JavascriptInterface
        public void pushToRecipesVC(String first, String second) {
            LogUtil.debug(logTag, "------ 调试是否调用此接口 showMessageAndSetting ");
            LogUtil.debug(logTag, second);
            LogUtil.debug(logTag, first);
        }

        @JavascriptInterface
        public void pushToOutWebView(String url) {
            LogUtil.debug(logTag, "------ 调试是否调用此接口 pushToBoutiqueVC ");
            LogUtil.debug(logTag, url);
        }

        @JavascriptInterface
        public void pushToRecipesDetailVC(final String url, int id) {
            LogUtil.debug(logTag, "url:" + url + ",id:" + id);
            WebViewDeviceHomePagerActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Loads the given URL in this same WebView; id is only logged.
                    webView.loadUrl(url);
                }
            });
        }

        @Override
        @JavascriptInterface
        public void toShareByNative(final String share) {
            LogUtil.debug(logTag, "------ 调试是否调用云食谱界面分享接口\n" + share);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The "title" value goes into the first dialog argument; absent keys become
                    // empty strings, so the dialog always gets four non-null values.
                    String url = StringUtil.nullToEmpty(JsonUtil.getString(share, "title", ""));
                    String shareUrl = StringUtil.nullToEmpty(JsonUtil.getString(share, "shareUrl", ""));
                    String descriContent = StringUtil.nullToEmpty(JsonUtil.getString(share, "descriContent", ""));
                    String imageUrl = StringUtil.nullToEmpty(JsonUtil.getString(share, "imageUrl", ""));
                    DialogUtil.showShareDialog(currentActivity, url, shareUrl, descriContent, imageUrl);
                }
            });
        }

        /**
         * 读取光照传感器，把光照强度回传给 H5
         */
        @JavascriptInterface
        public void getBrightness(String brightnessValue) {
            LogUtil.debug(logTag, "getBrightnessNative");
            // Each call starts a fresh count of three readings and replaces any listener left by
            // an earlier call.
            brightnessCount = 0;

            LogUtil.debug(logTag, "brightnessValue " + brightnessValue);
            // funName is the index-3 quote piece of the argument, the JS function that receives
            // each reading.
            final String funName = brightnessValue.split("\"")[3];

            SensorUtil.TYPE_LIGHT.getInstance().unregister(lightListener);
            lightListener = new SensorUtil.TYPE_LIGHT.Null() {
                @Override
                public void onSensorChanged(SensorEvent sensorEvent) {
                    LogUtil.debug(logTag, "getBrightnessCount = " + brightnessCount);
                    String lumen = "" + sensorEvent.values[0];//光照强度
                    LogUtil.debug(logTag, "光照强度 " + lumen);
                    // Readings 0, 1 and 2 are sent as funName('lux'), and the fourth event
                    // unregisters the listener instead, so the page gets at most three values per
                    // call.
                    if (brightnessCount < 3) {// 最多回传3次，之后停止采集
                        String jsUrl = "javascript:" + funName + "('" + lumen + "')";
                        LogUtil.debug(logTag, "jsUrl\n" + jsUrl);
                        webView.loadUrl(jsUrl);
                        brightnessCount++;
                    } else {
                        JavaScriptInterface.this.stopCaptureBrightness();
                    }
                }
            };
            // Registering after unregistering the old listener keeps one listener per bridge
            // active at a time.
            SensorUtil.TYPE_LIGHT.getInstance().register(lightListener);
        }

        @JavascriptInterface
        public void stopCaptureBrightness() {
            LogUtil.debug(logTag, "stopCaptureBrightness ");
            // The page can call this to stop early; it is also called after the third reading.
            SensorUtil.TYPE_LIGHT.getInstance().unregister(lightListener);
        }

        @JavascriptInterface
        public void getCommResAlbums(String json) {
            LogUtil.debug(logTag, "------ 调试是否调用此接口");
            LogUtil.debug(logTag, "------ 传进来的参数==" + json);

            // page and pageSize must hold decimal integers, or Integer.valueOf throws
            // NumberFormatException back into the bridge call.
            if (StringUtil.isNotEmpty(json)) {
                String resType = StringUtil.nullToEmpty(JsonUtil.getString(json, "resType"));
                final String funName = StringUtil.nullToEmpty(JsonUtil.getString(json, "funName"));
                int pageIndex = Integer.valueOf(StringUtil.nullToEmpty(JsonUtil.getString(json, "page")));
                int pageSize = Integer.valueOf(StringUtil.nullToEmpty(JsonUtil.getString(json, "pageSize")));
                ResCommType type = null;
                // resType "1" to "7" choose the resource category. Any other value leaves type
                // null, so no query is made and the page's callback is never called.
                if ("1".equals(resType)) {
                    type = ResCommType.STORY;
                } else if ("2".equals(resType)) {
                    type = ResCommType.GUO_XUE;
                } else if ("3".equals(resType)) {
                    type = ResCommType.CHILD_SONG;
                } else if ("4".equals(resType)) {
                    type = ResCommType.POETRY;
                } else if ("5".equals(resType)) {
                    type = ResCommType.XIANG_SHENG;
                } else if ("6".equals(resType)) {
                    type = ResCommType.XIAO_PIN;
                } else if ("7".equals(resType)) {
                    type = ResCommType.PING_SHU;
                }
                if (type != null) {
                    DcaSdk.getResourceManager().queryAlbums(type, pageIndex, pageSize, new com.quavador.dca.Callback<List<Album>>() {
                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            LogUtil.debug(logTag, "思必驰返回获取通用点播资源的专辑列表 -----------onFailure");
                        }

                        @Override
                        public void onSuccess(List<Album> list) {
                            LogUtil.debug(logTag, "思必驰返回获取通用点播资源的专辑列表 -----------onSuccess");
                            // The album list is serialised to JSON and passed as the single
                            // argument of funName.
                            String albums = JsonUtil.toJson(list);
                            LogUtil.debug(logTag, "返回的数据列表alba==" + albums);
                            String jsUrl = StringUtil.buildJsCall(funName, albums);
                            LogUtil.debug(logTag, "jsUrl\n" + jsUrl);
                            webView.loadUrl(jsUrl);
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void getCommResTracks(String json) {
            LogUtil.debug(logTag, "------ 调试是否调用此接口");
            LogUtil.debug(logTag, "------ 传进来的参数==" + json);

            if (StringUtil.isNotEmpty(json)) {
                String albumId = StringUtil.nullToEmpty(JsonUtil.getString(json, "id"));
                String source = StringUtil.nullToEmpty(JsonUtil.getString(json, "source"));
                String resCommType = StringUtil.nullToEmpty(JsonUtil.getString(json, "resCommType"));
                String albumType = StringUtil.nullToEmpty(JsonUtil.getString(json, "type"));
                final String funName = StringUtil.nullToEmpty(JsonUtil.getString(json, "funName"));
                int pageIndex = Integer.valueOf(StringUtil.nullToEmpty(JsonUtil.getString(json, "page")));
                int pageSize = Integer.valueOf(StringUtil.nullToEmpty(JsonUtil.getString(json, "pageSize")));
                Album album = new Album();
                album.setId(albumId);
                album.setSource(source);
                // ResCommType.valueOf needs the exact enum constant name, for example "STORY", and
                // throws IllegalArgumentException for anything else.
                album.setResCommType(ResCommType.valueOf(resCommType));
                album.setType(albumType);
                // The track list is returned the same way as albums: serialised to JSON and passed
                // to funName; errors are only logged.
                DcaSdk.getResourceManager().queryTracks(album, pageIndex, pageSize, new com.quavador.dca.Callback<List<Object>>() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        LogUtil.debug(logTag, "思必驰返回获取点播资源的单曲列表 -----------onFailure");
                    }

                    @Override
                    public void onSuccess(List<Object> list) {
                        LogUtil.debug(logTag, "思必驰返回获取点播资源的单曲列表 -----------onSuccess");
                        String tracks = JsonUtil.toJson(list);
                        LogUtil.debug(logTag, "返回的数据列表tracks==" + tracks);
                        String jsUrl = StringUtil.buildJsCall(funName, tracks);
                        LogUtil.debug(logTag, "jsUrl\n" + jsUrl);
                        webView.loadUrl(jsUrl);
                    }
                });
            }
        }

        @JavascriptInterface
        public void querySkillList(String json) {
            LogUtil.debug(logTag, "------ 调试是否调用此接口");
            LogUtil.debug(logTag, "------ 传进来的参数==" + json);

            if (StringUtil.isNotEmpty(json)) {
                final String funName = StringUtil.nullToEmpty(JsonUtil.getString(json, "funName"));
                Integer.valueOf(StringUtil.nullToEmpty(JsonUtil.getString(json, "page")));
                Integer.valueOf(StringUtil.nullToEmpty(JsonUtil.getString(json, "page")));

                // The response body reaches the page through the onError branch, where it is
                // passed as funName's argument; an IOException is only logged.
                DcaSdk.getSkillManager().querySkillList("YOUR_PRODUCT_ID", "12", skillKey, new DcaListener() {
                    @Override
                    public void onError(int httpResponseCode, String httpResponseBody) {
                        LogUtil.debug(logTag, "httpResponseCode : " + httpResponseCode);// http的回调的code,
                        LogUtil.debug(logTag, "httpResponseBody : " + httpResponseBody);// http的回调的body,

                        LogUtil.debug(logTag, "思必驰返回技能列表 -----------onSuccess");
                        String jsUrl = StringUtil.buildJsCall(funName, httpResponseBody);
                        LogUtil.debug(logTag, "jsUrl\n" + jsUrl);
                        webView.loadUrl(jsUrl);
                    }

                    @Override
                    public void onFailure(IOException e) {
                        LogUtil.debug(logTag, "思必驰返回技能列表 -----------onFailure");
                        e.printStackTrace();
                    }
                });
            }
        }

        /**
         * 解绑设备
         *
         * @param jsonString
         */
        @JavascriptInterface
        public void unbindDevice(String jsonString) {
            LogUtil.debug(logTag, "unbindDevice   \n" + jsonString);
            // did comes from the index-3 quote split, so the argument must be a flat JSON object
            // whose first value is the device id.
            final String did = jsonString.split("\"")[3];
            DialogUtil.showConfirmDialog(currentActivity, "解绑设备", "确定要解除绑定设备吗？", new DialogUtil.ConfirmCancelInterface() {
                @Override
                public void onConfirm() {
                    // The unbind request is sent only after the user confirms; cancelling does
                    // nothing.
                    HttpService.unbindDevice(did, new HttpUtil.ResponseCallBack() {
                        @Override
                        public void onSuccess(String response) {
                            LogUtil.debug(logTag, "++++++++++++++" + response);
                            ToastUtil.showToast("解绑成功");
                            // A successful unbind closes the activity, because the page belonged
                            // to the device that was removed.
                            finish();
                        }

                        @Override
                        public void onFailure2(String response) {
                            ToastUtil.showToast("解绑失败");
                        }
                    });

                }

                @Override
                public void onCancel() {

                }
            });
        }

        /**
         * 调起原生界面分享
         *
         * @param jsonString
         */
        @JavascriptInterface
        public void shareDeviceByNative(String jsonString) {
            LogUtil.debug(logTag, "shareDeviceByNative =" + jsonString);
            String did = jsonString.split("\"")[3];
            LogUtil.debug(logTag, "did=" + did);

            // Unlike most other bridge methods, the share call is made directly on the bridge
            // thread without being posted to the UI thread.
            DeviceUtil.shareDevice(currentActivity, did);
        }
    }


}
