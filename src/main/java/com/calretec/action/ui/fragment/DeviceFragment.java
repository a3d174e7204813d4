/*
 * Shows the user's bound devices in a pull-to-refresh grid and keeps each cell's status text
 * current from two sources. loadDeviceList fetches the list over HTTP and puts it into deviceList.
 * While the fragment is shown, a Timer posts one loadDeviceStatus request per device every 3 s,
 * and between onStart and onStop an MQTT broadcast receiver sets the status of the device that
 * sent a message. Both paths write statusName into the shared deviceList entries, hand the list to
 * deviceAdapter and call refreshStateView, which shows exactly one of the grid, the no-device
 * layout or the no-network layout.
 */
package com.calretec.action.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.common.CommonAdapter;
import com.calretec.action.common.CommonViewHolder;
import com.calretec.action.common.device.DeviceUtil;
import com.calretec.action.common.device.MqttClientHelper;
import com.calretec.action.common.device.ble.UartProtocolManger;
import com.calretec.action.entity.BoundDeviceEntity;
import com.calretec.action.entity.DeviceBreadEntity;
import com.calretec.action.entity.DeviceOperatorEntity;
import com.calretec.action.entity.MqttResponseEntity;
import com.calretec.action.ui.activity.AddDevicesActivity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.base.BaseFragment;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.listener.OnNoDoubleItemClickListener;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshBase;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshGridView;
import com.calretec.action.util.BinaryUtil;
import com.calretec.action.util.BroadcastUtil;
import com.calretec.action.util.CollectionUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.NetUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 设备-列表
 */
public class DeviceFragment extends BaseFragment {
    /**
     * View references filled in initViews; refreshStateView keeps exactly one of gridView,
     * noDeviceLayout and noNetworkLayout visible.
     */
    ViewGroup noDeviceLayout;
    TopBar topBar;
    PullToRefreshGridView gridView;
    LinearLayout noNetworkLayout;
    TextView refreshButton;
    TextView checkNetworkButton;
    /**
     * Non-null only while the fragment is shown: onHiddenChanged(false) creates it, and hiding or
     * onDestroy cancels it and sets it back to null.
     */
    private Timer pollTimer;
    /**
     * The grid position is used directly as an index into deviceList, which relies on the adapter
     * having been given that same list through setItems after each change.
     */
    private OnNoDoubleItemClickListener itemClickListener = new OnNoDoubleItemClickListener() {
        @Override
        public void onSingleItemClick(AdapterView<?> parent, View view, int position, long id) {
            DeviceUtil.openDeviceHome((BaseActivity) getActivity(), deviceList.get(position).uuid, deviceList.get(position).did);

        }
    };
    /**
     * Handles MQTT status pushes while registered; the message content is read from
     * MqttClientHelper's lastResponse, not from the intent, so the intent only signals that
     * something arrived.
     */
    private BroadcastReceiver mqttReceiver7 = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            //设备的状态接收

