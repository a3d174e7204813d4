/*
 * Lists the logged-in user's devices in a slide-and-drag list, marking each row offline or online
 * from a robot-control reply for that device, and publishes the fetched devices to
 * SharedVariable.deviceList. initView creates the HTTP service and finds the no-device layout.
 * initListener, only when logged in, sets up the list, adapter, header animations and
 * pull-to-refresh from the fragment_robot2 layout. onResume fetches the device list and fills
 * robotList, which the adapter and the drag listener share. Every row added also appends a
 * two-button swipe Menu to menuList, and the pull callbacks only animate the header and record the
 * last pull time.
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
import com.calretec.action.common.SharedVariable;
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
 * Implements the list callbacks directly; most only toast the position, while delete, menu click
 * and the three pull callbacks change list or header state.
 */
public class RobotFragment2 extends BaseFragment implements OnPullListener,
        DragListView.OnDragListener, SlideAndDragListView.OnItemDeleteListener,
        SlideAndDragListView.OnListItemClickListener, SlideAndDragListView.OnListItemLongClickListener,
        SlideAndDragListView.OnMenuItemClickListener, SlideAndDragListView.OnSlideListener {

    private ViewGroup noDeviceLayout;

    private SlideAndDragListView<RobotEntity> listView;
    private SlideAndTragAdapter adapter;
    /**
     * The rows shown by the list; the same object is handed to the adapter and to
     * setOnDragListener, and each change made to it here is followed by notifyDataSetChanged.
     */
    private List<RobotEntity> robotList = new ArrayList<RobotEntity>();

    private SimpleSwipeRefreshLayout refreshLayout;
    private RotateAnimation flipUpAnimation;
    private RotateAnimation flipDownAnimation;

    /**
     * Grows by one Menu per tryRestoreViewState call, with no removal here; initListView gives
     * this same list to setMenu.
     */
    private List<Menu> menuList = new ArrayList<Menu>();

    /**
     * Set in initListView from R.id.head_view; initHeadView attaches the HeadHolder to it, and
     * onPulling reads its sub-text through this field.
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
        // Loads the device list, then sends one robot-control request per device. robotList is
        // cleared when the device list arrives, and rows are appended as replies arrive.
        httpService.getDeviceList(EJYApplication.getInstance().getLoginUserId(), new HttpUtil.ResponseResultHandler<DeviceEntityList>() {
            @Override
            public void onResult(boolean isOk, DeviceEntityList dList) {
                // Continues only for resultCode 1 with a non-empty data list; a null reply,
                // another code or an empty list shows the no-device layout and leaves robotList
                // and SharedVariable.deviceList unchanged.
                if (null != dList && 1 == dList.resultCode && ListUtil.isNotEmpty(dList.data)) {
                    // Stores the received device list in the static SharedVariable.deviceList
                    // before any status request is sent, so readers of that field get the latest
                    // non-empty list.
                    SharedVariable.deviceList = dList.data;
                    robotList.clear();
                    // Notifying right after the clear empties the shown rows before any per-device
                    // reply arrives.
                    adapter.notifyDataSetChanged();
                    for (final DeviceEntityList.DeviceEntity device : dList.data) {
                        // The numeric did is turned into a String by concatenating it to an empty
                        // string; the final device lets each reply callback build its row from its
                        // own device's image and name.
                        httpService.getRobotControl("" + device.did, new HttpUtil.ResponseResultHandler<RobotEntity>() {
                            @Override
                            public void onResult(boolean isOk, RobotEntity result) {
                                // Stays 0 when data is null, empty or only whitespace, which
                                // selects the offline row.
                                int length = 0;
                                if (null != result && result.resultCode == 1) {
                                    if(null != result.data && !TextUtils.isEmpty(result.data.trim())){
                                        // Example: data "  xy  " trims to length 2, which is
                                        // neither 0 nor above 20, so no row is added for that
                                        // device while the adapter is still notified below.
                                        length = result.data.trim().length();
                                    }
                                    // 返回内容为空视为离线，长度超过 20 视为在线
                                    if (length <= 0) {
                                        robotList.add(new RobotEntity(device.image, device.name, "离线"));
                                        // Adding a row also appends one more Menu to menuList.
                                        tryRestoreViewState();
                                    } else if (length > 20) {
                                        robotList.add(new RobotEntity(device.image, device.name, "在线"));
                                        tryRestoreViewState();
                                    }
                                    adapter.notifyDataSetChanged();
                                    // Hides the no-device layout once any row exists; this
                                    // callback never shows it again while rows remain.
                                    if (!robotList.isEmpty()) {
                                        noDeviceLayout.setVisibility(View.GONE);
                                    }
                                } else if (robotList.isEmpty()) {
                                    // A failed robot-control reply shows the no-device layout
                                    // only while no rows have been added.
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
        return R.layout.fragment_robot2;
    }

    @Override
    protected void initView(View view) {
        // Assigns httpService and noDeviceLayout, which onResume and initListener use without null
        // checks.
        activity = (HomeActivity) getActivity();
        // The activity passed here comes from casting getActivity() to HomeActivity, which throws
        // ClassCastException under any other host activity.
        httpService = new HttpService(activity);
        noDeviceLayout = (ViewGroup) ViewUtil.findView(view, R.id.rlNoDevice);

        ViewUtil.findView(view, R.id.ivRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveViewState();
            }
        } );
        // Appends the first Menu. initListener adds a second one before setMenu reads the list.
        tryRestoreViewState();
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListener(View view) {

        // When logged out only the no-device layout is shown; initListView is skipped, so
        // listView, adapter, refreshLayout and headView stay unassigned.
        if (!EJYApplication.getInstance().isLoggedIn()) {
            noDeviceLayout.setVisibility(View.VISIBLE);
        } else {

            // Runs before initListView so setMenu receives a list that already contains the Menu
            // appended here.
            tryRestoreViewState();
            // Must come before the next lines because initListView is where refreshLayout and
            // headView get assigned.
            initListView(view);
            initHeadView(headView);

            refreshLayout.setColorSchemeResources(
                    R.color.swiperefresh_color1, R.color.swiperefresh_color2,
                    R.color.swiperefresh_color3, R.color.swiperefresh_color4);
            refreshLayout.setOnPullListener(this);

            // Refreshing only updates the header and re-notifies the adapter; the device data
            // itself is loaded in onResume.
            refreshLayout.autoRefresh();
        }

    }

    @Override
    protected void loadData() {

    }

    @Override
    public void onItemDelete(View itemView, int position) {
        // Header views are counted in the list position, so they are subtracted to get the
        // robotList index: position 1 with one header removes index 0.
        robotList.remove(position - listView.getHeaderViewsCount());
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
        // Passed as (direction, subPosition), so inside mapDirection fromPosition holds the slide
        // direction and direction holds the sub-position.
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

        // robotList goes to the adapter here and to setOnDragListener below, so both are given the
        // same list object.
        adapter = new SlideAndTragAdapter(getContext(), robotList);
        listView = (SlideAndDragListView<RobotEntity>)rootView.findViewById(R.id.lv_slide_drag_list_view);
        refreshLayout  = (SimpleSwipeRefreshLayout)rootView.findViewById(R.id.rl_refresh);
        headView = rootView.findViewById(R.id.head_view);

        // menuList holds the Menus appended so far; later tryRestoreViewState calls keep adding to
        // this same list.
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

        // Rotates the arrow from 0 to -180 degrees about its centre over 150 ms, with fillAfter
        // holding the end angle; flipDownAnimation runs the reverse turn from -180 to 0.
        flipUpAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipUpAnimation.setDuration(150);
        flipUpAnimation.setFillAfter(true);

        flipDownAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnimation.setDuration(150);
        flipDownAnimation.setFillAfter(true);

        // Keeping the holder as the header's tag lets every pull callback get the three views back
        // through getTag without new lookups.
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

        // The Handler is bound to the calling thread's Looper; after 1000 ms it stops the refresh
        // indicator and re-notifies the adapter, but reloads nothing.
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
        // Turns the arrow upward while the text shows the release-to-refresh prompt.
        holder.image.startAnimation(flipUpAnimation);
        holder.text.setText(getString(R.string.loosenToRefresh));
        // Saves the current time under robot_pull_to_refresh_time on every call; onPulling shows
        // it formatted on the next pull.
        SPUtil.putValue("robot_pull_to_refresh_time", System.currentTimeMillis());
    }

    @Override
    public void onPulling(View headView) {
        HeadHolder holder = (HeadHolder)headView.getTag();
        // Clearing first stops any earlier rotation or held end angle, so the flip-down starts
        // cleanly from -180.
        holder.image.clearAnimation();
        holder.image.setVisibility(View.VISIBLE);
        holder.progress.setVisibility(View.GONE);
        holder.text.setText(getString(R.string.pullToRefresh) + "...");
        // The sub-text below is reached through the field headView instead of the parameter and
        // shows the saved time, or 0L when nothing has been saved yet.
        holder.image.startAnimation(flipDownAnimation);
        ((TextView)ViewUtil.findView(this.headView, R.id.pull_to_refresh_sub_text)).setText(DateTimeUtil.formatTime((Long) SPUtil.getValue("robot_pull_to_refresh_time", 0L)));
    }

    /**
     * 根据按钮位置和滑动方向返回菜单点击后的处理方式，只处理方向为 -1 的菜单
     */
    private int mapDirection(int fromPosition, int direction) {
        // Example: mapDirection(0, -1) gives 2, mapDirection(1, -1) gives 1, mapDirection(7, -1)
        // gives 0, and any second argument other than -1 falls through to the final return 0.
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
        // Creates a Menu with two right-side buttons, a red delete and a gray pin-to-top, with
        // widths taken from dimen resources and white 12-size text.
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
        // Every call appends a fresh Menu, so menuList holds one per call: one from initView, one
        // from initListener and one for each row onResume adds.
        menuList.add(menu);
    }

    private void saveViewState() {

    }


    /**
     * Groups the header's arrow, spinner and text views; initHeadView sets it as the header's tag
     * for the pull callbacks to read.
     */
    class HeadHolder {
        ImageView image;
        ProgressBar progress;
        TextView text;
    }

}
