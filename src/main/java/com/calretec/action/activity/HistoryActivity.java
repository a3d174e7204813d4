/*
 * Shows the logged-in user's history as a swipe-to-delete list inside a pull-to-refresh layout,
 * filled page by page from HttpService. initViews builds the first delete menu, binds the views
 * and listeners to the shared historyItems and menus lists, prepares the pull header and starts
 * autoRefresh. onFirstResume then shows the loading spinner and makes the first loadHistory call.
 * A pull passes through onPulling, onCanRefreshing and onRefreshing, and the last one clears the
 * list and reloads page 1 after one second. loadHistory appends each received item with one delete
 * menu, and loadGeneration drops responses from calls that a newer call has replaced.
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
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.adapter.HistoryAdapter;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.entity.HistoryEntityList;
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
 * The activity is its own listener for the list and pull header. Only the menu click, item delete
 * and pull callbacks do work; the drag, slide, click and long-click callbacks are empty.
 */
public class HistoryActivity extends BaseActivity implements DragListView.OnDragListener, SlideAndDragListView.OnItemDeleteListener, SlideAndDragListView.OnListItemClickListener, SlideAndDragListView.OnListItemLongClickListener, SlideAndDragListView.OnMenuItemClickListener, SlideAndDragListView.OnSlideListener, OnPullListener {

    private SlideAndDragListView<HistoryEntityList.HistoryEntity> listView;
    private SimpleSwipeRefreshLayout swipeRefresh;
    private RotateAnimation pullDownAnimation;
    private RotateAnimation pullUpAnimation;
    private TopBarWeb topBar;
    private View headView;
    private LinearLayout loadingLayout;
    private Animation loadAnimation;
    private ImageView loadingImage;
    private TextView loadingText;
    private LinearLayout noDataLayout;
    private ImageView noMessageImage;
    private HistoryAdapter adapter;

    /**
     * Slide menus handed to the list view. initViews adds one, loadHistory adds one per received
     * item, and onRefreshing clears the list before reloading.
     */
    private List<Menu> menus = JListKit.newArrayList();
    /**
     * The same list instance is held by the adapter and by the list view's drag listener, so it is
     * changed in place and never replaced.
     */
    private List<HistoryEntityList.HistoryEntity> historyItems = JListKit.newArrayList();

    /**
     * Page number passed to loadHistory; the refresh path sets it back to 1.
     */
    private int pageIndex = 1;

    /**
     * Incremented by each loadHistory call; a response from an older call is not applied.
     */
    private int loadGeneration;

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
    public int onMenuItemClick(View view, int itemPosition, int buttonPosition, int direction) {
        // The int returned here goes back to SlideAndDragListView, which acts on the row according
        // to it.
        return resolveSlideDirection(buttonPosition, direction);
    }

    // 仅处理 direction 为 -1 的菜单按钮点击，其余情况返回 0
    private int resolveSlideDirection(int buttonPosition, int direction) {
        // Worked cases: direction -1 with button 0 gives 2, with button 1 gives 1, and with any
        // other button gives 0. Any other direction falls through to the final return 0.
        switch (direction) {
            case -1:
                switch (buttonPosition) {
                    case 0:
                        return 2;
                    case 1:
                        return 1;
                    default:
                        return 0;
                }
            default:
                break;
        }
        return 0;
    }

    @Override
    public void onItemDelete(View view, int position) {
        // The position counts header views, so the header count is subtracted to get the index in
        // historyItems; with one header, position 3 removes item 2.
        historyItems.remove(position - listView.getHeaderViewsCount());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(View view, int position) {
    }

    @Override
    public void onSlideOpen(View view, View view1, int position, int buttonPosition) {
    }

    @Override
    public void onSlideClose(View view, View view1, int position, int direction) {
    }

    @Override
    public void onListItemLongClick(View view, int position) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_history;
    }

    @Override
    protected void initViews() {

        // The Chinese title means "History".
        topBar = (TopBarWeb) ViewUtil.findView(this, R.id.top_bar_web);
        topBar.setTopBarTitle("历史记录");

        // Builds the first menu so that menus is not empty when initViews5 hands it to the list
        // view.
        addDeleteMenu();

        // This must run before bindHeadView and the swipeRefresh calls below, because it assigns
        // headView and swipeRefresh.
        initViews5();

        bindHeadView(headView);

        swipeRefresh.setColorSchemeResources(R.color.swiperefresh_color1, R.color.swiperefresh_color2,
                R.color.swiperefresh_color3, R.color.swiperefresh_color4);
        // With this activity as the pull listener, the header callbacks below drive the arrow, the
        // text and the reload.
        swipeRefresh.setOnPullListener(this);
        swipeRefresh.autoRefresh();

    }

