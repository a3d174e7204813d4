// Stand-in for TwoWayView (org.lucasr.twowayview.widget.StaggeredGridLayoutManager): a grid of
// lanes on the support GridLayoutManager, where an item spans the lanes its LayoutParams.span says.
package org.lucasr.twowayview.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * The adapter sets an item's span while binding it, after the grid has already measured the row;
 * a span that differs from the one used asks for one more layout pass, which then uses it.
 */
public class StaggeredGridLayoutManager extends GridLayoutManager {

    private final SparseIntArray spans = new SparseIntArray();
    private RecyclerView recyclerView;

    public StaggeredGridLayoutManager(Context context, int lanes, int orientation) {
        // Built on GridLayoutManager, so the items of one row share a top edge and the row is as
        // tall as its tallest item; TwoWayView's staggered grid instead places each item in its
        // shortest lane, so lanes grow to different heights.
        super(context, lanes, orientation, false);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return Math.min(Math.max(spans.get(position, 1), 1), getSpanCount());
            }
        });
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = null;
    }

    @Override
    public void onItemsChanged(RecyclerView view) {
        spans.clear();
        super.onItemsChanged(view);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return getOrientation() == VERTICAL
                ? new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, android.util.AttributeSet attrs) {
        return new LayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            return new LayoutParams((ViewGroup.MarginLayoutParams) lp);
        }
        return new LayoutParams(lp);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof LayoutParams;
    }

    /** Every laid-out item passes here, bound: its span is read and kept for its position. */
    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        learnSpan(child);
    }

    @Override
    public void addDisappearingView(View child, int index) {
        super.addDisappearingView(child, index);
        learnSpan(child);
    }

    private void learnSpan(View child) {
        if (!(child.getLayoutParams() instanceof LayoutParams)) {
            return;
        }
        int position = getPosition(child);
        int span = ((LayoutParams) child.getLayoutParams()).span;
        if (position >= 0 && spans.get(position, 1) != span) {
            spans.put(position, span);
            final RecyclerView view = recyclerView;
            if (view != null) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        getSpanSizeLookup().invalidateSpanIndexCache();
                        requestLayout();
                    }
                });
            }
        }
    }

    public static class LayoutParams extends GridLayoutManager.LayoutParams {
        /** How many lanes the item takes. */
        public int span = 1;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, android.util.AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
