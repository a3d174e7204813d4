/*
 * Shows a paged, pull-to-refresh list of DIY entries for the current SharedVariable.qrCodeText,
 * each with a title, a formatted time line, a publish date, a picture and a star rating, and opens
 * a food detail screen on tap. Pull-down and resume call loadData(true) for page 1, and pull-up
 * calls loadData(false) for the next page. The network callback posts to dataHandler with what
 * 100, 200 or 400 and passes the server's record count through the shared totalCount field. On
 * failure, arg1 tells the handler whether a refresh or a load-more failed, and a failed load-more
 * rolls pageIndex back so that page is requested again. The host activity must be a
 * SearchDetailActivity.
 */
package com.calretec.action.fragment.search;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calretec.action.R;
import com.calretec.action.activity.SearchDetailActivity;
import com.calretec.action.activity.WebCloudFoodDetailActivity;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.BaseHandler;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.common.SharedVariable;
import com.calretec.action.common.listviewbaseadapter.CommonAdapter;
import com.calretec.action.common.listviewbaseadapter.CommonViewHolder;
import com.calretec.action.entity.search.DiyEntityList;
import com.calretec.action.fragment.BaseFragment;
import com.calretec.action.util.DimenUtil;
import com.calretec.action.util.ListUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.pulltorefreshlistview.PullToRefreshBase;
import com.calretec.action.widget.pulltorefreshlistview.PullToRefreshListView;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class FragmentDIY extends BaseFragment {
    private ViewGroup emptyView;

    private PullToRefreshListView listView;
    /**
     * One-based page of the latest request; loadData advances it before a load-more and rolls it
     * back if that request fails.
     */
    private int pageIndex = 1;
    /**
     * Record count from the last successful response, compared with dataList.size() to decide when
     * paging ends.
     */
    private int totalCount;

    /**
     * Backs the adapter and the item clicks; a refresh swaps in the server's list, and later pages
     * are appended to it.
     */
    private List<DiyEntityList.DiyEntity> dataList = new ArrayList<>();

    // 100: refreshed, 200: more loaded, 400: failed
    private Handler dataHandler = new BaseHandler(getActivity()) {
        @Override
        public void processMessage(Message msg, int taskHashcode) {
            // Progress is dismissed for every outcome, but only while the fragment is attached.
            if (getActivity() != null) {
                ((SearchDetailActivity) getActivity()).dismissProgress();
            }
            switch (msg.what) {
                case 100: {
                    listView.onPullDownRefreshComplete();
                    dataList = (List<DiyEntityList.DiyEntity>) msg.obj;
                    adapter.setItems(dataList);
                    // Example: a count of 12 with 10 rows held leaves paging open, while a count
                    // of 10 with 10 rows marks no more data.
                    if (totalCount <= dataList.size()) {
                        listView.setNoMoreData();
                    } else {
                        listView.onPullUpRefreshComplete();
                    }
                    // An empty first page shows the no-data view in place of the list.
                    showEmptyState(!ListUtil.isNotEmpty(dataList));
                }
                break;
                case 200: {
                    listView.onPullUpRefreshComplete();
                    dataList.addAll((List<DiyEntityList.DiyEntity>) msg.obj);
                    adapter.setItems(dataList);
                    if (totalCount <= dataList.size()) {
                        listView.setNoMoreData();
                    }
                    // An appended page always shows the list.
                    showEmptyState(false);
                }
                break;
                case 400:
                    listView.onPullDownRefreshComplete();
                    listView.onPullUpRefreshComplete();
                    LogUtil.debug("HttpUtil", "获取数据失败. ");
                    // A failed load-more (arg1 1) keeps the rows already held.
                    showEmptyState(msg.arg1 != 1 || !ListUtil.isNotEmpty(dataList));
                    break;
            }
        }
    };

    /**
     * Binds each row; the content line is cookNums passed through formatMakeTime, and the rating
     * bar takes star.
     */
    public CommonAdapter adapter = new CommonAdapter<DiyEntityList.DiyEntity>(getActivity(), dataList, R.layout.item_search_diy_list_view) {
        @Override
        public void convert(CommonViewHolder holder, DiyEntityList.DiyEntity entity) {
            holder.setText2(R.id.tvTitle, entity.menuName);
            holder.setText2(R.id.tvContent, formatMakeTime(entity.cookNums));
            holder.setText2(R.id.tvDate, entity.publishDate);
            holder.setImageUrl2(R.id.ivLeft, entity.pictureUrl);
            holder.setRating2(R.id.ratingBar, entity.star);
        }
    };

    /**
     * 格式化用时对象
     *
     * @param makeTime
     */
    public String formatMakeTime(int makeTime) {
        final String MAKE_TIME_STRING = "制作时间: ";
        StringBuilder sb = new StringBuilder();

        // Splits minutes into hours and a remainder: 135 gives 2 and 15, so the text is the prefix
        // then 2小时15分钟; 60 gives 1 and 0, so only the hour part appears; 0 leaves just the prefix.
        int hour = makeTime / 60;
        int minutes = makeTime % 60;

        // Java division truncates toward zero, so any negative input makes hour or minutes
        // negative: -5 gives 0 and -5, and -60 gives -1 and 0, and both take the error branch.
        if (hour >= 0 && minutes >= 0 ) {
            sb.append(hour == 0 ? "" : hour + "小时").append(minutes == 0 ? "" : minutes + "分钟");
            return MAKE_TIME_STRING + sb.toString();
        } else {
            LogUtil.error("HttpUtil: 制作时间参数错误:" + makeTime);
            // In debug mode, bad input throws from inside the adapter's row binding; otherwise the
            // row shows an empty content line.
            if (EJYApplication.debugMode) {
                throw new InvalidParameterException("制作时间参数错误:" + makeTime);
            }
            return "";
        }
    }

    @Override
    protected void initView(View view) {
        emptyView = ViewUtil.findView(view, R.id.rgNoData);
        listView = ViewUtil.findView(view, R.id.listView);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes dataList, which must be the list last given to the adapter.
                WebCloudFoodDetailActivity.startNativeFood(getContext(), dataList.get(position).id);
            }
        });
        listView.setVerticalScrollBarEnabled(false);
        listView.setDivider(null);
        // With no divider drawable, the 10 dp height becomes a blank gap between rows.
        listView.setDividerHeight(DimenUtil.dpToPx(10.0F));

        // Turns on loading at the end of the list and pull-down refresh, each routed to loadData
        // by the listener below.
        listView.setScrollLoadEnabled(true);
        listView.setPullRefreshEnabled(true);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(false);
            }
        });
    }

    /**
     * Makes exactly one of the list and the no-data view visible.
     */
    public void showEmptyState(boolean empty) {
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initListener(View view) {

    }

    public void loadData(final boolean isRefresh) {
        // Prefix increment, then assignment: from page 2 a load-more asks for page 3, and a
        // refresh restarts at 1.
        pageIndex = isRefresh ? 1 : ++pageIndex;
        // Records which page this request asked for, so the failure path can tell whether
        // pageIndex has moved since.
        final int requestedPage = pageIndex;
        HttpService.getInstance(getActivity()).getDiyList(SharedVariable.qrCodeText, pageIndex, new HttpUtil.ResponseResultHandler<DiyEntityList>() {
            @Override
            public void onResult(boolean isSuccess, DiyEntityList entityList) {
                // Success needs a non-null body with resultCode 1; isSuccess is ignored.
                if (entityList != null && entityList.resultCode == 1) {
                    int resultCode = isRefresh ? 100 : 200;
                    dataHandler.obtainMessage(resultCode, entityList.data).sendToTarget();
                    // Set right after posting; the handler reads it when it processes the message.
                    totalCount = entityList.count;
                } else {
                    // Only a load-more whose page is still current is rolled back. If page 3 fails
                    // while pageIndex is 3, pageIndex returns to 2 and the next pull-up retries
                    // page 3. If a refresh has reset it to 1 in the meantime, it stays at 1.
                    if (!isRefresh && pageIndex == requestedPage) {
                        pageIndex--;
                    }
                    // arg1 carries which kind of request failed: 0 for a refresh, 1 for a
                    // load-more.
                    dataHandler.obtainMessage(400, isRefresh ? 0 : 1, 0).sendToTarget();
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_detail_diy;
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads page 1 and replaces the current rows.
        loadData(true);
    }
}
