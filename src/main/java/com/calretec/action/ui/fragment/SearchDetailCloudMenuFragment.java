/*
 * Shows one page-extended list of search results for the current search word, mixing recipe rows
 * and product rows, inside a pull-to-refresh list with a no-data placeholder. loadData asks
 * HttpService.search for page 1 on a reset or for the next page on a pull-up. Its callback posts
 * one of three messages to the handler: 100 replaces the rows, 200 appends them, and 400 reports a
 * failure, with arg1 set to 1 when the request was a reset. The handler rebuilds the adapter from
 * dataList and compares totalCount with the number of rows held to decide whether pull-up stays
 * enabled. pageIndex, totalCount and dataList are shared between the request callback, the handler
 * and the item click listener.
 */
package com.calretec.action.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.BaseHandler;
import com.calretec.action.common.CommonAdapter;
import com.calretec.action.common.CommonViewHolder;
import com.calretec.action.common.RoundTransform;
import com.calretec.action.entity.search.CloudMenuEntityList;
import com.calretec.action.ui.activity.SearchActivity;
import com.calretec.action.ui.activity.ShopActivity;
import com.calretec.action.ui.activity.WebViewDeviceHomePagerActivity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.base.BaseFragment;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshBase;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshListView;
import com.calretec.action.util.CollectionUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SearchDetailCloudMenuFragment extends BaseFragment {
    private PullToRefreshListView listView;
    private ViewGroup noDataView;

    /**
     * Exactly one of the two views is visible: true hides the list and shows the placeholder,
     * false does the reverse.
     */
    public void setNoDataVisible(boolean visible) {
        listView.setVisibility(visible ? View.GONE : View.VISIBLE);
        noDataView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Every result message first hides the activity's loading indicator and ends the refresh
     * animation, so a failure stops the spinner too.
     */
    private Handler handler = new BaseHandler(getActivity()) {
        @Override
        public void processMessage(Message msg, int what) {
            if (getActivity() != null) {
                ((SearchActivity) getActivity()).hideLoading();
            }
            listView.onRefreshComplete();
            switch (msg.what) {
                case 100:
                    // A reset with a null item list becomes an empty list, so the placeholder
                    // appears rather than a null dereference later. For the mode choice, with
                    // totalCount 25 and 10 rows the list keeps BOTH so pull-up can fetch more;
                    // with 25 rows only pull-down remains.
                    dataList = msg.obj != null ? (List<CloudMenuEntityList.DataEntity.ItemListEntity>) msg.obj
                            : new ArrayList<CloudMenuEntityList.DataEntity.ItemListEntity>();
                    adapter.setItems(dataList);
                    LogUtil.debug("HTTP_TAG", StringUtil.formatPair("listCount", totalCount + "") +
                            StringUtil.formatPair("dataList.size()", dataList.size() + ""));
                    if (totalCount <= dataList.size()) {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    setNoDataVisible(!CollectionUtil.isNotEmpty(dataList));

                    break;
                case 200:
                    // The new page is appended to the rows already held. For example, with
                    // totalCount 25, 20 rows plus 5 more gives 25, which is not below 25, so
                    // pull-up is switched off.
                    dataList.addAll((List<CloudMenuEntityList.DataEntity.ItemListEntity>) msg.obj);
                    adapter.setItems(dataList);
                    LogUtil.debug("HTTP_TAG", StringUtil.formatPair("listCount", totalCount + "") +
                            StringUtil.formatPair("dataList.size()", dataList.size() + ""));
                    if (totalCount <= dataList.size()) {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                    // After an append the rows are always shown, even if the appended page was
                    // empty.
                    setNoDataVisible(false);
                    break;
                case 400:
                    LogUtil.debug("HTTP_TAG", "获取数据失败. ");
                    // A failed reset (arg1 1) or a failure with no rows loaded shows the placeholder;
                    // a failed pull-up keeps the rows.
                    setNoDataVisible(msg.arg1 == 1 || !CollectionUtil.isNotEmpty(dataList));
                    break;
            }
        }
    };

    /**
     * Last page loaded successfully; loadData derives the next pull-up page from it.
     */
    private int pageIndex = 1;
    /**
     * Total match count reported by the server in data.total; it only controls whether pull-up
     * stays enabled.
     */
    private int totalCount;
    /**
     * Rows on screen, indexed by the click listener's position; case 100 replaces this reference,
     * so the adapter is handed the new list each time.
     */
    private List<CloudMenuEntityList.DataEntity.ItemListEntity> dataList = new ArrayList<>();
    public com.calretec.action.common.CommonAdapter adapter = new CommonAdapter<CloudMenuEntityList.DataEntity.ItemListEntity>(getContext(), dataList, R.layout.adapter_list_view_search_common) {
        @Override
        public void convert(CommonViewHolder holder, int position, CloudMenuEntityList.DataEntity.ItemListEntity item) {
            holder.setText2(R.id.tvTitle, item.title);
            ImageView ivLeft = ViewUtil.findView(holder.getView(), R.id.ivLeft);
            if (StringUtil.isNotEmpty(item.image)) {
                Picasso.with(App.getContext())
                        .load(item.image)
                        .placeholder(R.mipmap.image_loading_bg)
                        .transform(new RoundTransform())
                        .into(ivLeft);
            }
            if ("1".equals(item.type)) {// 云菜谱
                holder.setTextColor2(R.id.tvContent, R.color.common_text_color);
                holder.setText2(R.id.tvContent, item.content);
                holder.setText2(R.id.tvBottom, item.count + "人做过这道菜");
            } else if ("2".equals(item.type)) {// 商品
                holder.setTextColor2(R.id.tvContent, R.color.red_text_color);
                holder.setText2(R.id.tvContent, "¥" + item.content);
                holder.setText2(R.id.tvBottom, "已售 " + item.count);
            } else {
                LogUtil.info("HTTP_TAG", "error searched data\n" + item.toString());
            }
        }
    };

    public void loadData(final boolean isClear) {
        // The keyword comes from the app-wide search state, not from this fragment, so every tab
        // searches for the same word.
        String keyWord = App.Intent_data.searchWord;
        // A reset goes back to page 1, and each pull-up asks for the next page; pageIndex moves only
        // on success. For example, 1, then 2 and 3, then back to 1 on pull-down.
        final int page = isClear ? 1 : pageIndex + 1;
        // When the fragment is detached nothing happens: no loading indicator and no request.
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).showDefaultLoading();
            // The search type sent is the SearchActivity indicator's current tab index, read at
            // call time.
            HttpService.search(keyWord, ((SearchActivity) getActivity()).viewPagerIndicator.getCurrentItemIndex(), page, new HttpUtil.ResponseCallBack.Null() {
                @Override
                public void onSuccess(String result) {
                    if (getActivity() != null) {
                        ((BaseActivity) getActivity()).hideLoading();
                    }
                    // Server-side error replies go through onFailure2, so they produce the same
                    // 400 message as a transport failure.
                    if (HttpService.isFailed(result)) {
                        onFailure2(HttpService.getErrorMessage(result));
                    } else {
                        CloudMenuEntityList.SearchResult cloudMenuEntityList = JsonUtil.fromJson(result, CloudMenuEntityList.SearchResult.class);
                        // Only a reply with code 1 counts as success. pageIndex advances only
                        // here, so a failed pull-up requests the same page again next time.
                        if (cloudMenuEntityList != null && "1".equals(cloudMenuEntityList.code + "")) {
                            pageIndex = page;
                            List<CloudMenuEntityList.DataEntity.ItemListEntity> dataList = cloudMenuEntityList.data.itemList;
                            // The local dataList here shadows the field; the handler decides
                            // whether to replace or append based on the message code.
                            handler.obtainMessage(isClear ? 100 : 200, dataList).sendToTarget();
                            totalCount = cloudMenuEntityList.data.total;

                        } else {
                            // arg1 carries whether the request was a reset, which the handler uses
                            // to decide whether to show the placeholder.
                            handler.obtainMessage(400, isClear ? 1 : 0, 0).sendToTarget();
                        }
                    }
                }

                @Override
                public void onFailure2(String content) {
                    if (getActivity() != null) {
                        ((BaseActivity) getActivity()).hideLoading();
                    }
                    handler.obtainMessage(400, isClear ? 1 : 0, 0).sendToTarget();
                }
            });
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_detail_common;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // The placeholder starts hidden so the list shows until the first result arrives.
        noDataView = ViewUtil.findView(rootView, R.id.rgNoData);
        noDataView.setVisibility(View.GONE);
        listView = ViewUtil.findView(rootView, R.id.listView);
        listView.setAdapter(adapter);
        // Recipe rows open their URL with rootType=2 appended in the web view screen; product rows
        // open their URL in the shop screen; both extras are passed as a key and value pair.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if ("1".equals(dataList.get(position).type)) {// 云菜谱
                    openActivityWithExtras(WebViewDeviceHomePagerActivity.class, new String[]{
                            "DEVICE_URL", dataList.get(position).url + "?rootType=2"
                    });
                } else if ("2".equals(dataList.get(position).type)) {// 商品
                    openActivityWithExtras(ShopActivity.class, new String[]{
                            "SHOP_URL", dataList.get(position).url
                    });
                } else {
                    LogUtil.info("HTTP_TAG", "error searched data\n" + dataList.get(position).toString());
                }
            }
        });
        // Starts with both directions enabled; the handler narrows this to pull-down once every
        // row is loaded.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setVerticalScrollBarEnabled(false);
        // Pull-down reloads from page 1, and pull-up fetches the page after pageIndex.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(true);
                LogUtil.debug("HTTP_TAG", "-------------------onPullDownToRefresh");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(false);
                LogUtil.debug("HTTP_TAG", "-------------------onPullUpToRefresh");
            }
        });
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // Each time the tab becomes visible it reloads from page 1, so switching tabs refetches
        // with that tab's index.
        if (visible) {
            loadData(true);
        }
    }
}
