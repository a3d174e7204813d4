/*
 * Pairs a row of equally wide, clickable titles with a ViewPager of Fragments and keeps the two in
 * step both ways. A title click sets the current item of the pager without animation. The
 * page-change callback of the pager calls TitleBar.select, which colors the titles and moves the
 * underline drawn in TitleBar.dispatchDraw. setFragments rebuilds the titles and creates the
 * adapter from the fragment manager of the host FragmentActivity. It then selects whatever page
 * the pager reports as current.
 */
package com.calretec.action.ui.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 顶部一排标题、下面是翻页的 Fragment。点击标题或左右滑动切换页面，选中标题变色并在下方画指示线。
 * 宿主须是 FragmentActivity。
 */
public class ViewPagerIndicator extends LinearLayout {

    private static final int SELECTED_COLOR = 0xff3cadff;
    private static final int NORMAL_COLOR = 0xff333333;

    /** 一个标题。 */
    public static class IndicatorEntity {
        public String title;

        public IndicatorEntity(String title) {
            this.title = title;
        }
    }

    private final TitleBar titleBar;
    private final PagerView viewPager;

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleBar = new TitleBar(context);
        // The titles get a fixed 44dp row, and the pager takes all the remaining height through
        // weight 1 with zero height.
        addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));
        viewPager = new PagerView(context);
        // FragmentPagerAdapter needs the pager to have an id, because it adds its fragments into
        // that container and names them from it.
        viewPager.setId(ViewCompat.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                titleBar.select(position);
            }
        });
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 能否左右滑动翻页；不能时只能点击标题切换。 */
    public void setScrollable(boolean scrollable) {
        viewPager.scrollable = scrollable;
    }

    /** 按位置一一对应地放入页面和标题，显示第一页。 */
    public void setFragments(final List<Fragment> fragments, List<IndicatorEntity> indicators) {
        titleBar.removeAllViews();
        // Each title gets equal width through weight 1 and zero width, and its click jumps
        // straight to the page with the same index.
        for (int i = 0; i < indicators.size(); i++) {
            TextView titleView = new TextView(getContext());
            titleView.setText(indicators.get(i).title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            titleView.setGravity(Gravity.CENTER);
            final int position = i;
            titleView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position, false);
                }
            });
            titleBar.addView(titleView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
        }
        // Keeps every page alive beside the current one. Four fragments give a limit of 3, and 0
        // or 1 fragments still give 1.
        viewPager.setOffscreenPageLimit(Math.max(1, fragments.size() - 1));
        viewPager.setAdapter(new FragmentPagerAdapter(findActivity().getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Item ids come from the identity of each fragment object rather than from its
                // position. The adapter therefore looks up cached fragments by object, not by
                // index.
                return System.identityHashCode(fragments.get(position));
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        // Colors the titles and the underline for whichever page the pager reports once the
        // adapter is set.
        titleBar.select(viewPager.getCurrentItem());
    }

    public int getCurrentItemIndex() {
        return viewPager.getCurrentItem();
    }

    private FragmentActivity findActivity() {
        Context context = getContext();
        // Unwraps ContextWrapper layers until a FragmentActivity appears. A chain without one ends
        // on a context whose cast throws ClassCastException.
        while (!(context instanceof FragmentActivity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (FragmentActivity) context;
    }

    private class TitleBar extends LinearLayout {
        private final Paint paint = new Paint();
        private int selected;

        TitleBar(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setWillNotDraw(false);
            paint.setColor(SELECTED_COLOR);
        }

        void select(int position) {
            selected = position;
            for (int i = 0; i < getChildCount(); i++) {
                ((TextView) getChildAt(i)).setTextColor(i == position ? SELECTED_COLOR : NORMAL_COLOR);
            }
            invalidate();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            // With no titles, a selected value of 0 is not below a count of 0, so nothing is
            // drawn. Otherwise a 2dp bar spans the width of the selected title at the bottom edge,
            // drawn after the titles.
            if (selected < getChildCount()) {
                View title = getChildAt(selected);
                canvas.drawRect(title.getLeft(), getHeight() - dp(2), title.getRight(), getHeight(), paint);
            }
        }
    }

    private static class PagerView extends ViewPager {
        boolean scrollable = true;

        PagerView(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // When scrolling is turned off, both methods return false, so swipes never change the
            // page. setCurrentItem from title clicks still does.
            return scrollable && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return scrollable && super.onTouchEvent(ev);
        }
    }
}
