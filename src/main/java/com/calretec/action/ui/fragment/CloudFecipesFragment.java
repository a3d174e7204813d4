/*
 * Hosts the cloud recipe web page in a WebView and exposes the EG_Recipes JavaScript bridge so the
 * page can drive native behaviour. Bridge calls arrive off the UI thread, so most of them post
 * their work through runOnUiThread before touching the WebView or top bar. Scanning is a two-step
 * handshake: nativeQRCoderScan stores a listener in scanListener and starts the scanner with
 * request code 202, and onActivityResult later hands the scanned text to that listener, which
 * calls back into the page. User fields are sent to the page only when the current page's host
 * matches the host of Switcher.recipeUrl.
 */
package com.calretec.action.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.Switcher;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.ui.activity.QRCodeScannerActivity;
import com.calretec.action.ui.base.BackHandlerHelper;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.base.BaseFragment;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.WebViewUtil;

/**
 * 云食谱的 Fragment
 */
public class CloudFecipesFragment extends BaseFragment {
    private WebView webView;
    private TopBar topBar;
    /**
     * Set by nativeQRCoderScan and read in onActivityResult; it stays set after use, so each later
     * 202 result reaches the most recently created listener.
     */
    OnScanQrCodeFinishListener scanListener;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cloud_fecipes;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        topBar = (TopBar) ViewUtil.findView(rootView,R.id.topBar);
        // The top bar starts hidden; the page can show or hide it later through
        // hidenNativeNaviBar.
        topBar.setVisibility(View.GONE);
        webView = (WebView) ViewUtil.findView(rootView, R.id.webView);
        WebViewUtil.initWebSettings(webView);
        webView.setWebChromeClient(new IOTWebChromeClient());
        //webViewClient
        webView.setWebViewClient(new IOTWebViewClient());
        //添加 JS 接口
        WebViewUtil.JavaScriptInterface jsi = new JavaScriptInterface((BaseActivity)getActivity(),webView);
        // Registered before loadUrl, because an added JavaScript interface only becomes visible to
        // pages loaded after it is added.
        webView.addJavascriptInterface(jsi, "EG_Recipes");
        //加载网页
        webView.loadUrl(Switcher.recipeUrl);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Re-runs the cookie sync each time the fragment becomes visible again after being
            // hidden.
            WebViewUtil.syncCookie();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first walks the WebView's own history; only when there is none does the
        // fragment-level handler decide.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return BackHandlerHelper.handleBackForFragment(this);
        }
    }

    private boolean isTrustedPage() {
        // Hosts are compared case-insensitively, so another path on the recipeUrl host passes,
        // while a null page URL or a URL without a host gives false.
        String pageUrl = webView.getUrl();
        String host = Uri.parse(Switcher.recipeUrl).getHost();
        return pageUrl != null && host != null && host.equalsIgnoreCase(Uri.parse(pageUrl).getHost());
    }

    //----------------interfaces \ inner classes---------------------

    /**
     * 扫一扫结束回调接口
     */
    interface OnScanQrCodeFinishListener{

        /**
         * 当扫描二维码完成时回调
         * @param qrCode 二维码数据
         */
        void onQrCodeScanned(String qrCode);
    }

    /**
     * 是否扫到二维码的操作
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 202 is the request code that nativeQRCoderScan uses; a result with no listener or no
        // Intent is dropped silently.
        if (requestCode == 202 && scanListener != null && data != null){
            // An empty or missing scan result is only logged, and the page gets no callback.
            if (StringUtil.isEmpty((CharSequence) data.getStringExtra("QR_CODE_RESULT_FROM_CLOUD"))) {
                LogUtil.debug("HTTP_TAG", "二维码数据为空");
            } else {
                LogUtil.debug("HTTP_TAG", "二维码数据: \n" + data.getStringExtra("QR_CODE_RESULT_FROM_CLOUD"));
                scanListener.onQrCodeScanned(data.getStringExtra("QR_CODE_RESULT_FROM_CLOUD"));
            }
        }
    }

    class IOTWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.debug("HTTP_TAG", "current url is \n" + url);
            // Every link loads in this same WebView, and returning true tells the system the app
            // has handled it, so no link is passed to another app.
            webView.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Re-enables image loading once the page has finished, whatever the settings were when
            // loading started.
            if (!webView.getSettings().getLoadsImagesAutomatically()) {
                //设置自动加载图片
                webView.getSettings().setLoadsImagesAutomatically(true);
            }
            webView.getSettings().setBlockNetworkImage(false);
        }
    }

    /**
     * Overrides nothing, so the WebView gets the default chrome-client behaviour.
     */
    class IOTWebChromeClient extends WebChromeClient

    {}


    class JavaScriptInterface extends WebViewUtil.JavaScriptInterface{

        public JavaScriptInterface(BaseActivity activity, WebView webView) {
            // Passes the outer topBar, which initViews assigns before it constructs this
            // interface.
            super(activity, webView, topBar);
        }

        /**
         * JS回调给native的内容
         */
        @Override
        @android.webkit.JavascriptInterface
        public void callBack(final String json) {
            //开启UI线程
            LogUtil.debug("HTTP_TAG","------ 调试是否调用此接口\n" + json);
            // Bridge methods run on a WebView background thread, and WebView calls must run on the
            // UI thread, hence the posting.
            getActivity().runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      String type = StringUtil.nullToEmpty(JsonUtil.getString(json, "callBackNative", ""));
                                      // "1" reloads the recipe start page and "2" navigates to the
                                      // URL in urlAddr, e.g. {"callBackNative":"2","urlAddr":<a
                                      // URL>}; any other or missing value leaves the page
                                      // unchanged.
                                      if ("1".equals(type)) {
                                          webView.loadUrl(Switcher.recipeUrl);
                                      } else if ("2".equals(type)) {
                                          String url = StringUtil.nullToEmpty(JsonUtil.getString(json, "urlAddr", ""));
                                          webView.loadUrl(url);
                                      }
                                  }
                              }
            );
        }

        /**
         * 隐藏或显示顶部的 Action Bar
         *
         * @param type 带有 {"callbackInfo":"0"} 这样条形式的中间的0为需要的数字
         */
        @Override
        @JavascriptInterface
        public void hidenNativeNaviBar(String type) {
            //通过双引号分割字符串，拿到中间的元素
            final String navState = type.split("\"")[3];
            // navState is taken on the calling thread: splitting {"callbackInfo":"0"} on double
            // quotes gives {, callbackInfo, :, 0, }, so index 3 is the value; input with fewer
            // than three quotes throws before anything is posted.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.debug("HTTP_TAG","------ 调试是否调用此接口\n" + navState);
                    // "1" hides the top bar and "2" shows it; other values change nothing.
                    if ("1".equals(navState)) {
                        topBar.setVisibility(View.GONE);
                    } else if ("2".equals(navState)) {
                        topBar.setVisibility(View.VISIBLE);
                    }
                }
            });

        }

        /**
         * 调用二维码扫描
         *
         * @param data 带有 {"callbackInfo":"cm5hdGl2ZUNhbGxi0p"} 这样条形式的中间的 cm5hdGl2ZUNhbGxi0p 为需要的字符串
         */
        @JavascriptInterface
        public void nativeQRCoderScan(String data) {
            LogUtil.debug("HTTP_TAG","------ 调试是否调用云食谱扫一扫接口\n" + data);
            // Same quote split as hidenNativeNaviBar: index 3 is the value of the single JSON
            // field, used later as the name of the page function to call back.
            final String callbackPrefix = data.split("\"")[3];
            // The listener captures callbackPrefix, so only the latest scan request's callback is
            // answered.
            scanListener = new OnScanQrCodeFinishListener() {
                @Override
                public void onQrCodeScanned(String qrCode) {
                    String params = StringUtil.toJsonParams(new String[]{
                            "scanData",qrCode});
                    // The scanned text is wrapped as the scanData parameter and sent to the page
                    // as a JavaScript call through loadUrl.
                    String jsUrl = StringUtil.buildJsCall(callbackPrefix,params);
                    LogUtil.debug("HTTP_TAG","jsUrl\n" + jsUrl);
                    webView.loadUrl(jsUrl);
                }
            };
            //跳转到扫一扫
            startActivityForResult(new Intent(getActivity(), QRCodeScannerActivity.class)
                            .putExtra("IS_FROM_CLOUD_FRAGMENT_INTO_Q_R_SCAN",true)
                    , 202);
        }

        /**
         * 界面分享
         *
         * @param data 包含 title、shareUrl、descriContent、imageUrl 的 JSON
         */
        @Override
        @JavascriptInterface
        public void toShareByNative(final String data) {
            //开启UI线程
            LogUtil.debug("HTTP_TAG","------ 调试是否调用云食谱界面分享接口\n" + data);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Missing fields default to an empty string before they reach the share
                    // dialog.
                    String title = StringUtil.nullToEmpty(JsonUtil.getString(data, "title", ""));
                    String shareUrl = StringUtil.nullToEmpty(JsonUtil.getString(data, "shareUrl", ""));
                    String descriContent = StringUtil.nullToEmpty(JsonUtil.getString(data, "descriContent", ""));
                    String imageUrl = StringUtil.nullToEmpty(JsonUtil.getString(data, "imageUrl", ""));
                    //分享
                    DialogUtil.showShareDialog(getActivity(), title, shareUrl, descriContent, imageUrl);
                }
            });
        }

        /**
         * 验证用户登陆跳转
         *
         * @param data 包含 funName 和 callbackUrl 的 JSON
         */
        @Override
        @JavascriptInterface
        public void userData(final String data) {
            //开启UI线程
            getActivity().runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      LogUtil.debug("HTTP_TAG", "------ 调试是否调用此接口 \n" + data);
                                      String funName = JsonUtil.getString(data, "funName");
                                      LogUtil.debug("HTTP_TAG", "funName\n" + funName);
                                      //判断是否登陆
                                      if (App.Intent_data.userData == null) {
                                          LogUtil.debug("HTTP_TAG", "------ 用户未登陆...");
                                          // Without a logged-in user the login screen opens and
                                          // the page gets no data; nothing here retries the
                                          // request after login.
                                          openActivity(LoginActivity.class);
                                      } else if (isTrustedPage()) {
                                          //拼接 phone=xxx&uicon=xxx&uid=xxx&token=xxx&nickname=xxx&imei=xxx&type=2
                                          String params = StringUtil.toJsonParams(new String[]{
                                                  "phone", App.Intent_data.userData.phone,
                                                  "uicon", App.Intent_data.userData.uicon,
                                                  "uid", App.Intent_data.userData.uid,
                                                  "token", App.Intent_data.userData.token,
                                                  "nickname", App.Intent_data.userData.nickname,
                                                  "imei", AppUtil.getImei(),
                                                  "type", "2"});

                                          // Reached only for a logged-in user on a page whose host
                                          // matches recipeUrl; on any other host the request is
                                          // ignored.
                                          LogUtil.debug("HTTP_TAG", "params\n" + params);
                                          // funName comes from the page's JSON, so the page
                                          // chooses which of its own functions receives the user
                                          // fields.
                                          String jsUrl = StringUtil.buildJsCall(funName, params);
                                          LogUtil.debug("HTTP_TAG", "jsUrl\n" + jsUrl);
                                          //加载参数
                                          webView.loadUrl(jsUrl);
                                          // The callback navigation is issued after the JavaScript
                                          // call, within the same UI-thread run.
                                          String callbackUrl = JsonUtil.getString(data, "callbackUrl");
                                          LogUtil.debug("HTTP_TAG", "callbackUrl\n" + callbackUrl);
                                          //是否拥有回调链接
                                          if (StringUtil.isNotEmpty(callbackUrl)) {
                                              // Only a non-empty callbackUrl triggers this second
                                              // load.
                                              webView.loadUrl(callbackUrl);
                                          }
                                      }
                                  }
                              }
            );
        }
    }


}
