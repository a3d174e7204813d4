/*
 * Shows a paged list of favorited products in a pull-to-refresh swipe list, where each row can be
 * swiped open to a delete button or tapped to open a product page. Loads go through loadData,
 * whose network callback posts a message to the weakly referencing Handler. The Handler then
 * replaces or extends dataList, pushes it to the adapter, ends the refresh animation and switches
 * between the list and the no-data layout. pageIndex, totalCount and dataList are shared by the
 * callback, the Handler and the click listeners. initViews must run before any load, because it
 * creates uiHandler and looks up the views the Handler touches.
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
import com.calretec.action.entity.favor.FavorProductEntity;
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
import java.util.Collection;
import java.util.List;

public class FavorProductFragment extends BaseFragment {

    /**
     * Created in initViews. Load results reach the UI only as messages to it: 100 replaces the
     * list with a fresh first page, 200 appends a later page, and 400 reports a failed load.
     */
    Handler uiHandler;
    private ViewGroup noDataLayout;
    private SwipeMenuListView listView;
    private PullToRefreshScrollView pullRefreshView;

    /**
     * 1-based page number of the last page loaded; it is updated only after a successful load.
     */
    private int pageIndex = 1;
    /**
     * Total item count the server reported on the last successful load. The Handler compares it
     * with the size of dataList to decide whether pull-up paging stays enabled.
     */
    private int totalCount;
    /**
     * Holds the loaded items in display order. A refresh replaces this reference with the received
     * list, so the listeners read the field at click time rather than keeping an older list.
     */
    private List<FavorProductEntity.DataEntity>
            dataList = new ArrayList<>();
    /**
     * Binds each item's image, name, price with a yuan sign in front and evaluation count into a
     * row. Rows follow whichever list was last passed to setItems, not necessarily the list given
     * here.
     */
    public CommonAdapter<FavorProductEntity.DataEntity> adapter =
            new CommonAdapter<FavorProductEntity.DataEntity>(getContext(), dataList, R.layout.adapter_list_view_my_favor_product) {
                @Override
                public void convert(CommonViewHolder holder, int position, FavorProductEntity.DataEntity item) {
                    ViewUtil.loadImage(item.image, R.mipmap.image_loading_bg, false, ViewUtil.findView(holder.getView(), R.id.ivLeft));
                    holder.setText2(R.id.tvTitle, item.productName);
                    holder.setText2(R.id.tvContent, "\u00A5" + item.salePrice);
                    holder.setText2(R.id.tvBottom, item.evaluation + "人评价");
                }
            };

    /**
     * Asks for page 1 when refresh is true, otherwise for the page after pageIndex. For example,
     * with pageIndex 3 a pull-up requests page 4, and pageIndex becomes 4 only if the response
     * parses and reports success. A null parse, an unsuccessful response or a network failure each
     * send message 400 and leave pageIndex unchanged, so the next pull-up asks for the same page
     * again.
     */
    private void loadData(final boolean refresh) {
        final int page = refresh ? 1 : pageIndex + 1;
        HttpService.getShopUserOrders(page, new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String result) {
                FavorProductEntity entity = JsonUtil.fromJson(result, FavorProductEntity.class);
                if (null == entity) {
                    uiHandler.sendEmptyMessage(400);
                } else {
                    if (entity.success) {
                        pageIndex = page;
                        uiHandler.obtainMessage(refresh ? 100 : 200, entity.data).sendToTarget();
                        totalCount = entity.sum;
                    } else {
                        uiHandler.sendEmptyMessage(400);
                        // Besides the failure message, the server's own message is shown to the
                        // user.
                        ToastUtil.showToast(entity.message);
                    }
                }
            }

            @Override
            public void onFailure2(String result) {
                uiHandler.sendEmptyMessage(400);
            }
        });
    }

    /**
     * Shows exactly one of the two views: true hides the list and shows the placeholder, false
     * does the reverse.
     */
    public void showNoData(boolean bln) {
        listView.setVisibility(bln ? View.GONE : View.VISIBLE);
        noDataLayout.setVisibility(bln ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_favor_common;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // The Handler must exist before any load, because the refresh listeners and
        // onVisibilityChanged both call loadData, which posts to it.
        uiHandler = new Handler(this);
        noDataLayout = (ViewGroup) ViewUtil.findView(rootView, R.id.vgNoData);
        noDataLayout.setVisibility(View.GONE);
        listView = (SwipeMenuListView) ViewUtil.findView(rootView, R.id.listView);
        pullRefreshView = (PullToRefreshScrollView) ViewUtil.findView(rootView, R.id.pullToRefreshScrollView);
        // Both pull directions start enabled. The Handler later narrows this to pull-down only
        // once totalCount items are loaded.
        pullRefreshView.setMode(PullToRefreshBase.Mode.BOTH);

        pullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> pullToRefreshBase) {
                loadData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> pullToRefreshBase) {
                loadData(false);
            }
        });

        // Every row gets exactly one menu item, a delete button 70 dp wide, so the menu index
        // passed to the click listener never needs checking.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(App.getAppContext());
                openItem.setBackground(new ColorDrawable(0xFFFE3824));
                // set item title
                openItem.setTitle("删除");
                // set item title fontsize
                openItem.setTitleSize(14);
                // set item title font color
                openItem.setTitleColor(Color.WHITE);
                // set item width
                openItem.setWidth(DimenUtil.dpToPx(70));
                // add to menu
                menu.addMenuItem(openItem);

            }
        };
        listView.setAdapter(adapter);
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(final int position, SwipeMenu menu, int index) {
                HttpService.getProductInfo(dataList.get(position).id, new HttpUtil.ResponseCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        BaseShopResponseEntity entity = JsonUtil.fromJson(result, BaseShopResponseEntity.class);
                        if (null == entity || !entity.success) {
                            onFailure2(null == entity ? "" : entity.message);
                            return;
                        }
                        ToastUtil.showToast("删除成功");
                        dataList.remove(position);
                        adapter.setItems(dataList);
                        showNoData(dataList.size() == 0);
                    }

                    @Override
                    public void onFailure2(String result) {
                        ToastUtil.showToast("删除收藏商品失败 " + result);
                        showNoData(dataList.size() == 0);
                    }
                });
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Product page URL is Switcher.shopUrl with the item's url appended.
                openActivityWithExtras2(ShopActivity.class, new String[] {"SHOP_URL", Switcher.shopUrl + dataList.get(position).url});
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        if (null != listView.touchView && listView.touchView.isOpen()) {
            listView.touchView.closeMenu();
            return true;
        }
        return BackHandlerHelper.handleBackForFragment(this);
    }

    @Override
    public void onVisibilityChanged(boolean bln) {
        super.onVisibilityChanged(bln);
        if (bln) {
            loadData(true);
        }
    }

    /**
     * Holds the fragment only weakly, so queued messages do not keep it alive. Messages that
     * arrive after it has been collected are dropped.
     */
    static class Handler extends android.os.Handler {
        WeakReference<FavorProductFragment> fragmentRef;

        protected Handler(FavorProductFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (null == fragmentRef || null == fragmentRef.get())
                return;
            // Ends the pull animation for every message, failures included, before the list is
            // touched.
            fragmentRef.get().pullRefreshView.onRefreshComplete();
            switch (msg.what) {
                // Full refresh: the received list replaces dataList. With totalCount 25 and 20
                // items loaded, pull-up stays enabled. With 25 items loaded, 25 <= 25, so only
                // pull-down remains.
                case 100:
                    fragmentRef.get().dataList = (List<FavorProductEntity.DataEntity>) msg.obj;
                    fragmentRef.get().adapter.setItems(fragmentRef.get().dataList);
                    LogUtil.debug("HTTP_TAG", StringUtil.formatPair("listCount", "" + fragmentRef.get().totalCount)
                            + StringUtil.formatPair("dataList.size()", "" + fragmentRef.get().dataList.size()));

                    if (fragmentRef.get().totalCount <= fragmentRef.get().dataList.size()) {
                        fragmentRef.get().pullRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        fragmentRef.get().pullRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    fragmentRef.get().showNoData(!CollectionUtil.isNotEmpty(new Collection[]{fragmentRef.get().dataList}));
                    break;
                case 200:
                    // Appends the next page. Pull-up can only be switched off here, never back on,
                    // and the list stays visible even when the appended page is empty.
                    fragmentRef.get().dataList.addAll((List<FavorProductEntity.DataEntity>) msg.obj);
                    fragmentRef.get().adapter.setItems(fragmentRef.get().dataList);
                    LogUtil.debug("HTTP_TAG", StringUtil.formatPair("listCount", "" + fragmentRef.get().totalCount)
                            + StringUtil.formatPair("dataList.size()", "" + fragmentRef.get().dataList.size()));

                    if (fragmentRef.get().totalCount <= fragmentRef.get().dataList.size()) {
                        fragmentRef.get().pullRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                    fragmentRef.get().showNoData(false);
                    break;
                case 400:
                    LogUtil.debug("HTTP_TAG", "获取数据失败. ");
                    // A failed or unsuccessful load shows the no-data layout only when no items are
                    // loaded.
                    fragmentRef.get().showNoData(!CollectionUtil.isNotEmpty(new Collection[]{fragmentRef.get().dataList}));
                    break;
                default:
                    break;
            }
        }
    }
}
