/*
 * Binds one WebView to the shared IOTMessage hub: script on that page registers message names for
 * its view and posts messages that the hub sends to web views, and the host calls
 * removeWebViewMessageListen to detach the view.
 */
package com.calretec.action.iot.dom;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.calretec.action.iot.lib.IOTMessage;

public class IOTMessageManager {
    private WebView _webView;

    public IOTMessageManager(WebView webView) {
        _webView = webView;
    }

    private void addMessageListen(WebView webView, String message) {
        IOTMessage.getInstance().register(webView, message);
    }

    @JavascriptInterface
    public void addMessageListen(String message) {
        addMessageListen(_webView, message);
    }

    @JavascriptInterface
    public void postMessage(String message) {
        IOTMessage.getInstance().postToWebViews(message);
    }

    public void removeWebViewMessageListen() {
        IOTMessage.getInstance().removeView(_webView);
    }
}
