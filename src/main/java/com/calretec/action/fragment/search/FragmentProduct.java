/*
 * Shows a paged, pull-to-refresh list of products found for the current SharedVariable.qrCodeText,
 * with name, subtitle, two prices and an image, and opens the goods detail screen with the tapped
 * product's id. Pull-down and resume call loadData(true) for page 1, and pull-up calls
 * loadData(false) for the next page. The search callback posts the page's rows to dataHandler with
 * what 100, 200 or 400 and stores the server's total page count in totalCount, which the handler
 * compares with pageIndex to end paging. A failed load-more rolls pageIndex back and marks itself
 * through arg1, so the rows already held stay visible. The host activity must be a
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
import com.calretec.action.activity.WebShopGoodsDetailActivity;
import com.calretec.action.common.BaseHandler;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.common.SharedVariable;
import com.calretec.action.common.listviewbaseadapter.CommonAdapter;
import com.calretec.action.common.listviewbaseadapter.CommonViewHolder;
import com.calretec.action.entity.search.ProductEntityList;
import com.calretec.action.fragment.BaseFragment;
import com.calretec.action.util.DimenUtil;
import com.calretec.action.util.ListUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.pulltorefreshlistview.PullToRefreshBase;
import com.calretec.action.widget.pulltorefreshlistview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class FragmentProduct extends BaseFragment {

    private PullToRefreshListView listView;
    /**
     * One-based page of the latest request; the handler also reads it to decide whether paging has
     * ended.
     */
    private int pageIndex = 1;
    /**
     * Total page count from the last successful response, not a count of rows.
     */
    private int totalCount;

    /**
     * Backs the adapter and the item clicks; a refresh swaps in the server's list, and later pages
     * are appended to it.
     */
    private List<ProductEntityList.DataEntity.ProductEntity> dataList = new ArrayList<>();
    private ViewGroup emptyView;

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
                    dataList = (List<ProductEntityList.DataEntity.ProductEntity>) msg.obj;
                    adapter.setItems(dataList);
                    // Paging stops once the current page reaches the server's page count; e.g. a
                    // total of 3 pages stops after the third page.
                    if (totalCount <= pageIndex) {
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
                    dataList.addAll((List<ProductEntityList.DataEntity.ProductEntity>) msg.obj);
                    adapter.setItems(dataList);
                    // Example: with 4 pages in total, appending page 4 gives 4 <= 4, and paging
                    // stops.
                    if (totalCount <= pageIndex) {
                        listView.setNoMoreData();
                    }
                    // An appended page always leaves the list visible.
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

    public CommonAdapter adapter = new CommonAdapter<ProductEntityList.DataEntity.ProductEntity>(getContext(), dataList, R.layout.item_search_product_list_view) {
        @Override
        public void convert(CommonViewHolder holder, ProductEntityList.DataEntity.ProductEntity entity) {
            holder.setText2(R.id.tvTitle, entity.goodsName);
            holder.setText2(R.id.tvContent, entity.secondTitle);
            holder.setText2(R.id.tvCooked, "\u00a5" + entity.goodsCurrentPrice);
            holder.setText2(R.id.tvBrowsed, "\u00a5" + entity.goodsPrice);
            holder.setImageUrl2(R.id.ivLeft, entity.imgUrl);
        }
    };

    @Override
    protected void initView(View view) {
        emptyView = ViewUtil.findView(view, R.id.rgNoData);
        listView = ViewUtil.findView(view, R.id.listView);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes dataList, which must match the adapter's list; the id is turned
                // into a string by concatenation before the goods detail screen starts.
                WebShopGoodsDetailActivity.startWithGoodsId(getContext(), "" + dataList.get(position).id);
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
        HttpService.getInstance(getActivity()).searchProducts(SharedVariable.qrCodeText, pageIndex, new HttpUtil.ResponseResultHandler<ProductEntityList>() {
            @Override
            public void onResult(boolean isSuccess, ProductEntityList entityList) {
                // Success also needs data to be non-null, because both the rows and the page count
                // are read from inside it; isSuccess is ignored.
                if (entityList != null && entityList.resultCode == 1 && entityList.data != null) {
                    int resultCode = isRefresh ? 100 : 200;
                    dataHandler.obtainMessage(resultCode, entityList.data.list).sendToTarget();
                    // The handler compares the current page with this page count to decide whether
                    // more pages remain.
                    totalCount = entityList.data.totalPage;
                } else {
                    // Undoes the advance made for this load-more, so the next pull-up asks for the
                    // same page again; for example, a failed page 3 returns pageIndex to 2.
                    if (!isRefresh) {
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
        return R.layout.fragment_search_detail_product;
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
