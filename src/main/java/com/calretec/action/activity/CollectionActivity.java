/*
 * Shows the logged-in user's collection list in a swipeable list. Each row has a red delete menu
 * on its right, and the whole list can be pulled down to refresh. The first resume shows a loading
 * overlay and requests the first page of 20 items, and results are appended to the shared entity
 * list that the adapter and drag listener both read. The refresh header reports pull states
 * through the OnPullListener callbacks. A completed pull waits one second, clears the entities and
 * menus, and requests page 1 again. The instance registers itself in the application's activity
 * list on create and removes itself on destroy.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.adapter.CollectionAdapter;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.entity.search.CollectionEntityList;
import com.calretec.action.util.DateTimeUtil;
import com.calretec.action.util.JListKit;
import com.calretec.action.util.SPUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.SimpleSwipeRefreshLayout;
import com.calretec.action.widget.TopBarWeb;
import com.calretec.action.widget.simpleSwipeRefreshHeader.OnPullListener;
import com.yydcdut.sdlv.DragListView;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.List;

/**
 * @description 我的收藏
 */
public class CollectionActivity extends BaseActivity implements OnPullListener, DragListView.OnDragListener,
        SlideAndDragListView.OnItemDeleteListener, SlideAndDragListView.OnListItemClickListener,
        SlideAndDragListView.OnListItemLongClickListener, SlideAndDragListView.OnMenuItemClickListener,
        SlideAndDragListView.OnSlideListener {

    private TopBarWeb topBar;
    private View headView;
    private CollectionAdapter adapter;
    /**
     * One Menu is added per row. The list is handed to the list view in initListView, so later
     * additions go into the same list.
     */
    private List<Menu> menus = JListKit.newList();
    /**
     * Shared with the adapter and the drag listener. Appending, clearing or removing here changes
     * what both see once notifyDataSetChanged or setItems runs.
     */
    private List<CollectionEntityList.CollectionEntity> entities = JListKit.newList();
    private SlideAndDragListView<CollectionEntityList.CollectionEntity> listView;
    private SimpleSwipeRefreshLayout refreshLayout;
    private RelativeLayout rootLayout;
    private RotateAnimation pullUpAnimation, pullDownAnimation;
    private Animation loadingAnimation;
    private LinearLayout loadingLayout;
    private ImageView loadingImage;
    private TextView loadingText;

    /**
     * The page number sent with each request. The refresh path sets it back to 1 before requesting
     * again.
     */
    private int pageIndex = 1;

    public static void start(Context context) {
        Intent intent = new Intent(context, CollectionActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_collection;
    }

    @Override
    protected void initViews() {
        topBar = ViewUtil.findView(this, R.id.top_bar_web);
        topBar.setTopBarTitle("我的收藏");
        // Must run before initListView, so the menu list already holds one entry when setMenu
        // receives it.
        addDeleteMenu();
        initListView();
        // initListView is what assigns headView, so this call has to follow it.
        initHeadHolder(headView);
        refreshLayout.setColorSchemeResources(R.color.swiperefresh_color1, R.color.swiperefresh_color2, R.color.swiperefresh_color3, R.color.swiperefresh_color4);
        refreshLayout.setOnPullListener(this);
        refreshLayout.init();
    }

    @Override
    protected void onFirstResume() {
        topBar.setTopBarClickListener(new TopBarWeb.TopBarClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }

            @Override
            public void onRightTwoClicked(View v) {

            }

            @Override
            public void onRightOneClicked() {

            }

            @Override
            public void onRightClicked() {

            }
        });
        // 首次加载收藏列表
        loadingLayout.setVisibility(View.VISIBLE);
        // Pull-to-refresh is turned off while the first load runs. requestCollections turns it
        // back on when its response arrives.
        loadingImage.startAnimation(loadingAnimation);
        refreshLayout.setEnabled(false);
        requestCollections();
    }

    private void initHeadHolder(View headView) {
        // Both rotations pivot on the icon's center and last 150 ms. fillAfter keeps the arrow at
        // its end angle, flipped by -180 degrees or back to 0, until the next animation or
        // clearAnimation.
        pullUpAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        pullUpAnimation.setDuration(150);
        pullUpAnimation.setFillAfter(true);
        pullDownAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        pullDownAnimation.setDuration(150);
        pullDownAnimation.setFillAfter(true);
        HeadHolder holder = new HeadHolder();
        holder.icon = (ImageView) headView.findViewById(R.id.pull_to_refresh_image);
        holder.progress = (ProgressBar) headView.findViewById(R.id.pull_to_refresh_progress);
        holder.text = (TextView) headView.findViewById(R.id.pull_to_refresh_text);
        // The holder is stored as the header's tag so each pull callback can get the header's
        // child views without searching again.
        headView.setTag(holder);
    }

    private void initListView() {
        rootLayout = ViewUtil.findView(this, R.id.rl_layout);
        listView = ViewUtil.findView(this, R.id.collection_list_view);
        adapter = new CollectionAdapter(this, entities, rootLayout);
        refreshLayout = ViewUtil.findView(this, R.id.rl_refresh);
        headView = ViewUtil.findView(this, R.id.head_view);
        loadingLayout = ViewUtil.findView(this, R.id.loading_layout);
        loadingImage = ViewUtil.findView(this, R.id.loading_image);
        loadingText = ViewUtil.findView(this, R.id.loading_text);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.load_animation);
        listView.setMenu(menus);
        listView.setAdapter(adapter);
        listView.setOnDragListener(this, entities);
        listView.setOnListItemClickListener(this);
        listView.setOnSlideListener(this);
        listView.setOnMenuItemClickListener(this);
        listView.setOnItemDeleteListener(this);
        listView.invalidate();
    }

    private void addDeleteMenu() {
        Menu menu = new Menu(false, false);
        // Builds a right-side red button labeled 删除 with white 12-size text and a width taken from
        // the dimension resource.
        menu.addItem(new MenuItem.Builder().setWidth((int) getResources().getDimension(R.dimen.slv_item_bg_btn_width_img))
                .setBackground(new ColorDrawable(Color.RED)).setText("删除").setDirection(MenuItem.DIRECTION_RIGHT).setTextColor(0xffffffff).setTextSize(12).build());
        menus.add(menu);
    }

    private void requestCollections() {
        // Asks for the "collection" list of the logged-in user, 20 items per page, starting at
        // pageIndex.
        HttpService.getInstance(this).getShareCollectionList("collection", pageIndex,
                EJYApplication.getInstance().getLoginUserId(), 20, new HttpUtil.ResponseResultHandler<CollectionEntityList>() {
                    @Override
                    public void onResult(boolean flag, CollectionEntityList entityList) {
                        // The overlay is visible only during the first load from onFirstResume.
                        // Its check makes the hide and re-enable run once, even when the response
                        // is null or a failure.
                        if (loadingLayout.getVisibility() == View.VISIBLE) {
                            loadingLayout.setVisibility(View.GONE);
                            loadingAnimation.cancel();
                            refreshLayout.setEnabled(true);
                        }
                        if (entityList != null) {
                            switch (entityList.resultCode) {
                                case 1:
                                    if (!JListKit.isEmpty(entityList.data)) {
                                        // Each returned item is appended along with a new delete
                                        // menu, so rows and menus grow together. For example, 20
                                        // items add 20 menus on top of those already in the list.
                                        for (int len = 0; len < entityList.data.size(); len++) {
                                            entities.add(entityList.data.get(len));
                                            addDeleteMenu();
                                        }
                                        adapter.setItems(entities);
                                    }
                                    break;
                                default:
                                    // Any result code other than 1 shows a failure toast and
                                    // leaves the existing rows as they are.
                                    ToastUtil.showToast("获取数据失败");
                                    break;

                            }
                        }
                    }
                });
    }

    @Override
    public void onPulling(View headView) {
        HeadHolder holder = (HeadHolder) headView.getTag();
        holder.icon.clearAnimation();
        holder.icon.setVisibility(View.VISIBLE);
        holder.progress.setVisibility(View.GONE);
        holder.text.setText(getString(R.string.pullToRefresh) + "...");
        holder.icon.startAnimation(pullDownAnimation);
        TextView tv = ViewUtil.findView(this.headView, R.id.pull_to_refresh_sub_text);
        // Reads the time saved by onCanRefreshing. It defaults to 0 when no pull has reached the
        // release point before, and formats it as the subtitle.
        long pullToRefreshTime = (Long) SPUtil.getValue("collection_pull_to_refresh_time", 0l);
        String lastTime = DateTimeUtil.formatTime(pullToRefreshTime);
        tv.setText(lastTime);
    }

    @Override
    public void onCanRefreshing(View headView) {
        HeadHolder holder = (HeadHolder) headView.getTag();
        holder.icon.startAnimation(pullUpAnimation);
        holder.text.setText(getString(R.string.loosenToRefresh));
        // Saves the moment the pull crosses the release threshold. This is the time the next pull
        // displays.
        SPUtil.putValue("collection_pull_to_refresh_time", System.currentTimeMillis());
    }

    @Override
    public void onRefreshing(View headView) {
        HeadHolder holder = (HeadHolder) headView.getTag();
        holder.icon.clearAnimation();
        holder.icon.setVisibility(View.GONE);
        holder.progress.setVisibility(View.VISIBLE);
        holder.text.setText(getString(R.string.refreshing) + "...");
        // The Handler is created on the thread running this callback, and the reset runs 1000 ms
        // later. It stops the spinner first, then empties menus and entities together and
        // refreshes the adapter before the new request refills them from page 1.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                pageIndex = 1;
                menus.clear();
                entities.clear();
                adapter.notifyDataSetChanged();
                requestCollections();
            }
        }, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((EJYApplication) getApplication()).activities.remove(this);
    }

    // maps the menu button position and slide direction to the list's action code
    private int slideToAction(int pos, int slideDirection) {
        // Anything other than direction -1 with button 0 or 1 returns 0. For example, button 0
        // opened from direction -1 returns 2, and button 1 returns 1.
        int action = 0;
        switch (slideDirection) {
            case -1:
                switch (pos) {
                    case 0:
                        action = 2;
                        break;
                    case 1:
                        action = 1;
                        break;
                }
                break;
        }
        return action;
    }

    /**
     * Caches the refresh header's arrow, label and spinner for the pull callbacks.
     */
    class HeadHolder {
        ImageView icon;
        TextView text;
        ProgressBar progress;
    }

    @Override
    public void onSlideOpen(View drag, View dropOn, int lastPos, int currentPos) {

    }

    @Override
    public void onSlideClose(View drag, View draggedFrom, int startPos, int originalPos) {

    }

    @Override
    public void onItemDelete(View imageView, int position) {
        // The position counts header rows, so the header count is subtracted to get the entity
        // index. With one header, position 3 removes entities[2].
        entities.remove(position - listView.getHeaderViewsCount());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDragViewStart(int position) {

    }

    @Override
    public void onDragViewMoving(int position) {

    }

    @Override
    public void onDragViewDown(int position) {

    }

    @Override
    public void onListItemClick(View v, int position) {

    }

    @Override
    public void onListItemLongClick(View v, int position) {

    }

    @Override
    public int onMenuItemClick(View v, int itemPosition, int buttonPosition,
                 int direction) {
        // The value returned to the list comes straight from slideToAction.
        return slideToAction(buttonPosition, direction);
    }
}
