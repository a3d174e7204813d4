/*
 * Hosts a WebView that shows the device page, with a login prompt, a loading spinner, an error
 * image for retrying, and native camera and gallery pickers for page file inputs. When the user is
 * logged in, each onResume builds the device URL with the login token and a topic in the query and
 * reloads it. Each page start arms a 20-second timer whose message, handled on the handler's
 * thread, shows the error view if progress is still under 100. The loadFailed flag is shared by
 * the timeout handler, the error callback and the progress and title callbacks, so a failed load
 * keeps the error view even after progress reaches 100. WebView state is saved in onPause and
 * restored in onRestoreViewState before lastUrl is used.
 */
package com.calretec.action.fragment;

import com.calretec.action.common.Switcher;
import com.calretec.action.ui.activity.LoginActivity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretec.action.R;
import com.calretec.action.activity.AddDevicePwdActivity;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.iot.dom.IOTConfigChannelId;
import com.calretec.action.iot.dom.IOTController;
import com.calretec.action.iot.dom.IOTGetToken;
import com.calretec.action.iot.dom.IOTShareData;
import com.calretec.action.iot.dom.IOTVersion;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.FileUtils;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.LoginResult;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.web.webControler.IOTWebControler;
import com.calretec.action.web.webControler.JavaScriptInter;
import com.calretec.action.util.WebViewSetUtil;
import com.calretec.action.ui.base.BackHandlerHelper;
import com.calretec.action.widget.CustomWebView;
import com.calretec.action.widget.TopBarWeb;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class NoopsycheFragment2 extends BaseFragment implements BackHandlerHelper.FragmentBackHandler {
    protected static final FrameLayout.LayoutParams MATCH_PARENT_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * Also passed to AddDevicePwdActivity from the top bar's add button, so that screen and the
     * camera share request code 2.
     */
    protected static final int CAMERA_REQUEST_CODE = 2;
    protected static final int PHOTO_REQUEST_CODE = 3;

    private TextView loginText;
    private CustomWebView webView;
    private LinearLayout webViewContainer;
    private RelativeLayout headLayout;
    private ImageView loadingImage,shareImage, errorImage;
    private TextView loadingText;
    private LinearLayout loadingLayout;
    private Animation loadingAnimation;
    TopBarWeb topBar;

    private JavaScriptInter jsInterface;
    /**
     * Used only in onResume to run page JavaScript. It is a separate instance from webControler.
     */
    private IOTWebControler jsControler;
    private IOTShareData shareData;
    private IOTConfigChannelId channelConfig;
    private IOTVersion version;
    /**
     * Filled by each onPause and preferred over the framework bundle in onRestoreViewState.
     */
    private Bundle savedState;
    /**
     * 这里主 js 控制
     */
    private final IOTWebControler webControler = new IOTWebControler();

    private boolean forceEmptyTitle;
    private String deviceUrl;
    ValueCallback<Uri> filePathCallback;
    String photoPath;
    Uri photoUri;
    private IOTGetToken tokenHelper = IOTGetToken.getInstance();
    /**
     * Set by onReceivedError or the timeout and cleared by onPageStarted. While it is true,
     * onProgressChanged and onReceivedTitle leave the error view as it is.
     */
    private boolean loadFailed = false;
    private boolean showLoginPrompt = false;  // 是否提示用户登录
    private Timer timeoutTimer;

    /**
     * Recorded both when a navigation is intercepted and when a page finishes. onRestoreViewState
     * loads it when there is no saved state.
     */
    private String lastUrl;

    /**
     * The cast is unchecked, so a mismatch between the id's view and the assigned field type
     * throws ClassCastException at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T findView(View baseView, int id) {
        return (T) baseView.findViewById(id);
    }

    // 日志中不输出 url 的参数（含 token）
    private static String withoutQuery(String url) {
        // Returns everything before the first '?'. For example, "a/device.html?token=T&topic=P"
        // becomes "a/device.html", and a URL with no '?' comes back unchanged.
        if (url == null) {
            return null;
        }
        int queryStart = url.indexOf('?');
        return queryStart < 0 ? url : url.substring(0, queryStart);
    }

    /**
     * Built without an explicit Looper, so it runs on the looper of the thread that constructs the
     * fragment. The TimerTask posts here because it runs on the Timer's own thread and must not
     * touch views.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A page that already reached 100 percent before the timeout fired is left untouched.
            if (webView.getProgress() < 100) {
                try {
                    webView.stopLoading();
                    // pauseTimers affects every WebView in the process, not only this one. The
                    // retry handler on errorImage calls resumeTimers to undo it.
                    webView.pauseTimers();
                    loadFailed = true;
                    webView.setVisibility(View.INVISIBLE);
                    loadingLayout.setVisibility(View.INVISIBLE);

                    headLayout.setVisibility(View.VISIBLE);
                    errorImage.setVisibility(View.VISIBLE);
                    loadingText.setText("网络出错了");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_noopsyche;
    }


    private void setupTopBar() {
        topBar.setTopBarClickListener(new TopBarWeb.TopBarClickListener() {
            @Override
            public void onLeftClicked() {
            }

            @Override
            public void onRightOneClicked() {
                // The add-device screen opens only when the user is logged in and the current URL
                // is the device page. deviceUrl stays null until loadDeviceUrl runs, and
                // TextUtils.isEmpty covers that case.
                if (LoginResult.getInstance(getActivity()).isLoggedIn()) {  // 如果没有登录，则无法访问添加设备地址
                    if (!TextUtils.isEmpty(deviceUrl) && deviceUrl.contains("webapp/device.html")) {
                        // 跳转到添加设备的地址
                        AddDevicePwdActivity.startWithActivityCode(getActivity(),CAMERA_REQUEST_CODE);
                    }
                }else {
                    LoginActivity.start(getActivity());
                }
            }

            @Override
            public void onRightTwoClicked(View view) {
            }

            @Override
            public void onRightClicked() {
            }
        });
    }

    private void setupWebView(){
        WebViewSetUtil.applyWebViewSettings(getContext(), (WebView) webView);
        webView.setWebChromeClient(new IOTWebChromeClient());
        webView.setWebViewClient(new IOTWebViewClient(getActivity()));
        // A download starts no in-page transfer. The URL is passed to an external ACTION_VIEW
        // handler, and then the hosting activity is finished.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String s1, String s2, String s3, long l) {
                Uri uri = Uri.parse(url);
                Intent browser = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(browser);
                getActivity().finish();
            }
        });
    }


    /**
     * Must run after webView and topBar are assigned, because JavaScriptInter captures both when
     * it is constructed.
     */
    private void initHelpers(){
        shareData = new IOTShareData(getActivity(), new IOTController(getActivity()));
        channelConfig = new IOTConfigChannelId(getActivity());
        version = new IOTVersion();
        jsInterface = new JavaScriptInter(getActivity(), webView, topBar);
        jsControler = new IOTWebControler();
        // 设置版本号
        version.setVersion("2.0.0");
    }

    /**
     * The same bridge object is exposed under two names, so page code can call its methods through
     * either global.
     */
    private void registerJsInterfaces(){
        // Name 是在 js 中调用的
        webView.addJavascriptInterface(jsInterface, "IOTNativeApp");
        webView.addJavascriptInterface(jsInterface, "IOTNavigationManager");
    }

    private void loadDeviceUrl(){

        // For a logged-in user the result becomes base + "?token=T&topic=P", where T is the login
        // token and P comes from AppUtil.getOrCreateTopic. The debug line just below logs the base
        // before the token is appended.
        deviceUrl = Switcher.host("https://api.service.example/webapp/device.html");
        LogUtil.debug(deviceUrl);
        if (LoginResult.getInstance(getActivity()).isLoggedIn()) {
            deviceUrl = deviceUrl + "?token=" + EJYApplication.getInstance().getLoginUser().getToken() +
                    "&topic=" + AppUtil.getOrCreateTopic();
        } else {
            // When the user is not logged in, the WebView cache is cleared and the page is loaded
            // without any query.
            WebViewSetUtil.clearWebViewCache(getActivity().getApplication());
            showLoginPrompt = true;  // 未登入
        }
        webControler.webView = webView;
        webView.loadUrl(deviceUrl);
        // The query is stripped so the token does not appear in the log.
        LogUtil.debug("HttpUtil",withoutQuery(deviceUrl));
    }

    // 选择图片
    private void openCamera() {
        // 启动系统相机
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The millisecond timestamp makes each capture a new file name in the temp directory.
        photoPath = Environment.getExternalStorageDirectory().getPath() + "/fuiou_wmp/temp/" + System.currentTimeMillis() + ".jpg";
        File file = new File(photoPath);
        // 如果目录不存在则创建目录
        if (!file.exists()) {
            // A new file only needs its parent directories created. A leftover file with the same
            // name is deleted so the camera writes a fresh one.
            file.getParentFile().mkdirs();
        } else if (file.exists()) {
            file.delete();
        }
        // The authority must match a FileProvider declared for this package. Without a match,
        // getUriForFile throws IllegalArgumentException.
        photoUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file);
        // 设置文件URL
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }
    String compressPath = "";

    /**
     * The file deleted here is the one from the previous chooser selection, because
     * showImageChooser reassigns compressPath only after this method returns.
     */
    private void openGallery() {  // 从图库选择图片

        // 删除压缩图片
        FileUtils.deleteFile(compressPath);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // 设置文件类型
        intent.setType("image/*");
        // 获取图片后，直接返回，不进入裁剪
        startActivityForResult(Intent.createChooser(intent, null), PHOTO_REQUEST_CODE);
    }

    @Override
    protected void onRestoreViewState(Bundle savedInstanceState) {
        super.onRestoreViewState(savedInstanceState);
        setupWebView();

        // Priority goes to the state saved in onPause, then to the framework bundle, and last to
        // reloading lastUrl.
        if (savedState != null) {
            webView.restoreState(savedState);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(lastUrl);
        }
    }

    @Override
    protected void initView(View view){

        loginText = (TextView) ViewUtil.findView(view, R.id.tvLogin);
        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.start(getContext());
            }
        });

        // The WebView is created in code and added to the container, not inflated from the layout.
        // Every later setup step depends on it existing.
        webView = new CustomWebView(getActivity());
        webView.setFitsSystemWindows(true);
        webViewContainer = (LinearLayout) ViewUtil.findView(view, R.id.layout_web_view);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        webViewContainer.addView(webView);

        headLayout = findView(view, R.id.head_layout);
        loadingLayout = findView(view,R.id.loading_layout);
        loadingImage = findView(view,R.id.loading_image);
        shareImage = findView(view,R.id.image_share);
        headLayout.setVisibility(View.VISIBLE);

        // 初始化动画
        loadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.load_animation);
        // topBar must be assigned before initHelpers, which hands it to JavaScriptInter.
        topBar = findView(view,R.id.top_bar);
        topBar.setTopBarTitle("");
        topBar.setTopBarLeftGone();
        topBar.setTopBarRightTextGone();
        topBar.setTopBarRightOneIcon(R.mipmap.view_webview_title_add);
        topBar.setTopBarRightOneIconPadding(8);

        loadingText = findView(view,R.id.loading_text);
        errorImage = findView(view,R.id.error_image);
        errorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // 重新刷新
                // Retry resumes the timers that the timeout handler paused, reloads the page and
                // shows the spinner again. onPageStarted then arms a new timeout.
                webView.resumeTimers();
                webView.reload();
                loadingLayout.setVisibility(View.VISIBLE);
                loadingText.setText("正在加载中");
                errorImage.setVisibility(View.INVISIBLE);
                loadingImage.startAnimation(loadingAnimation);
            }
        });

        //----------- 初始化信息和基本配置
        setupWebView();
        initHelpers();
        registerJsInterfaces();

        //---setup
        setupTopBar();
    }

    @Override
    public boolean onBackPressed() {
        // Back first steps through the WebView's history. Only when there is no history left does
        // it go to the shared fragment back handling.
        if (webView != null && webView.canGoBack()){
            webView.goBack();
            return true;
        }
        return BackHandlerHelper.handleBackForFragment(this);
    }

    @Override
    protected void onSaveViewState(Bundle bundle) {
        super.onSaveViewState(bundle);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener(View view) {

    }

    // 调用相机和图库相关类
    public final boolean isExternalStorageMounted() {
        // Both camera and gallery use external storage paths, so the chooser is offered only when
        // storage is mounted. Otherwise a toast is shown and false is returned.
        boolean isMounted = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (!isMounted) { // 提示用户SD卡不存在
            Toast.makeText(getActivity(), "请插入手机存储卡再使用本功能",
                    Toast.LENGTH_SHORT).show();
        }
        return isMounted;
    }

    protected final void showImageChooser() {
        if (isExternalStorageMounted()) {
            // 选择使用相机或者图库
            String items[] = {"camera", "photo"};
            new AlertDialog.Builder(getActivity())
                    .setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Index 0 is the camera and index 1 the gallery, matching the
                                    // order of items.
                                    switch (which) {
                                        case 0:
                                            openCamera();   // 启动相机
                                            break;
                                        case 1:
                                            openGallery();  // 启动图库
                                            break;
                                    }
                                    // 创建文件（压缩图片用）
                                    compressPath = Environment.getExternalStorageDirectory().getPath() + "/fuiou_wmp/temp";
                                    new File(compressPath).mkdirs();
                                    compressPath = compressPath + File.separator + "compress.jpg";
                                }
                            }
                    )
                    .show();
        }
    }

    class IOTWebChromeClient extends WebChromeClient {

        @Override
        public View getVideoLoadingProgressView() {
            // Returns an empty full-size frame, so no loading indicator is drawn over video.
            FrameLayout frameLayout = new FrameLayout(getActivity().getApplicationContext());
            frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            return frameLayout;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) { // 表示完全加载
                // On a failed load, reaching 100 percent neither hides the error view nor reveals
                // the WebView, and the timer is left to be cancelled by the next page start.
                if (loadFailed == false) { // 表示页面完全加载
                    webView.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    loadingAnimation.cancel();
                    if (timeoutTimer != null) {  // 取消定时器
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                }
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            {
                // A page with this title only changes the loading text. The top bar title is left
                // unchanged.
                if (title.equals("网页无法打开")) {
                    loadingText.setText("网络出错了");
                } else {
                    // The page title goes into the top bar only when forceEmptyTitle is false and
                    // the load has not failed. Image loading is switched on at that point too.
                    if (forceEmptyTitle) { // 标题不强制显示
                        topBar.setTopBarTitle("");
                    } else {
                        if (loadFailed == false) {
                            topBar.setTopBarTitle(title);
                            webView.getSettings().setLoadsImagesAutomatically(true);
                            webView.getSettings().setBlockNetworkImage(false);
                        }
                    }
                }
            }
        }

        public void openFileChooser(ValueCallback<Uri> filePathCallback) {
            // The one-argument overload passes an empty accept type. The three-argument overload
            // drops the capture hint, so all three reach the same chooser.
            openFileChooser(filePathCallback, "");
        }

        public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType) {
            // A new request is accepted only while no callback is stored, so a second file input
            // cannot replace one that is still pending.
            if (NoopsycheFragment2.this.filePathCallback == null) {
                NoopsycheFragment2.this.filePathCallback = filePathCallback;
                showImageChooser();
            }
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            openFileChooser(valueCallback, acceptType);
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    class IOTWebViewClient extends WebViewClient {
        private Context context;

        public IOTWebViewClient(Context context) {
            this.context = context;
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);

        }

        //网页在开始加载时调用
        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            super.onPageStarted(view, url, bitmap);
            // Each new page clears the previous failure and shows the spinner before the timeout
            // is re-armed.
            loadFailed = false;
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(loadingAnimation);
            // Any timer from an earlier page is cancelled so that only the newest load can time
            // out.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            timeoutTimer = new Timer(); // 超时的定时器
            // The task captures its own timer rather than reading the field, because a later
            // onPageStarted may already have replaced timeoutTimer.
            final Timer ownTimer = timeoutTimer;
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message message = Message.obtain();
                    message.what = 1;
                    timeoutHandler.sendMessage(message);

                    // The schedule has a 20-second delay and a 1-second period, but the first run
                    // cancels its own timer. That makes it a one-shot timeout at 20 seconds.
                    ownTimer.cancel();
                    ownTimer.purge();
                }
            }, 20 * 1000, 1000);
            LogUtil.debug("NoopsycheFragment","URL地址:" + withoutQuery(url));
        }

        // 网页加载完成时调用
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            lastUrl = url;
            // Turns image loading on once the page finishes. The title callback does the same when
            // the load has not failed.
            webView.getSettings().setLoadsImagesAutomatically(true); // 打开图片加载
            webView.getSettings().setBlockNetworkImage(false);
            LogUtil.debug(withoutQuery(url));
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            webView.setVisibility(View.INVISIBLE);
            headLayout.setVisibility(View.VISIBLE);

            errorImage.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            // Setting loadFailed stops a later progress of 100 from revealing the WebView.
            loadFailed = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        // 拦截 url，tel: 链接交给系统拨号
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {


            lastUrl = url;

            // tel: links open the dialer and are never loaded into the WebView. If no dialer
            // exists, the failure is only logged.
            if (url.startsWith("tel:") ) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtil.debug("HttpUtil", "no activity for dial");
                }
                return true;
            } else {
                // Every other URL is loaded in this same WebView. The method returns true in every
                // case, so WebView never handles the navigation itself.
                webView.loadUrl(url);
            }
            return true;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns on hardware acceleration for the whole hosting window, not only for this fragment.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        {
            // The pending timeout is cancelled first so its task does not post to views that are
            // being torn down.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer.purge();
            }
            CookieSyncManager.createInstance(getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            // Removes every cookie in the app's WebView cookie store, not only those of the device
            // page.
            cookieManager.removeAllCookie();
            CookieSyncManager.getInstance().sync();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearCache(true);

            // Drops any timeout message already queued, so handleMessage cannot run against the
            // destroyed WebView.
            timeoutHandler.removeCallbacksAndMessages(null);
            if (webView != null) {
                webView.pauseTimers();
                webView.stopLoading();
                webView.clearHistory();
                webView.clearView();
                webView.removeAllViews();
                try {
                    // destroy is called only after loading stops and all child views are removed.
                    // Its exceptions are caught and printed so the rest of teardown and
                    // super.onDestroyView still run.
                    webView.destroy();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            super.onDestroyView();
        }
    }




    @Override
    public void onPause() {

        // pauseTimers is process-wide, so JavaScript timers in other WebViews pause too until
        // resumeTimers is called.
        webView.pauseTimers();

        // 暂停时保存 webview 状态
        savedState = new Bundle();
        webView.saveState(savedState);

        LogUtil.debug("NoopsycheFragment","onPause.....");

        super.onPause();
    }

    @Override
    public void onResume() {

        webView.onResume();
        webView.resumeTimers();
        // Calls the page's restartTimer() function. It has effect only if the loaded page defines
        // it.
        jsControler.evaluateJs("restartTimer()",webView); // 开启定时
        LogUtil.debug("NoopsycheFragment","OnResume.....");

        super.onResume();

        // For a logged-in user the device page is reloaded on every resume, so the URL always
        // carries the current token. For a user who is not logged in, the login text replaces the
        // header.
        if (LoginResult.getInstance(getContext()).isLoggedIn()) {
            loadDeviceUrl();// 重新加载
            loginText.setVisibility(View.GONE);
            headLayout.setVisibility(View.VISIBLE);
        }else {
            loginText.setVisibility(View.VISIBLE);
            headLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.debug("NoopsycheFragment","onViewCreated.......");

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        // This can be called before initView has created the WebView, which is why webView is
        // null-checked. It pauses or resumes the global WebView timers as the fragment's
        // visibility changes.
        if (webView != null && isVisibleToUser) {  /*这里判断如果是hint到该fragment，那么开启webview的js运行*/
            webView.resumeTimers();
            LogUtil.debug("NoopsycheFragment","resumeTimers()");
        } else if (webView != null) {
            LogUtil.debug("NoopsycheFragment","pauseTimers()");
            webView.pauseTimers();  /*这里判断如果hint开启你的fragment，那么关闭webview的js运行*/
        }
        super.setUserVisibleHint(isVisibleToUser);

    }
}
