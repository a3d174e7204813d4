/*
 * Connects a recipe page in a WebView with the screen's top bar. The constructor takes over the
 * bar's clicks. The page's script calls the two @JavascriptInterface methods on a background
 * bridge thread, and each hands its view work to the UI thread. The share flow goes in two steps:
 * showShareButton stores the page's content and shows the icon, and a later tap on that icon
 * forwards the stored content to the ShareMessage.
 */
package com.calretec.action.web.webControler;

import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.calretec.action.R;
import com.calretec.action.widget.TopBarWeb;

/**
 * The recipe tab's bridge (missing from the first commit; written with the members its caller,
 * FoodFragment, uses). Left walks the page history; a page that offers sharing shows the share
 * icon, whose tap hands the page's share content to the host.
 */
public class FoodFragmentJavaScriptInter {
    private Activity activity;
    private TopBarWeb topBar;
    private WebView webView;
    private String shareContent;
    public ShareMessage shareMessage;

    public interface ShareMessage {
        void share(String shareContent);
    }

    public FoodFragmentJavaScriptInter(Activity activity, TopBarWeb topBar, WebView webView) {
        this.activity = activity;
        this.topBar = topBar;
        this.webView = webView;
        topBar.setTopBarClickListener(new TopBarWeb.TopBarClickListener() {
            @Override
            public void onLeftClicked() {
                // On the first page canGoBack is false, so the left button then does nothing.
                if (FoodFragmentJavaScriptInter.this.webView.canGoBack()) {
                    FoodFragmentJavaScriptInter.this.webView.goBack();
                }
            }

            @Override
            public void onRightClicked() {
            }

            @Override
            public void onRightOneClicked() {
            }

            @Override
            public void onRightTwoClicked(View view) {
                // The tap does nothing until the page has called showShareButton and a
                // ShareMessage is set; these two can happen in either order.
                if (shareContent != null && shareMessage != null) {
                    shareMessage.share(shareContent);
                }
            }
        });
    }

    public void setShareMessage(ShareMessage shareMessage) {
        this.shareMessage = shareMessage;
    }

    @JavascriptInterface
    public void showShareButton(final String shareContent) {
        // The content is stored on the calling thread before the UI post, so any tap that comes
        // after the icon shows already sees it.
        this.shareContent = shareContent;
        // If the screen is closing, the icon change is skipped, but the content is still stored.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Nothing in this class hides the icon or clears shareContent again; a later
                    // call only replaces the content.
                    topBar.setTopBarRightTwoIcon(R.mipmap.share_gray);
                }
            });
        }
    }

    @JavascriptInterface
    public void pushToRecipesDetailVC(final String url) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The URL loads in the same WebView, so the detail page goes into its history
                    // and the left button's goBack returns from it.
                    webView.loadUrl(url);
                }
            });
        }
    }
}
