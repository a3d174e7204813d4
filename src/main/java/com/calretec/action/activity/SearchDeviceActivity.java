/*
 * Runs the Wi-Fi provisioning and device discovery screen. initViews wires the back icon and calls
 * startConfigAndScan, which clears the shared ScanDeviceResult lists, restarts the
 * application-wide distribution countdown, passes the intent's "ssid" and "pwd" to SwiftConfigData
 * and starts a timer that checks for found devices once a second. When the timer sees at least one
 * device it posts message 4098 to scanHandler, which stops the radar animation and moves on to
 * FindDeviceActivity. Local broadcasts update the countdown text and, when the countdown finishes,
 * stop provisioning and offer a rescan dialog. The back icon, the back key and onDestroy each stop
 * the timer, the animation and provisioning.
 */
package com.calretec.action.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.Constant;
import com.calretec.action.http.IOTMulticastSocket;
import com.calretec.action.http.UnickSocketMng;
import com.calretec.action.iot.config.ScanDeviceResult;
import com.calretec.action.iot.config.SwiftConfigData;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;

import java.util.Timer;
import java.util.TimerTask;

public class SearchDeviceActivity extends BaseActivity {
    private AnimationDrawable radarAnimation;
    WifiManager wifiManager;
    String wifiSsid;
    String wifiPassword;
    UnickSocketMng socketManager = new UnickSocketMng();
    private Timer scanTimer;
    String deviceMac = null;
    String deviceIp = null;
    String deviceImage = null;
    String deviceBrand = null;
    String deviceType = null;
    String deviceUuid = null;
    String deviceName = null;
    String deviceModel = null;
    String deviceAddress = null;
    String deviceId3 = null;
    String statusText = "";
    String errorMessage = null;
    String lastSsid = null;
    String lastPassword = null;
    String hintText = "";
    int retryCount = 0;
    private TextView countDownText;
    private boolean isScanning = false;
    private IOTMulticastSocket scanResult = null;

    private ImageView backIcon;
    private ImageView radarImage;

    /**
     * Registered in onCreate on Constant.ACTION.INTENT_FILTER and unregistered in onDestroy, so it
     * only handles countdown ticks and timeouts while this screen exists.
     */
    private BroadcastReceiver distributionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("DISTRIBUTION_COUNT_DOWN_SECOND".equals(intent.getAction())) {
                    // Converts the remaining milliseconds kept on the application instance into
                    // seconds for the countdown label.
                    countDownText.setText(" " + EJYApplication.getInstance().distributionRemainingMillis / 1000 + "秒");
                }
                if ("DISTRIBUTION_FINISH".equals(intent.getAction())) {
                    LogUtil.debug("HttpUtil","扫描超时....");
                    radarAnimation.stop();
                    scanTimer.cancel();
                    // 停止配网
                    SwiftConfigData.getInstance().stopConfig();
                    // Confirming runs startConfigAndScan again, which gives a fresh timer, cleared
                    // device lists and a 90-second countdown. Cancelling closes the screen, and
                    // onDestroy then repeats the stop calls.
                    DialogUtil.showRescanDialog(SearchDeviceActivity.this, new DialogUtil.DialogConfirmCancelInterface() {
                        @Override
                        public void onConfirmed() {
                            startConfigAndScan();
                        }

                        @Override
                        public void cancel() {
                            finish();
                        }
                    });
                }
            }
        }
    };

    /**
     * The device lists are cleared before provisioning and polling start, so the timer cannot end
     * the wait on devices left from an earlier run. scanResult is handed to SwiftConfigData before
     * startConfig. If either credential extra is missing, provisioning is skipped, but the
     * animation, countdown and polling still run.
     */
    private void startConfigAndScan(){
        wifiManager = (WifiManager) this.getSystemService(this.WIFI_SERVICE);
        EJYApplication.getInstance().distributionTimer.start();
        // The countdown text reads this field, so each run, including a rescan, starts from 90
        // seconds.
        EJYApplication.getInstance().distributionRemainingMillis = 90 * 1000;
        scanResult = ScanDeviceResult.getInstance();
        ScanDeviceResult.getInstance().devices.clear();
        ScanDeviceResult.getInstance().cachedDevices.clear();
        Intent intent = getIntent();
        wifiSsid = intent.getStringExtra("ssid");
        wifiPassword = intent.getStringExtra("pwd");
        // 准备监控参数
        SwiftConfigData.getInstance().setSocket(scanResult);
        if (wifiSsid != null && wifiPassword != null) {
            // 开始无线配置
            LogUtil.debug("HttpUtil", "启动配网线程....");
            SwiftConfigData.getInstance().setWifiManager(wifiManager);
            SwiftConfigData.getInstance().startConfig(wifiSsid, wifiPassword);
        }
        radarAnimation.start();
        // Each call creates a new Timer. On the rescan path the receiver has already cancelled the
        // previous one.
        scanTimer = new Timer();
        // Runs on a background timer thread, starting immediately and repeating every 1000 ms. It
        // only posts a message, and the UI work happens in scanHandler on the main thread.
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if ((ScanDeviceResult.getInstance().devices.size() > 0))  {
                    Message message = new Message();
                    message.what = 4098;
                    // The timer travels with the message, so the handler cancels exactly the timer
                    // that fired, even if scanTimer has since been replaced.
                    message.obj = scanTimer;
                    scanHandler.sendMessage(message);
                }
            }
        }, 0, 1000);
    }
    /**
     * Built with the no-argument constructor while the activity is constructed, so its messages
     * run on the main thread's looper.
     */
    private Handler scanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 4098:
                    // The discovery threads add under this lock, so the list is read under it too.
                    synchronized (ScanDeviceResult.getInstance()) {
                        LogUtil.debug("HttpUtil", "扫描到的设备"+ScanDeviceResult.getInstance().devices);
                    }
                    ((Timer) msg.obj).cancel();
                    radarAnimation.stop();
                    Intent intent = new Intent();
                    intent.setClass(SearchDeviceActivity.this, FindDeviceActivity.class);
                    // This screen finishes now, so the found-device screen answers its caller.
                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    };



    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_device;
    }

    @Override
    protected void initViews() {
        countDownText = (TextView) ViewUtil.findView(this,R.id.tvCountDown);
        backIcon = (ImageView) findViewById(R.id.back_icon);
        radarImage = (ImageView) findViewById(R.id.image_leida);
        radarImage.setImageResource(R.drawable.scan_device_radar_animation);
        radarAnimation = (AnimationDrawable) radarImage.getDrawable();
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radarAnimation.stop();
                if (scanTimer != null) scanTimer.cancel();
                SwiftConfigData.getInstance().stopConfig();
                SearchDeviceActivity.this.finish();
            }
        });
        startConfigAndScan();
    }

    @Override
    protected void onFirstResume() {

    }

    /**
     * A RESULT_OK from a screen started here is passed on to this screen's caller, and then this
     * screen closes. Other result codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode){
            case RESULT_OK:
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        (((EJYApplication) getApplication()).activities).add(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(distributionReceiver, Constant.ACTION.INTENT_FILTER);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(distributionReceiver);
        (((EJYApplication) getApplication()).activities).remove(this);
        // Repeats the stop calls, so leaving through finish() from the handler or from the rescan
        // dialog also ends provisioning.
        scanTimer.cancel();
        radarAnimation.stop();
        SwiftConfigData.getInstance().stopConfig();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key. It stops polling, the animation and provisioning before closing,
        // and returns true so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            scanTimer.cancel();
            radarAnimation.stop();
            SwiftConfigData.getInstance().stopConfig();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
