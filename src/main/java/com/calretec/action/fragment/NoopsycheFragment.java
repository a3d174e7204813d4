/*
 * Shows the logged-in user's devices in a pull-to-refresh list, with an empty-state layout when
 * there are none. Sliding a row and confirming unbinds that device, and tapping a row opens its
 * plugin page. onResume fetches the list through tryRestoreViewState and registers for EventBus
 * events, and onPause unregisters them. Sticky push messages then rewrite per-device status text
 * in place. The shared devices list feeds the adapter, saveViewState picks list or empty layout by
 * its size, and isMqttMode chooses which status source the rows display.
 */
package com.calretec.action.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calretec.action.DB.PlugManagerDao;
import com.calretec.action.R;
import com.calretec.action.activity.DistributionStepActivity;
import com.calretec.action.activity.HomeActivity;
import com.calretec.action.activity.PlugManagerActivity;
import com.calretec.action.activity.WebDeviceDetailActivity;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.common.listviewbaseadapter.CommonAdapter;
import com.calretec.action.common.listviewbaseadapter.CommonViewHolder;
import com.calretec.action.entity.DeviceEntityList;
import com.calretec.action.entity.Events;
import com.calretec.action.entity.PlugEntity;
import com.calretec.action.entity.search.DeviceState;
import com.calretec.action.json.ResponseResult;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.ListUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.LoginResult;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.SlideDeleteListView;
import com.calretec.action.widget.VerticalSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Row taps reach onItemClick because initView sets this fragment as the list's item click
 * listener.
 */
