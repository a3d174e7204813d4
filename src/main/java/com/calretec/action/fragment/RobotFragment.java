/*
 * Shows the logged-in user's devices as rows in a slide-and-drag list, each row marked offline or
 * online from a robot-control reply for that device. initView creates the HTTP service and finds
 * the no-device layout. initListener, only when logged in, wires the list, adapter, header
 * animations and pull-to-refresh. onResume fetches the device list and fills robotList, the list
 * that both the adapter and the drag listener are given. Every row added also appends a two-button
 * swipe Menu to menuList, the list handed to the list view, and the pull callbacks only drive the
 * header's arrow, spinner, text and last-pull time.
 */
package com.calretec.action.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.activity.HomeActivity;
import com.calretec.action.adapter.SlideAndTragAdapter;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.entity.DeviceEntityList;
import com.calretec.action.entity.RobotEntity;
import com.calretec.action.util.DateTimeUtil;
import com.calretec.action.util.ListUtil;
import com.calretec.action.util.SPUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.SimpleSwipeRefreshLayout;
import com.calretec.action.widget.simpleSwipeRefreshHeader.OnPullListener;
import com.yydcdut.sdlv.DragListView;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the list's callbacks itself; click, long-click, slide and drag start/drop only toast the
 * position, while delete, menu click and the pull callbacks change state.
 */
