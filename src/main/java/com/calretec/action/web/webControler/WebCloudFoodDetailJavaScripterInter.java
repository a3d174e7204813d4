/*
 * Bridges a WebView page to a native top bar whose left button navigates back and whose first
 * right button shares. The page calls showShareButton with some content. That call stores the
 * content and, on the UI thread, sets action to "device_info" and shows a share icon. A later tap
 * on that right button hands the stored content to the ShareMessage callback given through
 * setShareMessage, so that callback has to be set before the user can tap.
 */
package com.calretec.action.web.webControler;

import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import com.calretec.action.R;
import com.calretec.action.widget.TopBarWeb;

/**
 * hide right icon not clickable
 * 隐藏右边按钮不能点击
 */
public class WebCloudFoodDetailJavaScripterInter {
    /**
     * When false, the left button steps back through WebView history before finishing the
     * activity. When true, it finishes the activity at once.
     */
    private boolean rootPage;
    private Activity activity = null;
    private View emptyView = null;
    private WebView webView = null;
    private String action = "";
    private String shareContent = null;
    public static String pageTitle = "";
    private TopBarWeb topBar;

    public WebCloudFoodDetailJavaScripterInter(Activity activity, TopBarWeb tb, WebView webView) {
        this.activity = activity;
        topBar = tb;
        this.webView = webView;
        initTopBarListener();
    }

    private void initTopBarListener() {
        topBar.setTopBarClickListener(new TopBarWeb.TopBarClickListener() {

            @Override
            public void onRightOneClicked() {
                // Sharing runs only after showShareButton has set action on the UI thread and
                // stored non-null content. Before that, a tap does nothing.
                if (action.equals("device_info")) {
                    if (shareContent != null)
                        shareMessage.share(shareContent);
                }
            }

            @Override
            public void onRightTwoClicked(View collectView) {

            }

            @Override
            public void onRightClicked() {

            }

            @Override
            public void onLeftClicked() {
                // For example, on a non-root page with history, one tap goes one page back. Once
                // the history is exhausted, the next tap closes the activity.
                if (!rootPage) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        activity.finish();
                    }
                } else {
                    activity.finish();
                }
            }
        });
    }

    /**
     * 分享自定义的对话框
     */
    public ShareMessage shareMessage;

    public interface ShareMessage {
        void share(String shareContent);
    }

    public void setShareMessage(ShareMessage shareMessage) {
        this.shareMessage = shareMessage;
    }

    /*show top bar's right icon*/
    @JavascriptInterface
    public void showShareButton(String shareContent) {
        //switch on the UI Thread to change the views
        this.shareContent = shareContent;
        // The content is stored before this check, so it is kept even when the activity is
        // finishing and the button is never shown.
        if (!(activity == null || activity.isFinishing())) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    action = "device_info";
                    topBar.setTopBarRightTextGone();
                    topBar.setTopBarRightOneIcon(R.mipmap.share_gray);
                    topBar.rightOneIcon.setFocusable(false);
                    topBar.rightOneIcon.setClickable(false);
                    // Hiding the second right icon and zeroing its right margin leaves the share
                    // icon alone at the bar's edge.
                    topBar.setTopBarRightTwoGone();
                    topBar.setTopBarRightOneWidth(48);
                    topBar.setTopBarRightOneScaleType(ImageView.ScaleType.CENTER);
                    topBar.setTopBarRightTwoIconMarginRight(0);
                }
            });
        }
    }
}
