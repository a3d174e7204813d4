/*
 * Gives page script two calls: open a URL in WebViewDeviceHomePagerActivity by passing it as the
 * DEVICE_URL extra, or finish the activity supplied at construction.
 */
package com.calretec.action.iot.dom;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.calretec.action.ui.activity.WebViewDeviceHomePagerActivity;

public class IOTController {

    private final Activity _srcActivity;

    public IOTController(Activity activity) {
        _srcActivity = activity;
    }

    @JavascriptInterface
    public void open(String url){
        Intent intent = new Intent();
        intent.putExtra("DEVICE_URL", url);
        intent.setClass(_srcActivity, WebViewDeviceHomePagerActivity.class);
        _srcActivity.startActivity(intent);
    }

    @JavascriptInterface
    public void close() {
        _srcActivity.finish();
    }
}
