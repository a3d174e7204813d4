/*
 * Waits while newly configured devices are bound to the account through HttpService.bindDevice,
 * using the IOTGetToken token. initViews picks one of two paths. If ScanDeviceResult already
 * caches devices, ManyDeviceBindThread binds every cached device that has a usable did and then
 * posts 201 to open AddResultActivity. Otherwise startScanPolling checks each second for the
 * device with the intent's MAC, and once it has a did, queryBindResult binds that one device and
 * goes to AddSuccessActivity or a failure dialog. statusTimer animates the centre icon through
 * bindHandler, bindTimer repeats queryBindResult after a retry, and onDestroy clears the shared
 * scan lists and stops the background work.
 */
package com.calretec.action.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.http.IOTMulticastSocket;
import com.calretec.action.iot.config.ScanDeviceResult;
import com.calretec.action.iot.config.SwiftDevices;
import com.calretec.action.iot.dom.IOTGetToken;
import com.calretec.action.json.ResponseResult;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.lemonsoft.lemonhello.LemonHello;
import net.lemonsoft.lemonhello.LemonHelloAction;
import net.lemonsoft.lemonhello.LemonHelloInfo;
import net.lemonsoft.lemonhello.LemonHelloView;
import net.lemonsoft.lemonhello.interfaces.LemonHelloActionDelegate;

/**
 * 等待Wifi绑定界面(等绑定结果界面)
 */
@SuppressLint("NewApi")
public class AddDevicedingActivity extends BaseActivity {
    private TextView loadingText;
    private TextView loadingFailText;
    private Button resetButton;

    String uuid;
    String mac;
    String imageUrl;
    String brand;
    String type;
    private IOTMulticastSocket multicastSocket =null;
    protected Context context;
    String ip = null;
    String spareText1 = null;
    String spareText2 = null;
    String spareText3 = null;

    String deviceId2 = null;

    private ManyDeviceBindThread manyBindThread = null;
    private HttpService httpService;

    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there and
     * may touch views.
     */
    private final Handler bindHandler = new BindHandle();

    private Timer statusTimer;

    private Timer bindTimer;

    private Timer pollingScanDevice;

    /**
     * Counts one-second polling ticks; reaching 60 posts the failure message -1.
     */
    private Integer elapsedSeconds = 0;

    private int iconIndex = 0;
    private ImageView centerImage = null;

    private  int[] iconIds = {
            R.drawable.swift_add_device_iconfont_wifi_1,
            R.drawable.swift_add_device_iconfont_wifi_2,
            R.drawable.swift_add_device_iconfont_wifi_3
    };

    /**
     * Counts queryBindResult runs by bindTimer. A non-zero value is the sign that bindTimer exists
     * and must be cancelled. It goes back to 0 after six runs and in showRetryState.
     */
    private int bindRetryCount = 0;

    /**
     * Set to false by the first non-null response in queryBindResult, so later responses fall to
     * the else branch.
     */
    private Boolean bindPending = true;

    /**
     * Counts bindDevice responses of any outcome. ManyDeviceBindThread loops until it equals the
     * number of cached devices.
     */
    private int bindCompleted = 0;

    private void bindDevice(final SwiftDevices devices, Boolean finallyRun) {
        // ext2 becomes "1" before the request, so bindAll skips this device on later passes. ext1
        // holds the failure text until a response with code 1 replaces it.
        devices.ext2 = "1";
        IOTGetToken iotgettoken = IOTGetToken.getInstance();
        devices.ext1 = "添加失败";
        httpService.bindDevice((iotgettoken.getToken() + ""), devices.uuid, devices.did, devices.mac, new HttpUtil.ResponseResultHandler<ResponseResult>() {
            @Override
            public synchronized void onResult(boolean success, ResponseResult result) {
                LogUtil.info( "HttpUtil", Thread.currentThread().toString());
                // Incremented for every response, including a null result, so a failed device
                // still counts toward the thread's stop condition.
                bindCompleted ++;
                if (result != null) {
                    if (Integer.parseInt(result.getResultCode()) == 1) {
                        devices.ext1 = "添加成功";

                    } else {
                        devices.ext1 = "添加失败";
                    }
                } else {
                    devices.ext1 = "添加失败";
                }
                LogUtil.info("HttpUtil", devices.toString());
            }
        });
    }

