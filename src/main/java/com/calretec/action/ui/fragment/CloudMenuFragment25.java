/*
 * Hosts a recipe web page in a WebView and links it to native screens. initViews sets up the top
 * bar, registers one bridge object under five JavaScript names and loads the page with the current
 * topic and token. When no token is present yet, it waits 2.5 seconds before loading. The web
 * client keeps loads under baseUrl inside this WebView and sends every other URL to a device page
 * activity. A scan request from the page stores a listener that onActivityResult calls for request
 * code 202, and lastToken lets onVisibilityChanged reload the page after the token changes.
 */
package com.calretec.action.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.WebViewUtil;

import java.util.LinkedHashMap;

/**
 * 云食谱页面
 */
public class CloudMenuFragment25 extends BaseFragment {
	/**
	 * Prefix that marks the recipe's own pages; the web client checks it to decide the top bar
	 * state and whether to keep a navigation inside this WebView.
	 */
	private final String baseUrl = Constant.Url.H5_HOST + "/plug/IOTRecipe/html/IOTRecipe.html";
	/**
	 * Rebuilt from baseUrl with topic and token query parameters on each full reload.
	 */
	private String currentUrl = baseUrl;
	private WebView webView;
	private TopBar topBar;
	/**
	 * Set by nativeQRCoderScan and used by onActivityResult, so only the callback of the latest
	 * scan request is kept.
	 */
	OnScanQrCodeFinishListener scanListener;
	/**
	 * Token used for the last full load; onVisibilityChanged compares the current token against
	 * it.
	 */
	String lastToken;

