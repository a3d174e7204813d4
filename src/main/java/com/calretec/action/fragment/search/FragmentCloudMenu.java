/*
 * Shows paged cloud-menu search results for SharedVariable.qrCodeText in a pull-to-refresh list.
 * onResume and pull-down both reload page 1, and pull-up asks for the next page. Each request goes
 * through loadPage, whose callback posts code 100 (first page), 200 (next page) or 400 (failure)
 * to the handler. The handler then replaces or extends cloudMenus, updates the adapter, marks when
 * no more pages remain and switches between the list and the no-data view. The state shared across
 * these steps is pageIndex, totalCount and cloudMenus.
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
import com.calretec.action.common.BaseHandler;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.common.SharedVariable;
import com.calretec.action.common.listviewbaseadapter.CommonAdapter;
import com.calretec.action.common.listviewbaseadapter.CommonViewHolder;
import com.calretec.action.entity.search.CloudMenuEntityList;
import com.calretec.action.fragment.BaseFragment;
import com.calretec.action.util.DimenUtil;
import com.calretec.action.util.ListUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.pulltorefreshlistview.PullToRefreshBase;
import com.calretec.action.widget.pulltorefreshlistview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class FragmentCloudMenu extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_detail_cloud_menu;
    }

    private ViewGroup noDataView;
    private PullToRefreshListView listView;

    /**
     * The page last requested, starting at 1. On a failed load-more, loadPage moves it back one.
     */
    private int pageIndex = 1;
    /**
     * Total result count reported by the server. The handler compares it with cloudMenus.size() to
     * decide when no more pages remain.
     */
    private int totalCount;

    private List<CloudMenuEntityList.CloudMenuEntity> cloudMenus = new ArrayList<>();
    private Handler handler = new BaseHandler(getActivity()) {
        @Override
        public void processMessage(Message msg, int code) {
            if (FragmentCloudMenu.this.getActivity() != null) {
                ((SearchDetailActivity) FragmentCloudMenu.this.getActivity()).dismissProgress();
            }
            switch (msg.what) {
                case 200:// 下载更多数据成功
                    listView.onPullUpRefreshComplete();
                    // A next page is appended to the results already held. For example, 20 held
                    // plus 20 received gives 40; with totalCount 40, the no-more-data state is
                    // set.
                    cloudMenus.addAll((List<CloudMenuEntityList.CloudMenuEntity>) msg.obj);
                    adapter.setItems(cloudMenus);
                    if (totalCount <= cloudMenus.size()) {
                        listView.setNoMoreData();
                    }
                    setEmptyState(false);
                    break;

                case 100:// 加载成功
                    listView.onPullDownRefreshComplete();
                    // A first page replaces the whole list, and null data becomes an empty list.
                    // The new list is then handed to the adapter, because the adapter does not see
                    // the reassigned field.
                    cloudMenus = msg.obj != null ? (List<CloudMenuEntityList.CloudMenuEntity>) msg.obj : new ArrayList<CloudMenuEntityList.CloudMenuEntity>();
                    adapter.setItems(cloudMenus);
                    // 如果总数量小于等于已有的，则认为没有更多
                    if (totalCount <= cloudMenus.size()) {
                        listView.setNoMoreData();
                    } else {
                        listView.onPullUpRefreshComplete();
                    }
                    // An empty first page shows the no-data view in place of the list.
                    setEmptyState(!ListUtil.isNotEmpty(cloudMenus));
                    break;

                case 400:// 加载失败
                    listView.onPullDownRefreshComplete();
                    listView.onPullUpRefreshComplete();
                    LogUtil.debug("HttpUtil", "获取数据失败. ");
                    // A failed load-more (arg1 1) keeps the results already held; any other
                    // failure shows the no-data view.
                    setEmptyState(msg.arg1 != 1 || !ListUtil.isNotEmpty(cloudMenus));
                    break;
            }
        }
    };
    public CommonAdapter adapter = new CommonAdapter<CloudMenuEntityList.CloudMenuEntity>(getContext(), cloudMenus, R.layout.item_search_cloud_menu_list_view) {
        @Override
        public void convert(CommonViewHolder holder, CloudMenuEntityList.CloudMenuEntity item) {
            // Counts are turned into text by appending an empty string.
            holder.setText2(R.id.tvTitle, item.menuName);
            holder.setText2(R.id.tvContent, item.author);
            holder.setText2(R.id.tvBrowsed, item.browseNum + "");
            holder.setText2(R.id.tvCooked, item.cookNums + "");
            holder.setImageUrl2(R.id.ivLeft,item.pictureUrl);
        }
    };

    @Override
    protected void initView(View rootView) {
        noDataView = (ViewGroup) ViewUtil.findView(rootView, R.id.rgNoData);
        listView = (PullToRefreshListView)ViewUtil.findView(rootView,R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is used directly as an index into cloudMenus, so it must line
                // up with the adapter's item order.
                WebCloudFoodDetailActivity.startNativeFood(getContext(),cloudMenus.get(position).id);
            }
        });
        listView.setVerticalScrollBarEnabled(false);
        listView.setDivider(null);
        // The 10 dp gap between rows is converted to pixels for the current screen density.
        listView.setDividerHeight(DimenUtil.dpToPx(10.0F));
        // Scroll loading lets a pull-up call onPullUpToRefresh, which loads the next page.
        listView.setScrollLoadEnabled(true);
        listView.setPullRefreshEnabled(true);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                loadPage(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                loadPage(false);
            }
        });
    }

    /**
     * The list and the no-data view are shown one at a time.
     */
    public void setEmptyState(boolean isEmpty) {
        listView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        noDataView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initListener(View rootView) {

    }

    public void loadPage(final boolean isRefresh) {
        // A refresh always asks for page 1, and a load-more asks for the page after the last one.
        // For example, a pageIndex of 3 becomes 4.
        pageIndex = (isRefresh ? 1 : pageIndex + 1);
        HttpService.getInstance(getActivity()).searchCloudMenu(SharedVariable.qrCodeText, pageIndex,
                new HttpUtil.ResponseResultHandler<CloudMenuEntityList>() {
                    @Override
                    public void onResult(boolean success,CloudMenuEntityList cloudMenuEntityList) {
                        // A null response or a result code other than 1 counts as failure.
                        if (cloudMenuEntityList == null || cloudMenuEntityList.resultCode != 1) {
                            if (!isRefresh) {
                                // A failed load-more moves the index back so the next pull-up asks
                                // for the same page again. For example, 4 goes back to 3. A failed
                                // refresh leaves the index at 1.
                                pageIndex--;
                            }
                            // arg1 is 0 for a refresh and 1 for a load-more, which the failure
                            // branch of the handler reads.
                            handler.obtainMessage(400, isRefresh ? 0 : 1, 0).sendToTarget();
                        } else {
                            handler.obtainMessage(isRefresh ? 100 : 200, cloudMenuEntityList.data).sendToTarget();
                            // The handler reads totalCount when it processes the message, so this
                            // value must be set before that message is handled.
                            totalCount = cloudMenuEntityList.count;
                        }
                    }
                });
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads from page 1, which replaces the list and resets paging.
        loadPage(true);
    }
}