    private  void  showBindFailure(String message){
        // Sets the global LemonHello status colour and then shows the error dialog. Its button
        // hides the dialog and reopens AddDevicePwdActivity without finishing this screen.
        LemonHello.statusColor = Color.argb(160, 255, 51, 0);
        LemonHello.getErrorHello("失败", "很遗憾，添加设备失败！" + message)
                .addAction(new LemonHelloAction[]{new LemonHelloAction("我知道啦", new LemonHelloActionDelegate() {
            @Override
            public void onClick(LemonHelloView helloView, LemonHelloInfo helloInfo, LemonHelloAction helloAction) {
                helloView.hide();
                LemonHelloView.defaultHelloView().forceHide();
                AddDevicePwdActivity.start(AddDevicedingActivity.this);
            }
        })}).show(this);
    }

    class ManyDeviceBindThread extends Thread {
        public void run() {
            int bindingAllTimeoutCount = 0;
            // A copy: onDestroy empties the cached list while this thread may still be iterating it.
            ArrayList<SwiftDevices> all = new ArrayList<SwiftDevices>(ScanDeviceResult.getInstance().cachedDevices);
            // Each pass sends requests only for devices not yet sent and adds 2 to the timeout
            // counter. After 30 passes the counter reaches 60 and the loop breaks; with 29 sleeps
            // of 2 s, that is about 58 s. A device without a usable did never gets a response, so
            // only this limit ends the loop.
            while (bindCompleted < all.size()) {
                try {
                    bindAll(all);
                    LogUtil.info("HttpUtil", "" + all.toString());
                    bindingAllTimeoutCount += 2;
                    if (bindingAllTimeoutCount >= 60){
                        break;
                    }else{
                        Thread.sleep(2000);
                    }
                } catch (InterruptedException e) {
                    // 被中断（界面已关闭）后结束，不再绑定，也不打开结果界面
                    return;
                }
            }
            try {
                // Posted whether all responses arrived or the limit was hit; the handler then
                // opens AddResultActivity.
                bindHandler.sendEmptyMessage(201);
            } catch (Exception e) {
                LogUtil.error("HttpUtil", "sendEmptyMessage " + e.toString());
            }
        }

    }

    /**
     * 绑定所有的设备
     */
    private void bindAll(ArrayList<SwiftDevices> devices) {
        for (SwiftDevices loop : devices) {
            // A usable did is non-null, neither "NULL" nor empty. An empty ext2 marks a device not
            // yet sent.
            if (loop.did != null && !loop.did.equals("NULL") && !loop.did.equals("")) {
                if (loop.ext2.equals("")) {
                    bindDevice(loop, true);
                }
            }
        }
    }

    /**
     * Binds the single device from the intent extras. When the request was made with bindPending
     * still true, the first non-null response cancels the animation, and bindTimer when one
     * exists. It then goes to success on code 1, or shows a failure dialog: 30001 means the
     * appliance is not activated, 30002 that it is already bound, and any other code shows the
     * server's remarks. A null or later response shows the retry state, but only when bindTimer is
     * not running.
     */
    private void queryBindResult() {
        IOTGetToken iotgettoken = IOTGetToken.getInstance();
        LogUtil.info("HttpUtil", iotgettoken.getToken() + "," + uuid + "," + deviceId2 + "," + mac);
        httpService.bindDevice((iotgettoken.getToken()) + "", uuid, deviceId2, mac, new HttpUtil.ResponseResultHandler<ResponseResult>() {
            @Override
            public void onResult(boolean success, ResponseResult obj) {
                if (obj != null && bindPending) {
                    bindPending = false;
                    LogUtil.info( "HttpUtil", "obj.getResultCode()===" + obj.toString());
                    if (Integer.parseInt(obj.getResultCode()) == 1) {
                        if(bindRetryCount != 0) {
                            bindTimer.cancel();
                        }
                        statusTimer.cancel();
                        goToSuccess();
                    } else {
                        if(bindRetryCount != 0) {
                            bindTimer.cancel();
                        }
                        statusTimer.cancel();
                        if (30001 == Integer.parseInt(obj.resultCode)) {
                            showBindFailure("家电未激活");
                        } else if (30002 == Integer.parseInt(obj.resultCode)) {
                            showBindFailure("家电已绑定");
                        } else {
                            showBindFailure(obj.getRemarks());
                        }
                    }
                } else {
                    if (bindRetryCount == 0) {
                        showRetryState();
                    }
                }
            }
        });
    }

