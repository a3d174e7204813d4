/*
 * Shows the logged-in user's devices from the server in a pull-to-refresh list. Each resume turns
 * on the refresh indicator and calls loadDevices, whose callback stops the indicator and replaces
 * the adapter items; a pull calls loadDevices again. Tapping a row stores that device in
 * SharedVariable.selectedDevice and opens DeviceDetailActivity. The top bar's right icon opens the
 * add-device flow.
 */
package com.calretec.action.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.common.SharedVariable;
import com.calretec.action.common.listviewbaseadapter.CommonAdapter;
import com.calretec.action.common.listviewbaseadapter.CommonViewHolder;
import com.calretec.action.entity.DeviceEntityList;
import com.calretec.action.util.ListUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ValueUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBar;

import java.util.ArrayList;
import java.util.List;

public class DeviceActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView deviceListView;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Backs both the adapter and onItemClick. loadDevices may swap in the server's list, and each
     * swap is followed by setItems, so a clicked position indexes the same list that is shown.
     */
    private List<DeviceEntityList.DeviceEntity> devices = new ArrayList<>();
    /**
     * Each row shows name, type, model and an image URL. The "" + concatenation turns a null field
     * into the text "null".
     */
    private CommonAdapter deviceAdapter = new CommonAdapter<DeviceEntityList.DeviceEntity>(this, devices, R.layout.item_device_list_view) {
        @Override
        public void convert(CommonViewHolder holder, DeviceEntityList.DeviceEntity deviceEntity) {
            holder.setText2(R.id.tvTitle, "" + deviceEntity.name)
                    .setText2(R.id.tvContent, "" + deviceEntity.type)
                    .setText2(R.id.tvDeviceId, "" + deviceEntity.model)
                    .setImageUrl2(R.id.ivLeft, deviceEntity.image);
        }
    };


    /**
     * Starts with NEW_TASK and CLEAR_TOP, so if a DeviceActivity is already in the task, the
     * activities above it are finished. The Context overload starts it with no flags.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, DeviceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static void start(Context activity) {
        Intent intent = new Intent(activity, DeviceActivity.class);
        activity.startActivity(intent);
    }


    private void loadDevices() {
        // The request is asynchronous, and the callback first stops the refresh indicator. It
        // shows the returned list when resultCode is 1 and data is non-empty, and an empty list
        // for a null response, empty data or any other result code.
        HttpService.getInstance(this).getDeviceList(EJYApplication.getInstance().getLoginUserId(), new HttpUtil.ResponseResultHandler<DeviceEntityList>() {
            @Override
            public void onResult(boolean success, DeviceEntityList obj) {
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                if (null == obj) {
                    LogUtil.debug("HttpUtil", "null == obj");
                    devices.clear();
                    deviceAdapter.setItems(devices);
                } else {
                    switch (obj.resultCode) {
                        case 1:
                            if (ListUtil.isNotEmpty(obj.data)) {
                                // After this assignment devices is the response's own list, so a
                                // later clear() empties that list in place.
                                devices = obj.data;
                            } else {
                                devices.clear();
                            }
                            deviceAdapter.setItems(devices);
                            break;
                        default:
                            LogUtil.debug("HttpUtil", "获取设备信息失败");
                            devices.clear();
                            deviceAdapter.setItems(devices);
                    }
                }
            }
        });
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_device;
    }

    @Override
    protected void initViews() {

        TopBar mTopBar = (TopBar) ViewUtil.findView(this, R.id.topBar);

        mTopBar.setTopBarTitle(ValueUtil.getString(R.string.self_my_device));
        mTopBar.setTopBarRightIcon(R.mipmap.view_home_add);
        mTopBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
            @Override
            public void onRightClick() {
                openAddDevice();
            }

            @Override
            public void onLeftClick() {
                finish();
            }
        });
        deviceListView = (ListView) ViewUtil.findView(this, R.id.lvDevice);
        deviceListView.setOnItemClickListener(this);
        deviceListView.setAdapter(deviceAdapter);

        swipeRefreshLayout = (SwipeRefreshLayout) ViewUtil.findView(this, R.id.swipeRefreshLayout);
        // Three ARGB colors cycled by the refresh spinner.
        swipeRefreshLayout.setColorSchemeColors(0xFFF48D41, 0xFFF8BB8D, 0xFFFDEEE3);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDevices();
            }
        });
    }

    private void openAddDevice() {
        DistributionStepActivity.start(this);
    }

    @Override
    protected void onFirstResume() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EJYApplication application = (EJYApplication) getApplication();
        application.activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EJYApplication application = (EJYApplication) getApplication();
        application.activities.remove(this);
    }


    /**
     * The chosen device is handed over through the static SharedVariable.selectedDevice before the
     * detail screen starts.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 点击后跳转设备详情
        SharedVariable.selectedDevice = devices.get(position);
        DeviceDetailActivity.start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        swipeRefreshLayout.measure(0, 0);
        // onFirstResume is empty, so the first load happens here, and the list is reloaded each
        // time the screen returns to the front.
        swipeRefreshLayout.setRefreshing(true);
        loadDevices();
    }

}