public class NoopsycheFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private TextView loginText;
    private Context context;
    private VerticalSwipeRefreshLayout refreshLayout;
    private SlideDeleteListView listView;
    private ViewGroup noDataLayout;
    private ViewGroup headLayout;
    /**
     * Turned on when a push message matches a listed device and turned off by every list fetch, so
     * fetched states show until the next matching push.
     */
    private boolean isMqttMode = false;
    /**
     * Backing list for the adapter; tryRestoreViewState may point it at a new list from the
     * response, so each change is passed back through adapter.setItems.
     */
    private List<DeviceEntityList.DeviceEntity> devices = new ArrayList<>();
    /**
     * Each row gets the device name as title, a hidden content line, the device image and a delete
     * button that asks for confirmation before unbinding by did.
     */
    private CommonAdapter<DeviceEntityList.DeviceEntity> adapter = new CommonAdapter<DeviceEntityList
            .DeviceEntity>(context, devices, R.layout.item_device_list_view_in_noopsysche_fragment) {
        @Override
        public void convert(CommonViewHolder holder, final DeviceEntityList.DeviceEntity device) {
            holder.setText2(R.id.tvTitle, device.name + "").setVisibility2(R.id.tvContent, View.INVISIBLE)
                    .setImageUrl2(R.id.ivLeft, device.image).setOnClickListener2(R.id.tv_btn_delete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context field is read when the button is clicked, after initView has set
                    // it.
                    DialogUtil.showWidthAdjustedConfirmDialog(context, "提示", "确认解除绑定设备?", new DialogUtil.DialogConfirmInterface() {
                        @Override
                        public void onConfirmed() {
                            unbindDevice(device.did);

                        }
                    });
                }
            });
            // In push mode the status column shows extraInfo, or blank when it is null or empty;
            // otherwise deviceState 1 shows the online label, 9 the offline label and any other
            // value blank.
            if (isMqttMode) {
                holder.setText2(R.id.tvDeviceId, TextUtils.isEmpty(device.extraInfo) ? "" : device.extraInfo);
            } else {
                switch (device.deviceState) {
                    case 1:
                        holder.setText2(R.id.tvDeviceId, "在线");
                        break;
                    case 9:
                        holder.setText2(R.id.tvDeviceId, "离线");
                        break;
                    default:
                        holder.setText2(R.id.tvDeviceId, "");
                        break;
                }

            }
        }
    };
    /**
     * Ignores the message's what value, so any message rebinds the adapter and re-runs the
     * list/empty switch; unbindDevice posts here after removing a row.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            adapter.setItems(devices);
            saveViewState();
        }
    };

    /**
     * Both add buttons open DistributionStepActivity, the download icon opens PlugManagerActivity
     * and the login prompt opens LoginActivity. The context captured here is what later callbacks
     * and dialogs use.
     */
    @Override
    protected void initView(View view) {
        context = getContext();
        loginText = (TextView) ViewUtil.findView(view, R.id.tvLogin);
        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.start(context);
            }
        });
        noDataLayout = (ViewGroup) ViewUtil.findView(view, R.id.rlNoData);
        headLayout = (ViewGroup) ViewUtil.findView(view, R.id.head_layout);
        ViewUtil.findView(view, R.id.ivAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DistributionStepActivity.start(getActivity());
            }
        });


        ViewUtil.findView(view, R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DistributionStepActivity.start(getActivity());
            }
        });

        ViewUtil.findView(view, R.id.ivDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), PlugManagerActivity.class));
            }
        });

        listView = (SlideDeleteListView) ViewUtil.findView(view, R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        refreshLayout = (VerticalSwipeRefreshLayout) ViewUtil.findView(view, R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeColors(0xfff48d41, 0xfff8bb8d, 0xfffdeee3);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads the whole list from the server; the response callback stops the
                // spinner.
                tryRestoreViewState();
            }
        });
    }

    /**
     * Stores nothing: with at least one device it shows the refresh layout and hides the empty
     * layout, and with zero devices it does the reverse.
     */
    private void saveViewState() {
        if (devices.size() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only when LoginResult reports a login, so otherwise a confirmed delete does nothing. It
     * casts the host to HomeActivity, so the fragment must sit inside one.
     */
    private void unbindDevice(final String deviceId) {
        LoginResult loginResult = LoginResult.getInstance(context);
        if (loginResult.isLoggedIn()) {
            ((HomeActivity) getActivity()).showDefaultProgress();
            HttpService.getInstance((HomeActivity) getActivity())
                    .unbindDevice(EJYApplication.getInstance().getLoginUserId(),
                            deviceId + "",
                            EJYApplication.getInstance().getLoginUser().getUid() + "",
                            EJYApplication.getInstance().getLoginUser().egFamilyId + "",
                            new HttpUtil.ResponseResultHandler<ResponseResult>() {
                                @Override
                                public void onResult(boolean isOk, ResponseResult obj) {
                                    // The slide is closed and progress dismissed before the result
                                    // is checked, so both happen on success, failure and a null
                                    // response; the getActivity check covers a detached fragment.
                                    listView.closeSlide();
                                    if (getActivity() != null) {
                                        ((HomeActivity) getActivity()).dismissProgress();
                                    }
                                    if (null == obj) {
                                        LogUtil.debug("HttpUtil", "null == obj");
                                        ToastUtil.showToast("解除设备失败");
                                        return;
                                    }
                                    // resultCode is parsed as an int; 1 is success and every other
                                    // value is reported as a failure, while a non-numeric code
                                    // throws NumberFormatException.
                                    switch (Integer.parseInt(obj.getResultCode())) {
                                        case 1:
                                            ToastUtil.showToast("解除设备成功");
                                            LogUtil.debug("HttpUtil", "解除设备成功");
                                            // Removes the first device whose did matches, then
                                            // breaks at once, because continuing a for-each after
                                            // remove can throw ConcurrentModificationException;
                                            // the screen update goes through the handler.
                                            for (DeviceEntityList.DeviceEntity device : devices) {
                                                if (device.did.equals(deviceId)) {
                                                    devices.remove(device);
                                                    handler.sendEmptyMessage(4100);
                                                    break;
                                                }
                                            }
                                            break;
                                        default:
                                            ToastUtil.showToast("解除设备失败");
                                            LogUtil.debug("HttpUtil", "解除设备失败");
                                            break;
                                    }
                                }
                            });
        }
    }

    @Override
    protected void initListener(View view) {

    }

    /**
     * Fetches the login user's devices. Every path stops the refresh spinner, rebinds the adapter
     * and calls saveViewState. A null response or a resultCode other than 1 empties the list, so
     * the empty layout appears.
     */
    private void tryRestoreViewState() {
        HttpService.getInstance(context).getDeviceList(EJYApplication.getInstance().getLoginUserId(),
                new HttpUtil.ResponseResultHandler<DeviceEntityList>() {
                    @Override
                    public void onResult(boolean isOk, DeviceEntityList obj) {
                        // Fresh server data carries deviceState, so rows return to code-based
                        // status until a push matches again.
                        isMqttMode = false;
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                        if (null == obj) {
                            LogUtil.debug("HttpUtil", "null == obj");
                            devices.clear();
                            adapter.setItems(devices);
                            saveViewState();
                            return;
                        }
                        switch (obj.resultCode) {
                            case 1:
                                if (ListUtil.isNotEmpty(obj.data)) {
                                    // devices now refers to the response's list rather than a
                                    // copy; when data has no items the current list is cleared
                                    // instead.
                                    devices = obj.data;
                                } else {
                                    devices.clear();
                                }
                                adapter.setItems(devices);
                                break;
                            default:
                                LogUtil.debug("HttpUtil", "获取设备信息失败");
                                devices.clear();
                                adapter.setItems(devices);
                                break;
                        }
                        saveViewState();
                    }
                });
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_noopsyche;
    }


    @Override
    protected void initData() {
    }

    /**
     * Sticky and on the main thread, so a push posted while the fragment is paused is delivered on
     * the next register in onResume. Only message type 20010 is handled; the sender is the device
     * id and the body becomes status text.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void jpushMessage(Events.JPushMessage.JPushMessageEntity entity) {
        switch (entity.ejcloudMessageType) {
            case 20010:
                String did = entity.ejcloudMessageSender + "";
                String state = "";
                String messageBody = entity.ejcloudMessageMessage;
                LogUtil.debug("mqtt", "--------------mqtt messageBody =" + messageBody);
                LogUtil.debug("mqtt", "--------------mqtt did =" + did);
                LogUtil.debug("mqtt", "--------------mqtt 设备消息=" + messageBody);
                // An empty body leaves state as "", which blanks the status text of the matching
                // device. A body starting with "AA" or a body that is not JSON is ignored.
                if (!TextUtils.isEmpty(messageBody)) {
                    // Example: body "9" gives the offline label, "1" the online label, and a JSON
                    // body gives DeviceState.runStateText, or blank when parsing returns null.
                    if ("9".equals(messageBody)) {
                        state = "离线";
                    } else if ("1".equals(messageBody)) {
                        state = "在线";
                    } else if (messageBody.startsWith("AA")) {
                        // messages starting with "AA" are not parsed here
                        return;
                    } else if (JsonUtil.isValidJson(messageBody)) {
                        DeviceState mqttDeviceState = JsonUtil.parseObject(messageBody, DeviceState.class);
                        if (mqttDeviceState != null) {
                            LogUtil.debug("mqtt", "--------------mqtt deviceState=" + mqttDeviceState);
                            state = mqttDeviceState.runStateText;
                        } else {
                            LogUtil.debug("mqtt", "--------------mqtt deviceState==null");
                            state = "";
                        }
                    } else {
                        LogUtil.debug("mqtt", "返回的数据错误,不是json格式 " + messageBody);
                        return;
                    }
                }
                LogUtil.debug("mqtt", "--------------mqtt did =" + did);
                LogUtil.debug("mqtt", "--------------mqtt state=" + state);
                // Every device with a matching did gets the text, and isMqttMode turns on only
                // when some device matches; the adapter is still rebound and notified when none
                // do.
                for (DeviceEntityList.DeviceEntity deviceEntity : devices) {
                    if (deviceEntity.did.equals(did)) {
                        isMqttMode = true;
                        deviceEntity.extraInfo = state;
                    }
                }
                adapter.setItems(devices);
                adapter.notifyDataSetChanged();
                // Clears every sticky event on the default bus, not just this one, so a handled
                // push is not delivered again on the next onResume.
                EventBus.getDefault().removeAllStickyEvents();
                break;
        }
    }

    /**
     * Looks up the tapped device's plugin by uuid. On resultCode 1 it records the plugin in
     * PlugManagerDao and opens WebDeviceDetailActivity; a null response or any other code shows a
     * toast.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
        ((HomeActivity) getActivity()).showProgress("加载中...");
        new HttpService(context).getPlugInfo(devices.get(i).uuid, new HttpUtil.ResponseResultHandler<PlugEntity>() {
            @Override
            public void onResult(boolean b, PlugEntity obj) {
                // Returns before touching the host when the fragment has been detached, since the
                // progress dismissal and startActivity need a live activity.
                if (getActivity() == null) {
                    return;
                }
                ((HomeActivity) getActivity()).dismissProgress();

                if (obj != null && Integer.parseInt(obj.getResultCode()) == 1) {
                    Intent intent = new Intent(getActivity(), WebDeviceDetailActivity.class);
                    intent.setAction("device native to web");
                    // The did extra is parsed to an int, while the URL below uses the same did as
                    // text.
                    intent.putExtra("did", Integer.parseInt(devices.get(i).did));
                    // Example: pluginUrl P, token T, topic C, uuid U and did D give
                    // P?token=T&topic=C&uuid=U&did=D.
                    intent.putExtra("url", obj.data.pluginUrl + "?token=" + EJYApplication.getInstance().getLoginUser().getToken() + "&topic=" + AppUtil.getOrCreateTopic() + "&uuid=" + devices.get(i).uuid + "&did=" + devices.get(i).did);
                    // Records the plugin's uuid, size, version and URL with the row's image before
                    // the detail page opens.
                    PlugManagerDao.getInstance().insertPlug(obj.data.uuid, devices.get(i).image, obj.data.pluginSize, obj.data.versionName, 0, obj.data.pluginUrl);
                    startActivity(intent);
                } else {
                    ToastUtil.showToast("插件不存在...");
                }
            }
        });
    }

    /**
     * Pairs with the register in onResume, so push updates reach only a resumed fragment while
     * sticky events wait on the bus.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When logged in, the list is shown and a fetch starts with the spinner on; the layout is
        // measured first so it has a size when setRefreshing(true) is called. When logged out,
        // only the login prompt shows and no fetch is made.
        if (EJYApplication.getInstance().isLoggedIn()) {
            loginText.setVisibility(View.GONE);
            headLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            refreshLayout.measure(0, 0);
            refreshLayout.setRefreshing(true);
            tryRestoreViewState();
        } else {
            loginText.setVisibility(View.VISIBLE);
            headLayout.setVisibility(View.GONE);
        }
        // Registering last means a pending sticky push is applied to the devices already in
        // memory, before the new fetch returns.
        EventBus.getDefault().register(this);
    }
}