    /**
     * Resets the retry count, stops the animation, shows the failure icon, text and reset button.
     * Pressing reset restarts the animation and bindTimer.
     */
    private void showRetryState() {
        LogUtil.info("HttpUtil", "" + bindRetryCount);
        bindRetryCount = 0;
        loadingFailText.setVisibility(View.VISIBLE);
        resetButton.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.GONE);
        statusTimer.cancel();
        centerImage.setBackgroundResource(R.drawable.iconfont_swift_fail);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingFailText.setVisibility(View.GONE);
                resetButton.setVisibility(View.GONE);
                loadingText.setVisibility(View.VISIBLE);
                startStatusTimer();
                startBindTimer();
            }
        });
    }

    class BindHandle extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 201 finishes this screen. In contrast, -1 opens AddFailActivity and keeps this
                // screen, and 4097 carries the icon index in msg.obj.
                case 201:
                    LogUtil.info( "HttpUtil", "" + ScanDeviceResult.getInstance().cachedDevices.size());
                    Intent intent = new Intent(context, AddResultActivity.class);
                    intent.putExtra("successtype", "aaa");
                    startActivity(intent);
                    finish();
                    break;
                case -1:
                    statusTimer.cancel();
                    Intent nextIntent = new Intent(context, AddFailActivity.class);
                    startActivity(nextIntent);
                    break;
                case 4097:
                    Integer icon = (Integer) msg.obj;
                    centerImage.setBackgroundResource(iconIds[icon]);
                    break;
            }
        }
    }//end BindHandle

    @Override
    protected int getLayoutId() {
        // Also reads the intent extras, which initViews and the bind requests later use.
        context = this;
        uuid = getIntent().getStringExtra("UUID");
        mac = getIntent().getStringExtra("MAC");
        ip = getIntent().getStringExtra("IP");
        deviceId2 = getIntent().getStringExtra("DID");
        imageUrl = getIntent().getStringExtra("image");
        brand = getIntent().getStringExtra("brand");
        type = getIntent().getStringExtra("type");
        LogUtil.debug("----------------------brand", brand);
        LogUtil.debug("----------------------type", type);

        return R.layout.adding;
    }

    @Override
    protected void initViews() {

        LogUtil.debug("----------------------image", imageUrl);
        LogUtil.debug("----------------------mac", mac);
        NetworkImageView imageview = (NetworkImageView) ViewUtil.findView(this, R.id.img_left);
        ImageLoader imageLoader = EJYApplication.getInstance().imageLoader;
        imageview.setImageUrl(imageUrl, imageLoader);
        httpService = new HttpService(this);
        centerImage = (ImageView) findViewById(R.id.img_center);
        loadingText = (TextView) findViewById(R.id.add_device_loading);
        loadingFailText = (TextView) findViewById(R.id.swift_tv_fail);
        resetButton = (Button) findViewById(R.id.swift_btn_reset);
        // An empty cache means the device must first be found by MAC. Otherwise every cached
        // device is bound on a background thread.
        if (ScanDeviceResult.getInstance().cachedDevices.size() == 0) {
            startScanPolling();
        } else {
            manyBindThread = new ManyDeviceBindThread();
            manyBindThread.start();
        }
    }

    @Override
    protected void onFirstResume() {

    }

    /**
     * Each call replaces statusTimer with a new timer. Every 150 ms the index moves on and wraps,
     * for example 1, 2, 0, 1, and 4097 is posted to change the icon on the main thread.
     */
    public void startStatusTimer() {
        statusTimer = new Timer();
        statusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                iconIndex++;
                if (iconIndex >= iconIds.length) {
                    iconIndex = 0;
                }
                Message msg = new Message();
                msg.what = 4097;
                msg.obj = new Integer(iconIndex);
                bindHandler.sendMessage(msg);
            }
        }, 0, 150);
    }

    /**
     * Queries at once and then every 10 s. On the sixth run the timer cancels itself and the count
     * returns to 0, so one retry sends at most six requests over about 50 s.
     */
    public void startBindTimer() {
        bindTimer = new Timer();
        bindTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                bindRetryCount++;
                queryBindResult();
                if (bindRetryCount == 6) {
                    bindTimer.cancel();
                    bindRetryCount = 0;
                }
            }
        }, 0, 10000);
    }

    /**
     * Ticks every second. After 60 increments, the next tick posts -1 and stops. When the device
     * with the intent's MAC is found with a did other than "NULL", queryBindResult runs once and
     * the task stops. An exception during the lookup is printed, and the next tick tries again.
     */
    public void startScanPolling() {
        pollingScanDevice = new Timer();
        pollingScanDevice.schedule(new TimerTask() {
            @Override
            public void run() {
                if (elapsedSeconds >= 60) {
                    bindHandler.sendEmptyMessage(-1);
                    this.cancel();
                } else {
                    elapsedSeconds++;
                    try {
                        SwiftDevices loop = ScanDeviceResult.getInstance().findByMac(mac);
                        LogUtil.info( "HttpUtil", ScanDeviceResult.getInstance().devices.toString());
                        if (loop != null && !loop.did.equals("NULL")) {
                            queryBindResult();
                            this.cancel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 0, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes RESULT_OK on to the caller so the whole add-device chain can close.
        switch (resultCode) {
            case RESULT_OK:
                setResult(RESULT_OK);
                finish();
                break;
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EJYApplication application = (EJYApplication) getApplication();
        application.activities.add(this);
    }

    @Override
    protected void onDestroy() {
        // These singleton lists are shared with the scan code. ManyDeviceBindThread works on its
        // own copy, so clearing them here does not disturb its loop.
        ScanDeviceResult.getInstance().devices.clear();
        ScanDeviceResult.getInstance().cachedDevices.clear();
        statusTimer.cancel();
        // Scan polling stops with the screen, so it neither binds nor opens the fail screen later.
        if (pollingScanDevice != null) {
            pollingScanDevice.cancel();
        }
        // On the scan-polling path manyBindThread was never created. The exception from that null
        // reference is caught here, so destruction goes on.
        try {
            // The bind loop ends on the interrupt, so no more devices are bound and no result
            // screen opens.
            if (manyBindThread.isAlive()) {
                manyBindThread.interrupt();
                manyBindThread = null;
            }
        } catch (Exception e) {
        }

        EJYApplication application = (EJYApplication) getApplication();
        application.activities.remove(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stops the animation, and bindTimer when one is running, then finishes and consumes the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            statusTimer.cancel();
            if(bindRetryCount != 0) {
                bindTimer.cancel();
            }
            finish();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A zero count restarts the animation and hides the failure views. A non-zero count shows
        // the retry state, which also resets the count to 0.
        if(bindRetryCount == 0) {
            startStatusTimer();
            loadingFailText.setVisibility(View.GONE);
            resetButton.setVisibility(View.GONE);
        }else {
            showRetryState();
        }
    }

    protected void onStop() {
        super.onStop();
        ToastUtil.cancel();
        // statusTimer is cancelled on every stop, and onResume starts a fresh one.
        statusTimer.cancel();
        if(bindRetryCount != 0) {
            bindTimer.cancel();
        }
    }

    /**
     * Hands did, uuid, brand and type to AddSuccessActivity and closes this waiting screen.
     */
    private void goToSuccess() {
        Intent intent = new Intent();
        intent.putExtra("did", deviceId2);
        intent.putExtra("uuid", uuid);
        intent.putExtra("brand", brand);
        intent.putExtra("type", type);
        intent.setClass(AddDevicedingActivity.this, AddSuccessActivity.class);
        AddDevicedingActivity.this.startActivity(intent);
        finish();
    }
}
