/*
 * Shows the selected household's devices in a pull-to-refresh list and keeps each row's status
 * text current from MQTT broadcasts. loadDevices fetches the list over HTTP and stores it in the
 * shared devices field, which the adapter, the broadcast receiver, the count text and the item
 * click all read. The receiver is registered in initContent and unregistered in onDestroy, so
 * status updates arrive only while the activity exists. On every resume a pre-draw listener waits
 * until the refresh header has been laid out, then shows the spinner and loads. Tapping a row
 * opens that device's home screen by its uuid and did.
 */
package com.calretec.action.ui.activity.family;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.CommonAdapter;
import com.calretec.action.common.CommonViewHolder;
import com.calretec.action.common.device.DeviceUtil;
import com.calretec.action.common.device.MqttClientHelper;
import com.calretec.action.entity.FamilyDeviceEntity;
import com.calretec.action.entity.MqttResponseEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleItemClickListener;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshBase;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshListView;
import com.calretec.action.util.BroadcastUtil;
import com.calretec.action.util.CollectionUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 功 能：家庭设备列表
 */
public class FamilyDeviceActivity extends BaseActivity {

    private PullToRefreshListView listView;
    /**
     * Shared state for every part of the screen; loadDevices may replace this reference with the
     * response's own list, so code must read the field each time rather than keep a copy.
     */
    private List<FamilyDeviceEntity.DataEntity> devices = new ArrayList<>();
    /**
     * Row binding falls back to the ic_no_device image when the image cannot be shown, and shows a
     * null name as empty text.
     */
    private CommonAdapter<FamilyDeviceEntity.DataEntity> deviceAdapter = new CommonAdapter<FamilyDeviceEntity.DataEntity>(currentActivity, devices, R.layout.adapter_list_view_family_device) {
        @Override
        public void convert(CommonViewHolder holder, int position, FamilyDeviceEntity.DataEntity deviceEntity) {
            ViewUtil.loadImage(deviceEntity.image, R.mipmap.ic_no_device, true, ViewUtil.findView(holder.getView(), R.id.ivDeviceIcon));
            // The location label is the same constant for every row, whatever the device.
            holder.setText2(R.id.tvLocation, "餐厅");
            holder.setText2(R.id.tvDeviceName, StringUtil.nullToEmpty(deviceEntity.egFamilyDeviceName));
            // A null or empty status shows as "离线", so a device whose state the receiver set to ""
            // appears offline.
            holder.setText2(R.id.tvDeviceState, StringUtil.defaultIfEmpty(deviceEntity.status, "离线"));
        }
    };

