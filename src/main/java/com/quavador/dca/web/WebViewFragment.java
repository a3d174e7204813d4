/*
 * Hosts a CustomWebview that loads SDK web pages and exposes a JavaScript bridge to them. onCreate
 * reads the WebViewParam stored under "webViewParam" in the arguments. onCreateView installs a
 * client that records each started URL and registers the bridge as "dca", and subclasses then call
 * loadUrl(WebType) to fill the URL placeholders and load the page. Bridge methods run on the
 * WebView's background thread, so those that touch the view or the host listener post to the
 * handler. The host Activity receives title, back and token-invalid events when it implements
 * WebViewFragmentListener.
 */
package com.quavador.dca.web;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.quavador.dca.DcaConstants;
import com.quavador.dca.DcaSdk;
import com.quavador.dca.R;

public class WebViewFragment extends Fragment {
    protected CustomWebview webView;
    protected String currentUrl = "";
    protected String userId;
    protected String baseUrl = "";
    protected String productId;
    protected String token = "";
    protected String aliasKey = "";
    /**
     * Created with the fragment, so it posts to the looper of the creating thread, normally the
     * main thread.
     */
    protected Handler handler = new Handler();
    protected WebViewParam param;
    protected String productVersion = "-1";

    private boolean tokenInvalid = false;

    /**
     * Written on the UI thread by onPageStarted and read on the JavaScript bridge thread by
     * getToken, hence volatile.
     */
    private volatile String pageUrl;