            if ((intent == null) || (!"MQTT_MESSAGE_ARRIVED".equals(intent.getAction()))) {

                return;
            }
            MqttResponseEntity mqttResponseEntity = MqttClientHelper.getInstance().lastResponse;
            // Only message type 20010 is treated as a device status; any other type is logged and
            // changes nothing.
            if (mqttResponseEntity.ejcloudMessageType == 20010) {

                // The sender is concatenated onto "" to get a String comparable with
                // DeviceEntity.did, e.g. a sender of 42 becomes "42".
                String did = "" + MqttClientHelper.getInstance().lastResponse.ejcloudMessageSender;
                String state = "";
                String message = MqttClientHelper.getInstance().lastResponse.ejcloudMessageMessage;
                LogUtil.debug("REPEAT_TAG", "--------------mqtt 设备消息 =" + message + "\n--------------mqtt did =" + did);
                // The plain codes "7", "9" and "1" map to upgrading, offline and online; an empty
                // message leaves state as "" and so blanks the matching cell's status text.
                if (!TextUtils.isEmpty(message)) {
                    if ("7".equals(message)) {
                        state = "升级中";
                    } else if ("9".equals(message)) {
                        state = "离线";
                    } else if ("1".equals(message)) {
                        state = "在线";
                    } else {

                        // Messages starting with "AA" are ignored and leave the device state as it
                        // is.
                        if (message.startsWith("AA")) {
                            // 以AA开头的消息不处理
                            return;
                        } else {

                            // Any other message must be JSON; a JSON message that parses to null
                            // leaves state as "" and still blanks the cell, while a non-JSON
                            // message returns without touching the list.
                            if (JsonUtil.isJson(message)) {

                                MqttResponseEntity.DeviceStateEntity entity = JsonUtil.fromJson(message, MqttResponseEntity.DeviceStateEntity.class);

                                if (null != entity) {
                                    LogUtil.debug("REPEAT_TAG", "--------------mqtt deviceState=" + entity);

                                    // For a parsed JSON message the displayed text is taken
                                    // straight from runstateText, with no mapping of its own.
                                    state = entity.runstateText;
                                } else {
                                    LogUtil.debug("REPEAT_TAG", "--------------mqtt deviceState==null");
                                }

                            } else {
                                LogUtil.info("REPEAT_TAG", "返回的数据错误,不是json格式 " + message);
                                return;
                            }

                        }
                    }
                }

                LogUtil.debug("REPEAT_TAG", "--------------mqtt did =" + did + "---mqtt state" + state);

                // Only the first entry whose did matches is updated; if none matches, the list is
                // still pushed to the adapter unchanged.
                for (BoundDeviceEntity.DeviceEntity entity : deviceList) {

                    if (entity.did.equals(did)) {
                        LogUtil.debug("REPEAT_TAG", "--------------mqtt did =" + did + "---mqtt state" + state);

                        // The grid cell shows statusName, as the polling path in loadDeviceStatus sets it.
                        entity.statusName = state;

                        break;

                    }

                }

                //刷新
                deviceAdapter.setItems(deviceList);
                // Re-runs the view choice, which also re-checks the network, so a push can switch
                // the screen to the no-network layout.
                refreshStateView();

            } else {
                LogUtil.debug("HTTP_TAG", "mqttResponseEntity.ejcloudMessageMessageType " + mqttResponseEntity.ejcloudMessageMessageType);
            }

        }
    };
    private final int[] deviceIcons = new int[]{
            R.mipmap.ic_no_device,
            R.mipmap.home_icon_mianbaoji,
            R.mipmap.home_icon_niupaji,
            R.mipmap.home_icon_kaoxiang,
            R.mipmap.home_icon_deng};
    private final String[][] protocolUuidTable = new String[][]{
            {},
            {"POOvcN", "POONej", "W9oyhL"},
            {"ogN1u7", "jVEl1C"},
            {"i19rpG"},
            {"RdrSSs"}};

    /**
     * Shared by the adapter, the polling requests and the MQTT receiver; loadDeviceList may swap
     * in a new list object, so every user reads this field at the time of use instead of keeping
     * its own reference.
     */
    private List<BoundDeviceEntity.DeviceEntity> deviceList = new ArrayList<>();
    /**
     * Each cell shows lineImage with ic_no_device as the fallback, name or else modelNameOut,
     * statusName or empty text, and a share button bound to that cell's own did.
     */
    private CommonAdapter<BoundDeviceEntity.DeviceEntity> deviceAdapter = new CommonAdapter<BoundDeviceEntity.DeviceEntity>(
            getContext(), deviceList, R.layout.adapter_grid_view_bound_device) {
        @Override
        public void convert(CommonViewHolder holder, int position, final BoundDeviceEntity.DeviceEntity device) {
            //设备图片

            ViewUtil.loadImage(device.lineImage, R.mipmap.ic_no_device, false,
                    ViewUtil.findView(holder.getView(), R.id.ivDeviceIcon));

            //设备名称
            holder.setText2(R.id.tvDeviceName, StringUtil.defaultIfEmpty(device.name, device.modelNameOut));
            //设备状态
            holder.setText2(R.id.tvDeviceState, StringUtil.defaultIfEmpty(device.statusName, ""));


            holder.setOnClickListener2(R.id.ivShare, new OnNoDoubleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    DeviceUtil.shareDevice((BaseActivity) getActivity(), device.did);
                }
            });
        }
    };

    /**
     * Requests one device's details and turns its uart payload into statusName for the entry at
     * index; index and did are captured when the request is sent and are checked again when the
     * answer arrives.
     */
    private void loadDeviceStatus(String did, final int index) {


        HttpService.getDeviceDetail(did, new HttpUtil.ResponseCallBack() {
            @Override
            public void onSuccess(String response) {

                LogUtil.debug("HTTP_TAG", "获取到的设备状态的json++++++++++++++" + JsonUtil.getString(response, "did", "data"));

                if (StringUtil.isNotEmpty(response) &&
                        "1".equals(JsonUtil.getString(response, "resultCode"))) {

                    // The list can be reloaded or shrink while a request is in flight, so the
                    // answer is dropped unless index is still in range and the entry there still
                    // has this did; e.g. an answer for index 3 after the list shrank to 2 entries
                    // returns here.
                    if (index >= deviceList.size() || !TextUtils.equals(did, deviceList.get(index).did)) {
                        return;
                    }

                    // payload and uuid both come from the uart object inside data; "1", "9" and
                    // "7" are read as the same plain codes as in the MQTT path, and an empty
                    // payload counts as offline.
                    String payload = JsonUtil.getString(JsonUtil.getString(response, "uart", "data"), "payload");
                    String uuid = JsonUtil.getString(JsonUtil.getString(response, "uart", "data"), "uuid");


                    if ("1".equals(payload)) {
                        deviceList.get(index).statusName = "在线";
                    } else if ("9".equals(payload) || "".equals(payload)) {

                        deviceList.get(index).statusName = "离线";
                    } else if ("7".equals(payload)) {

                        deviceList.get(index).statusName = "升级中";
                    } else {

                        // Any other payload is a hex string that is decoded to bytes and parsed
                        // according to uuid; a null payload leaves the previous statusName in
                        // place.
                        if (payload != null) {

                            if ("W9oyhL".equals(uuid)) {
                                DeviceBreadEntity breadEntity = UartProtocolManger.parseBread(BinaryUtil.hexStringToBytes(payload));

                                // statusM stays "" when parsing fails, which falls through to
                                // offline; status 0 means online and 1 to 3 mean working, e.g.
                                // status 2 becomes "2" and shows as working.
                                String statusM = "";
                                if (null != breadEntity) {
                                    statusM = breadEntity.status + "";
                                }
                                if ("816".equals(did)) {

                                    LogUtil.debug("statusM====" + statusM);
                                }
                                if ("0".equals(statusM)) {
                                    deviceList.get(index).statusName = "在线";
                                } else if ("1".equals(statusM) || "2".equals(statusM) || "3".equals(statusM)) {
                                    deviceList.get(index).statusName = "工作中";

                                } else {
                                    deviceList.get(index).statusName = "离线";

                                }


                            } else if ("jVEl1C".equals(uuid) || "ogN1u7".equals(uuid)) {
                                // The two uuids on this branch use the operator parser, with the
                                // same 0, 1 to 3 and otherwise-offline mapping as the branch
                                // above.
                                DeviceOperatorEntity operatorEntity = UartProtocolManger.parseOperator(BinaryUtil.hexStringToBytes(payload));


                                String statusN = "";

                                if (null != operatorEntity) {
                                    statusN = operatorEntity.status + "";
                                }
                                if ("1146".equals(did)) {

                                    LogUtil.debug("statusN====" + statusN);
                                }
                                if ("0".equals(statusN)) {
                                    deviceList.get(index).statusName = "在线";
                                } else if ("1".equals(statusN) || "2".equals(statusN) || "3".equals(statusN)) {
                                    deviceList.get(index).statusName = "工作中";

                                } else {
                                    deviceList.get(index).statusName = "离线";

                                }
                            } else {

                                // A payload whose uuid matches no known parser is shown as
                                // offline.
                                deviceList.get(index).statusName = "离线";
                            }

                        }

                    }

                    //刷新界面
                    deviceAdapter.setItems(deviceList);
                    refreshStateView();

                }
            }

            @Override
            public void onFailure2(String msg) {
                // On failure only a log line is written, so the cell keeps whatever status it
                // showed before.
                LogUtil.debug("HTTP_TAG", "设备状态获取失败");

            }
        });
    }

    /**
     * Needs pollTimer to be assigned first, as onHiddenChanged does just before calling it; with a
     * null timer it only logs and nothing is scheduled.
     */
    private void schedulePolling() {
        if (pollTimer != null) {
            // Starts at once (delay 0) and repeats every 3000 ms on the timer thread. Each tick
            // only posts the requests to the main thread, where the list is changed, so a slow
            // request does not hold up the timer.
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    gridView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (CollectionUtil.isNotEmpty(deviceList)) {
                                // deviceList is read on every pass, so the requests follow the list
                                // that a reload puts in place and that the answers are read against.
                                for (int i = 0; i < deviceList.size(); i++) {

                                    // Each tick sends one request per device, so with five devices
                                    // five requests go out every 3 s, each carrying its own index
                                    // for the check in loadDeviceStatus.
                                    loadDeviceStatus(deviceList.get(i).did, i);
                                }
                            }
                        }
                    });
                }
            }, 0, 3000);
        } else {
            LogUtil.debug("HTTP_TAG", "time == null");
        }
    }

    /**
     * The network is checked first: with no network the no-network layout wins whatever the list
     * holds; otherwise a non-empty list shows the grid and an empty one shows the no-device
     * layout.
     */
    private void refreshStateView() {


        if (NetUtil.isNetworkAvailable()) {

            if (CollectionUtil.isNotEmpty(deviceList)) {
                gridView.setVisibility(View.VISIBLE);
                noDeviceLayout.setVisibility(View.GONE);
                noNetworkLayout.setVisibility(View.GONE);


            } else {
                noDeviceLayout.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
                noNetworkLayout.setVisibility(View.GONE);

            }
        } else {
            gridView.setVisibility(View.GONE);
            noDeviceLayout.setVisibility(View.GONE);
            noNetworkLayout.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Runs on resume, whenever the fragment is shown, on pull-to-refresh and from the refresh
     * button; each call replaces or clears the whole list.
     */
    private void loadDeviceList() {

        LogUtil.info("HTTP_TAG", "--------------------------------------------DeviceFragment 页面的列表");


        HttpService.getMyDevices(new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String response) {
                LogUtil.info("HTTP_TAG", "--------------------------------------------DeviceFragment 页面的列表");

                // Called first on the success path so the pull-to-refresh indicator stops even
                // when the body turns out to be unusable; the failure path calls it as well.
                gridView.onRefreshComplete();
                LogUtil.debug("HTTP_TAG", "++++++++++++++" + response);

                BoundDeviceEntity entity = JsonUtil.fromJson(response, BoundDeviceEntity.class);
                if (null != entity && entity.isSuccess()) {

                    if (CollectionUtil.isNotEmpty(entity.deviceList)) {
                        // A non-empty server list replaces the field's reference, while an empty
                        // one clears the current list in place, so the adapter sees an empty list
                        // either way after setItems.
                        deviceList = entity.deviceList;
                    } else {
                        deviceList.clear();
                    }
                    deviceAdapter.setItems(deviceList);
                    refreshStateView();

                } else {
                    // An unparsable or unsuccessful body goes through the same handling as a
                    // transport failure.
                    onFailure2("获取设备列表失败");
                }
            }

            @Override
            public void onFailure2(String msg) {
                // The list is cleared on failure, so the screen shows the no-device or no-network
                // layout instead of devices whose state can no longer be refreshed.
                super.onFailure2(msg);
                gridView.onRefreshComplete();

                deviceList.clear();

                deviceAdapter.setItems(deviceList);
                refreshStateView();
            }
        });


    }


    /**
     * Wires the two buttons of the no-network layout: one reloads the list, the other opens the
     * system Wi-Fi settings through that action string.
     */
    private void bindClickListeners() {
        //重新加载
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDeviceList();
            }
        });
        //打开WLAN设置
        checkNetworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
                startActivity(wifiSettingsIntent);
            }
        });

    }

    /**
     * viewId is not used; both the top bar icon and the add-device text open the same activity,
     * and only if openActivityIfLoggedIn allows it.
     */
    private void openAddDevice(int viewId) {
        openActivityIfLoggedIn(AddDevicesActivity.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops polling when the fragment is destroyed; purge removes the cancelled tasks from the
        // timer's queue before the reference is dropped.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();

            pollTimer = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        noDeviceLayout = ViewUtil.findView(rootView, R.id.rlNoDevice);
        topBar = ViewUtil.findView(rootView, R.id.topBar);
        gridView = ViewUtil.findView(rootView, R.id.gridView);
        noNetworkLayout = ViewUtil.findView(rootView, R.id.NoNetWork_Layout);
        refreshButton = ViewUtil.findView(rootView, R.id.btn_refresh);
        checkNetworkButton = ViewUtil.findView(rootView, R.id.tvCheck_Network);

        // The adapter is attached here, so later setItems calls redraw the grid.
        gridView.setAdapter(deviceAdapter);
        topBar.setTitle("我的设备");
        topBar.setTopBarRightIcon(R.mipmap.nav_add);
        topBar.setTopBarLeftGone();
        topBar.setTopBarClickListener(new TopBar.TopBarClickListener.Null() {
            @Override
            public void onRightClick() {
                openAddDevice(topBar.rightButton.getId());
            }
        });

        ViewUtil.setOnClickListeners(rootView, new OnNoDoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                openAddDevice(R.id.tvAddDevice);
            }
        }, R.id.tvAddDevice);

        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                loadDeviceList();
            }
        });

        gridView.setOnItemClickListener(itemClickListener);


        bindClickListeners();
    }

    /**
     * Polling follows visibility: showing the fragment reloads the list and starts a new timer,
     * and hiding it cancels the timer, so status requests stop while another tab is in front.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            LogUtil.info("HTTP_TAG", "----------------------onHiddenChanged1");
            loadDeviceList();
            // A fresh Timer is needed on each show because the hide branch and onDestroy() cancel the old
            // one, and a cancelled Timer cannot take new tasks.
            pollTimer = new Timer();

            schedulePolling();
        } else {

            if (pollTimer != null) {
                LogUtil.info("HTTP_TAG", "----------------------onHiddenChanged2");

                pollTimer.cancel();
                pollTimer.purge();
                pollTimer = null;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered only between onStart and onStop, so MQTT pushes that arrive
        // while the fragment is stopped are not seen; the reload in onResume brings the list back
        // in step.
        BroadcastUtil.registerReceiver(mqttReceiver7);
    }

    @Override
    public void onStop() {
        super.onStop();
        BroadcastUtil.unregisterReceiver(mqttReceiver7);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.info("HTTP_TAG", "----------------------onResume");
        // Reloads on every resume as well as on show, so coming back from AddDevicesActivity or
        // Wi-Fi settings refreshes the list.
        loadDeviceList();
    }
}
