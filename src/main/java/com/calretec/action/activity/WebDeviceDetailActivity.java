/*
 * Shows a device web page in a WebView that is built in code, loading either a full URL or a page
 * path resolved against a host, with the device id and token appended. initViews reads the launch
 * intent, builds the WebView, wires the loading, error and pull-to-refresh views, installs the
 * page and chrome clients, then exposes one JavaScript bridge object under several names.
 * onFirstResume sets a cookie and starts the first load, and onNewIntent repeats the load when an
 * existing instance is reused. The nested clients share the loading views and the imagesDeferred
 * flag: a page start clears it and shows the spinner, a main-frame error sets it and shows the
 * error image, and commit or full progress hides the spinner. Sticky push events for the shown
 * device are passed into the page as a script call, and file chooser requests from the page go
 * through an image picker under request code 10000.
 */
package com.calretec.action.activity;

import com.calretec.action.common.Switcher;
import com.calretec.action.ui.activity.LoginActivity;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.entity.Events;
import com.calretec.action.iot.dom.IOTDebugLog;
import com.calretec.action.iot.dom.IOTGetToken;
import com.calretec.action.iot.dom.IOTScan;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.SensorUtil;
import com.calretec.action.util.ShareUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ThreadPoolUtil;
import com.calretec.action.util.ValueUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.web.webControler.IOTWebControler;
import com.calretec.action.web.webControler.WebDeviceDetailJavaScriptInter;
import com.calretec.action.util.WebViewSetUtil;
import com.calretec.action.widget.CustomWebView;
import com.calretec.action.widget.TopBarWeb;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @description: 设备专用webview
 */
public class WebDeviceDetailActivity extends BaseActivity
{
	/**
	 * Full URL from a "device web to web" intent; when non-empty it wins over nativeUrl in
	 * onFirstResume and onNewIntent.
	 */
	public String webUrl;

	/**
	 * Page path or URL from a "device native to web" intent, resolved by loadPage.
	 */
	public String nativeUrl;

	/**
	 * Device id from the "did" extra; 0 when absent, which loadPage treats as no id and
	 * jpushMessage compares against the push sender.
	 */
	private int deviceId5;

	/**
	 * Appended to the page URL only together with a non-zero device id.
	 */
	private String token;

	/**
	 * Status bar color read in onCreate and written back in onDestroy.
	 */
	public int savedBrightness;

	/**
	 * The URL loadPage last built and loaded.
	 */
	public String currentUrl = "";

	public String pageUrl;

	/**
	 * Camera image file used by onActivityResult when the picker returns no intent; that branch is
	 * skipped while this is null.
	 */
	private String imageFilePath = null;

	TopBarWeb topBar;

	private CustomWebView webView;

	private final IOTWebControler webController = new IOTWebControler();

	private boolean loadError;

	private IOTScan scanner = new IOTScan();

	private IOTGetToken tokenProvider = IOTGetToken.getInstance();

	/**
	 * Set when a main-frame error shows the error image and cleared on each page start; while it
	 * is set, onPageCommitVisible leaves the error state on screen and onReceivedTitle does not
	 * re-enable image loading.
	 */
	private boolean imagesDeferred = false;

	private LinearLayout loadingLayout;

	private ImageView loadingImage;

	private Animation loadingAnimation;

	private TextView loadingText;

	private ImageView errorImage;

	private LinearLayout webViewContainer;

	/**
	 * Pending chooser callback from the API 21+ path; it is answered once in
	 * handleFileChooserResult and then nulled.
	 */
	private ValueCallback<Uri[]> uploadMessageArray;

	/**
	 * Pending single-Uri chooser callback from the older openFileChooser path, answered and nulled
	 * in onActivityResult.
	 */
	private ValueCallback<Uri> uploadMessage;

	private SwipeRefreshLayout refreshLayout;

	private WebDeviceDetailJavaScriptInter jsInterface;

	private ShareUtil shareUtil;

