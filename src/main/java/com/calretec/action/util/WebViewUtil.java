/*
 * Sets up and drives the app's WebView pages: static helpers configure WebSettings, push the
 * signed-in user's cookie and handle pause, resume and teardown. Three nested classes are attached
 * to the same WebView and TopBar. ShopWebViewClient routes each navigation: payment app schemes go
 * out as intents, Alipay cashier URLs go through the Alipay SDK PayTask on a pool thread, and
 * other URLs are reloaded with a Referer header. ShopWebChromeClient sets the bar title and opens
 * an image picker under request code 10000, parking the page's callback in a static field; the
 * host activity must forward its result to onActivityResult, which completes and clears that
 * field. JavaScriptInterface exposes methods that page scripts call, most of which post their work
 * to the UI thread.
 */
package com.calretec.action.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.calretec.action.App;
import com.calretec.action.common.Constant;
import com.calretec.action.common.Switcher;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.ui.activity.MainActivity;
import com.calretec.action.ui.activity.RegisterActivity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.widget.TopBar;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class WebViewUtil {

	/*--------------------图片上传-------------------*/
	/**
	 * openFileChooser 的回调对象
	 */
	private static ValueCallback<Uri> uploadCallback;
	/**
	 * onShowFileChooser 的回调对象
	 */
	private static ValueCallback<Uri[]> uploadCallbackArray;

	/**
	 * cookie指定指定域名
	 * 
	 */
	public static void syncCookie() {

		// The cookie is written only when a user cookie is held; otherwise existing cookies are
		// left as they are and only a debug line is logged.
		if (!TextUtils.isEmpty(App.Intent_data.userCookie)) {
			// createInstance must run before CookieSyncManager.getInstance, which otherwise
			// throws.
			CookieSyncManager.createInstance(App.getContext());
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			String url = Constant.Url.HOME.replace("https://", "").replace("/m-wap", "");
			cookieManager.setCookie(url, "EGY-User=" + App.Intent_data.userCookie);
			CookieSyncManager.getInstance().sync();
			LogUtil.debug("HTTP_TAG", "-----------------Home  url==" + url);
			LogUtil.debug("HTTP_TAG", "-----------------cookie 添加成功 ");
			LogUtil.debug("HTTP_TAG", "-----------------cookieManager的值= " + cookieManager);
		} else {
			LogUtil.debug("HTTP_TAG", "----------------cookie 值为空,添加cookie失败");
		}
	}

	/* ---------------图片上传-------------- */

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// 10000 is the request code used by openImageChooser; any other result passes through
		// untouched.
		if (requestCode == 10000) {
			LogUtil.debug("HTTP_TAG", "---------------H5图片上传回调--------------");
			// No parked callback means no page asked for a file, so there is nothing to complete.
			if (uploadCallback == null && uploadCallbackArray == null) {
				return;
			}
			// Null when the picker was cancelled or returned no intent.
			Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
			if (result == null && data == null && resultCode == Activity.RESULT_OK) {
				FileUtil.getPath(activity, result);
				File imageFile = new File("");
				if (imageFile.exists()) {
					result = Uri.fromFile(imageFile);
					Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
					activity.sendBroadcast(localIntent);
				}
			}

			// The array callback from onShowFileChooser wins; the else branch only runs with
			// uploadCallback set, because of the early return above.
			if (uploadCallbackArray != null) {
				if (requestCode == 10000 && uploadCallbackArray != null) {
					Uri[] results = null;
					if (resultCode == Activity.RESULT_OK && data != null) {
						String dataString = data.getDataString();
						ClipData clipData = data.getClipData();
						// A multi-select pick fills one Uri per ClipData item.
						if (clipData != null) {
							results = new Uri[clipData.getItemCount()];
							for (int i = 0; i < clipData.getItemCount(); i++) {
								ClipData.Item item = clipData.getItemAt(i);
								results[i] = item.getUri();
							}
						}
						// When the intent also carries a data string, it replaces the ClipData
						// results with that single Uri.
						if (dataString != null)
							results = new Uri[] { Uri.parse(dataString) };
					}
					// Null results, from a cancel or a missing intent, are still delivered so the
					// page's pending chooser is released; the field is cleared so a later result
					// cannot reuse it.
					uploadCallbackArray.onReceiveValue(results);
					uploadCallbackArray = null;
				}
			} else {
				uploadCallback.onReceiveValue(result);
				uploadCallback = null;
			}
		}
	}

	/**
	 * The back button walks the WebView's history first and closes the activity only when there is
	 * nothing to go back to.
	 */
	public static void bindTopBar(final Activity activity, final TopBar bar, final WebView webView) {
		bar.setTitle("");
		bar.setTopBarClickListener(new TopBar.TopBarClickListener.Null() {
			@Override
			public void onBackClick() {
				if (webView != null && webView.canGoBack()) {
					LogUtil.info("HTTP_TAG", "----------------------------" + webView.getUrl());
					webView.goBack();
				} else {
					activity.finish();
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	public static void initWebSettings(WebView webView) {
		WebSettings webSettings = webView.getSettings();
		webSettings.setDefaultTextEncodingName("UTF-8");

		// debug
		if (Build.VERSION.SDK_INT >= 19) {
			// Turned on for every build on API 19 and above, so page content can be inspected from
			// desktop developer tools.
			WebView.setWebContentsDebuggingEnabled(true);
		}

		// Network images stay blocked until enableImages runs from onPageFinished, so the page
		// text renders first.
		webView.getSettings().setBlockNetworkImage(true); //先不加载图片
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		String pathCache = FileUtil.PATH.CACHE;
		webSettings.setAppCacheEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		webSettings.setLoadWithOverviewMode(true);
		// The prefix is joined with no separator, so a default agent "Mozilla/5.0 ..." becomes
		// "EJCLOUDMozilla/5.0 ...".
		webSettings.setUserAgentString("EJCLOUD" + webSettings.getUserAgentString());
		// 提高渲染的优先级
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// 设置自适应屏幕，两者合用
		webSettings.setLoadWithOverviewMode(true);
		// 设置广域，是否支持viewport属性，默认值 false
		webSettings.setUseWideViewPort(true);
		// 赋予文件访问权限
		webSettings.setAllowFileAccess(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDisplayZoomControls(false);
		// 设置 缓存模式
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDomStorageEnabled(true);
		//支持跨域
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Third-party cookies are accepted for this view on Lollipop and above.
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		// API 19 and up loads images automatically; 11 to 18 switches to a software layer; older
		// versions turn auto-loading off until enableImages turns it back on.
		if (Build.VERSION.SDK_INT >= 19) {
			webSettings.setLoadsImagesAutomatically(true);
		} else if (Build.VERSION.SDK_INT >= 11) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} else {
			webSettings.setLoadsImagesAutomatically(false);
		}

		// Runs last, so the user cookie is in place before the caller loads its first URL.
		syncCookie();
	}

	/**
	 * Removes every cookie, then writes an empty "Himall-User" value for the home URL and flushes
	 * the change.
	 */
	public static void clearCookies() {
		CookieSyncManager.createInstance(App.getContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		cookieManager.setCookie(Constant.Url.HOME, "Himall-User=");
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * Undoes both image switches that initWebSettings and older API levels set.
	 */
	public static void enableImages(WebView webView) {
		if (!webView.getSettings().getLoadsImagesAutomatically()) {
			webView.getSettings().setLoadsImagesAutomatically(true);
		}
		webView.getSettings().setBlockNetworkImage(false);
	}

	public static void resumeWebView(WebView webView) {
		webView.onResume();
		webView.resumeTimers();
	}

	public static void pauseWebView(WebView webView) {
		// pauseTimers acts on every WebView in the process, not just this one, so resumeWebView
		// must be called again before other WebViews need timers.
		webView.onPause();
		webView.pauseTimers();
	}

	public static void destroyWebView(WebView webView) {
		LogUtil.debug("HTTP_TAG", "----------------------onDestroy123");
		if (null != webView) {
			// Loading an empty page stops the current content before the view is detached and
			// destroyed; the view must still be attached to a ViewGroup parent at this point.
			webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
			webView.clearHistory();
			((ViewGroup) webView.getParent()).removeView(webView);
			webView.destroy();
		}
	}

	public static class ShopWebViewClient extends WebViewClient {

		private BaseActivity activity;
		private WebView webView;
		private TopBar topBar;

		public ShopWebViewClient(BaseActivity activity, WebView webView, TopBar topBar) {
			this.activity = activity;
			this.webView = webView;
			this.topBar = topBar;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Uses the WebView given to the constructor rather than the callback's view argument.
			WebViewUtil.enableImages(webView);
			// Calls the page's own webViewDidFinishLoad function; onProgressChanged at 100 calls
			// it too, so it can run twice for one load.
			webView.loadUrl("javascript:webViewDidFinishLoad()");
			LogUtil.debug("HTTP_TAG", "current title is ====" + view.getTitle() + "=====current url is \n" + url);
			// The Alipay cashier page gets a fixed bar title.
			if (url.startsWith("https://mclient.alipay.com/cashier/mobilepay.htm?alipay_")) {
				topBar.setTitle("支付宝");
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			LogUtil.debug("HTTP_TAG", StringUtil.formatPair("errorCode", errorCode + ""));
			LogUtil.debug("HTTP_TAG", StringUtil.formatPair("description", description));
			LogUtil.debug("HTTP_TAG", StringUtil.formatPair("failingUrl", failingUrl));
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// True tells the WebView not to load the URL itself; this method either loads it with
			// headers or hands it to another app or the SDK.
			boolean result = true;

			// The user cookie is re-synced before each navigation inside the main web site.
			if (url.startsWith(Switcher.webUrl)) {
				syncCookie();
			}
			Map<String, String> header = new HashMap<String, String>();
			header.put("Referer", Switcher.webUrl);
			// Payment pages are requested with a desktop browser User-Agent header.
			if (url.contains("common/site/pay") || url.startsWith("https://mclient.alipay.com")) {
				// 支付页面使用PC的User-Agent
				header.put("User-Agent",
						"Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Safari/537.36");
				LogUtil.debug("HTTP_TAG", header.toString());
			} else {
				header.remove("User-Agent");
			}
			LogUtil.debug("HTTP_TAG", "current url is \n" + url + "\nheader ---" + header.toString());

			// Intent部分处理
			if (url.startsWith("weixin://wap/pay") || url.startsWith("mqqwpa://")
					|| url.startsWith("alipays://platformapi/startApp")) {
				try {
					// NEW_TASK is needed because the intent is started from the application
					// context, not from an activity.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					App.getContext().startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.info("HTTP_TAG", e.toString());
					if (url.startsWith("alipays://platformapi/startApp")) {
						if (!AppUtil.isAlipayInstalled()) {
							ToastUtil.showToast("请先安装支付宝客户端");
						}

					}
				}
			} else if (url.startsWith("alipay://alipayclient")) {
				// Returning false lets the WebView handle this scheme itself.
				result = false;
			} else if (url.startsWith("https://mclient.alipay.com") && AppUtil.isAlipayInstalled()) {
				// With the Alipay client installed, the order info is extracted from the cashier
				// URL, and the blocking h5Pay call runs on a pool thread; the UI thread then loads
				// the returned URL, or PAY_RESULT when it is empty. Without the client, the URL
				// falls through to the plain load below.
				final PayTask task = new PayTask(activity);
				final String ex = task.fetchOrderInfoFromH5PayUrl(url);
				LogUtil.debug("HTTP_TAG", "ex={" + ex + "}");
				ThreadPoolUtil.execute(new Runnable() {
					@Override
					public void run() {
						final H5PayResultModel result = task.h5Pay(ex, true);
						LogUtil.debug("HTTP_TAG",
								"resultCode={" + result.getResultCode() + "};returnUrl={" + result.getReturnUrl() + "}");
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!TextUtils.isEmpty(result.getReturnUrl())) {
									webView.loadUrl(result.getReturnUrl());
								} else {
									webView.loadUrl(Constant.Url.PAY_RESULT);
								}

							}
						});
					}
				});
			} else {
				// Every other URL is reloaded with the Referer and any User-Agent header built
				// above.
				webView.loadUrl(url, header);
			}
			return result;
		}
	}

	public static class ShopWebChromeClient extends WebChromeClient {

		private BaseActivity activity;
		private WebView webView;
		private TopBar topBar;

		public ShopWebChromeClient(BaseActivity activity, WebView webView, TopBar topBar) {
			this.activity = activity;
			this.webView = webView;
			this.topBar = topBar;
		}

		@Override
		public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
			LogUtil.info("REPEAT_TAG", StringUtil.concat(new CharSequence[] { "sourceId = ",
					consoleMessage.sourceId() + ";", "lineNumber = ", consoleMessage.lineNumber() + ";",
					"message = ", consoleMessage.message() + ";" }));
			// True marks the console message as handled once it is logged.
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Progress 100 means the load is complete.
			if (newProgress == 100) {
				view.loadUrl("javascript:webViewDidFinishLoad()");
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			LogUtil.debug("HTTP_TAG", "获取得到的title==================" + title);
			LogUtil.debug("HTTP_TAG", "获取得到的view.getUrl()==================" + view.getUrl());
			// Empty titles, and titles that are part of the URL (e.g. a bare host shown as the
			// title), are ignored; a title is applied only while the network is available, and the
			// title click listener is removed.
			if (!TextUtils.isEmpty(title) && !view.getUrl().contains(title)) {
				if (NetUtil.isNetworkAvailable()) {
					topBar.setTitle(title);
					topBar.setTitleClickListener((View.OnClickListener) null);
				}
			}
		}

		public void openFileChooser(ValueCallback<Uri> valueCallback) {
			uploadCallback = valueCallback;
			openImageChooser();
		}

		public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
			uploadCallback = valueCallback;
			openImageChooser();
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
				WebChromeClient.FileChooserParams fileChooserParams) {
			// Returning true promises the WebView that filePathCallback will be called later,
			// which onActivityResult does.
			uploadCallbackArray = filePathCallback;
			openImageChooser();
			LogUtil.debug("HTTP_TAG", "---------------调用打开照相机--------------");
			return true;
		}

		private void openImageChooser() {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			// Request code 10000 must match the check in onActivityResult.
			activity.startActivityForResult(Intent.createChooser(intent, "Image Chooser"), 10000);
		}
	}

	/**
	 * Page scripts call these methods on a WebView background thread, which is why view and
	 * activity work is posted with runOnUiThread.
	 */
	public static class JavaScriptInterface {

		private BaseActivity activity;
		private WebView webView;
		private TopBar topBar;

		public JavaScriptInterface(BaseActivity activity, WebView webView, TopBar topBar) {
			this.activity = activity;
			this.webView = webView;
			this.topBar = topBar;
		}

		//web关闭原生页面
		@JavascriptInterface
		public void callBack(final String pd) {
			LogUtil.debug("HTTP_TAG", "------ 调试是否调用此接口\n" + pd);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// "1" closes the activity unless it is MainActivity, "2" loads urlAddr, and
					// any other value or a missing key does nothing.
					String callBackNative = StringUtil.nullToEmpty(JsonUtil.getString(pd, "callBackNative", ""));

					if ("1".equals(callBackNative)) {
						if (activity instanceof MainActivity) {
							LogUtil.debug("HTTP_TAG", "已经退到mainactivity，防止退出APP");
						} else {
							activity.finish();
						}
					} else if ("2".equals(callBackNative)) {
						String urlAddr = StringUtil.nullToEmpty(JsonUtil.getString(pd, "urlAddr", ""));
						webView.loadUrl(urlAddr);

					}
				}
			});

		}

		//是否隐去原生导航栏
		@JavascriptInterface
		public void hidenNativeNaviBar(String pd) {
			// Takes the fourth quote-delimited piece: {"hide":"1"} splits into "{", "hide", ":",
			// "1", "}", which gives "1". Input with fewer than three quotes throws
			// ArrayIndexOutOfBoundsException before anything runs.
			final String str = pd.split("\"")[3];
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LogUtil.debug("HTTP_TAG", "------ 调试是否调用此接口\n" + str);
					if ("1".equals(str)) {
						topBar.setVisibility(View.GONE);
					} else if ("2".equals(str)) {
						topBar.setVisibility(View.VISIBLE);
					}
				}
			});

		}

		@JavascriptInterface
		public void jumpToAppShopMainTab(final String pd) {
			LogUtil.debug("HTTP_TAG", "------ 调试是否调用此接口\n" + pd);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The current page closes and MainActivity opens with tab index "2", passed as
					// a String extra.
					activity.finish();
					activity.openActivityWithExtras(MainActivity.class, "MAIN_TAB_INDEX", "2");
				}
			});
		}

		//分享商品
		@JavascriptInterface
		public void productDetailShareAction(String pd) {
			LogUtil.debug("HTTP_TAG", "------ 调试是否调用此接口");
		}

		@JavascriptInterface
		public void pushToLoginVC(String pd) {
			LogUtil.debug("HTTP_TAG", "------ 调试是否调用此接口");
			// The login screen opens only when no user data is held.
			if (null == App.Intent_data.userData) {
				activity.openActivity(LoginActivity.class);
			}
		}

		@JavascriptInterface
		public void pushToMessagePage() {
			LogUtil.debug("HTTP_TAG", "------ 调试是否调用此接口");
		}

		@JavascriptInterface
		public void toNativePersonalCenter(final String pd) {
			LogUtil.debug("HTTP_TAG", "------ 调试是否调用此接口\n" + pd);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.finish();
					activity.openActivityWithExtras(MainActivity.class, "MAIN_TAB_INDEX", "4");
				}
			});
		}

		@JavascriptInterface
		public void toPayResetPasswordPage(String pd) {
			LogUtil.debug("HTTP_TAG", "------ 调试是否调用此接口");
			LogUtil.debug("HTTP_TAG", "------ 传进来的参数==" + pd);
			String rootType = JsonUtil.getString(pd, "rootType");
			// Only rootType "6" opens RegisterActivity with flag 1004; the phone extra is null
			// when no user is signed in.
			if (StringUtil.isNotEmpty(rootType) && "6".equals(rootType)) {
				Intent intent = new Intent();
				intent.setClass(activity, RegisterActivity.class);
				intent.putExtra("INTENT_FLAG_INTO_REGISTER", 1004);
				intent.putExtra("LOGIN_PHONE", App.Intent_data.userData == null ? null : App.Intent_data.userData.phone);
				activity.startActivity(intent);
			}
		}

		//toShareByNative 原生分享
		@JavascriptInterface
		public void toShareByNative(final String pd) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LogUtil.debug("HTTP_TAG", "------ 调试是否调用此接口 \n" + pd);
					// Keys that are missing or null become empty strings before the share dialog
					// opens.
					String title = StringUtil.nullToEmpty(JsonUtil.getString(pd, "title", ""));
					String shareUrl = StringUtil.nullToEmpty(JsonUtil.getString(pd, "shareUrl", ""));
					String descriContent = StringUtil.nullToEmpty(JsonUtil.getString(pd, "descriContent", ""));
					String imageUrl = StringUtil.nullToEmpty(JsonUtil.getString(pd, "imageUrl", ""));
					DialogUtil.showShareDialog(activity, title, shareUrl, descriContent, imageUrl);
				}
			});
		}

		//userData 用户信息
		@JavascriptInterface
		public void userData(final String funName) {
			LogUtil.debug("HTTP_TAG", "------ 调试是否调用此接口 ");
			LogUtil.debug("HTTP_TAG", "funName\n" + funName);

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Nothing is sent unless a user is signed in, the current page is on a trusted
					// site, and funName is a dotted identifier such as "app.onUser", so only a
					// function name goes into the generated javascript call.
					if (App.Intent_data.userData == null || !isTrustedPage(webView.getUrl()) || funName == null
							|| !funName.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
						return;
					}
					// The user's fields are sent as JSON parameters, with "type" always "2".
					String params = StringUtil.toJsonParams("phone", App.Intent_data.userData.phone, "uicon", App.Intent_data.userData.uicon,
							"uid", App.Intent_data.userData.uid,
							"token", App.Intent_data.userData.token,
							"nickname", App.Intent_data.userData.nickname, "type", "2"
					);

					String jsUrl = StringUtil.buildJsCall(funName, params);
					webView.loadUrl(jsUrl);
				}
			});
		}

		/**
		 * A null URL fails; otherwise the page must match the shop or web site by scheme and host
		 * only, so path and port are ignored.
		 */
		private static boolean isTrustedPage(String url) {
			if (url == null) {
				return false;
			}
			Uri page = Uri.parse(url);
			return isSite(page, Switcher.shopUrl) || isSite(page, Switcher.webUrl);
		}

		private static boolean isSite(Uri page, String siteUrl) {
			Uri site = Uri.parse(siteUrl);
			return page.getHost() != null && page.getHost().equalsIgnoreCase(site.getHost())
					&& TextUtils.equals(page.getScheme(), site.getScheme());
		}
	}
}
