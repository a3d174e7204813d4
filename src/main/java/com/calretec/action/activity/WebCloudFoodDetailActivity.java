/*
 * Shows a recipe page of a cloud web app in a WebView and picks the page URL from the action of
 * the launching intent. The static start methods set an action and extras, parseIntent copies them
 * into fields, and onFirstResume (also run from onNewIntent) hands them to one of four URL
 * builders in a fixed order of precedence. initViews must parse the intent, create the WebView and
 * find the views before it wires the clients and JavaScript bridges, because the bridge objects
 * take the top bar and the WebView. The two client classes switch the screen between loading
 * overlay, error image and page, and send links for other schemes or hosts out of the WebView.
 */
package com.calretec.action.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.common.Switcher;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.iot.dom.IOTDebugLog;
import com.calretec.action.iot.dom.IOTMessageManager;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ShareUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.web.webControler.IOTWebControler;
import com.calretec.action.web.webControler.WebCloudFoodDetailJavaScripterInter;
import com.calretec.action.util.WebViewSetUtil;
import com.calretec.action.widget.CustomWebView;
import com.calretec.action.widget.TopBarWeb;

public class WebCloudFoodDetailActivity extends BaseActivity {

    /**
     * Opens the screen for a recipe by integer id; parseIntent reads it back as nativeMenuId,
     * which takes precedence over every other way of choosing a page.
     */
    public static void startNativeFood(Context context, int id) {
        Intent foodDetail = new Intent(context, WebCloudFoodDetailActivity.class);
        foodDetail.setAction("native food action");
        foodDetail.putExtra("menu_id", id);
        context.startActivity(foodDetail);
    }