    private void initViews5() {


        // The adapter is built over historyItems before the list view is looked up; setView then
        // links the two.
        adapter = new HistoryAdapter(this, historyItems);


        listView = (SlideAndDragListView) ViewUtil.findView(this, R.id.history_list_view);

        adapter.setView(listView);

        swipeRefresh = (SimpleSwipeRefreshLayout) ViewUtil.findView(this, R.id.rl_refresh);

        headView = ViewUtil.findView(this, R.id.head_view);

        loadingLayout = (LinearLayout) ViewUtil.findView(this, R.id.loading_layout);

        loadingImage = (ImageView) ViewUtil.findView(this, R.id.loading_image);

        loadingText = (TextView) ViewUtil.findView(this, R.id.loading_text);

        noDataLayout = (LinearLayout) ViewUtil.findView(this, R.id.rgNoData);

         noMessageImage = (ImageView) ViewUtil.findView(this, R.id.ivNoMessage);

        loadAnimation = AnimationUtils.loadAnimation(this, R.anim.load_animation);

        // The list view gets the same menus and historyItems instances, so later additions made in
        // loadHistory reach it without being set again.
        listView.setMenu(menus);
        listView.setAdapter(adapter);
        listView.setOnDragListener(this, historyItems);
        listView.setOnListItemClickListener(this);
        listView.setOnSlideListener(this);
        listView.setOnMenuItemClickListener(this);
        listView.setOnItemDeleteListener(this);
        listView.invalidate();
    }

    private void addDeleteMenu() {
        Menu menu = new Menu(false, false);
        // One red, right-side button with white size-12 text, its width taken from a dimension
        // resource; the label means "Delete".
        menu.addItem(new MenuItem.Builder().setWidth((int) getResources().getDimension(R.dimen.slv_item_bg_btn_width_img))
                .setBackground(new ColorDrawable(Color.RED)).setText("删除").setDirection(MenuItem.DIRECTION_RIGHT).setTextColor(Color.WHITE).setTextSize(12)
                .build());
        menus.add(menu);
    }

    @Override
    protected void onFirstResume() {

        // Of the top-bar buttons, only the left one does anything: it closes this screen.
        topBar.setTopBarClickListener(new TopBarWeb.TopBarClickListener() {
            @Override
            public void onRightOneClicked() {

            }

            @Override
            public void onRightTwoClicked(View view) {

            }

            @Override
            public void onRightClicked() {

            }

            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        // Tapping the no-data image hides the empty state and retries the current page.
        noMessageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noDataLayout.setVisibility(View.GONE);
                loadHistory(pageIndex);
            }
        });

        // Shows the spinner and blocks pulling until the first response; the loadHistory callback
        // hides the layout, cancels the animation and re-enables pulling.
        loadingLayout.setVisibility(View.VISIBLE);
        loadingImage.startAnimation(loadAnimation);
        swipeRefresh.setEnabled(false);

