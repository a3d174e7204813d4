/*
 * The support library SwipeRefreshLayout, made to stop intercepting a gesture once it moves far
 * sideways. It records the X of each press. A move whose horizontal distance exceeds 60 px plus
 * the scaled touch slop returns false, leaving the gesture to child views.
 */
package com.calretec.action.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class VerticalSwipeRefreshLayout extends SwipeRefreshLayout {
    private float downX;
    private int touchSlop;

    public VerticalSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Below this threshold the superclass still decides whether to take the vertical
                // pull.
                if (Math.abs(event.getX() - downX) > (60 + touchSlop)) {
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
