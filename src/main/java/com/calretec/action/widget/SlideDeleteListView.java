/*
 * A list whose rows slide left to reveal a delete control. Each row must be a ViewGroup whose
 * first child is the content, with LinearLayout params, and whose second child is the button. A
 * press captures that row, the button width and the content params. Moves then drag the content's
 * left margin out to the button width, and the release snaps the row open or shut. The opened flag
 * remembers an open row so the next tap only closes it. Under a ScrollView grandparent, the list
 * measures to the height its rows need.
 */
package com.calretec.action.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.calretec.action.application.EJYApplication;
import com.calretec.action.util.DimenUtil;

public class SlideDeleteListView extends ListView {
    private Context context;

    private int downX;
    private int downY;

    private int deleteWidth;
    private LinearLayout.LayoutParams contentParams;
    private ViewGroup slideItem;

    public SlideDeleteListView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public SlideDeleteListView(Context context, AttributeSet attributeSet, int styleAttrs) {
        super(context, attributeSet, styleAttrs);
        this.context = context;
    }

    /**
     * A move outside any row is consumed. When horizontal travel beats vertical, parent
     * interception is blocked and the event is consumed, but only leftward drags shift the
     * content. Mostly vertical moves fall through to normal list scrolling.
     */
    private boolean handleMove(MotionEvent event) {
        int currentX = (int) event.getX();
        int currentY = (int) event.getY();

        if (-1 == pointToPosition(currentX, currentY)) {
            return true;
        } else if (Math.abs(currentX - downX) > Math.abs(currentY - downY)) {
            requestDisallowInterceptTouchEvent(true);//禁用父组件的滑动事件
            if (currentX < downX) {
                int spacing = downX - currentX;
                // Example: with deleteWidth 200, a 260 px drag left gives leftMargin -200, and a
                // 90 px drag gives -90.
                if (spacing >= deleteWidth) {
                    spacing = deleteWidth;
                }

                // contentParams is set only when a press lands on a row, so a move without one is
                // consumed without sliding anything.
                if (contentParams == null) {
                    return true;
                }
                contentParams.leftMargin = -spacing;
                slideItem.getChildAt(0).setLayoutParams(contentParams);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * True after a release snapped the row open, and cleared by closeSlide.
     */
    private Boolean opened = false;

    /**
     * Requires an earlier press on a row, since slideItem and contentParams are assigned only
     * there.
     */
    public void closeSlide() {
        contentParams.leftMargin = 0;
        slideItem.getChildAt(0).setLayoutParams(contentParams);
        opened = false;
    }

    public boolean isSlideOpen() {
        return opened;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST spec this large lets the list take the full height its rows need. The shift
        // keeps the size inside the MeasureSpec size bits.
        if (getParent().getParent() instanceof ScrollView) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_CANCEL:
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_DOWN:
                // closeSlide clears opened, so it is restored here. This lets ACTION_UP see that
                // the gesture began with a row open and treat it as a close-only tap.
                if (opened) {
                    boolean temp = opened;
                    closeSlide();
                    opened = temp;
                }
                downX = (int) event.getX();
                downY = (int) event.getY();

                // A press outside any row is consumed. Otherwise the row under the finger becomes
                // the slide target: its button width and content params are read, and the content
                // width is fixed to the application's screen width.
                Integer position = pointToPosition(downX, downY);
                if (-1 == position) {
                    return true;
                }

                //获得当前滑动item
                slideItem = (ViewGroup) getChildAt(position - getFirstVisiblePosition());
                //获得当前item的删除按钮的宽度
                deleteWidth = slideItem.getChildAt(1)
                        .getLayoutParams().width;

                //获得当前item内容的参数
                contentParams = (LinearLayout.LayoutParams) slideItem
                        .getChildAt(0).getLayoutParams();

                //设置当前item内容的宽度为屏幕宽度
                contentParams.width = EJYApplication.getInstance().screenWidth;
                slideItem.getChildAt(0).setLayoutParams(contentParams);
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_UP:
                if (slideItem == null) {
                    return true;
                }

                // No leftward shift: if a row was open, the tap just closes it and is consumed.
                // Otherwise the row is reset and the release reaches the list as a normal click.
                if (-contentParams.leftMargin <= 0) {
                    if (isSlideOpen()) {
                        closeSlide();
                        return true;
                    }
                    closeSlide();
                    return super.onTouchEvent(event);
                }

                // Example: with deleteWidth 200, a shift under 100 px closes the row. A shift of
                // 100 or more pins it at -(200 + 8 dp) and marks it open.
                if (-contentParams.leftMargin < deleteWidth / 2) {
                    //关闭左滑
                    closeSlide();
                    return true;
                } else {
                    contentParams.leftMargin = -deleteWidth - DimenUtil.dpToPx(8.0F);
                    slideItem.getChildAt(0).setLayoutParams(contentParams);
                    opened = true;
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                return handleMove(event);
        }

        return super.onTouchEvent(event);
    }
}
