/*
 * Puts the load-more base on a plain ListView: the list is built from the container's own
 * attributes, the status row becomes a footer, and the divider setters pass straight to that list.
 */
package com.calretec.action.widget.pulltorefreshlistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        return new ListView(context, attrs);
    }

    @Override
    protected void addLoadMoreView(TextView view) {
        // isSelectable false keeps the status row from being selected or clicked as a list item.
        getRefreshableView().addFooterView(view, null, false);
    }

    public void setDivider(Drawable divider) {
        getRefreshableView().setDivider(divider);
    }

    public void setDividerHeight(int height) {
        getRefreshableView().setDividerHeight(height);
    }
}
