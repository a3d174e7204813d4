/*
 * Wraps a ScrollView in the pull-to-refresh container and redirects the XML content into it. A
 * pull from the top is allowed when the scroll position is zero, and a pull from the bottom when
 * the visible area reaches the end of the content.
 */
package com.calretec.action.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * 包裹 ScrollView 的下拉刷新容器。XML 里写在它下面的那个子视图会被移进内部的 ScrollView。
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context) {
        super(context);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        ScrollView scrollView = new ScrollView(context, attrs);
        // Fill-viewport stretches content shorter than the screen to full height, so the pull
        // gestures still have a surface to start on.
        scrollView.setFillViewport(true);
        return scrollView;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        ScrollView scrollView = getRefreshableView();
        // Header, ScrollView and footer are added by the base class; anything else (the XML
        // content) goes into the ScrollView.
        if (scrollView != null && getChildCount() >= 3) {
            // Until the scroll view exists and three children are attached, children are added to
            // this container itself.
            scrollView.addView(child, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    protected boolean isReadyForPullStart() {
        // Ready only when scrolled fully to the top.
        return getRefreshableView().getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ScrollView scrollView = getRefreshableView();
        View content = scrollView.getChildAt(0);
        // With no content there is nothing to scroll, so the pull counts as ready; for example,
        // scrollY 400 plus height 600 reaches content height 1000, which means the bottom.
        return content == null
                || scrollView.getScrollY() + scrollView.getHeight() >= content.getHeight();
    }
}