    /**
     * Scheme and host match case-insensitively, and the ports must be equal. Uri.getPort gives -1
     * when no port is written, so a base without a port and a page with an explicit 443 do not
     * match. A URL without a host never matches.
     */
    private boolean isWebBasePage(String url) {
        if (url == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri base = Uri.parse(DcaConstants.webBaseUrl);
        return base.getHost() != null
                && base.getHost().equalsIgnoreCase(page.getHost())
                && base.getScheme() != null
                && base.getScheme().equalsIgnoreCase(page.getScheme())
                && base.getPort() == page.getPort();
    }


    /**
     * Web View 的 goBack 动作
     */
    private void goBackWebView() {
        if (webView != null) {
            webView.goBack();
        }
    }

    /**
     * param must be non-null, since its deviceId is read. userId, productId and deviceId are
     * substituted only when non-empty, which leaves the placeholder text otherwise; productVersion
     * and aliasKey are always substituted and must be non-null. Example: SMARTHOME with userId u1,
     * productId p1, version -1 and an empty deviceId gives
     * ?ddsUserId=u1&productId=p1&productVersion=-1&deviceId=%deviceId%&aliasKey=...
     */
    protected void loadUrl(WebType webType) {
        String url = "";
        // Read at call time, so a reassigned webBaseUrl applies to the next load.
        baseUrl = DcaConstants.webBaseUrl;
        if (webType == WebType.SMARTHOME) {
            url = baseUrl + "/dca/index.html?ddsUserId=%userId%&productId=%productId%&productVersion=%productVersion%&deviceId=%deviceId%&aliasKey=%aliasKey%#/smartHome/skillList";
        } else if (webType == WebType.SMARTHOME_DEVICE_LIST) {
            url = baseUrl + "/dca/index.html?ddsUserId=%userId%&productId=%productId%&productVersion=%productVersion%&deviceId=%deviceId%&aliasKey=%aliasKey%#/smartHome";
        } else if (webType == WebType.DIALOG_MESSGAE) {
            url = baseUrl + "/dca/index.html?ddsUserId=%userId%&productId=%productId%&deviceId=%deviceId%#/dialog";
        } else if (webType == WebType.SKILL_STORE) {
            url = baseUrl + "/cstore/v0.0.2/index.html";
        } else if (webType == WebType.PRODUCT_SKILL) {
            url = baseUrl + "/cstore/v0.0.2/#/dca/list/%productId%/%productVersion%/%aliasKey%";
        } else if (webType == WebType.SKILL_TEST) {
            url = baseUrl + "/dca/index.html?ddsUserId=%userId%&productId=%productId%#/smartHome/skillTest";
        }
        if (!TextUtils.isEmpty(userId)) {
            url = url.replace("%userId%", userId);
        }
        if (!TextUtils.isEmpty(productId)) {
            url = url.replace("%productId%", productId);
        }
        if (!TextUtils.isEmpty(param.getDeviceId())) {
            url = url.replace("%deviceId%", param.getDeviceId());
        }

        url = url.replace("%productVersion%", productVersion);
        url = url.replace("%aliasKey%", aliasKey);
        Log.d("WebViewFragment", "load url : " + url);
        currentUrl = url;

        webView.removeAllViews();
        webView.loadUrl(url);
    }

    /**
     * Returns true only when it navigated back in web history. On the bundled error page it
     * returns false so the host handles back. A page must already be loaded, because the getUrl()
     * result is dereferenced.
     */
    public boolean tryGoBack() {
        boolean consume = false;
        // 当webveiw无法返回的时候
        String url = webView.getUrl();
        Log.i("WebViewFragment", "goBack url : " + url);
        if (url.equals("file:///android_asset/dca/noService.html")) {
            Log.i("WebViewFragment", "return false");
        } else {
            if (webView.canGoBack()) {
                consume = true;
                webView.goBack();
            }
        }
        return consume;
    }

    /**
     * Hook for subclasses, invoked by the bridge's disFirstLoad on the JavaScript thread; it does
     * nothing by default.
     */
    protected void onFirstLoadFinished() {

    }

    /**
     * Answers the bridge's isFirstLoad; subclasses override it, and the default is false.
     */
    protected boolean isFirstLoad2() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param = (WebViewParam) getArguments().getSerializable("webViewParam");
            userId = param.getUserId();
            productId = param.getProductId();
            token = param.getToken();
            productVersion = param.getProductVersion();
            Log.i("WebViewFragment", "product version is " + productVersion);
            // A null or empty version becomes "-1", the same value the field starts with.
            if (TextUtils.isEmpty(productVersion)) {
                productVersion = "-1";
            }
            aliasKey = param.getAliasKey();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        webView = (CustomWebview) view.findViewById(R.id.webview);
        // Replaces the client set by CustomWebview. Recording pageUrl before calling super keeps
        // the dialog handling and lets getToken check the current page.
        webView.setWebViewClient(new CustomWebview.CustomWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageUrl = url;
                super.onPageStarted(view, url, favicon);
            }
        });
        // Pages reach these methods as window.dca.
        webView.addJavascriptInterface(new JsBridge(), "dca");
        return view;
    }

    public interface WebViewFragmentListener {
        void onTokenInvalid2();

        void onTitleChange2(String title);

        void onGoBack();
    }

    private WebViewFragmentListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Events reach the host only if the Activity implements the listener; otherwise they are
        // dropped.
        if (activity instanceof WebViewFragmentListener) {
            listener = (WebViewFragmentListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that runnables posted after detach see null and skip the host.
        listener = null;
    }

    class JsBridge {

        @JavascriptInterface
        public String getManufacture() {
            Log.i("WebViewFragment", "js called getManufacture : " + DcaSdk.getManufacture());
            return DcaSdk.getManufacture();
        }

        @JavascriptInterface
        public String getUserId() {
            Log.i("WebViewFragment", "js called getUserId : " + userId);
            return userId;
        }

        @JavascriptInterface
        public String getToken() {
            Log.e("WebViewFragment", "getToken");
            // The token goes only to pages on webBaseUrl's origin, as last recorded by
            // onPageStarted, and any other page gets an empty string. getUserId and getManufacture
            // apply no such check.
            if (!isWebBasePage(pageUrl)) {
                return "";
            }
            return TextUtils.isEmpty(token) ? "" : token;
        }

        @JavascriptInterface
        public void retry() {
            // 重试: 返回上一页面
            Log.i("WebViewFragment", "js called retry");
            // goBack must run on the UI thread, so it is posted.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    goBackWebView();
                }
            });
        }

        @JavascriptInterface
        public boolean isFirstLoad() {
            Log.i("WebViewFragment", "js called isFirstLoad");
            boolean isFirstLoad = isFirstLoad2();
            Log.i("WebViewFragment", "return isFirstLoad : " + isFirstLoad);
            return isFirstLoad;
        }

        @JavascriptInterface
        public void disFirstLoad() {
            Log.i("WebViewFragment", "js called disFirstLoad");
            WebViewFragment.this.onFirstLoadFinished();
        }

        @JavascriptInterface
        public void goback() {
            Log.i("WebViewFragment", "goback");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Falls back to the host when there is no web history to pop or the error page
                    // is showing.
                    boolean goBackWebView = tryGoBack();
                    if (!goBackWebView && listener != null) {
                        listener.onGoBack();
                    }
                }
            });
        }

        @JavascriptInterface
        public void onTitleChange(final String title) {
            Log.i("WebViewFragment", "onTitleChange : " + title);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onTitleChange2(title);
                    }
                }
            });
        }

        @JavascriptInterface
        public boolean isHideTitle() {
            return param.isHideTitle();
        }

        @JavascriptInterface
        public void onTokenInvalid() {
            Log.e("WebViewFragment", "onTokenInvalid");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Set on the main thread before the host is notified.
                    tokenInvalid = true;
                    if (listener != null) {
                        listener.onTokenInvalid2();
                    }
                }
            });
        }
    }
}
