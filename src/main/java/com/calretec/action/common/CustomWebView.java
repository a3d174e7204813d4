/*
 * WebView that calls onScrollChanged with its current scroll offset as both the new and the old
 * position before handling each touch. Code that watches scroll changes is therefore notified on
 * every touch, even when the page has not moved.
 */
package com.calretec.action.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CustomWebView extends WebView {

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Normal dispatch hands every touch to onTouchEvent, once.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The old and new positions are equal, so a listener can only tell that the call came from
        // a touch.
        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        return super.onTouchEvent(event);
    }
}
