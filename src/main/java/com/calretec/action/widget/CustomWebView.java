/*
 * Wraps WebView so that each touch it handles first reports the current scroll position through
 * onScrollChanged, then goes on to normal WebView touch handling.
 */
package com.calretec.action.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CustomWebView extends WebView {

	public CustomWebView(Context context) {
		super(context);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Normal dispatch hands every touch to onTouchEvent, once.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return super.dispatchTouchEvent(event); // android本身的一些操作
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int scrollX = getScrollX();
		int scrollY = getScrollY();
		// The old and new offsets are equal, so any onScrollChanged override runs on every touch
		// event, even without scrolling.
		onScrollChanged(scrollX, scrollY, scrollX, scrollY);
		return super.onTouchEvent(event);
	}
}