    TextView countText;
    /**
     * The receiver takes its data from the MqttClientHelper singleton's lastResponse, not from the
     * intent's extras, and ignores any action other than "MQTT_MESSAGE_ARRIVED".
     */
    private BroadcastReceiver mqttReceiver6 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            if (null != i && "MQTT_MESSAGE_ARRIVED".equals(i.getAction())) {
                MqttResponseEntity responseEntity = MqttClientHelper.getInstance().lastResponse;

                // Only message type 20010 updates a row; every other type is just logged.
                switch (responseEntity.ejcloudMessageType) {
                    case 20010:
                        // The sender is concatenated with "" so it can be compared as a string
                        // with each device's did, e.g. sender 1024 becomes "1024".
                        String did = MqttClientHelper.getInstance().lastResponse.ejcloudMessageSender + "";
                        // State stays "" for an empty body or an unparseable JSON body. The
                        // matched device then gets "", which the adapter shows as "离线". An "AA"
                        // body or a non-JSON body is ignored.
                        String state = "";
                        String messageBody = MqttClientHelper.getInstance().lastResponse.ejcloudMessageMessage;
                        LogUtil.debug("REPEAT_TAG", "--------------mqtt messageBody =" + messageBody);
                        LogUtil.debug("REPEAT_TAG", "--------------mqtt did =" + did);

                        LogUtil.debug("REPEAT_TAG", "--------------mqtt 设备消息=" + messageBody);

                        // The exact codes are tested before the prefix and JSON checks, so a body
                        // of "1" maps to "在线" and is never parsed as JSON.
                        if (!TextUtils.isEmpty(messageBody)) {
                            if ("7".equals(messageBody)) {
                                state = "升级中";
                            } else if ("9".equals(messageBody)) {
                                state = "离线";
                            } else if ("1".equals(messageBody)) {
                                state = "在线";
                            } else if (messageBody.startsWith("AA")) {
                                // 以AA开头的设备原始数据暂不处理
                                return;
                            } else if (JsonUtil.isJson(messageBody)) {       //判断字符串是否是json 字符串
                                // For a JSON body the status is the runstateText of the parsed
                                // DeviceStateEntity.
                                MqttResponseEntity.DeviceStateEntity deviceState = JsonUtil.fromJson(messageBody, MqttResponseEntity.DeviceStateEntity.class);
                                if (deviceState != null) {
                                    LogUtil.debug("REPEAT_TAG", "--------------mqtt deviceState=" + deviceState);
                                    state = deviceState.runstateText;
                                } else {
                                    LogUtil.debug("REPEAT_TAG", "--------------mqtt deviceState==null");
                                }
                            } else {
                                LogUtil.debug("REPEAT_TAG", "返回的数据错误,不是json格式 " + messageBody);
                                return;
                            }
                        }

                        LogUtil.debug("REPEAT_TAG", "--------------mqtt did =" + did);
                        LogUtil.debug("REPEAT_TAG", "--------------mqtt state=" + state);


                        // Linear search; only the first device whose did equals the sender is
                        // updated, and when none matches no row changes.
                        for (FamilyDeviceEntity.DataEntity dataEntity : devices) {
                            if (dataEntity.did.equals(did)) {
                                LogUtil.debug("REPEAT_TAG", "--------------mqtt state=" + state);
                                dataEntity.status = state;
                                break;
                            }
                        }
                        // Re-sets the items so the list re-binds and the new status text becomes
                        // visible.
                        deviceAdapter.setItems(devices);

                        break;
                    default:
                        LogUtil.debug("HTTP_TAG", "mqttResponseEntity.ejcloudMessageMessageType " + responseEntity.ejcloudMessageMessageType);
                }
            }
        }
    };

    /**
     * For example, three devices give "共有3个设备"; a null or empty list gives "没有设备".
     */
    private void updateCountText() {
        String text = CollectionUtil.isEmpty(devices) ? "没有设备" : "共有" + devices.size() + "个设备";
        countText.setText(text);
    }

    /**
     * Each call issues a new request; the same callback serves both the pull-to-refresh gesture
     * and the automatic load on resume.
     */
    private void loadDevices() {
        HttpService.getFamilyMembers(new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String response) {
                // The spinner is stopped before the response is checked, so it ends even when
                // parsing leads to the failure path.
                listView.onRefreshComplete();
                LogUtil.debug("HTTP_TAG", "++++++++++++++" + response);
                // Three cases count as failure: a failed response, an unparseable body, or an
                // entity whose isSuccess is false; each goes to onFailure2, which empties the
                // list.
                if (HttpService.isFailed(response)) {
                    onFailure2(HttpService.getErrorMessage(response));
                } else {
                    FamilyDeviceEntity entity = JsonUtil.fromJson(response, FamilyDeviceEntity.class);
                    if (entity == null || !entity.isSuccess()) {
                        onFailure2("获取设备列表失败");
                    } else {
                        // A non-empty result replaces the list reference; an empty or null result
                        // clears the current list in place.
                        if (CollectionUtil.isNotEmpty(entity.data)) {
                            devices = entity.data;
                        } else {
                            devices.clear();
                        }
                        deviceAdapter.setItems(devices);
                        updateCountText();
                    }
                }
            }

            @Override
            public void onFailure2(String message) {
                super.onFailure2(message);
                listView.onRefreshComplete();
                // Clearing on failure keeps old rows from staying on screen and makes the count
                // read "没有设备".
                devices.clear();
                deviceAdapter.setItems(devices);
                updateCountText();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_family_device;
    }

    @Override
    protected void initContent(Bundle bundle) {
        BroadcastUtil.registerReceiver(mqttReceiver6);
        TopBar topBar = (TopBar) ViewUtil.findView(currentActivity, R.id.topBar);
        // The title comes from App.Intent_data.selectedHousehold, which must be set before this
        // activity is opened.
        topBar.setTitle(App.Intent_data.selectedHousehold.egFamilyName);
        topBar.setTopBarRightGone();
        countText = (TextView) ViewUtil.findView(currentActivity, R.id.tvCount);
        listView = (PullToRefreshListView) ViewUtil.findView(currentActivity, R.id.listView);
        listView.setAdapter(deviceAdapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadDevices();
            }
        });

        listView.setOnItemClickListener(new OnNoDoubleItemClickListener() {
            @Override
            public void onSingleItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The click position is used directly as an index into devices.
                DeviceUtil.openDeviceHome(currentActivity, devices.get(position).uuid,devices.get(position).did);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastUtil.unregisterReceiver(mqttReceiver6);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new listener is added on each resume, so every return to this screen reloads the list.
        listView.getHeaderLayout().getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Waits until the header has a non-zero height before starting the
                        // refresh; the listener removes itself first so the load runs once per
                        // resume, and returning true lets the frame draw.
                        if (listView.getHeaderLayout().getHeight() > 0) {
                            listView.getHeaderLayout().getViewTreeObserver().removeOnPreDrawListener(this);
                            listView.setRefreshing();
                            loadDevices();
                        }
                        return true;
                    }
                });
    }
}