	interface OnScanQrCodeFinishListener {
		void onScanFinish(String rcode);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 202 is the request code passed to startActivityForResult in nativeQRCoderScan;
		// resultCode is not checked, so any returned intent with a non-empty extra reaches the
		// listener.
		if (requestCode == 202) {
			if (scanListener != null) {
				if (data != null) {
					// A missing or empty scan result is only logged, and the page gets no
					// callback.
					if (StringUtil.isEmpty((CharSequence) data.getStringExtra("QR_CODE_RESULT_FROM_CLOUD"))) {
						LogUtil.debug("HTTP_TAG", "二维码数据为空");
					} else {
						LogUtil.debug("HTTP_TAG", "二维码数据: \n" + data.getStringExtra("QR_CODE_RESULT_FROM_CLOUD"));
						scanListener.onScanFinish(data.getStringExtra("QR_CODE_RESULT_FROM_CLOUD"));
					}
				}
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_cloud_fecipes;
	}

	/**
	 * Requiring a "/" right after the host rejects URLs whose host merely begins with the same
	 * text; a null URL returns false.
	 */
	private boolean isH5PageUrl(String url) {
		return url != null && url.startsWith(Constant.Url.H5_HOST + "/");
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		topBar = (TopBar) ViewUtil.findView(rootView, R.id.topBar);
		topBar.setTitle("云食谱");
		topBar.showTopBar();
		// The left button stays hidden on the root page; onPageFinished shows it on any page
		// outside baseUrl.
		topBar.setTopBarLeftGone();
		topBar.setTopBarRightIcon(R.mipmap.iconfont_search);
		topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
			@Override
			public void onLeftClick() {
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
		// A single bridge instance is shared under all five names, so page scripts that use any of
		// them reach the same methods and state.
		JavaScriptInterface jsi = new JavaScriptInterface((BaseActivity) getBaseActivity(), webView);
		webView.addJavascriptInterface(jsi, "EG_Recipes");
		webView.addJavascriptInterface(jsi, "IOTNativeApp");
		webView.addJavascriptInterface(jsi, "IOTNavigationManager");
		webView.addJavascriptInterface(jsi, "EJNavigationManager");
		webView.addJavascriptInterface(jsi, "EJNativeApp");

		// Taken at setup so the first change detection in onVisibilityChanged starts from this
		// token.
		lastToken = App.Intent_data.token;

		// token 已有时直接加载，否则延迟加载
		if (StringUtil.isNotEmpty(new CharSequence[]{App.Intent_data.token})) {
			currentUrl = StringUtil.concat(baseUrl, "?topic=", App.Intent_data.topic, "&token=", StringUtil.nullToEmpty(App.Intent_data.token));
			webView.loadUrl(currentUrl);
			LogUtil.debug("HTTP_TAG", "云食谱的链接：\n" + baseUrl);
		} else {
			// With no token yet, the URL is built 2500 ms later from whatever token exists then,
			// which may still be empty.
			webView.postDelayed(new Runnable() {
				@Override
				public void run() {
					currentUrl = StringUtil.concat(baseUrl, "?topic=", App.Intent_data.topic, "&token=", StringUtil.nullToEmpty(App.Intent_data.token));
					webView.loadUrl(currentUrl);
					LogUtil.debug("HTTP_TAG", "云食谱的链接：\n" + baseUrl);
				}
			}, 2500);
		}

	}

	@Override
	public void onVisibilityChanged(boolean isVisibility) {
		super.onVisibilityChanged(isVisibility);
		// The token check runs only when the fragment becomes hidden; cookies are synced first.
		if (!isVisibility) {//隐藏的时候
			WebViewUtil.syncCookie();
			// token 变化后重新加载页面
			if (StringUtil.isNotBlank(new CharSequence[]{App.Intent_data.token})) {
				if (!App.Intent_data.token.equals(lastToken)) {
					currentUrl = StringUtil.concat(baseUrl, "?topic=", App.Intent_data.topic, "&token=", StringUtil.nullToEmpty(App.Intent_data.token));
					webView.loadUrl(currentUrl);
					LogUtil.debug("HTTP_TAG", "云食谱的链接：\n" + baseUrl);
					// Updating lastToken stops the same token from triggering another reload the
					// next time the fragment is hidden.
					lastToken = App.Intent_data.token;
				}
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		// Back first walks the WebView history; returning true tells the caller the press was
		// consumed.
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
			// html加载完成之后，手动开启图片加载
			if (!webView.getSettings().getLoadsImagesAutomatically()) {
				webView.getSettings().setLoadsImagesAutomatically(true);
			}
			webView.getSettings().setBlockNetworkImage(false);

			// On root pages the search icon comes back and the right button is re-enabled, undoing
			// what showShareButton disables.
			if (url.startsWith(baseUrl)) {
				topBar.setTopBarLeftGone();
				topBar.setTopBarRightIcon(R.mipmap.iconfont_search);
				topBar.rightButton.setEnabled(true);
				topBar.rightButton.setFocusable(true);
			} else {
				topBar.setTopBarLeftVisible();
			}

			// 通知页面加载完成
			view.loadUrl("javascript:webViewDidFinishLoad()");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtil.info("HTTP_TAG", "current url is \n" + url);
			// Every branch returns true, so the WebView never navigates by itself: URLs under
			// baseUrl are loaded here and all others open in a new activity.
			if (url.startsWith(baseUrl)) {
				LogUtil.debug("HTTP_TAG", "--------------内部的========= url \n" + url);
				webView.loadUrl(url);
				return true;
			} else {
				LogUtil.debug("HTTP_TAG", " 132456" + "========= url \n" + url);
				// For a URL with a query string, the uuid and did values are passed along as
				// extras; if a key is absent, map.get gives null.
				if (url.contains("?")) {//带参数 需要解析参数
					LinkedHashMap<String, String> map = StringUtil.parseUrlParams(url);
					String uuid = map.get("uuid");
					String did = map.get("did");
					LogUtil.debug("HTTP_TAG", "--------------device url \n" + url);
					((BaseActivity) getBaseActivity()).openActivityWithExtras(WebViewDeviceHomePagerActivity.class, "DEVICE_URL", url, "DEVICE_UUID", map.get("uuid"), "DEVICE_DID", map.get("did"));
				} else {
					LogUtil.debug("HTTP_TAG", "--------------外部的========= url \n" + url);
					((BaseActivity) getBaseActivity()).openActivityWithExtras(WebViewDeviceHomePagerActivity.class, "DEVICE_URL", url);
				}
				return true;
			}
		}
	}

	/**
	 * Adds nothing, so the default chrome behaviour applies.
	 */
	class IOTWebChromeClient extends WebChromeClient {

	}


	/**
	 * Hands topBar to the base bridge so the inherited methods can change it as well.
	 */
	class JavaScriptInterface extends WebViewUtil.JavaScriptInterface {
		public JavaScriptInterface(BaseActivity baseActivity, WebView webView) {
			super(baseActivity, webView, topBar);
		}

		@Override
		@JavascriptInterface
		public void hidenNativeNaviBar(String result) {
			// The flag is the fourth piece after splitting on double quotes; for {"flag":"1"} the
			// pieces are {, flag, :, 1, } and index 3 gives "1". Input with fewer than three quote
			// characters makes the index throw, and the key name is never checked.
			String flag = result.split("\"")[3];
			getBaseActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LogUtil.debug("HTTP_TAG", "------ 调试是否调用此接口\n" + flag);
					// "1" hides the bar and "2" shows it; any other value leaves it as it is.
					if ("1".equals(flag)) {
						topBar.setVisibility(View.GONE);
					} else if ("2".equals(flag)) {
						topBar.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		@JavascriptInterface
		public void nativeQRCoderScan(String result) {
			LogUtil.debug("HTTP_TAG", "------ 调试是否调用云食谱扫一扫接口\n" + result);
			// The same quote split gives the name of the page function that later receives the
			// scan as scanData.
			String baseJsUrl = result.split("\"")[3];
			scanListener = new OnScanQrCodeFinishListener() {
				@Override
				public void onScanFinish(String rcode) {
					String params = StringUtil.toJsonParams("scanData", rcode);
					String jsUrl = StringUtil.buildJsCall(baseJsUrl, params);
					LogUtil.debug("HTTP_TAG", "jsUrl\n" + jsUrl);
					webView.loadUrl(jsUrl);
				}
			};
			// The extra marks the scan as coming from this fragment; the result comes back through
			// onActivityResult with code 202.
			startActivityForResult(new Intent(getBaseActivity(), QRCodeScannerActivity.class).putExtra("IS_FROM_CLOUD_FRAGMENT_INTO_Q_R_SCAN", true), 202);
		}

		@JavascriptInterface
		public void pushToRecipesDetailVC(String url, int id) {
			LogUtil.debug("HTTP_TAG", "url:" + url + ",id:" + id);
			// Only URLs on the H5 host are loaded, on the UI thread; any other URL is ignored.
			if (isH5PageUrl(url)) {
				getBaseActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl(url);
					}
				});
			}
		}

		@JavascriptInterface
		public void showShareButton(String url) {
			LogUtil.debug("HTTP_TAG", "--------------------------url:" + url);
			// The url argument is only logged; the right button shows a share icon but is disabled
			// until the next root page finishes loading.
			getBaseActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					topBar.setTopBarRightIcon(R.mipmap.ic_share_gray);
					topBar.rightButton.setEnabled(false);
					topBar.rightButton.setFocusable(false);
				}
			});
		}

