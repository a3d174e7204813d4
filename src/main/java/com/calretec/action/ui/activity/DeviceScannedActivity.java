/*
 * Lists the devices gathered by DeviceScanHelper and lets the user bind one through
 * HttpService.bindDevice. The adapter works on its own list: initContent fills it from
 * DeviceScanHelper.foundDevices. Each FOUND_DEVICE broadcast passes that shared list through
 * CollectionUtil.removeDuplicates, stores the result back and copies it in again. STOP_SCAN and
 * SCANNING broadcasts switch between the refresh icon and the loading view, and the refresh icon
 * restarts the scan. A successful bind opens DeviceBindSuccessActivity with the name, did, image
 * and MAC, then finishes; a failure opens DeviceBindFailureActivity with the reason. onDestroy
 * stops the scan, unregisters the receiver and empties foundDevices.
 */
package com.calretec.action.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calretec.action.R;
import com.calretec.action.common.CommonAdapter;
import com.calretec.action.common.CommonViewHolder;
import com.calretec.action.common.device.DeviceScanHelper;
import com.calretec.action.entity.ScannedDeviceEntity;
import com.calretec.action.entity.base.BaseResponseEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshBase;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshListView;
import com.calretec.action.util.BroadcastUtil;
import com.calretec.action.util.CollectionUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceScannedActivity extends BaseActivity {
    private PullToRefreshListView deviceListView;
    /**
     * The adapter's own list, cleared and refilled from DeviceScanHelper.foundDevices instead of
     * holding that list itself.
     */
    private List<ScannedDeviceEntity> devices = new ArrayList<>();
    /**
     * Each row shows the device image (ic_no_device while none loads), the outward model name and
     * the MAC, with the bind button shown and the bound-info group hidden.
     */
    private CommonAdapter<ScannedDeviceEntity> deviceAdapter = new CommonAdapter<ScannedDeviceEntity>(currentActivity, devices, R.layout.adapter_list_view_scanned_device) {
        @Override
        public void convert(CommonViewHolder holder, int position, ScannedDeviceEntity entity) {

            ViewUtil.loadImage(entity.dataEntity.image, R.mipmap.ic_no_device, false, ViewUtil.findView(holder.getView(), R.id.imageViewLeft));


            holder.setText2(R.id.tvTitle, entity.dataEntity.modelNameOut);
            holder.setText2(R.id.tvContent, entity.mac);

            // Row views are kept in locals so the request callbacks below can reach them after the
            // click.
            View bindingProgressBar = holder.findView(R.id.pbBinding);
            bindingProgressBar.setVisibility(View.GONE);

            View bindButton = holder.findView(R.id.btnBindDevice);
            View boundInfoView = holder.findView(R.id.vgBoundInfo);

            "1".endsWith(entity.dataEntity.flag);
            bindButton.setVisibility(View.VISIBLE);
            boundInfoView.setVisibility(View.GONE);

            holder.setOnClickListener2(R.id.btnBindDevice, new OnNoDoubleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The button is swapped for the progress bar while the request runs. onFailure2
                    // swaps them back.
                    holder.setVisibility2(R.id.pbBinding, View.VISIBLE);
                    holder.setVisibility2(R.id.btnBindDevice, View.GONE);
                    HttpService.bindDevice(entity.uuid, entity.did, entity.mac, new HttpUtil.ResponseCallBack.Null() {
                        @Override
                        public void onSuccess(String responseJson) {

                            // A response flagged as failed goes to onFailure2, with its data used
                            // as the reason.
                            if (HttpService.isFailed(responseJson)) {
                                onFailure2(HttpService.getErrorMessage(responseJson));

                            } else {
                                BaseResponseEntity responseEntity = JsonUtil.fromJson(responseJson, BaseResponseEntity.class);
                                // Success needs a parsed body, isSuccess true and a non-null
                                // dataEntity. Any other outcome, including a body that does not
                                // parse, goes to onFailure2 with a network error message.
                                if (responseEntity != null && responseEntity.isSuccess() && entity.dataEntity != null) {

                                    openActivityWithExtras(
                                            DeviceBindSuccessActivity.class,
                                            "BIND_DEVICE_SUCCESS_DEFAULT_NAME", entity.dataEntity.modelNameOut,
                                            "BIND_DEVICE_SUCCESS_DID", entity.did,
                                            "BIND_DEVICE_SUCCESS_IMAGE_URL", entity.dataEntity.image,
                                            "BIND_DEVICE_SUCCESS_MAC", entity.mac
                                    );
                                    finish();

                                } else {
                                    onFailure2("网络错误！");
                                }

                            }
                        }

                        @Override
                        public void onFailure2(String reason) {
                            // Puts the bind button back in place of the progress bar before the
                            // failure screen opens, so the row can be tried again on return.
                            bindingProgressBar.clearAnimation();
                            bindingProgressBar.setVisibility(View.GONE);
                            bindButton.setVisibility(View.VISIBLE);

                            openActivityWithExtras(
                                    DeviceBindFailureActivity.class,
                                    "BIND_DEVICE_FAILURE_ERROR", reason,
                                    "BIND_DEVICE_FAILURE_TYPE", "1");

                        }
                    });
                }
            });
        }
    };
    private View refreshButton;
    private View loadingView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_scaned;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        loadingView = ViewUtil.findView(currentActivity, R.id.pbLoading);
        refreshButton = ViewUtil.findView(currentActivity, R.id.ivRefresh);
        ViewUtil.setOnClickListeners(currentActivity, clickListener, R.id.ivExit, R.id.ivRefresh);

        //注册广播
        BroadcastUtil.registerReceiver(scanReceiver);

        deviceListView = (PullToRefreshListView) ViewUtil.findView(this, R.id.listView);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setMode(PullToRefreshBase.Mode.DISABLED);

        // If a scan is still running when this screen opens, the loading view shows at once
        // instead of waiting for the next SCANNING broadcast.
        if (!DeviceScanHelper.getInstance().scanFinished) {
            refreshButton.setVisibility(View.INVISIBLE);
            loadingView.setVisibility(View.VISIBLE);
        }

        // Copies whatever was found before this screen opened; later finds arrive through
        // scanReceiver.
        devices.clear();
        devices.addAll(DeviceScanHelper.getInstance().foundDevices);
        deviceAdapter.setItems(devices);
    }

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("STOP_SCAN".equals(intent.getAction())) {
                    refreshButton.setVisibility(View.VISIBLE);
                    loadingView.clearAnimation();
                    loadingView.setVisibility(View.INVISIBLE);

                } else if ("SCANNING".equals(intent.getAction())) {
                    refreshButton.setVisibility(View.INVISIBLE);
                    loadingView.setVisibility(View.VISIBLE);

                } else if ("FOUND_DEVICE".equals(intent.getAction())) {

                    LogUtil.debug("HTTP_TAG", "----before Duplicate" + DeviceScanHelper.getInstance().foundDevices.size() + "\n" + DeviceScanHelper.getInstance().foundDevices.toString());
                    // The result is stored back into DeviceScanHelper, so the shared list itself
                    // holds the deduplicated entries, not just this screen's copy.
                    DeviceScanHelper.getInstance().foundDevices = CollectionUtil.removeDuplicates(DeviceScanHelper.getInstance().foundDevices);
                    LogUtil.debug("HTTP_TAG", "----after Duplicate" + DeviceScanHelper.getInstance().foundDevices.size() + "\n" + DeviceScanHelper.getInstance().foundDevices.toString());

                    //设备列表   List<ScannedDeviceEntity> devices
                    devices.clear();

                    //设备列表   List<ScannedDeviceEntity> foundDevices
                    devices.addAll(DeviceScanHelper.getInstance().foundDevices);

                    LogUtil.debug("HTTP_TAG", "---- " + devices.size());
                    deviceAdapter.setItems(devices);

                } else {
                    LogUtil.debug("HTTP_TAG", "-------------other intent " + intent.getAction());
                }
            }
        }
    };

    private OnNoDoubleClickListener clickListener = new OnNoDoubleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.ivExit:
                    finish();
                    break;

                case R.id.ivRefresh:
                    // A new scan sends SCANNING and FOUND_DEVICE broadcasts that update the
                    // loading view and the list again.
                    DeviceScanHelper.getInstance().startScan();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scan is stopped and the receiver removed before foundDevices is emptied, so any
        // screen reading the shared list afterwards starts from an empty one.
        DeviceScanHelper.getInstance().stopScan();
        BroadcastUtil.unregisterReceiver(scanReceiver);
        DeviceScanHelper.getInstance().foundDevices.clear();
    }
}
