/*
 * Lists the devices bound to the current account and keeps each row's state text current from MQTT
 * messages. onResume waits until the pull-to-refresh header has been laid out, then shows the
 * refresh indicator and calls loadDevices. loadDevices replaces the devices list that the adapter,
 * the count text and the item click all read. A broadcast receiver, registered in initContent and
 * unregistered in onDestroy, reads the helper's last MQTT response, writes a state string into the
 * matching device and redraws the list. Tapping a row passes the whole list and the row position
 * to DeviceInfoActivity.
 */
package com.calretec.action.ui.activity.family;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.common.CommonAdapter;
import com.calretec.action.common.CommonViewHolder;
import com.calretec.action.common.device.MqttClientHelper;
import com.calretec.action.entity.BoundDeviceEntity;
import com.calretec.action.entity.MqttResponseEntity;
import com.calretec.action.ui.activity.AddDevicesActivity;
import com.calretec.action.ui.activity.DeviceInfoActivity;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceActivity extends BaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_family_device;
	}

	private PullToRefreshListView listView;
	TextView countView;
	private ViewGroup emptyView;
	private List<String> deviceIds = new ArrayList<>();
	/**
	 * loadDevices replaces this list with the parsed server list or clears it on failure, and the
	 * receiver changes entries in place. The adapter only sees a replacement list after setItems.
	 */
	private List<BoundDeviceEntity.DeviceEntity> devices = new ArrayList<>();

	/**
	 * The name falls back to modelNameOut when it is empty, and a device with no state yet shows
	 * an empty state text.
	 */
	private CommonAdapter<BoundDeviceEntity.DeviceEntity> deviceAdapter = new CommonAdapter<BoundDeviceEntity.DeviceEntity>(currentActivity, devices, R.layout.adapter_list_view_family_device) {
		@Override
		public void convert(CommonViewHolder holder, int position, BoundDeviceEntity.DeviceEntity item) {
			ViewUtil.loadImage(item.image, R.mipmap.ic_no_device, true, ViewUtil.findView(holder.getView(), R.id.ivDeviceIcon));
			holder.setText2(R.id.tvDeviceName, StringUtil.defaultIfEmpty(item.name, item.modelNameOut));
			holder.setText2(R.id.tvDeviceState, StringUtil.defaultIfEmpty(item.deviceState, ""));
		}
	};


	/**
	 * No data is taken from the broadcast itself. The message is read from MqttClientHelper's
	 * lastResponse, so it is whatever response the helper stored last. Only message type 20010
	 * updates a device; other types are just logged.
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "MQTT_MESSAGE_ARRIVED".equals(intent.getAction())) {
				MqttResponseEntity responseEntity = MqttClientHelper.getInstance().lastResponse;
				if (responseEntity.ejcloudMessageType == 20010) {
					String did = "" + MqttClientHelper.getInstance().lastResponse.ejcloudMessageSender;
					String deviceState = "";
					String messageBody = MqttClientHelper.getInstance().lastResponse.ejcloudMessageMessage;
					LogUtil.debug("REPEAT_TAG", "--------------mqtt messageBody =" + messageBody);
					LogUtil.debug("REPEAT_TAG", "--------------mqtt did =" + did);
					LogUtil.debug("REPEAT_TAG", "--------------mqtt 设备消息=" + messageBody);
					// An empty body leaves deviceState as "", and the matching device below is still
					// given that empty value. A body starting with "AA" or a non-JSON body is ignored.
					if (!TextUtils.isEmpty(messageBody)) {
						// The plain codes map to fixed labels: "7" is upgrading, "9" offline and
						// "1" online. Other JSON bodies supply runstateText. For example, a body
						// of "9" from sender 42 sets the device whose did is "42" to "离线".
						if ("7".equals(messageBody)) {
							deviceState = "升级中";
						} else if ("9".equals(messageBody)) {
							deviceState = "离线";
						} else if ("1".equals(messageBody)) {
							deviceState = "在线";
						} else if (messageBody.startsWith("AA")) {// AA 开头的消息不处理
							return;
						} else {
							if (JsonUtil.isJson(messageBody)) {
								MqttResponseEntity.DeviceStateEntity stateEntity = JsonUtil.parseObject(messageBody, MqttResponseEntity.DeviceStateEntity.class);
								if (stateEntity != null) {
									LogUtil.debug("REPEAT_TAG", "--------------mqtt deviceState=" + stateEntity);
									// When parsing gives null, deviceState stays "" and the
									// matching device's state is still cleared below.
									deviceState = stateEntity.runstateText;
								} else {
									LogUtil.debug("REPEAT_TAG", "--------------mqtt deviceState==null");
								}
							} else {
								LogUtil.debug("REPEAT_TAG", "返回的数据错误,不是json格式 " + messageBody);
								return;
							}
						}
					}

					LogUtil.debug("REPEAT_TAG", "--------------mqtt did =" + did);
					LogUtil.debug("REPEAT_TAG", "--------------mqtt state=" + deviceState);
					// Only the first device whose did matches is updated. setItems runs even when
					// nothing matches, which redraws the list unchanged.
					for (BoundDeviceEntity.DeviceEntity entity : devices) {
						if (entity.did.equals(did)) {
							LogUtil.debug("REPEAT_TAG", "--------------mqtt state=" + deviceState);
							entity.deviceState = deviceState;
							break;
						}
					}
					deviceAdapter.setItems(devices);
				} else {
					LogUtil.debug("HTTP_TAG", "mqttResponseEntity.ejcloudMessageMessageType " + responseEntity.ejcloudMessageMessageType);
				}
			}
		}
	};

	@Override
	protected void initContent(Bundle savedInstanceState) {

		// The receiver stays registered until onDestroy, so state updates keep arriving for the
		// whole life of the screen.
		BroadcastUtil.registerReceiver(stateReceiver);

		emptyView = (ViewGroup) ViewUtil.findView(currentActivity, R.id.vgNoData);
		emptyView.setVisibility(View.GONE);
		TopBar topBar = (TopBar) ViewUtil.findView(currentActivity, R.id.topBar);
		topBar.setTitle("我的设备");
		topBar.setTopBarRightIcon(R.mipmap.nav_add);
		topBar.setTopBarClickListener(new TopBar.TopBarClickListener.Null() {
			@Override
			public void onLeftClick() {
				finish();
			}

			@Override
			public void onRightClick() {
				openAddDevice();
			}
		});

		countView = (TextView) ViewUtil.findView(currentActivity, R.id.tvCount);
		listView = (PullToRefreshListView) ViewUtil.findView(currentActivity, R.id.listView);
		listView.setAdapter(deviceAdapter);
		// A manual pull reloads the full list; there is no paging.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadDevices();
			}
		});
		listView.setOnItemClickListener(new OnNoDoubleItemClickListener() {
			@Override
			public void onSingleItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The whole list goes in as a Serializable extra along with the tapped row's
				// position, so the next screen gets every device, not just the tapped one.
				Intent intent = new Intent(DeviceActivity.this, DeviceInfoActivity.class);
				intent.putExtra("DEVICE_LIST_INFO", (Serializable) devices);
				intent.putExtra("DEVICE_LIST_INFO_POSITION", position);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BroadcastUtil.unregisterReceiver(stateReceiver);
	}

	/**
	 * When the list is empty, the empty view replaces the count line. Otherwise the count reads,
	 * for example, "共有2个设备" for two devices.
	 */
	private void updateCountText() {
		countView.setVisibility(CollectionUtil.isEmpty(devices) ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(CollectionUtil.isEmpty(devices) ? View.VISIBLE : View.GONE);
		String countText = CollectionUtil.isEmpty(devices) ? "没有设备" : "共有" + devices.size() + "个设备";
		countView.setText(countText);
	}

	private void openAddDevice() {
		openActivityIfLoggedIn(AddDevicesActivity.class);
	}

	/**
	 * Errors reported by HttpService.isFailed and unparseable or unsuccessful bodies all go to
	 * onFailure2. onFailure2 ends the loading and refresh state and empties the list, so no stale
	 * devices remain.
	 */
	private void loadDevices() {
		LogUtil.info("HTTP_TAG", "--------------------------------------------DeviceActivity 页面的列表");

		showDefaultLoading();
		HttpService.getMyDevices(new HttpUtil.ResponseCallBack.Null() {
			@Override
			public void onSuccess(String response) {
				hideLoading();
				listView.onRefreshComplete();
				LogUtil.debug("HTTP_TAG", "++++++++++++++" + response);
				if (HttpService.isFailed(response)) {
					onFailure2(HttpService.getErrorMessage(response));
				} else {
					BoundDeviceEntity entity = JsonUtil.parseObject(response, BoundDeviceEntity.class);
					if (entity != null && entity.isSuccess()) {
						if (CollectionUtil.isNotEmpty(entity.deviceList)) {
							// The field now refers to the server's list. States written by earlier
							// MQTT messages live on the old entities and are not copied across.
							devices = entity.deviceList;
						} else {
							devices.clear();
						}
						deviceAdapter.setItems(devices);
						updateCountText();
					} else {
						onFailure2("获取设备列表失败");
					}
				}
			}

			@Override
			public void onFailure2(String msg) {
				hideLoading();
				super.onFailure2(msg);
				listView.onRefreshComplete();
				devices.clear();
				deviceAdapter.setItems(devices);
				updateCountText();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// 等头部布局有高度后再触发刷新
		listView.getHeaderLayout().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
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
