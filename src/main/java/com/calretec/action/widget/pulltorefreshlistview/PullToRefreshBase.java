/*
 * The public OnRefreshListener is stored, and the two kinds of refresh reach it by different
 * paths. Pull-down comes through the base class's OnRefreshListener2, while pull-up is raised only
 * by startLoadMore from the list's scroll listener. Three flags gate load-more: scrollLoadEnabled,
 * hasMoreData and loadingMore. Once a load has started, the caller must end it with
 * onPullUpRefreshComplete or setNoMoreData; otherwise loadingMore stays true and no further load
 * starts. Subclasses supply the list and attach the status row.
 */
package com.calretec.action.widget.pulltorefreshlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.TextView;

import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshAdapterViewBase;

/**
 * 下拉刷新加“滚到底自动加载更多”的列表容器。下拉部分沿用
 * {@link com.calretec.action.ui.widget.pulltorefresh.PullToRefreshBase}；列表滚到最后一项时
 * 回调 {@link OnRefreshListener#onPullUpToRefresh}，列表底部的一行显示加载状态。
 */
public abstract class PullToRefreshBase<T extends AbsListView> extends PullToRefreshAdapterViewBase<T> {

    /**
     * This interface replaces the base's callback types, so callers get this class as the
     * argument.
     */
    public interface OnRefreshListener<V extends AbsListView> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Created in the constructor and kept GONE until setScrollLoadEnabled(true).
     */
    private final TextView loadMoreView;
    private OnRefreshListener<T> refreshListener;
    private boolean scrollLoadEnabled;
    private boolean loadingMore;
    /**
     * Starts true, so the first scroll to the end may load.
     */
    private boolean hasMoreData = true;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadMoreView = new TextView(context);
        loadMoreView.setGravity(Gravity.CENTER);
        loadMoreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        loadMoreView.setTextColor(0xff666666);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        loadMoreView.setPadding(0, padding, 0, padding);
        loadMoreView.setVisibility(GONE);
        // This abstract call runs during this constructor, before any subclass field initialisers.
        // An implementation may only use what the base already provides, such as
        // getRefreshableView.
        addLoadMoreView(loadMoreView);
        // This replaces any scroll listener on the list. Setting another OnScrollListener on the
        // refreshable view would remove the load-more trigger.
        getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The load-more row is itself one of the items, so more than one means data is shown.
                if (totalItemCount > 1 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // onScroll fires many times, and startLoadMore's guards turn repeat calls into
                    // no-ops. Example: 20 rows plus the footer make 21 items, and first 15 with 6
                    // visible gives 21 ≥ 21.
                    startLoadMore();
                }
            }
        });
    }

    /** 子类把显示加载状态的那一行放到列表末尾。 */
    protected abstract void addLoadMoreView(TextView view);

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.refreshListener = listener;
        // The base listener is replaced on each call, and refreshListener is read when the event
        // fires. Its pull-up method is empty because load-more comes only from scrolling.
        setOnRefreshListener(new OnRefreshListener2<T>() {
            @Override
            public void onPullDownToRefresh(com.calretec.action.ui.widget.pulltorefresh.PullToRefreshBase<T> refreshView) {
                if (refreshListener != null) {
                    refreshListener.onPullDownToRefresh(PullToRefreshBase.this);
                }
            }

            @Override
            public void onPullUpToRefresh(com.calretec.action.ui.widget.pulltorefresh.PullToRefreshBase<T> refreshView) {
            }
        });
    }

    public void setPullRefreshEnabled(boolean enabled) {
        // Enabling allows only a pull from the start; this class never turns on the base's pull
        // from the end.
        setMode(enabled ? Mode.PULL_FROM_START : Mode.DISABLED);
    }

    /** 打开后，列表滚到底部时自动加载更多。 */
    public void setScrollLoadEnabled(boolean enabled) {
        scrollLoadEnabled = enabled;
        loadMoreView.setVisibility(enabled ? VISIBLE : GONE);
        // The label goes back to idle whether the option is being turned on or off.
        loadMoreView.setText("上拉加载更多");
    }

    public void onPullDownRefreshComplete() {
        onRefreshComplete();
    }

    /** 加载更多结束，并重新允许加载更多。 */
    public void onPullUpRefreshComplete() {
        loadingMore = false;
        // This also undoes an earlier setNoMoreData, so scrolling to the end can load again.
        hasMoreData = true;
        loadMoreView.setText("上拉加载更多");
    }

    /** 已经全部加载：不再自动加载更多。 */
    public void setNoMoreData() {
        loadingMore = false;
        hasMoreData = false;
        loadMoreView.setText("没有更多数据了");
    }

    private void startLoadMore() {
        // Any failed guard returns before a flag changes. A running pull-down refresh also blocks
        // it, so the two loads never overlap through this path.
        if (!scrollLoadEnabled || !hasMoreData || loadingMore || isRefreshing() || refreshListener == null) {
            return;
        }
        // The flag is set before the callback, so an onScroll raised during the callback does not
        // start a second load.
        loadingMore = true;
        loadMoreView.setText("正在加载...");
        refreshListener.onPullUpToRefresh(this);
    }
}
