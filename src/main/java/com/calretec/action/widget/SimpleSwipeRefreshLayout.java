/*
 * A pull-to-refresh container that gives up a gesture once the finger has moved far enough
 * sideways. On each press it records the X position. On each move it compares the horizontal
 * distance with 60 pixels plus the platform touch slop, and returns false before the superclass is
 * consulted once that limit is passed.
 */
package com.calretec.action.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.calretec.action.widget.simpleSwipeRefreshHeader.SwipeRefreshLayout;

public class SimpleSwipeRefreshLayout extends SwipeRefreshLayout {
    private View viewGroup;

    private float downX;
    private int touchSlop;

    public SimpleSwipeRefreshLayout(Context context, AttributeSet attrs) {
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
                // Example: with a touch slop of 8, a move more than 68 px left or right of the
                // press is not intercepted, so child views keep the gesture. Smaller drifts let
                // the superclass decide.
                if (Math.abs(event.getX() - downX) > (60 + touchSlop)) {
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    public void setViewGroup(View viewGroup) {
        this.viewGroup = viewGroup;
    }

}
