/*
 * Extends ListView so each row can be dragged left to reveal a menu of buttons. MenuAdapter wraps
 * the caller's adapter and puts every row inside a SwipeMenuLayout whose menu the creator fills.
 * Touch handling records the pressed row on down. Once a horizontal drag passes the slop, the list
 * takes the gesture and moves that row's offset with the finger, and on release the row snaps open
 * or closed. The touch fields form state shared across one gesture, and only one row's menu is
 * left open at a time.
 */
package com.calretec.action.ui.widget.swipemenu;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * 行可向左滑出菜单的 ListView。每行的菜单由 {@link SwipeMenuCreator} 生成；没有 creator 时不能滑动。
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /** 最近一次按下的行（滑动菜单所在的行），没有时为 null。 */
    public SwipeMenuLayout touchView;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private MenuAdapter menuAdapter;

    /**
     * The system touch slop in pixels, which a horizontal drag must exceed before it counts as a
     * swipe.
     */
    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * The row's offset at finger-down, so dragging an already-open row continues from where it is.
     */
    private int downOffset;
    /**
     * Set once a gesture has turned into a swipe; later moves then drive the row instead of the
     * list.
     */
    private boolean swiping;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The previous wrapper stops listening to its wrapped adapter, so that adapter no longer
     * notifies the old wrapper.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (menuAdapter != null) {
            menuAdapter.adapter.unregisterDataSetObserver(menuAdapter.observer);
        }
        // A null adapter clears the list without creating a wrapper.
        menuAdapter = adapter == null ? null : new MenuAdapter(adapter);
        super.setAdapter(menuAdapter);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
        if (menuAdapter != null) {
            // Rows are rebound so their menus are rebuilt by the new creator.
            menuAdapter.notifyDataSetChanged();
        }
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    /**
     * Called by SwipeMenuLayout when a button is clicked; with no listener set the click is
     * ignored.
     */
    void onMenuItemClicked(int position, SwipeMenu menu, int index) {
        if (onMenuItemClickListener != null) {
            onMenuItemClickListener.onMenuItemClick(position, menu, index);
        }
    }

    private void onDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        // Off any row, pointToPosition gives -1, and getChildAt then returns null for the
        // out-of-range index, so pressed becomes null.
        View row = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
        SwipeMenuLayout pressed = row instanceof SwipeMenuLayout ? (SwipeMenuLayout) row : null;
        // Touching a different row, or empty space, closes the row that was left open.
        if (touchView != null && touchView != pressed && touchView.isOpen()) {
            touchView.closeMenu();
        }
        touchView = pressed;
        downOffset = touchView == null ? 0 : touchView.getOffset();
    }

    /** 横向移动超过阈值且大于纵向移动时开始滑动菜单。 */
    private boolean startsSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        // The menu must have a measured width, so a row that has not been laid out or has no items
        // cannot be swiped.
        return touchView != null && menuCreator != null && touchView.getMenuWidth() > 0
                && dx > touchSlop && dx > dy;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Intercepting here takes the rest of the gesture away from the row's child views
                // and routes it to onTouchEvent.
                if (!swiping && startsSwipe(ev)) {
                    swiping = true;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && startsSwipe(ev)) {
                    swiping = true;
                    // Drop the press the list started for this gesture.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    // The row follows the finger from its starting offset: downOffset 0, down at x
                    // 300 and now at x 180 gives 120, which setOffset then clamps to the menu
                    // width.
                    touchView.setOffset(downOffset + (int) (downX - ev.getX()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    // The row snaps to the nearer end: with a 240 px menu, an offset of 130 opens
                    // it and 120 closes it.
                    if (touchView.getOffset() > touchView.getMenuWidth() / 2) {
                        touchView.openMenu();
                    } else {
                        touchView.closeMenu();
                    }
                    // Consuming the release keeps the list from treating the swipe as an item
                    // click.
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 把调用方的每一行包进 {@link SwipeMenuLayout}，并按当前 creator 生成该行的菜单。
     */
    private class MenuAdapter extends BaseAdapter implements WrapperListAdapter {
        /**
         * The caller's adapter, which supplies data and row contents.
         */
        private final ListAdapter adapter;
        /**
         * Changes in the wrapped adapter are passed on as this wrapper's own notifications, so the
         * list refreshes.
         */
        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // View types are forwarded so recycled layouts come back only for positions of the
            // same type, which keeps the inner content reusable by the wrapped adapter.
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout layout;
            // On reuse, the wrapped adapter receives the inner content as its convertView; if it
            // returns a different view, that view replaces the content.
            if (convertView instanceof SwipeMenuLayout) {
                layout = (SwipeMenuLayout) convertView;
                View content = adapter.getView(position, layout.getContentView(), parent);
                if (content != layout.getContentView()) {
                    layout.setContentView(content);
                }
            } else {
                // A convertView that is not a layout, such as null, is passed to the wrapped
                // adapter unchanged.
                layout = new SwipeMenuLayout(getContext(), adapter.getView(position, convertView, parent));
            }
            // A fresh menu is built on every bind; without a creator it stays empty, which leaves
            // the row unswipeable.
            SwipeMenu menu = new SwipeMenu(getContext());
            if (menuCreator != null) {
                menuCreator.create(menu);
            }
            layout.bindMenu(menu, position, SwipeMenuListView.this);
            return layout;
        }
    }
}
