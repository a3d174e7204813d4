/*
 * Screen listing the device types that can be added, loaded from the server into a pull-to-refresh
 * grid. Each time the screen resumes, it disconnects and closes the shared BLE helper, then starts
 * one refresh as soon as the refresh header has a height. Tapping a grid item opens the connection
 * guide with that item's uuid and writes its Bluetooth support, display name, uuid and model into
 * the shared App.Intent_data for later screens to read.
 */
package com.calretec.action.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.CommonAdapter;
import com.calretec.action.common.CommonViewHolder;
import com.calretec.action.common.device.ble.BleHelper;
import com.calretec.action.entity.DeviceGroupResponseEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.listener.OnNoDoubleItemClickListener;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshBase;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshGridView;
import com.calretec.action.util.CollectionUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.PermissionUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceActivity extends BaseActivity {

    /**
     * Assigned in initContent and then used by onResume and the load callbacks.
     */
    PullToRefreshGridView gridView;
    /**
     * Backing list for the adapter and the item-click lookup; a successful non-empty load replaces
     * the reference, while any other successful load clears it in place.
     */
    private List<DeviceGroupResponseEntity.DataEntity> dataList = new ArrayList<>();
    /**
     * Created as a field initialiser, so it gets currentActivity and the starting dataList when
     * the activity object is constructed; later lists reach it only through setItems.
     */
    private CommonAdapter<DeviceGroupResponseEntity.DataEntity> adapter = new CommonAdapter<DeviceGroupResponseEntity.DataEntity>(currentActivity, dataList, R.layout.adapter_list_view_add_device) {
        @Override
        public void convert(CommonViewHolder helper, int position, DeviceGroupResponseEntity.DataEntity item) {
            helper.setText2(R.id.tvName, item.introduce);
            ViewUtil.loadImage(item.image, R.mipmap.ic_no_device, false, R.mipmap.image_loading_bg, R.mipmap.ic_no_device, ViewUtil.findView(helper.getView(), R.id.imageViewLeft));
        }
    };

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // Asks for permission request code 4 when the screen starts, without waiting for the
        // answer.
        PermissionUtil.requestPermission(currentActivity, 4);
        TopBar topBar = ViewUtil.findView(currentActivity, R.id.topBar);
        topBar.setTitle("添加设备");
        ViewUtil.setOnClickListeners(currentActivity, topBarClickListener, R.id.iv_top_bar_left);
        gridView = ViewUtil.findView(currentActivity, R.id.gridView);

        gridView.setAdapter(adapter);
        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                // A pull reloads the whole list; there is no paging.
                loadDeviceGroups();
            }
        });
        gridView.setOnItemClickListener(new OnNoDoubleItemClickListener() {

            @Override
            public void onSingleItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Starting the next screen before filling App.Intent_data still works, because the
                // new activity is created only after this handler returns on the main thread.
                startActivity(new Intent(AddDeviceActivity.this, ConnectionGuideActivity.class).putExtra("uuid", dataList.get(position).uuid));
                App.Intent_data.supportBluetooth = dataList.get(position).supportBluetooth;
                // Display name joins introduce and model with a hyphen; for example "Lamp" and
                // "X1" give "Lamp-X1".
                App.Intent_data.deviceName = dataList.get(position).introduce + "-" + dataList.get(position).model;
                App.Intent_data.uuid = dataList.get(position).uuid;
                App.Intent_data.model = dataList.get(position).model;
                LogUtil.debug("BLE_TAG", "model" + App.Intent_data.model);
            }

        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_device;
    }

    private OnNoDoubleClickListener topBarClickListener = new OnNoDoubleClickListener() {

        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.iv_top_bar_left:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs on every resume; disconnect comes before close on the same shared helper.
     */
    private void disconnectBle() {
        LogUtil.debug("-------------------------------- disConnectDevice");
        BleHelper.getInstance().disconnectDevice();
        BleHelper.getInstance().close();
    }

    //加载设备组
    private void loadDeviceGroups() {
        // Both callbacks end the refresh animation first, so the spinner stops whatever the
        // result.
        HttpService.getFamilyAllDevices(new HttpUtil.ResponseCallBack() {
            @Override
            public void onSuccess(String response) {
                gridView.onRefreshComplete();
                LogUtil.debug("HTTP_TAG", "++++++++++++++" + response);
                if (HttpService.isFailed(response)) {
                    // Error bodies are passed to onFailure2 with the data part of the response.
                    onFailure2(HttpService.getErrorMessage(response));
                } else {
                    // A body that does not parse gives null, which is reported below with an empty
                    // message.
                    DeviceGroupResponseEntity responseEntity = JsonUtil.fromJson(response, DeviceGroupResponseEntity.class);
                    if (responseEntity != null && responseEntity.isSuccess()) {
                        if (CollectionUtil.isNotEmpty(responseEntity.data)) {
                            // Takes over the server's list reference instead of copying, so the
                            // adapter and the click handler both read that list.
                            dataList = responseEntity.data;
                        } else {
                            dataList.clear();
                        }
                        // Passing dataList back keeps the adapter's items and the click lookup on
                        // the same list.
                        adapter.setItems(dataList);
                    } else {
                        onFailure2(responseEntity == null ? "" : responseEntity.remarks);
                    }
                }
            }

            @Override
            public void onFailure2(String remarks) {
                gridView.onRefreshComplete();
                // A failure is only logged; the grid keeps the items it already showed.
                LogUtil.debug("HTTP_TAG", "获取设备列表失败 " + remarks);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, before the automatic refresh is scheduled.
        disconnectBle();
        // 进入页面时, 自动刷新一次
        gridView.getHeaderLayout().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The header has no height until layout, so the listener waits for a positive
                // height, then removes itself so that the refresh starts once per resume; each
                // resume adds a new listener.
                if (gridView.getHeaderLayout().getHeight() > 0) {
                    gridView.getHeaderLayout().getViewTreeObserver().removeOnPreDrawListener(this);
                    gridView.setRefreshing();
                    loadDeviceGroups();
                }
                // Returning true lets the current frame draw whether or not the refresh has
                // started.
                return true;
            }
        });
    }

    @Override
    public void onStart() {
        // Only defers to the base class; no extra setup happens here.
        super.onStart();
    }
}