        loadHistory(pageIndex);
    }

    /**
     * Launches this screen from any Context, with no extras.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, HistoryActivity.class);
        context.startActivity(intent);
    }

    private void bindHeadView(View headView) {
        // Arrow turns from 0 to -180 degrees around its own centre in 150 ms and keeps the end
        // angle (fillAfter); pullDownAnimation turns it back.
        pullUpAnimation = new RotateAnimation(0f, -180f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        pullUpAnimation.setDuration(150);
        pullUpAnimation.setFillAfter(true);

        pullDownAnimation = new RotateAnimation(-180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        pullDownAnimation.setDuration(150);
        pullDownAnimation.setFillAfter(true);

        // The holder is stored as the header's tag so each pull callback can reach the arrow,
        // progress bar and text without new lookups.
        HeadHolder holder = new HeadHolder();
        holder.arrowImage = (ImageView) headView.findViewById(R.id.pull_to_refresh_image);
        holder.progressBar = (ProgressBar) headView.findViewById(R.id.pull_to_refresh_progress);
        holder.textView = (TextView) headView.findViewById(R.id.pull_to_refresh_text);

        headView.setTag(holder);
    }

    @Override
    public void onPulling(View headView) {
        // Restores the arrow state, hides the progress bar and turns the arrow back. The subtitle
        // shows the time stored under history_pull_to_refresh_time, or 0 if none was saved.
        HeadHolder holder = (HeadHolder) headView.getTag();
        holder.arrowImage.clearAnimation();
        holder.arrowImage.setVisibility(View.VISIBLE);
        holder.progressBar.setVisibility(View.GONE);
        holder.textView.setText(getString(R.string.pullToRefresh) + "...");
        holder.arrowImage.startAnimation(pullDownAnimation);
        // Looks up the subtitle through the headView field, not through the parameter.
        TextView subTextView = (TextView) ViewUtil.findView(this.headView, R.id.pull_to_refresh_sub_text);
        subTextView.setText(DateTimeUtil.formatTime((long) SPUtil.getValue("history_pull_to_refresh_time", 0L)));
    }

    @Override
    public void onCanRefreshing(View headView) {
        HeadHolder holder = (HeadHolder) headView.getTag();
        holder.arrowImage.startAnimation(pullUpAnimation);
        holder.textView.setText(getString(R.string.loosenToRefresh));
        // The time is saved at this stage rather than when loading finishes, so the next onPulling
        // shows when a pull last reached the refresh point.
        SPUtil.putValue("history_pull_to_refresh_time", System.currentTimeMillis());
    }

    @Override
    public void onRefreshing(View headView) {
        HeadHolder holder = (HeadHolder) headView.getTag();
        holder.arrowImage.clearAnimation();
        holder.arrowImage.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.textView.setText(getString(R.string.refreshing) + "...");
        Handler handler = new Handler();

        // After 1000 ms this stops the refresh indicator, resets to page 1 and empties menus and
        // items. It notifies the adapter so the empty list is drawn, then reloads.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
                pageIndex = 1;
                menus.clear();
                historyItems.clear();
                adapter.notifyDataSetChanged();
                loadHistory(pageIndex);

            }
        }, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity is added to the application's activities list so HomeActivity.finishAll can
        // close it; onDestroy removes it again.
        super.onCreate(savedInstanceState);
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((EJYApplication) getApplication()).activities.remove(this);
    }

    private void loadHistory(int pageNum) {
        // Example: if a refresh starts while the first load is pending, the first call holds
        // generation 1 and the second sets 2. The first response is then ignored.
        final int generation = ++loadGeneration;
        // Requests the logged-in user's history, 20 items per page, for page pageNum.
        HttpService.getInstance(this).getHistoryList(EJYApplication.getInstance().getLoginUserId(), 20, pageNum, new HttpUtil.ResponseResultHandler<HistoryEntityList>() {
            @Override
            public void onResult(boolean flag, HistoryEntityList historyEntityLists) {

                // The spinner is cleared before the stale check, so even a stale response ends the
                // first loading state.
                if (loadingLayout.getVisibility() == View.VISIBLE) {
                    loadingLayout.setVisibility(View.GONE);
                    loadAnimation.cancel();
                    swipeRefresh.setEnabled(true);
                }
                // A stale response changes neither the list nor the empty state.
                if (generation != loadGeneration) {
                    return;
                }
                // A null response leaves the screen as it is, with no toast.
                if (null != historyEntityLists) {
                    switch (historyEntityLists.resultCode) {
                        // Result code 1 adds the items. Any other code shows a toast that means
                        // "Failed to get data".
                        case 1:
                            if (!JListKit.isEmpty(historyEntityLists.data)) {
                                for (int i = 0; i < historyEntityLists.data.size(); i++) {
                                    historyItems.add(historyEntityLists.data.get(i));
                                    // One delete menu is added per item, so menus grows in step
                                    // with the rows.
                                    addDeleteMenu();
                                }
                                adapter.setItems(historyItems);
                            }

                            // The empty state depends on the whole accumulated list, not on this
                            // page, so an empty page after earlier data still shows the list.
                            if (JListKit.isEmpty(historyItems)) {
                                noDataLayout.setVisibility(View.VISIBLE);
                            } else {
                                noDataLayout.setVisibility(View.GONE);
                            }
                            break;
                        default:
                            ToastUtil.showToast("获取数据失败");
                            break;
                    }
                }


            }
        });


    }

    /**
     * Views of the pull header, stored as its tag by bindHeadView.
     */
    class HeadHolder {
        ImageView arrowImage;
        ProgressBar progressBar;
        TextView textView;
    }

}