public class RobotFragment extends BaseFragment implements OnPullListener,
        DragListView.OnDragListener, SlideAndDragListView.OnItemDeleteListener,
        SlideAndDragListView.OnListItemClickListener, SlideAndDragListView.OnListItemLongClickListener,
        SlideAndDragListView.OnMenuItemClickListener, SlideAndDragListView.OnSlideListener {

    private ViewGroup noDeviceLayout;

    private SlideAndDragListView<RobotEntity> listView;
    private SlideAndTragAdapter adapter;
    /**
     * The rows shown by the list; this same instance goes to the adapter and to setOnDragListener,
     * and every change made to it here is followed by notifyDataSetChanged.
     */
    private List<RobotEntity> robotList = new ArrayList<RobotEntity>();

    private SimpleSwipeRefreshLayout refreshLayout;
    private RotateAnimation flipUpAnimation;
    private RotateAnimation flipDownAnimation;

    /**
     * Each tryRestoreViewState call appends one Menu and nothing here removes any, so the list
     * grows by one per call; initListView passes this same list to setMenu.
     */
    private List<Menu> menuList = new ArrayList<Menu>();

    /**
     * Assigned in initListView from R.id.head_view; initHeadView tags it with a HeadHolder, and
     * onPulling reads its sub-text view through this field.
     */
    private View headView;

    private HomeActivity activity;

    private HttpService httpService;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches the device list, then sends one robot-control request per device. robotList is
        // cleared when the device list arrives, and rows are appended as each reply arrives.
        httpService.getDeviceList(EJYApplication.getInstance().getLoginUserId(), new HttpUtil.ResponseResultHandler<DeviceEntityList>() {
            @Override
            public void onResult(boolean isOk, DeviceEntityList dList) {
                // Goes on only for resultCode 1 with a non-empty data list; a null reply, any
                // other code or an empty list shows the no-device layout and leaves robotList as
                // it was.
                if (null != dList && 1 == dList.resultCode && ListUtil.isNotEmpty(dList.data)) {
                    robotList.clear();
                    // Notifying right after the clear empties the visible list before any
                    // per-device reply comes back.
                    adapter.notifyDataSetChanged();
                    for (final DeviceEntityList.DeviceEntity device : dList.data) {
                        // The numeric did becomes a String through concatenation with an empty
                        // string; device is final so each reply callback uses its own device's
                        // image and name for the row.
                        httpService.getRobotControl("" + device.did, new HttpUtil.ResponseResultHandler<RobotEntity>() {
                            @Override
                            public void onResult(boolean isOk, RobotEntity result) {
                                // Stays 0 for a null, empty or whitespace-only data string, and a
                                // length of 0 leads to the offline row.
                                int length = 0;
                                if (null != result && result.resultCode == 1) {
                                    if(null != result.data && !TextUtils.isEmpty(result.data.trim())){
                                        // Example: data "  abc  " trims to length 3, which is
                                        // neither 0 nor above 20, so no row is added for that
                                        // device, though the adapter is still notified below.
                                        length = result.data.trim().length();
                                    }
                                    // 返回内容为空视为离线，长度超过 20 视为在线
                                    if (length <= 0) {
                                        robotList.add(new RobotEntity(device.image, device.name, "离线"));
                                        // Adding a row also appends another Menu to menuList.
                                        tryRestoreViewState();
                                    } else if (length > 20) {
                                        robotList.add(new RobotEntity(device.image, device.name, "在线"));
                                        tryRestoreViewState();
                                    }
                                    adapter.notifyDataSetChanged();
                                    // Hides the no-device layout as soon as one row exists;
                                    // nothing in this callback shows it again while rows remain.
                                    if (!robotList.isEmpty()) {
                                        noDeviceLayout.setVisibility(View.GONE);
                                    }
                                } else if (robotList.isEmpty()) {
                                    // A failed robot-control reply shows the no-device layout only
                                    // while no rows have been added.
                                    noDeviceLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        } );
                    }
                } else {
                    noDeviceLayout.setVisibility(View.VISIBLE);
                }
            }
        } );
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_robot;
    }

    @Override
    protected void initView(View view) {
        // httpService and noDeviceLayout are assigned here. onResume and initListener use them without
        // null checks.
        activity = (HomeActivity) getActivity();
        // getActivity() is cast to HomeActivity on the line above, which throws ClassCastException
        // if any other activity hosts this fragment.
        httpService = new HttpService(activity);
        noDeviceLayout = (ViewGroup) ViewUtil.findView(view, R.id.rlNoDevice);

        ViewUtil.findView(view, R.id.ivRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveViewState();
            }
        } );
        // Appends the first Menu. initListener appends another one before the list view reads
        // menuList.
        tryRestoreViewState();
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListener(View view) {

        // Logged out, only the no-device layout is shown and initListView never runs, so listView,
        // adapter, refreshLayout and headView stay unassigned.
        if (!EJYApplication.getInstance().isLoggedIn()) {
            noDeviceLayout.setVisibility(View.VISIBLE);
        } else {

            // Runs before initListView so the list given to setMenu already holds the Menu this
            // call appends.
            tryRestoreViewState();
            // initListView assigns refreshLayout and headView, which initHeadView and the
            // following lines dereference, so it must run first.
            initListView(view);
            initHeadView(headView);

            refreshLayout.setColorSchemeResources(
                    R.color.swiperefresh_color1, R.color.swiperefresh_color2,
                    R.color.swiperefresh_color3, R.color.swiperefresh_color4);
            refreshLayout.setOnPullListener(this);

            // The refresh callbacks only update the header and re-notify the adapter; device data
            // is fetched in onResume, not by this refresh.
            refreshLayout.autoRefresh();
        }

    }

    @Override
    protected void loadData() {

    }

    @Override
    public void onItemDelete(View itemView, int position) {
        // The list position includes header views, so they are subtracted to get the robotList
        // index: position 3 with one header removes index 2.
        robotList.remove(position - listView.getHeaderViewsCount());
        listView.requestLayout();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(View itemView, int position) {
        ToastUtil.showToast("onItemClick   position--->" + position);
    }

    @Override
    public void onListItemLongClick(View itemView, int position) {
        ToastUtil.showToast("onItemLongClick   position--->" + position);
    }

    @Override
    public void onSlideOpen(View view, View slideView, int position, int direction) {
        ToastUtil.showToast("onSlideOpen   position--->" + position + "  direction--->" + direction);
    }

    @Override
    public void onSlideClose(View view, View slideView, int position, int direction) {
        ToastUtil.showToast("onSlideClose   position--->" + position + "  direction--->" + direction);
    }

    @Override
    public int onMenuItemClick(View slideView, int position, int direction, int subPosition) {
        // The arguments go in as (direction, subPosition), so mapDirection's fromPosition receives
        // the slide direction and its direction parameter receives the sub-position.
        return mapDirection(direction, subPosition);
    }

    @Override
    public void onDragViewStart(int position) {
        ToastUtil.showToast("onDragViewStart   position--->" + position);
    }

    @Override
    public void onDragViewMoving(int position) {
    }

    @Override
    public void onDragViewDown(int position) {
        ToastUtil.showToast("onDragViewDown   position--->" + position);
    }

    private void initListView(View rootView) {

        // robotList is passed here and again to setOnDragListener below, so the adapter and the
        // drag handling are given the same list object.
        adapter = new SlideAndTragAdapter(getContext(), robotList);
        listView = (SlideAndDragListView<RobotEntity>)rootView.findViewById(R.id.lv_slide_drag_list_view);
        refreshLayout  = (SimpleSwipeRefreshLayout)rootView.findViewById(R.id.rl_refresh);
        headView = rootView.findViewById(R.id.head_view);

        // menuList already holds every Menu appended so far, and later tryRestoreViewState calls
        // keep appending to this same list.
        listView.setMenu(menuList);
        listView.setAdapter(adapter);
        //item的长按事件
        listView.setOnListItemLongClickListener(this);
        //拖动事件
        listView.setOnDragListener(this, robotList);
        //item的点击事件
        listView.setOnListItemClickListener(this);
        //滑动事件
        listView.setOnSlideListener(this);
        //menu的点击事件
        listView.setOnMenuItemClickListener(this);
        //删除的事件
        listView.setOnItemDeleteListener(this);
        listView.invalidate();

    }

    private void initHeadView(View rootView) {

        // Turns the arrow from 0 to -180 degrees about its centre in 150 ms; fillAfter keeps the
        // final angle after the animation ends, and flipDownAnimation below turns it back from
        // -180 to 0.
        flipUpAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipUpAnimation.setDuration(150);
        flipUpAnimation.setFillAfter(true);

        flipDownAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnimation.setDuration(150);
        flipDownAnimation.setFillAfter(true);

        // Storing the holder as the header's tag lets each pull callback reach the three views
        // through getTag without looking them up again.
        HeadHolder holder = new HeadHolder();
        holder.image = (ImageView) rootView.findViewById(R.id.pull_to_refresh_image);
        holder.progress = (ProgressBar) rootView.findViewById(R.id.pull_to_refresh_progress);
        holder.text = (TextView) rootView.findViewById(R.id.pull_to_refresh_text);
        rootView.setTag(holder);
    }

    @Override
    public void onRefreshing(View headView) {
        HeadHolder holder = (HeadHolder)headView.getTag();
        holder.image.clearAnimation();
        holder.image.setVisibility(View.GONE);
        holder.progress.setVisibility(View.VISIBLE);
        holder.text.setText(getString(R.string.refreshing) + "...");

        // new Handler() binds to the calling thread's Looper; after 1000 ms the runnable ends the
        // refresh indicator and re-notifies the adapter without reloading any data.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                refreshLayout.setRefreshing(false);
                adapter.notifyDataSetChanged();

            }
        }, 1000);
    }

    @Override
    public void onCanRefreshing(View headView) {
        HeadHolder holder = (HeadHolder)headView.getTag();
        // Flips the arrow upward while the header text shows the release-to-refresh prompt.
        holder.image.startAnimation(flipUpAnimation);
        holder.text.setText(getString(R.string.loosenToRefresh));
        // Stores the current time under robot_pull_to_refresh_time each time this fires; onPulling
        // formats it as the last-refresh time on the next pull.
        SPUtil.putValue("robot_pull_to_refresh_time", System.currentTimeMillis());
    }

    @Override
    public void onPulling(View headView) {
        HeadHolder holder = (HeadHolder)headView.getTag();
        // Clearing first stops any running or filled-after rotation, so the flip-down restarts
        // cleanly from -180 to 0.
        holder.image.clearAnimation();
        holder.image.setVisibility(View.VISIBLE);
        holder.progress.setVisibility(View.GONE);
        holder.text.setText(getString(R.string.pullToRefresh) + "...");
        // The sub-text is found through the field headView rather than the parameter, and shows
        // the stored time, with 0L as the value before any time has been stored.
        holder.image.startAnimation(flipDownAnimation);
        ((TextView)ViewUtil.findView(this.headView, R.id.pull_to_refresh_sub_text)).setText(DateTimeUtil.formatTime((Long) SPUtil.getValue("robot_pull_to_refresh_time", 0L)));
    }

    /**
     * 根据按钮位置和滑动方向返回菜单点击后的处理方式，只处理方向为 -1 的菜单
     */
    private int mapDirection(int fromPosition, int direction) {
        // Example: mapDirection(0, -1) returns 2, mapDirection(1, -1) returns 1, mapDirection(5,
        // -1) returns 0, and any second argument other than -1 skips the inner switch and returns
        // 0.
        switch (direction) {
            case -1:
                switch (fromPosition) {
                    case 0:
                        return 2;
                    case 1:
                        return 1;
                    default:
                        return 0;
                }
        }

        return 0;
    }

    private void tryRestoreViewState() {
        // Builds a Menu holding two right-side buttons, a red delete button and a gray pin-to-top
        // button, with widths read from dimen resources and white 12-size text.
        Menu menu = new Menu(false, false);
        menu.addItem(new MenuItem.Builder()
                .setWidth((int) getResources().getDimension(R.dimen.slv_item_bg_btn_width_img))
                .setBackground(new ColorDrawable(Color.RED))
                .setText("删除")
                .setDirection(MenuItem.DIRECTION_RIGHT)
                .setTextColor(Color.WHITE)
                .setTextSize(12)
                .build());
        menu.addItem(new MenuItem.Builder()
                .setWidth((int) getResources().getDimension(R.dimen.slv_item_bg_btn2_width))
                .setBackground(new ColorDrawable(Color.GRAY))
                .setText("置顶")
                .setDirection(MenuItem.DIRECTION_RIGHT)
                .setTextColor(Color.WHITE)
                .setTextSize(12)
                .build());
        // Each call appends one new Menu, so menuList ends with one Menu per call: one from
        // initView, one from initListener and one per row added in onResume.
        menuList.add(menu);
    }

    private void saveViewState() {

    }


    /**
     * Holds the header's arrow, spinner and text views; initHeadView stores it as the header's tag
     * and the pull callbacks read it back with getTag.
     */
    class HeadHolder {
        ImageView image;
        ProgressBar progress;
        TextView text;
    }

}
