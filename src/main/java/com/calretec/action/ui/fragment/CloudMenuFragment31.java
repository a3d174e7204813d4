/*
 * Hosts a WebView that shows cloud recipe pages starting from Constant.Url.CLOUD_RECIPES_HOME, and
 * links that page script to native screens in both directions. initViews sets up the top bar and
 * both WebView clients, registers the script bridge under the name "EG_Recipes" and loads the home
 * page. IOTWebViewClient keeps links under the home prefix in this WebView and sends every other
 * link to WebViewDeviceHomePagerActivity. Each bridge method runs its work on the UI thread. A QR
 * scan stores a listener in qrScanListener, then starts the scanner with request code 202, and
 * onActivityResult passes the scanned text to that listener.
 */
package com.calretec.action.ui.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.Constant;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.ui.activity.QRCodeScannerActivity;
import com.calretec.action.ui.activity.SearchActivity;
import com.calretec.action.ui.activity.WebViewDeviceHomePagerActivity;
import com.calretec.action.ui.base.BackHandlerHelper;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.base.BaseFragment;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.NetUtil;
import com.calretec.action.util.PermissionUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.WebViewUtil;

import java.util.LinkedHashMap;

public class CloudMenuFragment31 extends BaseFragment {
    private TopBar topBar;
    private WebView webView;
    /**
     * Prefix used by the startsWith checks in IOTWebViewClient, and base address for the scheme
     * and host comparison in isHomeSitePage.
     */
    private final String homeUrl = Constant.Url.CLOUD_RECIPES_HOME;
    /**
     * Nothing else assigns this field, so initViews always loads homeUrl.
     */
    private String currentUrl = homeUrl;
    /**
     * Written by nativeQRCoderScan and read in onActivityResult; each new scan request replaces
     * it, and it is never cleared, so only the latest scan's handler runs.
     */
    OnScanQrCodeFinishListener qrScanListener;
    private LinearLayout noNetLayout;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 202 matches the request code passed to startActivityForResult in nativeQRCoderScan; a
        // null Intent or a missing listener drops the result silently.
        if (requestCode == 202 && qrScanListener != null && data != null) {
            // The scanner returns its text under "QR_CODE_RESULT_FROM_CLOUD"; an empty value is
            // only logged and never reaches the listener.
            if (StringUtil.isEmpty((CharSequence) data.getStringExtra("QR_CODE_RESULT_FROM_CLOUD"))) {
                LogUtil.debug("HTTP_TAG", "二维码数据为空");
            } else {
                LogUtil.debug("HTTP_TAG", "二维码数据: \n" + data.getStringExtra("QR_CODE_RESULT_FROM_CLOUD"));
                qrScanListener.onScanFinished(data.getStringExtra("QR_CODE_RESULT_FROM_CLOUD"));
            }
        }
    }

    /**
     * Callback that lets nativeQRCoderScan decide what to do with text that arrives later through
     * onActivityResult.
     */
    interface OnScanQrCodeFinishListener {
        void onScanFinished(String scanResult);
    }

    /**
     * Compares only scheme and host, ignoring case, so a page on the same host with any path
     * counts as home site, while a different scheme or host does not; null gives false.
     */
    private boolean isHomeSitePage(String url) {
        if (url == null) {
            return false;
        }
        Uri home = Uri.parse(homeUrl);
        Uri page = Uri.parse(url);
        // A home URL that parses without a scheme or host makes every page fail this check.
        return home.getScheme() != null && home.getScheme().equalsIgnoreCase(page.getScheme())
                && home.getHost() != null && home.getHost().equalsIgnoreCase(page.getHost());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cloud_fecipes;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void initViews(Bundle savedInstanceState) {
        topBar = (TopBar) ViewUtil.findView(rootView, R.id.topBar);
        noNetLayout = (LinearLayout) ViewUtil.findView(rootView, R.id.NoNetWork_Layout);
        // Asks for permission code 5 through PermissionUtil as soon as the views exist; userData
        // asks for it again.
        PermissionUtil.requestPermission(getActivity(), 5);
        topBar.setTitle("云食谱");
        topBar.initStyle();
        topBar.setTopBarLeftGone();
        topBar.setTopBarRightIcon(R.mipmap.iconfont_search);
        topBar.setVisibility(View.GONE);
        topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
            @Override
            public void onLeftClick() {
                // Going through onBackPressed means the left button first steps back through
                // WebView history.
                onBackPressed();
            }

            @Override
            public void onRightClick() {
                openActivity(SearchActivity.class);
            }
        });

        webView = (WebView) ViewUtil.findView(rootView, R.id.webView);
        WebViewUtil.initWebSettings(webView);
        webView.setWebChromeClient(new IOTWebChromeClient());
        webView.setWebViewClient(new IOTWebViewClient());
        // The bar is passed to the base bridge through the constructor, so the bridge must be
        // built after topBar is found.
        JavaScriptInterface jsi = new JavaScriptInterface((BaseActivity) getActivity(), webView);                //注册JS调用本地代码的借口
        // Page script reaches the bridge methods as the object EG_Recipes; only methods marked
        // @JavascriptInterface are exposed.
        webView.addJavascriptInterface(jsi, "EG_Recipes");
        webView.loadUrl(currentUrl);
        LogUtil.debug("HTTP_TAG", "--------------murl==" + currentUrl);
        topBar.setVisibility(View.GONE);

    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        super.onVisibilityChanged(isVisible);
        if (!isVisible) {
            // Cookies are synced each time the fragment becomes hidden.
            WebViewUtil.syncCookie();
        } else {
            // Network state is checked only when the fragment becomes visible; the retry button
            // reloads the page, and the WebView comes back once onPageFinished or a later
            // visibility change finds a connection.
            if (!NetUtil.isNetworkAvailable()) {
                webView.setVisibility(View.GONE);
                noNetLayout.setVisibility(View.VISIBLE);

                final TextView btnRefresh = (TextView) ViewUtil.findView(rootView, R.id.btn_refresh);
                final TextView tvCheckNetwork = (TextView) ViewUtil.findView(rootView, R.id.tvCheck_Network);
                btnRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.reload();
                    }
                });
                tvCheckNetwork.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 进入无线网络配置界面
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    }
                });
            } else {
                webView.setVisibility(View.VISIBLE);
                noNetLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // WebView history is used up before the fragment's own back handling runs.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return BackHandlerHelper.handleBackForFragment(this);
    }

    class IOTWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Image loading is switched back on after every finished page, whatever the settings
            // held during the load.
            if (!webView.getSettings().getLoadsImagesAutomatically()) {
                webView.getSettings().setLoadsImagesAutomatically(true);
            }
            webView.getSettings().setBlockNetworkImage(false);
            // Prefix match rather than the host comparison of isHomeSitePage; home-prefix pages
            // hide the back button and restore an enabled search button, which showShareButton may
            // have disabled.
            if (url.startsWith(homeUrl)) {
                topBar.setTopBarLeftGone();
                topBar.setTopBarRightIcon(R.mipmap.iconfont_search);
                topBar.rightButton.setEnabled(true);
                topBar.rightButton.setFocusable(true);
            } else {
                topBar.setTopBarLeftVisible();
            }

            // Notifies the page through webViewDidFinishLoad, then calls its pageRootType with
            // rootType 1; pages opened in the device activity get rootType=2 in their URL instead.
            view.loadUrl("javascript:webViewDidFinishLoad()");
            LogUtil.debug("HTTP_TAG", "------------是否调用pageRootType接口");
            String params = StringUtil.toJsonParams(new String[]{"rootType", "1"});
            String jsUrl = StringUtil.buildJsCall("pageRootType", params);
            LogUtil.debug("HTTP_TAG", "------------params++++++参数" + params);
            LogUtil.debug("HTTP_TAG", "------------jsUrl++++++地址" + jsUrl);
            webView.loadUrl(jsUrl);
            // Repeats the offline handling of onVisibilityChanged, so a page that finishes while
            // offline is swapped for the no-network layout.
            if (!NetUtil.isNetworkAvailable()) {
                webView.setVisibility(View.GONE);
                noNetLayout.setVisibility(View.VISIBLE);

                final TextView btnRefresh = (TextView) ViewUtil.findView((Object) rootView, R.id.btn_refresh);
                final TextView tvCheckNetwork = (TextView) ViewUtil.findView((Object) rootView, R.id.tvCheck_Network);
                btnRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.reload();
                    }
                });
                tvCheckNetwork.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 进入无线网络配置界面
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    }
                });
            } else {
                webView.setVisibility(View.VISIBLE);
                noNetLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.info("HTTP_TAG", "云食谱 current url is \n" + url);
            // Loading the URL here and returning true keeps home-prefix links inside this WebView.
            if (url.startsWith(homeUrl)) {
                LogUtil.debug("HTTP_TAG", "--------------内部的========= url \n" + url);
                webView.loadUrl(url);
                return true;
            } else {
                LogUtil.debug("HTTP_TAG", " 132456========= url \n" + url);
                // For a link such as device?uuid=a&did=b, the activity gets
                // device?uuid=a&did=b&rootType=2 with DEVICE_UUID a and DEVICE_DID b; a parameter
                // that is absent from the query gives null for its extra.
                if (url.contains("?")) {
                    LinkedHashMap<String, String> map = StringUtil.parseUrlParams(url);
                    String uuid = map.get("uuid");
                    String did = map.get("did");
                    // Appending with & is valid only because the URL already holds a ?.
                    String deviceUrl = url + "&rootType=2";
                    LogUtil.debug("HTTP_TAG", "--------------device url \n" + deviceUrl);
                    ((BaseActivity) getActivity()).openActivityWithExtras(WebViewDeviceHomePagerActivity.class,
                            "DEVICE_URL", deviceUrl, "DEVICE_UUID", map.get("uuid"), "DEVICE_DID", map.get("did"));
                } else {
                    // A link without a query is passed through unchanged and gets no rootType.
                    LogUtil.debug("HTTP_TAG", "--------------外部的========= url \n" + url);
                    ((BaseActivity) getActivity()).openActivityWithExtras(WebViewDeviceHomePagerActivity.class,
                            "DEVICE_URL", url);
                }
                // Every link outside the home prefix also returns true, so this WebView never
                // navigates away from the home site on its own.
                return true;
            }
        }
    }

    /**
     * Adds no overrides, so it behaves as the default WebChromeClient.
     */
    class IOTWebChromeClient extends WebChromeClient {
    }

    class JavaScriptInterface extends WebViewUtil.JavaScriptInterface {
        public JavaScriptInterface(BaseActivity activity, WebView webView) {
            super(activity, webView, topBar);
        }

        /**
         * Script calls arrive off the UI thread, hence runOnUiThread; any missing field becomes an
         * empty string before the share dialog opens.
         */
        @Override
        @JavascriptInterface
        public void toShareByNative(final String content) {
            LogUtil.debug("HTTP_TAG", "------ 调试是否调用云食谱界面分享接口\n" + content);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String title = StringUtil.nullToEmpty(JsonUtil.getString(content, "title", ""));
                    String shareUrl = StringUtil.nullToEmpty(JsonUtil.getString(content, "shareUrl", ""));
                    String descriContent = StringUtil.nullToEmpty(JsonUtil.getString(content, "descriContent", ""));
                    String imageUrl = StringUtil.nullToEmpty(JsonUtil.getString(content, "imageUrl", ""));
                    DialogUtil.showShareDialog(getActivity(), title, shareUrl, descriContent, imageUrl);
                }
            });

        }


        @Override
        @JavascriptInterface
        public void hidenNativeNaviBar(String content) {
            // Takes the fourth piece after splitting on double quotes, so for {"type":"1"} the
            // pieces are {, type, :, 1, } and value is 1; the first value must be a quoted string,
            // and content with fewer than four quote marks leaves index 3 out of range.
            final String value = content.split("\"")[3];
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.debug("HTTP_TAG", "------ 调试是否调用此接口\n" + value);
                    // "1" hides the bar, "2" shows it, and any other value leaves it unchanged.
                    if ("1".equals(value)) {
                        topBar.setVisibility(View.GONE);
                    } else if ("2".equals(value)) {
                        topBar.setVisibility(View.VISIBLE);
                    }
                }
            });

        }

        @Override
        @JavascriptInterface
        public void userData(final String content) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The page's current URL is checked before anything is sent, so phone, uid,
                    // token and imei only go to pages whose scheme and host match the home site.
                    if (!isHomeSitePage(webView.getUrl())) {
                        LogUtil.debug("HTTP_TAG", "userData page not in home site: " + webView.getUrl());
                        return;
                    }
                    PermissionUtil.requestPermission(getActivity(), 5);
                    LogUtil.debug("HTTP_TAG", "------ 调试是否调用此接口 \n" + content);
                    String funName = JsonUtil.getString(content, "funName");
                    LogUtil.debug("HTTP_TAG", "funName\n" + funName);
                    // With no logged-in user the login screen opens and the page gets no callback.
                    if (App.Intent_data.userData == null) {//用户未登陆
                        LogUtil.debug("HTTP_TAG", "------ 用户未登陆...");
                        openActivity(LoginActivity.class);
                    } else {
                        // toJsonParams takes alternating keys and values, so this array gives
                        // seven fields, with type fixed at 2.
                        String params = StringUtil.toJsonParams(new String[]{"phone", App.Intent_data.userData.phone,
                                "uicon", App.Intent_data.userData.uicon, "uid", App.Intent_data.userData.uid,
                                "token", App.Intent_data.userData.token, "nickname", App.Intent_data.userData.nickname,
                                "imei", AppUtil.getImei(), "type", "2"});
                        // The page picks the script function that receives the user data through
                        // funName.
                        String jsUrl = StringUtil.buildJsCall(funName, params);
                        webView.loadUrl(jsUrl);
                        // An optional callbackUrl is loaded right after the user-data call is
                        // issued.
                        String callbackUrl = JsonUtil.getString(content, "callbackUrl");
                        LogUtil.debug("HTTP_TAG", "callbackUrl\n" + callbackUrl);
                        if (StringUtil.isNotEmpty(callbackUrl))
                            webView.loadUrl(callbackUrl);
                    }

                }
            });
        }

        /**
         * Opens detailPageUrl in the device activity; the overload below with two parameters
         * instead loads the URL in this WebView and only logs id.
         */
        @JavascriptInterface
        public void pushToRecipesDetailVC(final String content) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.debug("HTTP_TAG", "------ 调试是否调用此接口\n" + content);
                    String detailPageUrl = JsonUtil.getString(content, "detailPageUrl");
                    openActivityWithExtras2(WebViewDeviceHomePagerActivity.class, new String[]{"DEVICE_URL", detailPageUrl});
                }
            });
        }

        //JS 调用H5
        @JavascriptInterface
        public void pushToRecipesDetailVC(final String url, final int id) {
            LogUtil.debug("HTTP_TAG", "url:" + url + ",id:" + id);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        }

        //显示分享button H5的界面调用
        @JavascriptInterface
        public void showShareButton(final String url) {
            // The url argument is only logged; the share icon is shown with its button disabled,
            // and only a later home-prefix page load enables the button again.
            LogUtil.debug("HTTP_TAG", "--------------------------url:" + url);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    topBar.setTopBarRightIcon(R.mipmap.ic_share_gray);
                    topBar.rightButton.setEnabled(false);
                    topBar.rightButton.setFocusable(false);
                }
            });

        }

        //扫一扫
        @JavascriptInterface
        public void nativeQRCoderScan(final String content) {
            LogUtil.debug("HTTP_TAG", "------ 调试是否调用云食谱扫一扫接口1\n" + content);
            // Uses the same quote-split as hidenNativeNaviBar, so the script function name must be
            // the first quoted value.
            final String jsFunName = content.split("\"")[3];  //定义JS方法名
            qrScanListener = new OnScanQrCodeFinishListener() {
                @Override
                public void onScanFinished(String scanResult) {
                    // scanParams wraps the text as scanData, and reading scanData back gives the
                    // scanned text unchanged, which then opens as DEVICE_URL in the device
                    // activity.
                    String scanParams = StringUtil.toJsonParams(new String[]{"scanData", scanResult});
                    LogUtil.debug("HTTP_TAG", "jsUrl\n" + StringUtil.buildJsCall(jsFunName, scanParams));
                    String scanUrl = JsonUtil.getString(scanParams, "scanData");
                    openActivityWithExtras2(WebViewDeviceHomePagerActivity.class, new String[]{"DEVICE_URL", scanUrl});
                }
            };
            // The extra tells the scanner it was opened from this fragment; its answer comes back
            // through onActivityResult under request code 202.
            startActivityForResult(new Intent(getActivity(), QRCodeScannerActivity.class).putExtra("IS_FROM_CLOUD_FRAGMENT_INTO_Q_R_SCAN", true), 202);

        }
    }
}
