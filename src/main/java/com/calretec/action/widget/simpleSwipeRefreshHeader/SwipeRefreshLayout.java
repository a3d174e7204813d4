/*
 * All movement is the single int offset. onLayout puts the header's bottom edge and the content's
 * top edge at offset, so 0 hides the header and headHeight() shows it whole. Touch code changes
 * offset through moveTo, which only asks for a new layout; while refreshing and not dragging,
 * onLayout pins offset to the header height. A pull starts once the finger moves down more than
 * the touch slop with the content at its top. Finger travel is divided by FRICTION. Only the first
 * two children are measured and laid out.
 */
package com.calretec.action.widget.simpleSwipeRefreshHeader;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * 带自定义头部的下拉刷新布局。第一个子视图是头部，第二个是可滚动的内容；头部平时藏在内容上方，
 * 内容滚到顶后继续下拉把两者一起拉下来，拉过头部高度后松手开始刷新。各阶段通过
 * {@link OnPullListener} 交给调用方更新头部。
 */
public class SwipeRefreshLayout extends ViewGroup {

    /**
     * Finger travel is divided by this, so a 200px drag moves the header 100px.
     */
    private static final float FRICTION = 2.0f;

    /**
     * The smallest downward move, in pixels, that counts as a pull, taken from the platform's
     * scaled touch slop.
     */
    private final int touchSlop;
    private OnPullListener pullListener;
    private boolean refreshing;
    private boolean beingDragged;
    private boolean canRefresh;
    private float downY;
    private int offset;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View getHeadView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private View getContentView() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int headHeight() {
        View head = getHeadView();
        // Before the first measure pass this is 0, and any distance then counts as past the
        // threshold.
        return head == null ? 0 : head.getMeasuredHeight();
    }

    public void setOnPullListener(OnPullListener listener) {
        this.pullListener = listener;
    }

    /** 把头部置为初始的“下拉刷新”状态。 */
    public void init() {
        if (pullListener != null && getHeadView() != null) {
            // Only updates the header's look; offset and refreshing are left unchanged.
            pullListener.onPulling(getHeadView());
        }
    }

    /** 代码触发刷新：显示头部并回调 {@link OnPullListener#onRefreshing}。 */
    public void autoRefresh() {
        // A second call while refreshing does nothing, so onRefreshing fires once per refresh.
        if (refreshing) {
            return;
        }
        refreshing = true;
        // offset is not set here: the next onLayout sets it to the header height, because
        // refreshing is true and no drag is in progress.
        requestLayout();
        if (pullListener != null && getHeadView() != null) {
            pullListener.onRefreshing(getHeadView());
        }
    }

    /** 设为 false 结束刷新并收起头部；设为 true 只显示刷新中的头部，不回调。 */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // The header snaps in or out at once, with no animation.
        offset = refreshing ? headHeight() : 0;
        requestLayout();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** 用第一个颜色给头部里的 ProgressBar 着色（Android 5.0 起）。 */
    public void setColorSchemeResources(int... colorResIds) {
        View head = getHeadView();
        // setIndeterminateTintList needs API 21. Only the header's direct children are searched,
        // and only the first colour is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || colorResIds.length == 0
                || !(head instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) head;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ProgressBar) {
                ((ProgressBar) group.getChildAt(i)).setIndeterminateTintList(
                        ColorStateList.valueOf(getResources().getColor(colorResIds[0])));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super only sets this layout's own size from the specs; the children are measured below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        View head = getHeadView();
        if (head != null) {
            // The header takes its own preferred height (UNSPECIFIED), and the content takes
            // exactly the layout's size.
            head.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        View content = getContentView();
        if (content != null) {
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Example: a 120px header while refreshing puts the header at 0..120 and the content at
        // 120..120+height. The content keeps its full height and is pushed down past the bottom.
        if (refreshing && !beingDragged) {
            offset = headHeight();
        }
        int width = r - l;
        View head = getHeadView();
        if (head != null) {
            // Example: offset 0 with a 120px header puts it at −120..0, just above the top edge.
            head.layout(0, offset - head.getMeasuredHeight(), width, offset);
        }
        View content = getContentView();
        if (content != null) {
            content.layout(0, offset, width, offset + (b - t));
        }
    }

    private void moveTo(int newOffset) {
        // No clamping is done here; the callers pass 0 or a distance that is already at least 0.
        offset = newOffset;
        requestLayout();
    }

    private boolean canChildScrollUp() {
        View content = getContentView();
        // canScrollVertically(-1) is true while the content can still scroll toward its top, and a
        // pull only starts when it cannot.
        return content != null && content.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture to the content while refreshing, when there is no
        // content, or when the content is not at its top.
        if (!isEnabled() || refreshing || getContentView() == null || canChildScrollUp()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // downY is recorded here because onTouchEvent does not see this DOWN when a child
                // takes the touch.
                downY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only downward travel counts, so upward moves never start a drag.
                if (!beingDragged && event.getY() - downY > touchSlop) {
                    startDrag();
                }
                break;
            default:
                // UP, CANCEL and other actions clear the flag, so the next gesture starts fresh.
                beingDragged = false;
                break;
        }
        // Returning true takes the rest of the gesture from the content, and the moves that follow
        // go to onTouchEvent.
        return beingDragged;
    }

    private void startDrag() {
        beingDragged = true;
        // Reset so the first move past the header height fires onCanRefreshing.
        canRefresh = false;
        if (pullListener != null) {
            pullListener.onPulling(getHeadView());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Disabled or refreshing: returning false passes the events to the parent.
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                // Returning true on DOWN keeps the moves coming when no child took the touch.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged) {
                    // The same slop and top checks as interception, for gestures that arrive here
                    // directly.
                    if (event.getY() - downY <= touchSlop || canChildScrollUp()) {
                        return true;
                    }
                    startDrag();
                }
                // Measured from the press point, not from where the slop was passed. Example: a
                // finger 300px below downY gives 150, and an upward move gives 0.
                int distance = Math.max(0, (int) ((event.getY() - downY) / FRICTION));
                // Example: with a 120px header, distance 120 counts as past.
                boolean past = distance >= headHeight();
                // The listener is called only when the state flips, not on every move.
                if (past != canRefresh && pullListener != null) {
                    if (past) {
                        pullListener.onCanRefreshing(getHeadView());
                    } else {
                        pullListener.onPulling(getHeadView());
                    }
                }
                canRefresh = past;
                moveTo(distance);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A touch that never became a drag is not consumed.
                if (!beingDragged) {
                    return false;
                }
                // This must be cleared before autoRefresh. Otherwise onLayout would not pin offset
                // to the header height, and the header would stay at the drag distance.
                beingDragged = false;
                // CANCEL never starts a refresh, even past the threshold, and slides back like a
                // short pull.
                if (canRefresh && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    autoRefresh();
                } else {
                    moveTo(0);
                }
                return true;
            default:
                return false;
        }
    }
}
