/*
 * Drives the BLE network-setup step. On entry it resends the WiFi credentials to the device every
 * 3 s, and the broadcast receiver watches the device's replies. A successful WiFi acknowledgement
 * stops that loop and starts polling for the device id. A non-zero id triggers a server lookup and
 * then a single bind request, each of which ends on the success or failure screen. If no id has
 * arrived, the ProgressView listener and onRestart end the attempt with a failure message chosen
 * from the shared flags. Both Timer fields are created once per instance, so once they are
 * cancelled and nulled their start methods do nothing.
 */
package com.calretec.action.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.device.ble.BleHelper;
import com.calretec.action.common.device.ble.ReceivedDataEntity;
import com.calretec.action.common.device.ble.UartProtocolManger;
import com.calretec.action.entity.ScannedDeviceRequestDetailEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.widget.PercentageRing;
import com.calretec.action.ui.widget.ProgressView;
import com.calretec.action.util.BroadcastUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.Timer;
import java.util.TimerTask;

public class BluetoothScanningActivity extends BaseActivity {

    private PercentageRing percentageRing;
    private ProgressView progressView;
    private TextView cancelButton;
    /**
     * Set by each WiFi reply according to UartProtocolManger.isSuccess. Together with didReceived
     * and bleDisconnected it picks the failure message shown when the attempt ends.
     */
    private boolean routeInfoReceived = false;
    /**
     * Lets bindDevice run at most once per screen: it starts true and is set to false right after
     * the first bind request is issued, so later id replies only repeat the device-info lookup.
     */
    private boolean bindResultHandled = true;
    /**
     * True until the first successful WiFi reply, so only that reply starts the id-polling timer.
     */
    private boolean firstRoutePending = true;
    /**
     * True until the first id reply of twelve zeros, which is the only such reply that calls
     * startDidTimer.
     */
    private boolean firstDidPending = true;
    /**
     * Becomes true when a non-zero id arrives; while it is false, the end-of-progress and
     * onRestart paths show a failure screen.
     */
    private boolean didReceived = false;
    /**
     * Follows the last connect or disconnect broadcast, and it takes priority when the failure
     * message is chosen.
     */
    private boolean bleDisconnected = false;

    /**
     * Created with the instance and never recreated. cancelTimers and the WiFi-success path null
     * it, after which startRouteTimer is a no-op; a cancelled Timer cannot take new tasks, which
     * is why the null checks matter.
     */
    private Timer routeTimer = new Timer();
    /**
     * Same lifecycle as routeTimer: it is nulled when a real id arrives or when the timers are
     * cancelled.
     */
    private Timer didTimer = new Timer();

