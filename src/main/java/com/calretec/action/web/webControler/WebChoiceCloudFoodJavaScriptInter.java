/*
 * Bridges JavaScript in a WebView to the native top bar, so a page can turn the bar's right side
 * into a single search icon by calling showSearchAndMore. The bridge call arrives off the UI
 * thread, so the view changes are posted to the activity's UI thread.
 */
package com.calretec.action.web.webControler;

import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import com.calretec.action.R;
import com.calretec.action.widget.TopBarWeb;

public class WebChoiceCloudFoodJavaScriptInter {
    private Activity activity = null;
    private View view = null;
    private WebView webView = null;
    private String pageUrl = "";
    private TopBarWeb topBar;

    public WebChoiceCloudFoodJavaScriptInter(Activity context, TopBarWeb tb, WebView webview) {
        activity = context;
        topBar = tb;
        webView = webview;
        init();
    }

    private void init() {

    }

    /*show top bar's right icon*/
    @JavascriptInterface
    public void showSearchAndMore() {
        //switch on the UI Thread to change the views
        if (!(activity == null || activity.isFinishing())) {
            // Views may only be changed on the UI thread, and JavaScript bridge calls arrive on
            // another thread, so the changes are posted there. Nothing happens if the activity is
            // null or finishing.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    topBar.setTopBarRightTextGone();
                    topBar.setTopBarRightOneIcon(R.drawable.navi_search);
                    topBar.setTopBarRightOneWidth(48);
                    topBar.setTopBarRightOneScaleType(ImageView.ScaleType.CENTER);
                }
            });
        }
    }
}
