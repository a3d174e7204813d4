/*
 * Starts a DeviceScanHelper scan under a spinning image and reacts to its broadcasts until a
 * device is found or the user gives up. SCANNING shows a seconds countdown taken from
 * remainingMillis, FOUND_DEVICE moves on to DeviceScannedActivity once foundDevices is non-empty,
 * and STOP_SCAN asks whether to scan again. isScanning is cleared while that question is shown, so
 * found-device broadcasts do not leave the screen underneath it.
 */
package com.calretec.action.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.common.device.DeviceScanHelper;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.BroadcastUtil;
import com.calretec.action.util.CollectionUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;

//AP扫描界面(没有蓝牙)
public class DeviceScanningActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_scanning;
    }

    ImageView scanningImage;

    TextView countDownText;

    RotateAnimation rotateAnimation;

    private boolean isScanning = true;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        BroadcastUtil.registerReceiver(scanReceiver);

        // topBar
        ((TopBar) ViewUtil.findView(currentActivity, R.id.topBar)).setTitle("搜索设备");


        //倒计时
        countDownText = ViewUtil.findView(this, R.id.tvCountDown);
        scanningImage = ViewUtil.findView(this, R.id.ivScanningFg);


        //进行设备扫描
        DeviceScanHelper.getInstance().startScan();

        // Turns 360 degrees about the image's own centre every 3000 ms, at constant speed and
        // without end, until toggleScanAnimation(false) cancels it.
        rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(3000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        scanningImage.setAnimation(rotateAnimation);
        toggleScanAnimation(true);

        ViewUtil.setOnClickListeners(currentActivity, new OnNoDoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        }, R.id.btnCancel);
    }

    private void toggleScanAnimation(boolean play) {
        if (play) {
            rotateAnimation.startNow();
        } else {
            rotateAnimation.cancel();
        }
    }

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("STOP_SCAN".equals(intent.getAction())) {
                    isScanning = false;
                    DialogUtil.showConfirmDialog(currentActivity, "提示", "未找到待连接设备，是否继续扫描？", "取消", "继续", new DialogUtil.ConfirmCancelInterface.Null() {
                        @Override
                        public void onConfirm() {
                            // Set again together with the restarted scan, so the next found device
                            // moves on to the list screen.
                            isScanning = true;
                            DeviceScanHelper.getInstance().startScan();
                            toggleScanAnimation(true);
                        }

                        @Override
                        public void onCancel() {
                            isScanning = true;
                            finish();
                        }
                    });

                } else if ("SCANNING".equals(intent.getAction())) {
                    // Whole seconds left, with the fraction dropped, so 4500 ms shows 4. The spin
                    // stops when the shown value reaches 1.
                    long remainingSeconds = DeviceScanHelper.getInstance().remainingMillis / 1000;
                    countDownText.setText("正在搜索设备…" + remainingSeconds + "秒");
                    if (remainingSeconds == 1) {
                        toggleScanAnimation(false);
                    }
                } else if ("FOUND_DEVICE".equals(intent.getAction())) {

                    LogUtil.debug("jdoe", "接收到有设备的广播1");

                    if (isScanning) {
                        LogUtil.debug("jdoe", "接收到有设备的广播2");
                        // Moves on only when the shared list actually holds a device, not merely
                        // because the broadcast arrived.
                        if (CollectionUtil.isNotEmpty(DeviceScanHelper.getInstance().foundDevices)) {
                            LogUtil.debug("jdoe", "接收到有设备的广播3");
                            openActivity(DeviceScannedActivity.class);
                            finish();
                        }
                    }
                } else {
                    LogUtil.debug("HTTP_TAG", "-------------other intent " + intent.getAction());
                }
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the rotation and detaches it from the image, then unregisters the receiver
        // registered in initContent.
        toggleScanAnimation(false);
        scanningImage.clearAnimation();
        BroadcastUtil.unregisterReceiver(scanReceiver);

    }
}