    //广播接收器
    private BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(null != intent){
                if("BLE_DEVICE_DISCONNECTED".equals(intent.getAction())){
                    // On disconnect the stored device address is passed to sendString, and the
                    // link is marked down until a connected broadcast clears the flag.
                    BleHelper.getInstance().sendString(App.Intent_data.bleAddress);
                    LogUtil.debug("BLE_TAG", "-------------正在重连。。");
                    bleDisconnected = true;
                }
                if("BLE_DEVICE_CONNECTED".equals(intent.getAction())){
                    bleDisconnected = false;
                }

                if ("BLE_RECEIVED_DATA".equals(intent.getAction())){
                    // rawValue[5] is read as the reply's command byte; the length check keeps that
                    // index in range for short frames.
                    ReceivedDataEntity entity = (ReceivedDataEntity)intent.getSerializableExtra("BLE_RECEIVED_DATA");
                    //0x67 推送wifi信息
                    if (entity.rawValue.length > 5 && entity.rawValue[5] == 0x67){
                        boolean b = UartProtocolManger.isSuccess(entity.rawValue);
                        LogUtil.debug("BLE_TAG","routeInfoReceive================" + b);
                        if (b){
                            // Stopping the WiFi resend loop here keeps it from running alongside
                            // the id queries.
                            routeInfoReceived = true;
                            if(null != routeTimer){
                                routeTimer.cancel();
                                routeTimer.purge();
                                routeTimer = null;
                            }
                            // Only the first success starts id polling, which begins 5 s later and
                            // then repeats every 3 s.
                            if (firstRoutePending){
                                startDidTimer();
                                firstRoutePending = !firstRoutePending;
                            }
                        }else {
                            routeInfoReceived = false;
                        }
                    }
                    // 查询设备id
                    else if (entity.rawValue.length > 5 && entity.rawValue[5] == 0x42) {
                        String did = UartProtocolManger.parseMac(entity.rawValue);
                        LogUtil.debug("BLE_TAG", "蓝牙发送回来的did=====" + did);
                        LogUtil.debug("BLE_TAG", "给服务器传递的uuid=====" + App.Intent_data.uuid);

                        // A reply of twelve zeros is handled as no id yet: polling carries on (and
                        // is started here on the first such reply), and didReceived stays false.
                        if (did.equals("000000000000")) {
                            if (firstDidPending){
                                firstDidPending = firstDidPending ? !firstDidPending : firstDidPending;
                                startDidTimer();
                            }
                            didReceived = false;
                        }else {
                            // Stopping didTimer ends further status queries. Id replies that still
                            // arrive repeat the lookup, but bindResultHandled prevents a second
                            // bind.
                            didReceived = true;
                            // 通知服务器，设备已联网，获取设备信息
                            if (didTimer != null) {
                                didTimer.cancel();
                                didTimer.purge();
                                didTimer = null;
                            }

                            HttpService.getDeviceInfo(App.Intent_data.uuid, did, new HttpUtil.ResponseCallBack() {
                                @Override
                                public void onSuccess(String result) {
                                    LogUtil.debug("BLE_TAG", "蓝牙回调请求服务器返回的数据" + result);
                                    // When resultCode is missing or empty, no branch runs, so the
                                    // screen stays up until the progress listener ends it.
                                    String resultCode = JsonUtil.getString(result, "resultCode");
                                    if (!TextUtils.isEmpty(resultCode)) {
                                        if ("1".equals("" + resultCode)) {
                                            ScannedDeviceRequestDetailEntity scannedDeviceRequestDetailEntity = JsonUtil.parseObject(result, ScannedDeviceRequestDetailEntity.class);
                                            if (scannedDeviceRequestDetailEntity != null && scannedDeviceRequestDetailEntity.data != null) {
                                                App.Intent_data.scannedDeviceType = scannedDeviceRequestDetailEntity.data.typeEn;
                                                LogUtil.info("BLE_TAG", "boolean b===========" + bindResultHandled);
                                                if (bindResultHandled){
                                                    bindDevice(scannedDeviceRequestDetailEntity);
                                                    bindResultHandled = !bindResultHandled;
                                                }
                                            }else
                                            {
                                                openActivity(DeviceBindFailureActivity.class);
                                                finish();
                                            }
                                        } else {
                                            // For a resultCode other than "1", the server's "data"
                                            // field becomes the error text, with failure type "0".
                                            progressView.animateTo(270);
                                            String errorMsg = JsonUtil.getString(result, "data");
                                            openActivityWithExtras(DeviceBindFailureActivity.class, "BIND_DEVICE_FAILURE_ERROR",
                                                    errorMsg, "BIND_DEVICE_FAILURE_TYPE", "0");
                                            finish();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure2(String errorMsg) {
                                    openActivity(DeviceBindFailureActivity.class);
                                    finish();
                                }
                            });
                        }
                    }
                }
            }
        }
    };

    /**
     * 绑定设备
     */
    private void bindDevice(final ScannedDeviceRequestDetailEntity scannedDeviceRequestDetailEntity) {
        // Sends the uuid and the did and mac from the lookup result to the server. A "1"
        // resultCode with data opens the success screen carrying the name, did, image URL and mac.
        // Other codes show the server's "data" text with failure type "1". finish() runs only when
        // resultCode is non-empty; a transport failure goes to the plain failure screen.
        HttpService.bindDevice(App.Intent_data.uuid, scannedDeviceRequestDetailEntity.data.did, scannedDeviceRequestDetailEntity.data.mac, new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String result) {
                LogUtil.debug("BLE_TAG", "蓝牙绑定设备请求服务器返回的数据" + result);
                String resultCode = JsonUtil.getString(result, "resultCode");
                if (!TextUtils.isEmpty(resultCode)) {
                    if ("1".equals("" + resultCode)) {
                        if (scannedDeviceRequestDetailEntity.data != null) {
                            progressView.animateTo(360);
                            openActivityWithExtras(DeviceBindSuccessActivity.class, "BIND_DEVICE_SUCCESS_DEFAULT_NAME",
                                    scannedDeviceRequestDetailEntity.data.modelNameOut,
                                    "BIND_DEVICE_SUCCESS_DID",
                                    scannedDeviceRequestDetailEntity.data.did,
                                    "BIND_DEVICE_SUCCESS_IMAGE_URL",
                                    scannedDeviceRequestDetailEntity.data.image,
                                    "BIND_DEVICE_SUCCESS_MAC",
                                    scannedDeviceRequestDetailEntity.data.mac);
                        }else{
                            progressView.animateTo(324);
                            String errorMsg = JsonUtil.getString(result, "data");
                            openActivityWithExtras(DeviceBindFailureActivity.class, "BIND_DEVICE_FAILURE_ERROR",
                                    errorMsg, "BIND_DEVICE_FAILURE_TYPE", "1");
                        }
                    } else {
                        progressView.animateTo(324);
                        String errorMsg = JsonUtil.getString(result, "data");
                        openActivityWithExtras(DeviceBindFailureActivity.class, "BIND_DEVICE_FAILURE_ERROR",
                                errorMsg, "BIND_DEVICE_FAILURE_TYPE", "1");
                    }
                    finish();
                }

            }

            @Override
            public void onFailure2(String errorMsg) {
                openActivity(DeviceBindFailureActivity.class);
                finish();
            }
        });
    }

    private void initProgressListener() {
        // Both checkpoints cancel the send timers, and the later one also ends the attempt when no
        // id has arrived. The message order is: disconnected first, then id query failed if WiFi
        // was acknowledged, otherwise WiFi send failed. For example, routeInfoReceived true,
        // bleDisconnected false and didReceived false gives the id-query failure text.
        progressView.start(new ProgressView.OnFinishListener() {
            @Override
            public void onThreeQuartersComplete() {
                cancelTimers();
            }

            @Override
            public void onNearlyComplete() {
                cancelTimers();
                if (!didReceived){
                    String errorMsg;
                    if (bleDisconnected){
                        errorMsg = "蓝牙已断开，请重新连接配网";
                    }else if (routeInfoReceived){
                        errorMsg = "查询设备ID失败";
                    }else {
                        errorMsg = "发送wifi信息失败";
                    }

                    openActivityWithExtras(DeviceBindFailureActivity.class, "BIND_DEVICE_FAILURE_ERROR",
                            errorMsg, "BIND_DEVICE_FAILURE_TYPE", "0");
                    finish();
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Cancels and then nulls each timer. Nulling is what turns later start calls and repeated
     * cancels into no-ops, since a cancelled Timer rejects new tasks.
     */
    private void cancelTimers(){
        // 关闭定时器
        if (routeTimer != null) {
            routeTimer.cancel();
            routeTimer.purge();
            routeTimer = null;
        }
        if (didTimer != null) {
            didTimer.cancel();
            didTimer.purge();
            didTimer = null;
        }
    }

    private void startRouteTimer() {
        // 定时器，定时不断向蓝牙写入wifi信息
        if (routeTimer != null) {
            // 不断发送路由信息
            routeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BleHelper.getInstance().sendPackets(new byte[][]{UartProtocolManger.buildWifiPacket(App.Intent_data.wifiSsid, App.Intent_data.wifiPassword)});
                        }
                    });
                }
            }, 0, 3000);
        }
    }

    private void startDidTimer(){
        if (didTimer != null) {
            // The first query goes out 5000 ms after scheduling, then every 3000 ms; each send is
            // again posted to the UI thread.
            didTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 查询设备的did
                            BleHelper.getInstance().sendPackets(new byte[][]{UartProtocolManger.buildStatusQuery()});
                        }
                    });
                }
            }, 5000, 3000);
        }
    }

    /**
     * 断开连接
     */
    private void disconnectBle() {
        LogUtil.debug("-------------------------------- disConnectDevice");
        BleHelper.getInstance().disconnectDevice();
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // Registered before the sends below start, so their replies reach the receiver; it is
        // unregistered in onDestroy.
        BroadcastUtil.registerReceiver(bleReceiver);
        percentageRing = (PercentageRing) findViewById(R.id.Circle);
        progressView = (ProgressView) findViewById(R.id.circleProgress);
        cancelButton = (TextView) ViewUtil.findView(currentActivity, R.id.btnCancel);

        // 检查蓝牙是否连接上，如果连接断开，重新进行连接
        if (!BleHelper.getInstance().isConnected()) {
            BleHelper.getInstance().sendString(App.Intent_data.bleAddress);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Timers are cancelled before finish so that no packets are sent while the screen
                // closes.
                cancelTimers();
                finish();
            }
        });

        initProgressListener();

        // 不断发送WiFi、路由器信息到蓝牙设备
        if (!routeInfoReceived) {
            startRouteTimer();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bluetooth_scanning;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Timers, the ring animation and the receiver are all stopped before the BLE link is
        // disconnected.
        cancelTimers();
        progressView.stopAnimation();
        BroadcastUtil.unregisterReceiver(bleReceiver);
        disconnectBle();
        LogUtil.info("onDestroy", "onDestroy===========");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.info("onRestart", "onRestart===========");
        // Coming back to this screen after leaving it ends the attempt. The timers stop, and if no
        // id has arrived, the same message rules as onNearlyComplete apply; with an id already
        // received, the screen stays open.
        cancelTimers();
        progressView.animateTo(324);
        if (!didReceived){
            String errorMsg;
            if (bleDisconnected){
                errorMsg = "蓝牙已断开，请重新连接配网";
            }else if (routeInfoReceived){
                errorMsg = "查询设备ID失败";
            }else {
                errorMsg = "发送wifi信息失败";
            }

            openActivityWithExtras(DeviceBindFailureActivity.class, "BIND_DEVICE_FAILURE_ERROR",
                    errorMsg, "BIND_DEVICE_FAILURE_TYPE", "0");
            finish();
        }
    }
}