    /**
     * The url extra is a path relative to the web app base, and onFirstResume only uses it when it
     * is non-empty; a missing id extra reads back as -1.
     */
    public static void startFoodFragment(Context context, String url, int id) {
        Intent food = new Intent(context, WebCloudFoodDetailActivity.class);
        food.setAction("food fragment action");
        food.putExtra("cloud_menu_url", url);
        food.putExtra("cloud_menu_id", id);
        context.startActivity(food);
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an instance already on top gets onNewIntent instead of a new
     * instance, so the new page loads in the existing WebView.
     */
    public static void startFoodFragmentNew(Context context, String address, String type, String menuId) {
        Intent intent = new Intent(context, WebCloudFoodDetailActivity.class);
        intent.setAction("food fragment action new");
        Bundle bundles = new Bundle();
        bundles.putString("address", address);
        bundles.putString("type", type);
        bundles.putString("menuID", menuId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(bundles);
        context.startActivity(intent);
    }

    // Hides the token value of a URL before it is written to the log
    private static String maskToken(String url) {
        // For example "a.html?token=42&x=1" becomes "a.html?token=***&x=1"; the match ends at the
        // next '&' or at the end of the string.
        return url == null ? null : url.replaceAll("token=[^&]*", "token=***");
    }

    // Pages of the recipe web app are shown inside the app's WebView
    private static boolean isWebAppPage(String url) {
        // Scheme and host must both match, ignoring case, so an http link or another subdomain of
        // the same domain returns false and leaves the app in shouldOverrideUrlLoading.
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && "apis.recipe-cloud.example".equalsIgnoreCase(uri.getHost());
    }

    private void loadWebApp(String url, int id) {

        // The logged-in user id goes in as the token parameter; with url "menu.html" and id 7 the
        // link ends in "menu.html?token=<user id>&cloud_menu_id=7".
        String link = Switcher.host("https://apis.recipe-cloud.example/webapp/") + url +
                "?token=" + EJYApplication.getInstance().getLoginUserId() + "&cloud_menu_id=" + id;
        webView.loadUrl(link);
        LogUtil.debug("HttpUtil", maskToken(link));
    }

    private void loadWebAppWithTopic(String address, String type, String menuId) {
        // The topic parameter comes from shared application state, so it is read when the link is
        // built; if it is null the URL holds "topic=null", which shouldOverrideUrlLoading replaces
        // on later in-app navigation.
        String link = Switcher.host("https://apis.recipe-cloud.example/webapp/") + address +
                "?type=" + type +
                "&menuID=" + menuId +
                "&token=" + EJYApplication.getInstance().getLoginUserId() +
                "&topic=" + EJYApplication.Intent_data.topic;
        webView.loadUrl(link);
    }

    private void loadRecipeDetail(int menuID) {

        String link = Switcher.host("https://apis.recipe-cloud.example/webapp/") + "/plug/IOTRecipe/html/IOTRecipeDetail.html?" + "menuID=" + menuID +
                "&token=" + EJYApplication.getInstance().getLoginUserId() + "&type=detail";
        LogUtil.debug("HttpUtil", maskToken(link));
        // Only this builder hands the WebView to the web controller.
        webControler.webView = webView;
        webView.loadUrl(link);
    }

    /**
     * Unlike the other builders, the token here is the one passed in the intent, not the logged-in
     * user id.
     */
    private void loadBreadDetail(int cloud_menu_id, String token) {
        String link = Switcher.host("https://apis.recipe-cloud.example/webapp/") +
                "/cloudMenuBreadDetails.html?" +
                "cloud_menu_id=" + cloud_menu_id +
                "&token=" + token;
        webView.loadUrl(link);
        LogUtil.debug("HttpUtil", maskToken(link));
    }

    // 初始化WebView配置
    private void initWebView() {
        // The custom clients are set after the shared settings are applied, so they replace any
        // client the settings helper may have set.
        WebViewSetUtil.applyWebViewSettings((Context) this, (WebView) webView);
        webView.setWebChromeClient(new IOTWebChromeClient());
        webView.setWebViewClient(new IOTWebViewClient());
    }

    // 初始化js工具栏和分享
    private void initJsBridge() {
        // The share callback given to the bridge calls shareUtil, so shareUtil has to exist before
        // a page can ask to share.
        shareUtil = new ShareUtil(this);
        messageManager = new IOTMessageManager(webView);
        javascripterInter = new WebCloudFoodDetailJavaScripterInter(this, topBar, webView);
        javascripterInter.setShareMessage(shareMessage);
    }

    // 注册js的调用接口
    private void registerJsInterfaces() {
        // The same bridge object is exposed under two names, so pages calling either name reach
        // the same methods and top bar.
        webView.addJavascriptInterface(new IOTDebugLog(), "iotLog");
        webView.addJavascriptInterface(javascripterInter, "IOTNavigationManager");
        webView.addJavascriptInterface(javascripterInter, "EJNavigationManager");
    }

    private void setupOptional() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_cloud_food_detail;
    }

    @Override
    protected void initViews() {
        // The intent is parsed first so the fields are set before onFirstResume chooses a page.
        parseIntent();

        // The WebView is built in code with the application context and added to the container
        // with MATCH_PARENT size, rather than being declared in the layout.
        webView = new CustomWebView(getApplicationContext());
        webView.setFitsSystemWindows(true);

        webViewContainer = ViewUtil.findView(this, R.id.layout_web_view);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        webViewContainer.addView(webView);
        headLayout = ViewUtil.findView(this, R.id.head_layout);
        loadingLayout = ViewUtil.findView(this, R.id.loading_layout);
        loadingImage = ViewUtil.findView(this, R.id.loading_image);

        headLayout.setVisibility(View.VISIBLE);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.load_animation);

        topBar = ViewUtil.findView(this, R.id.top_bar);
        topBar.setTopBarTitle("");
        loadingText = ViewUtil.findView(this, R.id.loading_text);
        errorImage = ViewUtil.findView(this, R.id.error_image);
        errorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Timers are resumed because the timeout path in the handler pauses them; the
                // reload then runs onPageStarted again, which shows the loading overlay.
                webView.resumeTimers();
                webView.reload();
                loadingLayout.setVisibility(View.VISIBLE);
                loadingText.setText("正在加载中");
                errorImage.setVisibility(View.INVISIBLE);
                loadingImage.startAnimation(loadingAnimation);
            }
        });

        // Order matters: the bridge needs topBar and webView, and registration needs the bridge
        // created by initJsBridge.
        initWebView();
        initJsBridge();
        registerJsInterfaces();
        setupOptional();
    }

    @Override
    protected void onFirstResume() {
        // The search token is logged only as "***" or "null", never as its value.
        LogUtil.logKeyValue("id", nativeMenuId + "");
        LogUtil.logKeyValue("cloud_menu_url", cloudMenuUrl + "");
        LogUtil.logKeyValue("cloud_menu_id", cloudMenuId + "");
        LogUtil.logKeyValue("address", address + "");
        LogUtil.logKeyValue("type", menuType + "");
        LogUtil.logKeyValue("menuId", menuIdParam + "");
        LogUtil.logKeyValue("id_search", searchMenuId + "");
        LogUtil.logKeyValue("token_search", tokenSearch == null ? "null" : "***");

        // Only the first matching branch loads; for example with nativeMenuId 5 and a non-empty
        // cloudMenuUrl, only the recipe detail page loads. The search branch needs both an id
        // other than -1 and a non-empty token.
        if (nativeMenuId != -1) {
            loadRecipeDetail(nativeMenuId);
        } else if (!TextUtils.isEmpty(cloudMenuUrl)) {
            loadWebApp(cloudMenuUrl, cloudMenuId);
        } else if (!TextUtils.isEmpty(address)) {
            loadWebAppWithTopic(address, menuType, menuIdParam);
        } else if (searchMenuId != -1 && (!TextUtils.isEmpty(tokenSearch))) {
            loadBreadDetail(searchMenuId, tokenSearch);
        }
    }

    /**
     * Only the fields of the matching action are assigned; fields set by an earlier intent keep
     * their values, and an unknown action leaves every field unchanged.
     */
    public void parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getAction().equals("native food action")) {
                nativeMenuId = intent.getIntExtra("menu_id", -1);

            } else if (intent.getAction().equals("food fragment action")) {
                cloudMenuUrl = intent.getStringExtra("cloud_menu_url");
                cloudMenuId = intent.getIntExtra("cloud_menu_id", -1);

            } else if (intent.getAction().equals("food fragment action new")) {
                address = intent.getStringExtra("address");
                menuType = intent.getStringExtra("type");
                menuIdParam = intent.getStringExtra("menuID");
            } else if (intent.getAction().equals("native_food_action_search")) {
                searchMenuId = intent.getIntExtra("menu_id_search", -1);
                tokenSearch = intent.getStringExtra("intent_token_search");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept in the application's activity list until onDestroy removes it.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    public void onDestroy() {
        // Animation and pending handler messages are stopped first so no callback touches the
        // views while the WebView is torn down.
        loadingImage.clearAnimation();
        loadingAnimation.cancel();
        handler.removeCallbacksAndMessages(null);
        messageManager.removeWebViewMessageListen();
        if (webView != null) {
            // The WebView is cleared and detached from its container before destroy() so the view
            // tree no longer holds it.
            webView.removeAllViews();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.setTag(null);
            webView.clearHistory();
            webView.destroy();
        }
        ((EJYApplication) getApplication()).activities.remove(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which parseIntent then reads.
        setIntent(intent);
        parseIntent();
        // The page of the new intent loads as on the first resume.
        onFirstResume();
    }

    @Override
    public void onPause() {
        // WebView pause and resume follow the activity lifecycle.
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
    }

    class IOTWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // currentUrl holds the last finished URL, including redirects loaded inside the
            // WebView.
            currentUrl = url;
            // Image loading is switched on here and again in onReceivedTitle, so images show once
            // either callback runs.
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setBlockNetworkImage(false);
            LogUtil.debug(maskToken(currentUrl));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(loadingAnimation);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Showing errorImage also makes onProgressChanged skip showing the page when progress
            // later reaches 100.
            webView.setVisibility(View.INVISIBLE);
            headLayout.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent;
            // Dial links open the dialer; if no app handles them the error is only logged and the
            // WebView still does not load the link.
            if (url.startsWith("tel:")) {
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtil.debug("HttpUtil", "no activity for dial");
                }
                return true;
            } else if (url.contains("login.html")) {
                startActivity(new Intent(WebCloudFoodDetailActivity.this, com.calretec.action.ui.activity.LoginActivity.class));
                return true;
            } else if (!isWebAppPage(url)) {
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtil.debug("HttpUtil", e.toString());
                }
                return true;
            }
            // In-app pages are loaded by hand, with a literal "topic=null" replaced by the current
            // topic from application state.
            if (url.contains("topic=null")) {
                url = url.replace("topic=null", "topic=" + EJYApplication.Intent_data.topic);
                webView.loadUrl(url);
            } else {
                webView.loadUrl(url);
            }
            LogUtil.debug("HttpUtil", maskToken(url));
            return true;
        }
    }

    class IOTWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Only the last progress callback of a page that did not fail hides the loading
            // overlay and shows the WebView.
            LogUtil.debug("HttpUtil", "-----------------" + newProgress);
            if (newProgress < 100 || errorImage.getVisibility() == View.VISIBLE) {
                return;
            }
            webView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            loadingAnimation.cancel();
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // A title equal to this fixed error text only changes the loading text; the top bar
            // keeps its previous title.
            if (title.equals("网页无法打开")) {
                loadingText.setText("网络出错了");
            } else {
                topBar.setTopBarTitle(title);
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.getSettings().setBlockNetworkImage(false);
            }
        }
    }
    TopBarWeb topBar;

    private ImageView errorImage;
    private RelativeLayout headLayout;
    private LinearLayout loadingLayout;
    private TextView loadingText;
    private ImageView loadingImage;
    private Animation loadingAnimation;
    private CustomWebView webView;
    private WebCloudFoodDetailJavaScripterInter javascripterInter;
    private IOTMessageManager messageManager;

    private String currentUrl;
    /**
     * -1 means no id was given; onFirstResume and the search branch check against it.
     */
    private int nativeMenuId = -1;

    private String cloudMenuUrl = null;

    private String address = null;
    private int cloudMenuId;
    private String menuType;
    private String menuIdParam;
    private int searchMenuId = -1;

    private LinearLayout webViewContainer;

    private String tokenSearch;

    private ShareUtil shareUtil = null;
    /**
     * When a message arrives and the page is below 100 percent, loading stops, timers pause and
     * the error image shows; the error image click undoes the pause.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (webView != null) {
                if (webView.getProgress() < 100) {
                    webView.stopLoading();
                    webView.pauseTimers();
                    webView.setVisibility(View.INVISIBLE);
                    loadingLayout.setVisibility(View.INVISIBLE);
                    headLayout.setVisibility(View.VISIBLE);
                    errorImage.setVisibility(View.VISIBLE);
                    loadingText.setText("网络出错了");
                }
            }
        }
    };

    /**
     * Created with the activity, before initJsBridge hands it to the bridge; it shares the JSON
     * from the page with an empty second argument.
     */
    public WebCloudFoodDetailJavaScripterInter.ShareMessage shareMessage = new WebCloudFoodDetailJavaScripterInter.ShareMessage() {
        @Override
        public void share(String json) {
            shareUtil.share(json, "");
        }
    };
    /**
     * Final, created once per activity; loadRecipeDetail attaches the WebView to it.
     */
    private final IOTWebControler webControler = new IOTWebControler();
}
