/*
 * Shows a paged list of favorited recipes in a pull-to-refresh swipe list, where each row can be
 * swiped open to a delete button or tapped to open the recipe's detail page in a web view
 * activity. loadData requests a page and posts the outcome to the weakly referencing Handler. The
 * Handler replaces or extends dataList, refreshes the adapter, stops the pull animation and
 * toggles the no-data layout. The fields pageIndex, totalCount and dataList are shared by the
 * network callbacks, the Handler and the row listeners. initViews must run first, since it creates
 * uiHandler and finds every view the Handler uses.
 */
package com.calretec.action.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.CommonAdapter;
import com.calretec.action.common.CommonViewHolder;
import com.calretec.action.common.Constant;
import com.calretec.action.common.RoundTransform;
import com.calretec.action.entity.base.BaseRecipeResponseEntity;
import com.calretec.action.entity.favor.FavorRecipeEntity;
import com.calretec.action.ui.activity.WebViewDeviceHomePagerActivity;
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
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FavorRecipeFragment extends BaseFragment {

    /**
     * Created in initViews. Message 100 carries a fresh first page, 200 carries a page to append,
     * and 400 marks a failed or unusable response.
     */
    Handler uiHandler;
    private ViewGroup noDataLayout;
    private SwipeMenuListView listView;
    private PullToRefreshScrollView pullRefreshView;

    /**
     * 1-based; set to the requested page once that page has loaded successfully.
     */
    private int pageIndex = 1;
    /**
     * The server's total count from the last successful load. It decides whether pull-up stays
     * enabled once that many recipes are loaded.
     */
    private int totalCount;
    /**
     * Loaded recipes in display order. A refresh swaps in the received list object, so listeners
     * look the field up again at click time.
     */
    private List<FavorRecipeEntity.DataEntity.ListEntity> dataList = new ArrayList<>();
    /**
     * Fills each row with title, tags, author nickname, cooked count, read count and favorite
     * count. The cover image is requested through Picasso with a placeholder and a rounded
     * transform only when coverImg is non-empty, so an empty cover leaves whatever image the row
     * already shows.
     */
    public CommonAdapter<FavorRecipeEntity.DataEntity.ListEntity> adapter = new CommonAdapter<FavorRecipeEntity.DataEntity.ListEntity>(getContext(), dataList, R.layout.adapter_list_view_my_favor_recipe) {
        @Override
        public void convert(CommonViewHolder holder, int position, FavorRecipeEntity.DataEntity.ListEntity item) {
            ImageView iv = (ImageView) ViewUtil.findView(holder.getView(), R.id.ivLeft);
            if (StringUtil.isNotEmpty(new CharSequence[]{item.coverImg}))
                Picasso.with(App.getAppContext()).load(item.coverImg).placeholder(R.mipmap.image_loading_bg).transform(new RoundTransform()).into(iv);

            holder.setText2(R.id.tvTitle, item.title);
            holder.setText2(R.id.tvContent, item.tags);
            holder.setText2(R.id.tvWriter, "" + item.nickname);
            holder.setText2(R.id.tvCooked, "最近" + item.cookiedCount + "人做过");
            holder.setText2(R.id.tvBrowsed, "" + item.readCount);
            holder.setText2(R.id.tvFavor, "" + item.collectCount);
        }
    };

    /**
     * Asks for page 1 on refresh, otherwise for pageIndex + 1. For example, from pageIndex 2 a
     * pull-up requests page 3, and pageIndex moves to 3 only after a successful parse.
     */
    private void loadData(final boolean refresh) {
        final int requestedPage = refresh ? 1 : pageIndex + 1;
        HttpService.getCollectionList(requestedPage, new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String result) {
                FavorRecipeEntity entity = JsonUtil.fromJson(result, FavorRecipeEntity.class);
                if (null == entity) {
                    uiHandler.sendEmptyMessage(400);
                } else {
                    // A response counts as usable only if it reports success and both data and
                    // data.list are present. Any other parsed response falls to message 400
                    // without a toast and leaves pageIndex where it was.
                    if (entity.isSuccess() && null != entity.data && null != entity.data.list) {
                        pageIndex = requestedPage;
                        uiHandler.obtainMessage(refresh ? 100 : 200, entity.data.list).sendToTarget();
                        totalCount = entity.data.total;
                    } else {
                        uiHandler.sendEmptyMessage(400);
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
     * Exactly one of the list and the placeholder is visible: true shows the placeholder, false
     * shows the list.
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
        // Must come before any loadData call, because the pull listeners and onVisibilityChanged
        // post load results to it.
        uiHandler = new Handler(this);
        noDataLayout = (ViewGroup) ViewUtil.findView(rootView, R.id.vgNoData);
        noDataLayout.setVisibility(View.GONE);
        listView = (SwipeMenuListView) ViewUtil.findView(rootView, R.id.listView);
        pullRefreshView = (PullToRefreshScrollView) ViewUtil.findView(rootView, R.id.pullToRefreshScrollView);
        // Pull-up starts enabled. The Handler switches to pull-down only when every reported
        // recipe is loaded.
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

        // Adds a single delete item 70 dp wide to every row, so the menu index given to the click
        // listener is always that item.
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
                HttpService.getRecipeDetail(dataList.get(position).id, new HttpUtil.ResponseCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        BaseRecipeResponseEntity entity = JsonUtil.fromJson(result, BaseRecipeResponseEntity.class);
                        if (null == entity || !entity.isSuccess()) {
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
                        ToastUtil.showToast("删除失败");
                        showNoData(dataList.size() == 0);
                    }
                });
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Builds the detail URL from the configured recipe detail base, the recipe id and
                // a fixed rootType=2 parameter, then passes it to the web view activity under the
                // DEVICE_URL extra.
                String url = Constant.Url.recipeDetailUrl + dataList.get(position).id + "&rootType=2";
                openActivityWithExtras2(WebViewDeviceHomePagerActivity.class, new String[]{"DEVICE_URL", url});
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
     * Keeps only a weak reference to the fragment, so a pending message cannot keep it alive.
     * Messages arriving after collection return early.
     */
    static class Handler extends android.os.Handler {
        WeakReference<FavorRecipeFragment> fragmentRef;

        protected Handler(FavorRecipeFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (null == fragmentRef || null == fragmentRef.get())
                return;
            // Every message, failures included, ends the pull animation first.
            fragmentRef.get().pullRefreshView.onRefreshComplete();
            switch (msg.what) {
                // Replaces the list with the first page. For example, with total 12 and 10 recipes
                // received, pull-up remains enabled. With 12 received, 12 <= 12 leaves only
                // pull-down, and the placeholder shows when the page is empty.
                case 100:
                    fragmentRef.get().dataList = (List<FavorRecipeEntity.DataEntity.ListEntity>) msg.obj;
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
                    // Appends the new page after existing items. This branch can only disable
                    // pull-up, not restore it, and it always shows the list.
                    fragmentRef.get().dataList.addAll((List<FavorRecipeEntity.DataEntity.ListEntity>) msg.obj);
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
                    // A failed load shows the no-data layout only when no items are loaded.
                    fragmentRef.get().showNoData(!CollectionUtil.isNotEmpty(new Collection[]{fragmentRef.get().dataList}));
                    break;
                default:
                    break;
            }
        }
    }
}
