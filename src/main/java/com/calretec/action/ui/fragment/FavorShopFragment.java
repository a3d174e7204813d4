/*
 * Shows a paged, pull-to-refresh list of favored shops, where each row can be swiped to delete or
 * tapped to open. loadData requests a page through HttpService and reports the result to the
 * nested Handler as message 100 (first page), 200 (next page) or 400 (failure). On the main
 * thread, the Handler replaces or extends dataList, rebinds the adapter, switches the pull mode
 * and toggles the empty view. Each time the fragment becomes visible, the list reloads from page
 * 1. initViews must run before loadData, showEmpty, swipe or back handling, because all of them
 * use the views and the handler it assigns.
 */
package com.calretec.action.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.CommonAdapter;
import com.calretec.action.common.CommonViewHolder;
import com.calretec.action.common.Switcher;
import com.calretec.action.entity.base.BaseShopResponseEntity;
import com.calretec.action.entity.favor.FavorShopEntity;
import com.calretec.action.ui.activity.ShopActivity;
import com.calretec.action.ui.base.BackHandlerHelper;
import com.calretec.action.ui.base.BaseFragment;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshBase;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshScrollView;
import com.calretec.action.ui.widget.swipemenu.SwipeMenu;
import com.calretec.action.ui.widget.swipemenu.SwipeMenuCreator;
import com.calretec.action.ui.widget.swipemenu.SwipeMenuItem;
import com.calretec.action.ui.widget.swipemenu.SwipeMenuListView;
import com.calretec.action.util.CollectionUtil;
import com.calretec.action.util.DimenUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FavorShopFragment extends BaseFragment {

    private ViewGroup emptyView;
    private SwipeMenuListView listView;
    private PullToRefreshScrollView pullToRefreshView;
    /**
     * pageIndex is the last page loaded successfully and starts at 1. totalCount is the server's
     * total item count (entity.sum), which decides whether pull-up stays enabled.
     */
    private int pageIndex = 1, totalCount;
    /**
     * Backing list shared with the adapter. The Handler replaces it on a refresh and appends to it
     * on a next page, and deletion removes items from it by list position.
     */
    private List<FavorShopEntity.DataEntity> dataList = new ArrayList<>();
    /**
     * Both HTTP callbacks post to this handler, so all list and view updates happen in
     * handleMessage.
     */
    Handler handler;

    /**
     * Binds each row's logo into ivLeft, with image_loading_bg as the placeholder, and its name
     * into tvName.
     */
    public CommonAdapter<FavorShopEntity.DataEntity> adapter =
            new CommonAdapter<FavorShopEntity.DataEntity>(getContext(), dataList, R.layout.adapter_list_view_my_favor_shop) {
                @Override
                public void convert(CommonViewHolder holderHelper, int position, FavorShopEntity.DataEntity item) {
                    ViewUtil.loadImage(item.logo, R.mipmap.image_loading_bg, false, ViewUtil.findView(holderHelper.getView(), R.id.ivLeft));
                    holderHelper.setText2(R.id.tvName, item.name);
                }
            };

    /**
     * A refresh asks for page 1; otherwise it asks for the page after pageIndex, so pageIndex 3
     * requests page 4. pageIndex moves only on a successful response, so a failed pull-up asks for
     * the same page again next time.
     */
    private void loadData(final boolean refresh) {
        final int page = refresh ? 1 : pageIndex + 1;
        HttpService.getShopOrders(page, new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String response) {
                FavorShopEntity entity = JsonUtil.fromJson(response, FavorShopEntity.class);
                // An unparseable response and a success=false response both end as message 400, so
                // the refresh animation always stops. Only the success=false case also shows the
                // server's message.
                if (entity == null) {
                    handler.sendEmptyMessage(400);
                } else if (entity.success) {
                    pageIndex = page;
                    // Message 100 tells the Handler to replace the list with entity.data, and 200
                    // tells it to append.
                    handler.obtainMessage(refresh ? 100 : 200, entity.data).sendToTarget();
                    totalCount = entity.sum;
                } else {
                    handler.sendEmptyMessage(400);
                    ToastUtil.showToast(entity.message);
                }
            }

            @Override
            public void onFailure2(String errStr) {
                handler.sendEmptyMessage(400);
            }
        });
    }

    /**
     * The list and the empty view are always shown one at a time, never together.
     */
    public void showEmpty(boolean isShow) {
        listView.setVisibility(isShow ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_favor_common;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // The Handler holds the fragment only through a weak reference, so a reply arriving after
        // the fragment is collected is dropped.
        handler = new Handler(this);
        emptyView = (ViewGroup) ViewUtil.findView(rootView, R.id.vgNoData);
        emptyView.setVisibility(View.GONE);
        listView = ViewUtil.findView(rootView, R.id.listView);

        pullToRefreshView = ViewUtil.findView(rootView, R.id.pullToRefreshScrollView);
        // Both pull directions start enabled. handleMessage narrows this to pull-down only once
        // every item is loaded.
        pullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadData(false);
            }
        });

        // Every row gets the same swipe menu with a single delete item 70dp wide, so
        // onMenuItemClick does not read index.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(App.getAppContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(0xFFFE3824));
                // set item title
                deleteItem.setTitle("删除");
                // set item title fontsize
                deleteItem.setTitleSize(14);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                deleteItem.setWidth(DimenUtil.dpToPx(70));    //dp
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setAdapter(adapter);
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(final int position, SwipeMenu menu, int index) {
                // Sends the row's id through HttpService.getShopInfo. On success, the row at the
                // clicked position is removed and the adapter rebound, and the empty view appears
                // if that was the last row.
                HttpService.getShopInfo(dataList.get(position).id, new HttpUtil.ResponseCallBack() {
                    @Override
                    public void onSuccess(String response) {
                        BaseShopResponseEntity entity = JsonUtil.fromJson(response, BaseShopResponseEntity.class);
                        if (entity != null && entity.success) {
                            ToastUtil.showToast("删除成功");
                            dataList.remove(position);
                            adapter.setItems(dataList);
                            showEmpty(dataList.size() == 0);
                        } else {
                            // A null entity passes an empty message, so the toast then shows only
                            // the failure text.
                            onFailure2(entity == null ? "" : entity.message);
                        }
                    }

                    @Override
                    public void onFailure2(String errMsg) {
                        ToastUtil.showToast("删除失败 " + errMsg);
                        showEmpty(dataList.size() == 0);
                    }
                });
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The shop page address is the Switcher.shopUrl prefix followed by the item's url value.
                openActivityWithExtras2(ShopActivity.class, "SHOP_URL", Switcher.shopUrl + dataList.get(position).url);
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open swipe menu and consumes the event. Only when no menu is open
        // does it fall through to BackHandlerHelper.
        if (listView.touchView != null && listView.touchView.isOpen()) {
            listView.touchView.closeMenu();
            return true;
        }
        return BackHandlerHelper.handleBackForFragment(this);
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        super.onVisibilityChanged(isVisible);
        // Reloading from page 1 also restores pull-up through message 100 when more items exist
        // than are loaded.
        if (isVisible) loadData(true);
    }

    /**
     * The class is static and holds the fragment weakly, so a pending message does not keep the
     * fragment alive.
     */
    static class Handler extends android.os.Handler {
        WeakReference<FavorShopFragment> fragmentRef;

        protected Handler(FavorShopFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops the message once the fragment has been garbage collected.
            if (fragmentRef == null || fragmentRef.get() == null) return;
            // Every outcome, failure included, ends the refresh animation before the list is
            // touched.
            fragmentRef.get().pullToRefreshView.onRefreshComplete();
            switch (msg.what) {
                case 100:
                    // A refresh replaces dataList with the received list object, so both later
                    // appends and deletions work on that new list.
                    fragmentRef.get().dataList = (List<FavorShopEntity.DataEntity>) msg.obj;
                    fragmentRef.get().adapter.setItems(fragmentRef.get().dataList);
                    LogUtil.debug("HTTP_TAG",
                            StringUtil.formatPair("listCount", fragmentRef.get().totalCount + "") +
                                    StringUtil.formatPair("dataList.size()", fragmentRef.get().dataList.size() + ""));
                    // With totalCount 25 and 25 items loaded, only pull-down remains. With 20 of
                    // 25 loaded, both directions are enabled.
                    if (fragmentRef.get().totalCount <= fragmentRef.get().dataList.size()) {
                        fragmentRef.get().pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        fragmentRef.get().pullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    fragmentRef.get().showEmpty(!CollectionUtil.isNotEmpty(fragmentRef.get().dataList));
                    break;
                case 200:
                    // A next page is appended in place. The mode here can only narrow to
                    // pull-down; it is widened again only by a later refresh.
                    fragmentRef.get().dataList.addAll((List<FavorShopEntity.DataEntity>) msg.obj);
                    fragmentRef.get().adapter.setItems(fragmentRef.get().dataList);
                    LogUtil.debug("HTTP_TAG",
                            StringUtil.formatPair("listCount", fragmentRef.get().totalCount + "") +
                                    StringUtil.formatPair("dataList.size()", fragmentRef.get().dataList.size() + ""));
                    if (fragmentRef.get().totalCount <= fragmentRef.get().dataList.size()) {
                        fragmentRef.get().pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                    // After an append, the list is shown without checking size, since it now holds
                    // at least the earlier rows.
                    fragmentRef.get().showEmpty(false);
                    break;
                case 400:
                    LogUtil.debug("HTTP_TAG", "获取数据失败. ");
                    // A failure shows the empty view only when no items are loaded.
                    fragmentRef.get().showEmpty(!CollectionUtil.isNotEmpty(fragmentRef.get().dataList));
                    break;
            }
        }
    }

}
