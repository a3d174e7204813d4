// Stand-in for SlideAndDragListView (com.yydcdut.sdlv): a DragListView whose rows slide open
// sideways to show their menu buttons; clicks, long presses and menu clicks go to its listeners.
package com.yydcdut.sdlv;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every position handed to a listener is a list position, header rows included.
 */
public class SlideAndDragListView<T> extends DragListView<T> {

    public interface OnSlideListener {
        void onSlideOpen(View view, View parentView, int position, int direction);

        void onSlideClose(View view, View parentView, int position, int direction);
    }

    public interface OnMenuItemClickListener {
        /**
         * @return one of Menu.ITEM_NOTHING, Menu.ITEM_SCROLL_BACK, Menu.ITEM_DELETE_FROM_BOTTOM_TO_TOP
         */
        int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction);
    }

    public interface OnListItemClickListener {
        void onListItemClick(View v, int position);
    }

    public interface OnListItemLongClickListener {
        void onListItemLongClick(View view, int position);
    }

    public interface OnItemDeleteListener {
        void onItemDelete(View view, int position);
    }

    private final Map<Integer, Menu> menus = new HashMap<Integer, Menu>();
    private final int touchSlop;

    private OnSlideListener onSlideListener;
    private OnMenuItemClickListener onMenuItemClickListener;
    private OnListItemClickListener onListItemClickListener;
    private OnListItemLongClickListener onListItemLongClickListener;
    private OnItemDeleteListener onItemDeleteListener;

    private int openPosition = AdapterView.INVALID_POSITION;
    private int openDirection;
    private float downX;
    private float downY;
    private boolean swiping;

    public SlideAndDragListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideAndDragListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap while some row is open only closes that row.
                if (openPosition != AdapterView.INVALID_POSITION) {
                    closeMenu();
                } else if (onListItemClickListener != null) {
                    onListItemClickListener.onListItemClick(view, position);
                }
            }
        });
        super.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                closeMenu();
                if (onListItemLongClickListener != null) {
                    onListItemLongClickListener.onListItemLongClick(view, position);
                }
                startDrag(position);
                return true;
            }
        });
    }

    /** One menu per adapter view type; a later menu for the same type replaces the earlier. */
    public void setMenu(List<Menu> list) {
        menus.clear();
        for (Menu menu : list) {
            menus.put(menu.getMenuViewType(), menu);
        }
    }

    /** The menus must be set first. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (menus.isEmpty()) {
            throw new IllegalArgumentException("先设置Menu");
        }
        openPosition = AdapterView.INVALID_POSITION;
        setRawAdapter(adapter);
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    public void setOnSlideListener(OnSlideListener listener) {
        this.onSlideListener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    public void setOnListItemClickListener(OnListItemClickListener listener) {
        this.onListItemClickListener = listener;
    }

    public void setOnListItemLongClickListener(OnListItemLongClickListener listener) {
        this.onListItemLongClickListener = listener;
    }

    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        this.onItemDeleteListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            swiping = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isHorizontalSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isDragging()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && isHorizontalSwipe(ev)) {
                    swiping = true;
                    // Lets the list drop its pending tap and long press.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (swiping) {
                    swiping = false;
                    onSwiped(pointToPosition((int) downX, (int) downY), ev.getX() - downX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        return dx > touchSlop && dx > 2 * Math.abs(ev.getY() - downY);
    }

    /** Sliding left opens the right-hand buttons, sliding right the left-hand ones or closes. */
    private void onSwiped(int position, float dx) {
        if (position == AdapterView.INVALID_POSITION) {
            return;
        }
        if (position == openPosition) {
            if ((dx > 0) == (openDirection == MenuItem.DIRECTION_RIGHT)) {
                closeMenu();
            }
            return;
        }
        closeMenu();
        // Here the row opens only when the finger lifts, all at once, by hiding or showing its
        // buttons; in the library the row follows the finger while it moves and then settles open
        // or closed with an animation.
        openMenu(position, dx < 0 ? MenuItem.DIRECTION_RIGHT : MenuItem.DIRECTION_LEFT);
    }

    private void openMenu(int position, int direction) {
        Menu menu = menuAt(position);
        if (menu == null || menu.getMenuItems(direction).isEmpty()) {
            return;
        }
        openPosition = position;
        openDirection = direction;
        ItemRow row = rowAt(position);
        if (row != null) {
            row.showMenu(direction);
        }
        if (onSlideListener != null) {
            onSlideListener.onSlideOpen(row, this, position, direction);
        }
    }

    private void closeMenu() {
        if (openPosition == AdapterView.INVALID_POSITION) {
            return;
        }
        int position = openPosition;
        int direction = openDirection;
        openPosition = AdapterView.INVALID_POSITION;
        ItemRow row = rowAt(position);
        if (row != null) {
            row.showMenu(0);
        }
        if (onSlideListener != null) {
            onSlideListener.onSlideClose(row, this, position, direction);
        }
    }

    private void onMenuButtonClick(View button, ItemRow row, int buttonIndex, int direction) {
        int position = getPositionForView(row);
        if (position == AdapterView.INVALID_POSITION) {
            return;
        }
        int result = onMenuItemClickListener == null ? Menu.ITEM_NOTHING
                : onMenuItemClickListener.onMenuItemClick(button, position, buttonIndex, direction);
        if (result == Menu.ITEM_SCROLL_BACK) {
            closeMenu();
        } else if (result == Menu.ITEM_DELETE_FROM_BOTTOM_TO_TOP) {
            closeMenu();
            if (onItemDeleteListener != null) {
                // The listener runs at once and the row is not animated out first, unlike the
                // library, where this result plays a deletion animation on the row before the
                // delete listener is called.
                onItemDeleteListener.onItemDelete(row.itemView, position);
            }
        }
    }

    private ItemRow rowAt(int position) {
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof ItemRow ? (ItemRow) child : null;
    }

    private Menu menuAt(int position) {
        ListAdapter adapter = getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return null;
        }
        int type = adapter.getItemViewType(position);
        return type < 0 ? null : menus.get(type);
    }

    /** Puts each row of the caller's adapter beside its menu buttons. */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemRow row = convertView instanceof ItemRow ? (ItemRow) convertView : null;
            View item = adapter.getView(position, row == null ? null : row.itemView, parent);
            Menu menu = menus.get(adapter.getItemViewType(position));
            if (row == null || row.itemView != item || row.menu != menu) {
                row = new ItemRow(SlideAndDragListView.this, item, menu);
            }
            int listPosition = position + getHeaderViewsCount();
            row.showMenu(listPosition == openPosition ? openDirection : 0);
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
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
        public void registerDataSetObserver(android.database.DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(android.database.DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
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
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }

    /** A row: left buttons, the caller's item view, right buttons; the buttons hide while closed. */
    private static class ItemRow extends LinearLayout {
        final SlideAndDragListView<?> list;
        final View itemView;
        final Menu menu;
        private final LinearLayout left;
        private final LinearLayout right;

        ItemRow(SlideAndDragListView<?> list, View itemView, Menu menu) {
            super(list.getContext());
            Context context = list.getContext();
            this.list = list;
            this.itemView = itemView;
            this.menu = menu;
            setOrientation(HORIZONTAL);
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            left = buttons(context, MenuItem.DIRECTION_LEFT);
            right = buttons(context, MenuItem.DIRECTION_RIGHT);
            if (itemView.getParent() instanceof ViewGroup) {
                ((ViewGroup) itemView.getParent()).removeView(itemView);
            }
            addView(left, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(itemView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            addView(right, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        private LinearLayout buttons(Context context, final int direction) {
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(HORIZONTAL);
            box.setVisibility(GONE);
            if (menu == null) {
                return box;
            }
            List<MenuItem> items = menu.getMenuItems(direction);
            for (int i = 0; i < items.size(); i++) {
                MenuItem item = items.get(i);
                TextView button = new TextView(context);
                button.setGravity(Gravity.CENTER);
                button.setText(item.text);
                button.setTextColor(item.textColor);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSize);
                if (item.background != null) {
                    Drawable.ConstantState state = item.background.getConstantState();
                    button.setBackground(state != null ? state.newDrawable() : item.background);
                }
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        list.onMenuButtonClick(v, ItemRow.this, index, direction);
                    }
                });
                box.addView(button, new LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            return box;
        }

        /** @param direction the side to show, or 0 to close */
        void showMenu(int direction) {
            // The buttons appear and vanish through visibility, so the item view shrinks to make
            // room beside them; in the library the buttons lie behind the item view, which slides
            // aside to show them.
            left.setVisibility(direction == MenuItem.DIRECTION_LEFT ? VISIBLE : GONE);
            right.setVisibility(direction == MenuItem.DIRECTION_RIGHT ? VISIBLE : GONE);
        }
    }
}
