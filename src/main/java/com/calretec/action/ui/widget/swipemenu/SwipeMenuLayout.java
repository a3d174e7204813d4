/*
 * Lays out one list row as two children: the content, which spans the full width, and a horizontal
 * LinearLayout of menu buttons placed just past the right edge. Revealing the menu means scrolling
 * this view to the right by an offset clamped between zero and the menu's measured width. bindMenu
 * rebuilds the buttons whenever the row is bound. The measure and layout steps keep the menu the
 * same height as the content.
 */
package com.calretec.action.ui.widget.swipemenu;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 列表的一行：内容占满整行，菜单排在内容右侧的屏幕外，向左滑动（横向滚动本视图）时露出。
 */
public class SwipeMenuLayout extends ViewGroup {

    private View contentView;
    private final LinearLayout menuView;
    private int offset;

    /**
     * Content goes in at index 0 and the menu at index 1.
     */
    SwipeMenuLayout(Context context, View contentView) {
        super(context);
        this.contentView = contentView;
        addView(contentView);
        menuView = new LinearLayout(context);
        addView(menuView);
    }

    View getContentView() {
        return contentView;
    }

    void setContentView(View view) {
        // Putting the new view at index 0 keeps it before the menu among the children, matching
        // the order the constructor set up.
        removeView(contentView);
        contentView = view;
        addView(view, 0);
    }

    /**
     * 按菜单项重建菜单；点击某一项时回调列表的监听并收起菜单。
     */
    void bindMenu(final SwipeMenu menu, final int position, final SwipeMenuListView listView) {
        // Rows are recycled, so buttons left over from an earlier binding are dropped before the
        // current items are added.
        menuView.removeAllViews();
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            TextView itemView = new TextView(getContext());
            itemView.setGravity(Gravity.CENTER);
            itemView.setText(item.getTitle());
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            itemView.setTextColor(item.getTitleColor());
            itemView.setBackground(item.getBackground());
            final int index = i;
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row closes before the listener runs, so a listener that changes the data
                    // sees the row already closed.
                    closeMenu();
                    listView.onMenuItemClicked(position, menu, index);
                }
            });
            menuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
        }
        // A recycled row may have been left open, so a newly bound row always starts closed.
        closeMenu();
    }

    int getMenuWidth() {
        // This is zero until the first measure pass, and zero with no items, so until then
        // setOffset clamps every value to zero.
        return menuView.getMeasuredWidth();
    }

    int getOffset() {
        return offset;
    }

    void setOffset(int value) {
        // The offset is clamped to the range from zero to the menu width; with a 240 px menu, 300
        // becomes 240 and -20 becomes 0.
        offset = Math.max(0, Math.min(value, getMenuWidth()));
        // Scrolling shifts both children left together, and the menu, laid out at x = width,
        // slides into view.
        scrollTo(offset, 0);
    }

    void openMenu() {
        setOffset(getMenuWidth());
    }

    public boolean isOpen() {
        return offset > 0;
    }

    public void closeMenu() {
        setOffset(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        LayoutParams params = contentView.getLayoutParams();
        // A positive fixed height on the content is honoured exactly; otherwise the content picks
        // its own height.
        int heightSpec = params != null && params.height > 0
                ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        int height = contentView.getMeasuredHeight();
        // With an unconstrained width the menu's width comes from its buttons' widths, and its
        // height is forced to match the content's.
        menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        contentView.layout(0, 0, width, height);
        // The menu starts just past the right edge, so it stays hidden while the offset is 0.
        menuView.layout(width, 0, width + menuView.getMeasuredWidth(), height);
    }
}
