/*
 * Shows the points guide by loading a page packaged in the app's assets into a WebView under a
 * titled top bar.
 */
package com.calretec.action.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.calretec.action.R;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.ViewUtil;

public class IntegrationGuideActivity extends BaseActivity {

    @Override
    protected void initContent(Bundle savedInstanceState) {
        ((TopBar) ViewUtil.findView(currentActivity, R.id.topBar))
                .setTitle("积分说明")
        ;

        WebView webView = (WebView) ViewUtil.findView(currentActivity, R.id.webView);
        webView.setVerticalScrollBarEnabled(false);
        String path = "file:///android_asset/integration_guide.html";
        webView.loadUrl(path);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_integration_guide;
    }
}
