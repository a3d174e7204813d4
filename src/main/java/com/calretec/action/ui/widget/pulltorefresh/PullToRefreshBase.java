/*
 * Lays out the header, the wrapped view and the footer in a vertical LinearLayout. Its negative
 * top and bottom padding, each loadingSize tall, hide the header and footer. A drag that starts
 * while the wrapped view is at its top or bottom is taken over by the touch handlers, which scroll
 * this container by half the finger distance: a negative scrollY uncovers the header, a positive
 * one the footer. Releasing past loadingSize calls startRefreshing, which parks the bar fully
 * visible and calls the listener. While refreshing, all touches pass to the child until
 * onRefreshComplete scrolls back to 0.
 */
package com.calretec.action.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新/上拉加载的容器：竖直排列 头部、可刷新的视图、尾部。头尾各藏在一段负内边距里，
 * 拉动时滚动本容器把它们露出来，拉过头部高度后松手即进入刷新并回调监听。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** 允许的拉动方向。 */
    public enum Mode {
        /**
         * DISABLED ignores all pulls, PULL_FROM_START allows only pulling down, and BOTH also
         * allows pulling up from the bottom.
         */
        DISABLED, PULL_FROM_START, BOTH
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * The content moves half as far as the finger: a 240px drag scrolls 120px.
     */
    private static final float FRICTION = 2.0f;

    private final T refreshableView;
    private final TextView headerView;
    private final TextView footerView;
    /**
     * Sets both the height of the header and footer and the pull threshold. It is 60dp truncated,
     * so 180px at density 3, where the finger must travel 360px to reach it.
     */
    private final int loadingSize;
    private final int touchSlop;

    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;

    private boolean refreshing;
    /** 正在拖动时：true 下拉（露出头部），false 上拉（露出尾部）。 */
    private boolean pullingDown;
    private boolean beingDragged;
    private float downY;
    private float lastY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        loadingSize = (int) (60 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        headerView = createLoadingView(context);
        footerView = createLoadingView(context);
        // The wrapped view reads the same XML attributes (numColumns, divider ...); it keeps no id
        // and stays visible, so the id and visibility belong to this container alone.
        refreshableView = createRefreshableView(context, attrs);
        refreshableView.setId(NO_ID);
        refreshableView.setVisibility(VISIBLE);
        // The wrapped view gets zero height with weight 1, so it fills whatever is left between
        // the fixed-height header and footer.
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, loadingSize));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, loadingSize));
        // Shifts the content up and down by loadingSize, so that at scroll 0 only the wrapped view
        // is in the visible area.
        setPadding(0, -loadingSize, 0, -loadingSize);
        resetTexts();
    }

    private TextView createLoadingView(Context context) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setTextColor(0xff666666);
        return view;
    }

    /** 子类创建被包裹的 ListView/GridView/ScrollView，attrs 是本容器的 XML 属性。 */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** 被包裹的视图已滚到顶部，可以开始下拉。 */
    protected abstract boolean isReadyForPullStart();

    /** 被包裹的视图已滚到底部，可以开始上拉。 */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    /** 头部视图；它的高度在第一次布局后才大于 0。 */
    public View getHeaderLayout() {
        return headerView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.onRefreshListener = listener;
        // The two listener types replace each other, so only one is ever set.
        this.onRefreshListener2 = null;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.onRefreshListener2 = listener;
        this.onRefreshListener = null;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * 代码触发的刷新：只显示头部的刷新状态，不回调监听（调用方自己去加载）。
     */
    public void setRefreshing() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        // Marks the pull as downward, so the header and not the footer is the part shown.
        pullingDown = true;
        headerView.setText("正在刷新...");
        scrollTo(0, -loadingSize);
    }

    /** 加载结束：收起头部或尾部。 */
    public void onRefreshComplete() {
        refreshing = false;
        beingDragged = false;
        scrollTo(0, 0);
        resetTexts();
    }

    private void resetTexts() {
        headerView.setText("下拉刷新");
        footerView.setText("上拉加载更多");
    }

    private boolean canPullDown() {
        return mode != Mode.DISABLED && isReadyForPullStart();
    }

    private boolean canPullUp() {
        return mode == Mode.BOTH && isReadyForPullEnd();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing, nothing is intercepted, so the wrapped view keeps scrolling normally
        // until onRefreshComplete.
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The distance is measured from the down position, not from the last move. The
                // first direction to pass touchSlop with its matching edge reached sets
                // pullingDown for the whole drag.
                float dy = event.getY() - downY;
                if (dy > touchSlop && canPullDown()) {
                    beingDragged = true;
                    pullingDown = true;
                } else if (dy < -touchSlop && canPullUp()) {
                    beingDragged = true;
                    pullingDown = false;
                }
                lastY = event.getY();
                break;
            default:
                // Up, cancel and any other action end a possible drag, so the child keeps the
                // gesture.
                beingDragged = false;
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                // Claims the gesture only when a pull is possible from here, so that the later
                // move events reach this method.
                return canPullDown() || canPullUp();
            case MotionEvent.ACTION_MOVE:
                lastY = event.getY();
                if (!beingDragged) {
                    // A move before dragging has started runs the same slop and edge test as
                    // interception.
                    return onInterceptTouchEvent(event);
                }
                int distance = (int) ((lastY - downY) / FRICTION);
                if (pullingDown) {
                    // Moving back past the starting point clamps the distance to 0. A pull-down
                    // therefore never uncovers the footer, and a pull-up never uncovers the
                    // header.
                    distance = Math.max(0, distance);
                    scrollTo(0, -distance);
                    // The text switches once the pulled distance reaches loadingSize, the same
                    // threshold that is used on release.
                    headerView.setText(distance >= loadingSize ? "释放立即刷新" : "下拉刷新");
                } else {
                    distance = Math.max(0, -distance);
                    scrollTo(0, distance);
                    footerView.setText(distance >= loadingSize ? "释放立即加载" : "上拉加载更多");
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!beingDragged) {
                    return false;
                }
                beingDragged = false;
                // Only an ACTION_UP past the threshold starts a refresh. A cancel, or a release
                // short of loadingSize, snaps back through onRefreshComplete.
                if (Math.abs(getScrollY()) >= loadingSize && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    startRefreshing();
                } else {
                    onRefreshComplete();
                }
                return true;
            default:
                return false;
        }
    }

    private void startRefreshing() {
        refreshing = true;
        if (pullingDown) {
            headerView.setText("正在刷新...");
            // Parks at exactly loadingSize, so the header is fully shown however far it was
            // pulled.
            scrollTo(0, -loadingSize);
        } else {
            footerView.setText("正在加载...");
            scrollTo(0, loadingSize);
        }
        // A plain OnRefreshListener is called for both directions. OnRefreshListener2 gets the
        // call that matches pullingDown.
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            if (pullingDown) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }
}
