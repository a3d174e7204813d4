package com.calretec.action;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's web view takes any loaded url as its address, javascript: calls too. On a phone a
 * call made on a page leaves the address of the page: getUrl names the page the view shows.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    @RealObject
    private WebView view;

    @Implementation
    @Override
    protected String getUrl() {
        String page = PhoneApps.page(view);
        return page != null ? page : super.getUrl();
    }
}