		@Override
		@JavascriptInterface
		public void toShareByNative(String shareJson) {
			LogUtil.debug("HTTP_TAG", "------ 调试是否调用云食谱界面分享接口\n" + shareJson);
			getBaseActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Missing keys fall back to empty strings, so the dialog always gets non-null
					// text.
					String title = StringUtil.nullToEmpty(JsonUtil.getString(shareJson, "title", ""));
					String shareUrl = StringUtil.nullToEmpty(JsonUtil.getString(shareJson, "shareUrl", ""));
					String description = StringUtil.nullToEmpty(JsonUtil.getString(shareJson, "descriContent", ""));
					String imageUrl = StringUtil.nullToEmpty(JsonUtil.getString(shareJson, "imageUrl", ""));
					DialogUtil.showShareDialog(getBaseActivity(), title, shareUrl, description, imageUrl);
				}
			});
		}

		/**
		 * 未登录时打开登录页，否则把用户信息回传给本站 H5 页面
		 *
		 * @param dataJson
		 */
		@Override
		@JavascriptInterface
		public void userData(String dataJson) {
			getBaseActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LogUtil.debug("HTTP_TAG", "------ 调试是否调用此接口 \n" + dataJson);
					// funName names the page function that will receive the user data.
					String funName = JsonUtil.getString(dataJson, "funName");
					LogUtil.debug("HTTP_TAG", "funName\n" + funName);
					// With no logged-in user, the login screen opens and nothing is sent back to
					// the page.
					if (App.Intent_data.userData == null) {
						LogUtil.debug("HTTP_TAG", "------ 用户未登陆...");
						openActivity(LoginActivity.class);
					} else if (isH5PageUrl(webView.getUrl()) && funName != null
							&& funName.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
						// This is reached only when the current page is on the H5 host and funName
						// is a dotted identifier; "app.onUser" passes and "alert(1)" does not. The
						// parameters carry the user fields, the IMEI and type "2".
						String params = StringUtil.toJsonParams("phone", App.Intent_data.userData.phone, "uicon", App.Intent_data.userData.uicon,
								"uid", App.Intent_data.userData.uid, "token", App.Intent_data.userData.token,
								"nickname", App.Intent_data.userData.nickname, "imei", AppUtil.getImei(), "type", "2");
						String jsUrl = StringUtil.buildJsCall(funName, params);
						webView.loadUrl(jsUrl);

						// The callback is loaded afterwards only when it is on the H5 host or uses
						// the javascript: scheme.
						String callbackUrl = JsonUtil.getString(dataJson, "callbackUrl");
						LogUtil.debug("HTTP_TAG", "callbackUrl\n" + callbackUrl);
						if (StringUtil.isNotEmpty(callbackUrl)
								&& (isH5PageUrl(callbackUrl) || callbackUrl.startsWith("javascript:"))) {
							webView.loadUrl(callbackUrl);
						}
					}
				}
			});
		}
	}
}
