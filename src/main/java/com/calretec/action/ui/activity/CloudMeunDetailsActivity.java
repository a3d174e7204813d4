/*
 * Shows one cloud recipe's detail page in a CustomWebView that is built in code and added to the
 * layout's container. The recipe id from the "id" extra, the session token and type=detail go into
 * the query string of a fixed page under Constant.Url.H5_HOST. Ordinary links stay inside the same
 * WebView, tel: links go to the dialer and login.html links open LoginActivity. The top bar's back
 * button steps through the page history before closing the screen.
 */
package com.calretec.action.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.Constant;
import com.calretec.action.common.CustomWebView;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.WebViewSetUtil;

public class CloudMeunDetailsActivity extends BaseActivity {

	private CustomWebView webView;
	private LinearLayout webViewContainer;
	private TopBar topBar;

    private int menuId;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_cloud_menu;
	}


	@Override
	protected void initContent(Bundle savedInstanceState) {
        if(getIntent() != null && getIntent().getExtras() != null){
            // The extra must be a numeric string, since Integer.parseInt throws
            // NumberFormatException for null or non-numeric text. Without any extras, menuId keeps
            // 0 and the URL carries menuID=0.
            String menuIdStr = getIntent().getExtras().getString("id");
            menuId = Integer.parseInt(menuIdStr);
        }

		topBar = (TopBar) ViewUtil.findView(currentActivity, R.id.topBar);
		topBar.setTitle("");
		topBar.setTopBarClickListener(new TopBar.TopBarClickListener.Null() {
			@Override
			public void onBackClick() {
				if (webView != null && webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			}
		});

		// The WebView is created here rather than inflated, with MATCH_PARENT in both directions
		// so it fills the container.
		webView = new CustomWebView(this);
		webViewContainer = (LinearLayout) ViewUtil.findView(this, R.id.layout_web_view);
		webView.setFitsSystemWindows(true);
		LinearLayout.LayoutParams padding = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		webView.setLayoutParams(padding);
		webViewContainer.addView(webView);

		initWebView();

        loadDetailPage(menuId);
	}

    private void loadDetailPage(int menuId) {
        String url = Constant.Url.H5_HOST + "/plug/IOTRecipe/html/IOTRecipeDetail.html";

        // For example, menuId 12 yields "IOTRecipeDetail.html?menuID=12&token=" followed by the
        // stored token and "&type=detail".
        String url2 = url + "?menuID=" + menuId + "&token=" + App.Intent_data.token + "&type=detail";
        LogUtil.debug("云食谱详情界面：", url2);
        webView.loadUrl(url2);
    }


	private void initWebView() {
		WebViewSetUtil.applyWebViewSettings(this, webView);
		webView.setWebChromeClient(new IOTWebChromeClient());
		webView.setWebViewClient(new IOTWebViewClient());
	}

	class IOTWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every branch returns true, so the WebView never handles a URL by itself. tel: opens
			// the dialer, and a missing dialer is only logged. login.html opens the login screen
			// without loading the page. Anything else is loaded explicitly in the same view.
			if(url.startsWith("tel:")){
				try {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					LogUtil.debug("HttpUtil", "no activity for dial");
				}
			}
			else if (url.contains("login.html")) {
				openActivity(LoginActivity.class);
			}
			else {
				view.loadUrl(url);
				return true;
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Image loading is switched on after each page finishes, whatever the initial settings
			// were.
			CloudMeunDetailsActivity.this.webView.getSettings().setLoadsImagesAutomatically(true);
			CloudMeunDetailsActivity.this.webView.getSettings().setBlockNetworkImage(false);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// The WebView is hidden on a load error, and the next progress callback makes it
			// visible again.
			CloudMeunDetailsActivity.this.webView.setVisibility(View.INVISIBLE);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	class IOTWebChromeClient extends WebChromeClient {

		public IOTWebChromeClient() {
			super();
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Any progress update, including one from a new load after an error, shows the WebView
			// again.
			CloudMeunDetailsActivity.this.webView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			CloudMeunDetailsActivity.this.topBar.setTitle(title);
		}
	}
}
