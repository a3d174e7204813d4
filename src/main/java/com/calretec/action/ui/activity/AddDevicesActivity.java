/*
 * Lists devices from HttpService.getHomeInfo in a pull-to-refresh list and opens DevicesActivity
 * for the tapped one. Each onResume drops any BLE connection and, once the list header has been
 * laid out, starts a refresh; pulling down calls the same loadDevices. The last non-null response
 * body is kept in deviceListJson and passed along with the chosen name. onStart publishes the
 * instance in App.Intent_data.addDevicesActivity and onDestroy withdraws it.
 */
package com.calretec.action.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.CommonAdapter;
import com.calretec.action.common.CommonViewHolder;
import com.calretec.action.common.device.ble.BleHelper;
import com.calretec.action.entity.AdddevicesEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleItemClickListener;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshBase;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshListView;
import com.calretec.action.util.CollectionUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

public class AddDevicesActivity extends BaseActivity {
    private ViewGroup noDataLayout;
    private PullToRefreshListView listView;
    /**
     * Backing list for the adapter; loadDevices may replace it with the parsed data list or clear
     * it, and item clicks index into it by position.
     */
    private List<AdddevicesEntity.DataBean> devices = new ArrayList<>();
    /**
     * Binds each row's icon from bean.img via ViewUtil.loadImage and its name, with a null name
     * shown as empty text.
     */
    private CommonAdapter<AdddevicesEntity.DataBean> adapter = new CommonAdapter<AdddevicesEntity.DataBean>(currentActivity, devices, R.layout.adapter_list_view_add_devices) {
        @Override
        public void convert(CommonViewHolder holder, int position, AdddevicesEntity.DataBean bean) {
            ViewUtil.loadImage(bean.img, R.mipmap.ic_no_device, false, ViewUtil.findView(holder.getView(), R.id.ivDeviceIcon));
            holder.setText2(R.id.tvDeviceName, StringUtil.nullToEmpty(bean.name));
        }
    };
    /**
     * Raw body of the latest non-null response, kept even when that response reports failure.
     */
    private String deviceListJson;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_devices;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        noDataLayout = (ViewGroup) ViewUtil.findView(currentActivity, R.id.vgNoData);
        noDataLayout.setVisibility(View.GONE);

        TopBar topBar = (TopBar) ViewUtil.findView(currentActivity, R.id.topBar);
        topBar.setTitle("添加设备");
        topBar.setTopBarClickListener(new TopBar.TopBarClickListener.Null() {
            @Override
            public void onLeftClick() {
                finish();
            }
        });

        listView = ((PullToRefreshListView) ViewUtil.findView(currentActivity, R.id.listView));
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadDevices();
            }
        });
        // Sends the tapped device's name plus the whole last response, so DevicesActivity receives
        // the full list JSON rather than a single entry.
        listView.setOnItemClickListener(new OnNoDoubleItemClickListener() {
            @Override
            public void onSingleItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                openActivityWithExtras(DevicesActivity.class, "DEVICE_NAME", devices.get(position).name, "DEVICE_LIST_JSON", deviceListJson);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cleared only if the shared slot still points at this instance, so destroying an older
        // instance does not erase a newer one registered in its own onStart.
        if (App.Intent_data.addDevicesActivity == this) {
            App.Intent_data.addDevicesActivity = null;
        }
        super.onDestroy();
    }

    private void disconnectDevice() {
        LogUtil.debug("-------------------------------- disConnectDevice");
        // Disconnects before closing the shared BleHelper; this runs on every resume, so no
        // connection is kept while this list is shown.
        BleHelper.getInstance().disconnectDevice();
        BleHelper.getInstance().close();
    }

    private void loadDevices() {
        LogUtil.info("HTTP_TAG", "--------------------------------------------DeviceActivity 页面的列表");
        showDefaultLoading();
        HttpService.getHomeInfo(new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String response) {
                hideLoading();
                listView.onRefreshComplete();
                if (response != null) deviceListJson = response;
                LogUtil.debug("HTTP_TAG", "++++++++++++++" + response);
                // A response flagged as failed goes to onFailure2 with the server's message, which
                // empties the list; otherwise it is parsed as AdddevicesEntity.
                if (HttpService.isFailed(response)) {
                    onFailure2(HttpService.getErrorMessage(response));
                }else{
                    AdddevicesEntity temp = JsonUtil.fromJson(response, AdddevicesEntity.class);
                    if (temp != null && temp.isSuccess()) {
                        // A non-empty data list replaces devices outright; an empty or null one
                        // clears the current list, so old rows do not linger after a successful
                        // reply.
                        if (CollectionUtil.isNotEmpty(temp.data)) {
                            devices = temp.data;
                        }else{
                            devices.clear();
                        }
                        adapter.setItems(devices);
                    }else{
                        onFailure2("获取设备列表失败");
                    }
                }
            }


            @Override
            public void onFailure2(String error) {
                hideLoading();
                super.onFailure2(error);
                listView.onRefreshComplete();
                // Any failure, including an unparsable or unsuccessful reply, leaves the list
                // empty rather than showing the previous devices.
                devices.clear();
                adapter.setItems(devices);
            }
        });
    }

    public void onStart() {
        super.onStart();
        App.Intent_data.addDevicesActivity = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        disconnectDevice();
        // Waits for the list header to reach a non-zero height before calling setRefreshing and
        // loadDevices; the listener runs on each pre-draw until then, removes itself so the load
        // happens once per resume, and returns true so drawing continues.
        listView.getHeaderLayout().getViewTreeObserver().addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener(){
            @Override public boolean onPreDraw(){
                if(listView.getHeaderLayout().getHeight() >0){
                    listView.getHeaderLayout().getViewTreeObserver().removeOnPreDrawListener(this);
                    listView.setRefreshing();
                    loadDevices();
                }
                return true;
            }
        });
    }
}
