/*
 * Builds a scrollable column of tabs from an adapter and tracks which tab is selected.
 * setTabAdapter creates one TabView for each adapter index and wires its click. select() sets
 * selectedPosition and the checked state of every tab. The inner TabStrip reads selectedPosition
 * while drawing, to place the indicator bar beside the chosen tab. Listeners hear only clicks: a
 * click on another tab reports a selection, and a click on the current tab reports a reselection.
 */
package com.calretec.action.ui.widget.Tabhost;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.calretec.action.ui.activity.ElectronicInstructionActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚动的标签栏。唯一的子视图是排放标签的 LinearLayout，选中的标签旁画一条指示条。
 */
public class VerticalTabLayout extends ScrollView {

    public interface OnTabSelectedListener {
        void onTabSelected(TabView tab, int position);

        void onTabReselected(TabView tab, int position);
    }

    private final TabStrip tabStrip;
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    /**
     * The value -1 means no tab is selected, and TabStrip then draws no indicator.
     */
    private int selectedPosition = -1;

    public VerticalTabLayout(Context context) {
        this(context, null);
    }

    public VerticalTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the strip to at least the height of the scroll view when the tabs are shorter
        // than it.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** 指示条画在选中标签的哪一侧：Gravity.LEFT 或 Gravity.RIGHT。 */
    public void setIndicatorGravity(int gravity) {
        tabStrip.indicatorGravity = gravity;
        tabStrip.invalidate();
    }

    /** 指示条宽度，单位 px。 */
    public void setIndicatorWidth(int width) {
        tabStrip.indicatorWidth = width;
        tabStrip.invalidate();
    }

    public void setIndicatorColor(int color) {
        tabStrip.paint.setColor(color);
        tabStrip.invalidate();
    }

    /** 指示条圆角半径，单位 px。 */
    public void setIndicatorCorners(int radius) {
        tabStrip.corners = radius;
        tabStrip.invalidate();
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * 按适配器重建全部标签并选中第一个（不回调监听）。
     */
    public void setTabAdapter(ElectronicInstructionActivity.TabAdapter adapter) {
        tabStrip.removeAllViews();
        // Resetting here means an empty or null adapter leaves no tab selected and no indicator
        // drawn.
        selectedPosition = -1;
        int count = adapter == null ? 0 : adapter.getTabCount();
        for (int i = 0; i < count; i++) {
            final TabView tab = new TabView(getContext());
            tab.setTitle(adapter.getTabTitle(i));
            tab.setBadge(adapter.getTabBadge(i));
            tab.setBackgroundColor(adapter.getTabColor(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == selectedPosition) {
                        // Loops over a copy of the listener list, so a listener that adds another
                        // listener during the callback does not disturb the loop.
                        for (OnTabSelectedListener listener : new ArrayList<>(listeners)) {
                            listener.onTabReselected(tab, position);
                        }
                    } else {
                        // Selection state is updated before the listeners run, so they already see
                        // the new tab checked.
                        select(position);
                        for (OnTabSelectedListener listener : new ArrayList<>(listeners)) {
                            listener.onTabSelected(tab, position);
                        }
                    }
                }
            });
            tabStrip.addView(tab, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if (count > 0) {
            select(0);
        }
    }

    private void select(int position) {
        selectedPosition = position;
        // Every child of the strip is cast to TabView, which holds because setTabAdapter adds
        // nothing else. The invalidate that follows moves the indicator.
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            ((TabView) tabStrip.getChildAt(i)).setChecked(i == position);
        }
        tabStrip.invalidate();
    }

    private class TabStrip extends LinearLayout {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rect = new RectF();
        int indicatorGravity = Gravity.LEFT;
        int indicatorWidth;
        int corners;

        TabStrip(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setWillNotDraw(false);
            paint.setColor(0xff3cadff);
            // Defaults to 3dp, truncated rather than rounded: at density 2.75 this is (int) 8.25 =
            // 8 px.
            indicatorWidth = (int) (3 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Children are drawn first, so the indicator is painted over the edge of the selected
            // tab.
            super.dispatchDraw(canvas);
            // Draws nothing when no tab is selected.
            if (selectedPosition < 0 || selectedPosition >= getChildCount()) {
                return;
            }
            View tab = getChildAt(selectedPosition);
            // Any gravity other than Gravity.RIGHT, including START or END, puts the bar on the
            // left edge. The bar spans the full height of the tab and reaches indicatorWidth px
            // inward from the edge.
            if (indicatorGravity == Gravity.RIGHT) {
                rect.set(tab.getRight() - indicatorWidth, tab.getTop(), tab.getRight(), tab.getBottom());
            } else {
                rect.set(tab.getLeft(), tab.getTop(), tab.getLeft() + indicatorWidth, tab.getBottom());
            }
            canvas.drawRoundRect(rect, corners, corners, paint);
        }
    }
}