	/**
	 * Rebuilt for each matching push message in jpushMessage.
	 */
	StringBuffer scriptBuilder;

	private RelativeLayout headLayout;

	/**
	 * Receives the page title on each page finish; onPageFinished calls it without a null check,
	 * so a listener must be set before the first page completes.
	 */
	public interface ShowTitleMsg
	{
		void onTitleChanged(String str);
	}

	public ShowTitleMsg titleListener;

	public void setTitleMsgListener(ShowTitleMsg titleListener)
	{
		this.titleListener = titleListener;
	}

	/**
	 * Given to the JavaScript bridge so that a share request from the page goes to shareUtil with
	 * an empty second argument; shareUtil is created in initJsBridge right after this is attached.
	 */
	public WebDeviceDetailJavaScriptInter.ShareMessage shareMessageListener = new WebDeviceDetailJavaScriptInter.ShareMessage() {
		@Override
		public void shareDevice(String msg) {
			shareUtil.share(msg, "");
		}
	};

	class IOTWebChromeClient extends WebChromeClient
	{
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			String mess = consoleMessage.message();
			int lineNo = consoleMessage.lineNumber();
			String sourceID = consoleMessage.sourceId();
			LogUtil.debug("REPEAT_TAG", String.format("[%s] sourceID: %s lineNumber: %d%n message: %s", consoleMessage.message(), sourceID, lineNo, mess));
			// Returning true marks the console message as handled, so it is only written to the
			// debug log.
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			// Full progress calls the page's webViewDidFinishLoad hook and swaps the spinner for
			// the page; this also covers API levels below 23, where onPageCommitVisible is not
			// called.
			if (newProgress == 100)
			{
				view.loadUrl("javascript:webViewDidFinishLoad()");
				webView.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);
				loadingAnimation.cancel();
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title)
		{
			super.onReceivedTitle(view, title);
			topBar.setTopBarTitle(title);

			// Image loading is turned back on only when the title is not the error-page title and
			// no error flag is set.
			if (!title.equals("网页无法打开") && !loadError && !imagesDeferred)
			{
				webView.getSettings().setLoadsImagesAutomatically(true);
				webView.getSettings().setBlockNetworkImage(false);
			}
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
		{
			// Returning true tells WebView that the app owns the chooser; the callback is answered
			// later in onActivityResult.
			uploadMessageArray = filePathCallback;
			openFileChooser2();
			return true;
		}

		/**
		 * These are not overrides; both keep a single-Uri callback that onActivityResult answers
		 * after the picker returns.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg)
		{
			uploadMessage = uploadMsg;
			openFileChooser2();
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
		{
			uploadMessage = uploadMsg;
			openFileChooser2();
		}
	}
	class IOTWebViewClient extends WebViewClient
	{
		private String pageStartUrl;

		private int pageStartCount;

		@Override
		public void onPageCommitVisible(WebView view, String url)
		{
			LogUtil.debug("HttpUtil","--------------"+view.getTitle());
			// After an error, the page and spinner stay as the error handler left them.
			if (!imagesDeferred)
			{
				webView.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);
				loadingAnimation.cancel();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			titleListener.onTitleChanged(view.getTitle());
			topBar.setTopBarTitle(view.getTitle());

			// Stops the refresh indicator once a reload started by a pull has finished.
			if (refreshLayout.isRefreshing())
			{
				refreshLayout.setRefreshing(false);
			}

			pageUrl = url;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			// Each new navigation clears the error flag and shows the spinner again.
			imagesDeferred = false;
			loadingLayout.setVisibility(View.VISIBLE);
			loadingImage.startAnimation(loadingAnimation);
			pageStartCount++;
			pageStartUrl = url;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// The legacy callback acts only below API 23; from API 23 the request-based overload
			// below handles errors and can tell main-frame failures apart.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			{
				webView.setVisibility(View.INVISIBLE);

				headLayout.setVisibility(View.VISIBLE);
				// 网络请求错误
				errorImage.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.INVISIBLE);
				imagesDeferred = true;
			}
		}


		@TargetApi(value = Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			LogUtil.debug("HttpUtil","--------------"+view.getTitle());
			// Only main-frame failures replace the page with the error image; failed subresources
			// are only logged.
			if (request.isForMainFrame()) {
				webView.setVisibility(View.INVISIBLE);

				headLayout.setVisibility(View.VISIBLE);
				errorImage.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.INVISIBLE);
				imagesDeferred = true;
			}
			LogUtil.error("HttpUtil","onReceivedHttpError----" + " \n" + error.getDescription());
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
		{
			super.onReceivedHttpError(view, request, errorResponse);
		}

		/**
		 * Decides by scheme: tel links open the dialer, two app schemes open an external app, the
		 * alipayclient scheme is left to WebView by returning false, the payment host goes through
		 * PayTask when the payment app is installed, and all other URLs are reloaded here with the
		 * header map. Returning true stops WebView from navigating on its own.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Map<String, String> header = new HashMap<String, String>();
			header.put("Referer", "https://shop.storefront.example");

			// Pay URLs add a desktop User-Agent to the header map, which only the final loadUrl
			// branch sends.
			if(url.contains("common/site/pay") || url.startsWith("https://mclient.alipay.com")){//支付处理
				header.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Safari/537.36");
			}else{//恢复原来的ua
				header.remove("User-Agent");
			}
			LogUtil.debug("HttpUtil","current url is " + "\n" + url);

			topBar.setTopBarTitle(view.getTitle());
			LogUtil.debug("HttpUtil",header.toString());
			// If no dialer exists the link is dropped with a log line; true is still returned, so
			// the page does not navigate.
			if (url.startsWith("tel:"))
			{
				Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
				try
				{
					startActivity(intent);
				} catch (ActivityNotFoundException e)
				{
					LogUtil.debug("HttpUtil", "no activity for dial");
				}
			} else if (url.startsWith("weixin://wap/pay") || url.startsWith("mqqwpa://"))
			{
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					startActivity(intent);
				} catch (Exception e)
				{
					e.printStackTrace();
					LogUtil.error("HttpUtil","Exception" + e.getMessage());
					return true;
				}
			}else if (url.startsWith("alipay://alipayclient")) {
				// Returning false lets WebView load this scheme itself.
				return false;
			}else if(url.startsWith("https://mclient.alipay.com")&&AppUtil.isAlipayInstalled()){
				// The order string is taken from the page URL on the UI thread; the blocking h5Pay
				// call runs on the thread pool, and its result is posted back with runOnUiThread
				// because the WebView must be used from the UI thread.
				final PayTask task = new PayTask(WebDeviceDetailActivity.this);
				String ex = task.fetchOrderInfoFromH5PayUrl(url);
				LogUtil.debug("HttpUtil","ex={" + ex + "}");
				final String ex_final = ex;
				ThreadPoolUtil.execute(new Runnable() {
					@Override
					public void run() {
						final H5PayResultModel model = task.h5Pay(ex_final,true);
						LogUtil.debug("HttpUtil","resultCode={" + model.getResultCode() + "};returnUrl={" + model.getReturnUrl() + "}");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A non-empty return URL from the payment result is loaded;
								// otherwise the orders page under Switcher.host is loaded.
								if (!TextUtils.isEmpty(model.getReturnUrl()))
								{
									webView.loadUrl(model.getReturnUrl());
								} else
								{
									webView.loadUrl(Switcher.host("https://shop.storefront.example/common/site/pay?area=mobile&platform=Wap&controller=member&action=orders&orderStatus=0"));
								}
							}
						});
					}
				});
			} else
			{
				// Reloading through loadUrl with headers makes the Referer apply to each link the
				// page follows.
				webView.loadUrl(url,header);
				return true;
			}
			return true;
		}
	}

	/**
	 * Builds the Uri array for the API 21+ chooser: a multi-select ClipData gives one Uri per
	 * item, but a non-null data string then replaces that with a single Uri, e.g. two picked
	 * images plus a data string give a one-element array. A cancel or a null intent answers null.
	 */
	@TargetApi(21)
	private void handleFileChooserResult(int requestCode, int resultCode, Intent data)
	{
		// Other request codes, or no pending array callback, leave everything untouched.
		if (requestCode != 10000 || uploadMessageArray == null) return;
		Uri[] results = null;
		if (resultCode == RESULT_OK && data != null)
		{
			String s = data.getDataString();
			ClipData clipData = data.getClipData();
			if (clipData != null)
			{
				results = new Uri[clipData.getItemCount()];
				for (int i = 0; i < clipData.getItemCount(); i++)
					results[i] = clipData.getItemAt(i).getUri();
			}
			if (null != s)
				results = new Uri[]{Uri.parse(s)};
		}
		uploadMessageArray.onReceiveValue(results);
		uploadMessageArray = null;
	}
	/**
	 * Starts this screen with a full URL; CLEAR_TOP with SINGLE_TOP brings an existing instance
	 * forward, so the URL then arrives through onNewIntent.
	 */
	public static void start(Activity activity, String url) {
		Intent intent = new Intent(activity, WebDeviceDetailActivity.class);
		intent.setAction("device web to web");
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	/**
	 * Points the controller at the WebView before loading, as loadPage does, so controller calls
	 * reach the current view.
	 */
	private void loadWebUrl(String url) {
		webController.webView = webView;
		webView.loadUrl(url);
	}

	/**
	 * A value not starting with "http" is appended to the host from Switcher.host, and did and
	 * token are added only when both are present; e.g. path "plug/IOTDeskLamp" with did 12 and
	 * token "t" gives host + "plug/IOTDeskLamp?did=12&token=t". An http or https value is used as
	 * is.
	 */
	private void loadPage(String nativeUrl) {
		if (!nativeUrl.startsWith("http")) {
			currentUrl = Switcher.host("https://api.devicehub.example/webapp/") + nativeUrl;
			if (!TextUtils.isEmpty(token) && deviceId5 != 0) {
				currentUrl = currentUrl + "?did=" + deviceId5 + "&token=" + token;
			}
		} else {
			currentUrl = nativeUrl;
		}
		LogUtil.debug("HttpUtil", currentUrl);
		webController.webView = webView;
		webView.loadUrl(currentUrl);

		LogUtil.debug("HttpUtil","是否台灯页面--"+ (StringUtil.isNotEmpty(currentUrl) && currentUrl.contains("plug/IOTDeskLamp")));

		// Pages whose URL contains plug/IOTDeskLamp hide the native top bar.
		if (StringUtil.isNotEmpty(currentUrl) && currentUrl.contains("plug/IOTDeskLamp")) {
			topBar.setVisibility(View.GONE);
		}
	}

	private void initWebView() {
		WebViewSetUtil.applyWebViewSettings(this, webView);

		//设置webViewClient和Chrome client
		webView.setWebChromeClient(new IOTWebChromeClient());
		webView.setWebViewClient(new IOTWebViewClient());
	}

	/**
	 * The bridge is built with topBar and webView, so this must run after both are set in
	 * initViews and before registerJsInterfaces exposes it.
	 */
	private void initJsBridge() {
		jsInterface = new WebDeviceDetailJavaScriptInter(this, topBar, webView);
		jsInterface.setShareMessage(shareMessageListener);
		shareUtil = new ShareUtil(WebDeviceDetailActivity.this);
	}

	/**
	 * The same bridge instance is registered under four JavaScript names, so each of them resolves
	 * to one object; a separate IOTDebugLog is exposed as iotLog.
	 */
	private void registerJsInterfaces() {
		webView.addJavascriptInterface(new IOTDebugLog(), "iotLog");
		webView.addJavascriptInterface(jsInterface, "IOTNavigationManager");
		webView.addJavascriptInterface(jsInterface, "EJNavigationManager");
		webView.addJavascriptInterface(jsInterface, "IOTNativeApp");
		webView.addJavascriptInterface(jsInterface, "EG_IOT");
	}

	private void onPostInit() {
	}

	/**
	 * Opens a system picker for openable images under request code 10000, which onActivityResult
	 * matches in order to answer whichever callback is pending.
	 */
	private void openFileChooser2()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, "Image Chooser"), 10000);
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_web_device_detail;
	}

	/**
	 * Order matters: the intent is parsed first, the WebView is created on the application context
	 * and added to the container, the views the clients use are looked up before initWebView
	 * installs the clients, and the bridge is created before it is registered.
	 */
	@Override
	protected void initViews()
	{
		parseIntent();
		webView = new CustomWebView(getApplicationContext());
		webView.setFitsSystemWindows(true);
		refreshLayout = ViewUtil.findView(this, R.id.swipeRefreshLayout);
		// Pull-to-refresh starts disabled, so the listener below does not react to the gesture
		// until something enables it.
		refreshLayout.setEnabled(false);
		refreshLayout.setColorSchemeColors(0xFFF48D41, 0xFFF8BB8D, 0xFFFDEEE3);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{

			@Override
			public void onRefresh()
			{
				refreshLayout.setRefreshing(false);
				webView.reload();
			}
		});
		refreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback()
		{
			@Override
			public boolean canChildScrollUp(SwipeRefreshLayout swipeRefreshLayout, View view)
			{
				// The refresh gesture is allowed only when the page is scrolled to the top.
				return webView.getScrollY() > 0;
			}
		});
		webViewContainer = (LinearLayout) ViewUtil.findView(this, R.id.layout_web_view);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(params);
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
		errorImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Timers are resumed in case onPause stopped them, then the page reloads and the
				// spinner returns in place of the error image.
				webView.resumeTimers();
				webView.reload();
				loadingLayout.setVisibility(View.VISIBLE);
				loadingText.setText("正在加载中");
				errorImage.setVisibility(View.INVISIBLE);
				loadingImage.startAnimation(loadingAnimation);
			}
		});
		initWebView();
		initJsBridge();
		registerJsInterfaces();
		onPostInit();
	}

	/**
	 * Sets the device serial as a cookie on the switched shop host after clearing session cookies,
	 * then starts the first load, preferring webUrl over nativeUrl.
	 */
	@Override
	protected void onFirstResume()
	{
		if (!TextUtils.isEmpty(EJYApplication.Intent_data.deviceSn))
		{
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.removeSessionCookie();//移除

			//设置cookie
			String cookieStr = Switcher.host("https://shop.storefront.example/m-wap");


			String cookieValue = EJYApplication.Intent_data.deviceSn;
			cookieManager.setCookie(cookieStr,cookieValue);

			CookieSyncManager.getInstance().sync();
			LogUtil.debug("HttpUtil","-----------------cookie 添加成功");
		} else
		{
			LogUtil.debug("HttpUtil","----------------cookie 值为空,添加cookie失败");
		}
		if (!TextUtils.isEmpty(webUrl))
		{
			loadWebUrl(webUrl);
		} else if (!TextUtils.isEmpty(nativeUrl))
		{
			loadPage(nativeUrl);
		}
	}

	/**
	 * Only the two known actions fill fields; for another action or no extras, earlier values
	 * remain, and any exception, such as a null action with extras, is printed and ignored.
	 */
	public void parseIntent()
	{
		Intent intent = getIntent();
		try
		{
			if (intent.getExtras() != null)
			{
				if (intent.getAction().equals("device web to web"))
				{
					Bundle bundle = intent.getExtras();
					if (bundle != null)
					{
						webUrl = bundle.getString("url");
					}
				}
				else if (intent.getAction().equals("device native to web"))
				{
					Bundle bundle = intent.getExtras();
					if (bundle != null)
					{
						nativeUrl = bundle.getString("url");
						// getInt returns 0 when "did" is missing.
						deviceId5 = bundle.getInt("did");
						token = bundle.getString("token");
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Runs on the main thread for sticky events; type 20010 from a sender equal to deviceId5 is
	 * passed to the page as refreshDeviceState(body), with the body inserted as raw script, e.g. a
	 * body {"on":1} becomes javascript:refreshDeviceState({"on":1}).
	 */
	@Override
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void jpushMessage(Events.JPushMessage.JPushMessageEntity jPushMessage)
	{
		if (jPushMessage.ejcloudMessageType == 20010)
		{
			String did = jPushMessage.ejcloudMessageSender + "";
			if (deviceId5 == Integer.parseInt(did))
			{
				String messageBody = jPushMessage.ejcloudMessageMessage;
				LogUtil.debug("mqtt","--------------mqtt messageBody ="+ messageBody);
				scriptBuilder = new StringBuffer();
				scriptBuilder.append("javascript:");
				scriptBuilder.append("refreshDeviceState");
				scriptBuilder.append("(");
				scriptBuilder.append(messageBody);
				scriptBuilder.append(")");
				webView.loadUrl(scriptBuilder.toString());

				LogUtil.debug("mqtt","--------------mqtt did ="+ did);
				LogUtil.debug("mqtt123","--------------mqtt 设备消息="+ messageBody);
				LogUtil.debug("mqtt","--------------mqtt did ="+ did);
				LogUtil.debug("mqtt","--------------mqtt state="+ "");
			}
		}
	}

	/**
	 * For code 10000 the single-Uri result is the intent data on success, or the camera file when
	 * no intent came back; if the array callback is pending, handleFileChooserResult answers it
	 * instead, so only one of the two callbacks is answered.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 10000)
		{
			if (null == uploadMessage && null == uploadMessageArray) return;
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();

			if (result == null && intent == null && resultCode == RESULT_OK && imageFilePath != null)
			{
				File cameraFile = new File(imageFilePath);
				if (cameraFile.exists())
				{
					result = Uri.fromFile(cameraFile);
					// 更新相册
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
				}
			}
			if (uploadMessageArray != null)
			{
				handleFileChooserResult(requestCode, resultCode, intent);
			} else if (uploadMessage != null)
			{
				uploadMessage.onReceiveValue(result);
				uploadMessage = null;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		((EJYApplication) getApplication()).activities.add(this);
		savedBrightness = ValueUtil.getStatusBarColor(this);
	}

	@Override
	protected void onDestroy()
	{
		// Restores the status bar color saved in onCreate before the screen is torn down.
		ValueUtil.setStatusBarColor(this, savedBrightness);
		if (jsInterface != null)
			SensorUtil.TYPE_LIGHT.getInstance().unregister(jsInterface.lightListener);
		EventBus.getDefault().removeStickyEvent(this);
		loadingAnimation.cancel();
		if (webView != null)
		{
			webView.removeAllViews();
			webView.clearHistory();
			// Views and history are cleared before destroy so that the WebView releases its
			// content.
			webView.destroy();
		}
		((EJYApplication) getApplication()).activities.remove(this);
		super.onDestroy();

		CookieSyncManager.createInstance(this);

		// Removes every cookie, including the device cookie set in onFirstResume, once the screen
		// is destroyed.
		CookieManager.getInstance().removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back steps through the WebView history first and only leaves the screen when there is no
		// page to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			LogUtil.debug("HttpUtil","-------------"+webView.getUrl());
			webView.goBack();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent is needed so parseIntent reads the new extras instead of the launching intent.
		setIntent(intent);
		parseIntent();
		if (!TextUtils.isEmpty(webUrl))
		{
			loadWebUrl(webUrl);
		} else if (!TextUtils.isEmpty(nativeUrl))
		{
			loadPage(nativeUrl);
		}
	}

	@Override
	protected void onPause()
	{
		webView.onPause();
		// pauseTimers pauses JavaScript timers for every WebView in the process; onResume and the
		// error-image tap resume them.
		webView.pauseTimers();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		webView.onResume();
		webView.resumeTimers();
		super.onResume();
	}
}
