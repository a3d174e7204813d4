/*
 * Guides the user to switch on Bluetooth. On start it initialises BleHelper and asks it to enable
 * Bluetooth, then keeps the Next button enabled only while Bluetooth is on, checking each time the
 * window regains focus. Next opens the pairing screen when Bluetooth is on and closes this screen
 * either way; Cancel and the top bar's left action only close it.
 */
package com.calretec.action.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.common.device.ble.BleHelper;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;

public class GuideBiuetoothActivity extends BaseActivity {

    private TextView cancelButton;
    private TextView nextButton;
    private ImageView image;
    private TextView introduceText1;
    private TextView introduceText2;
    private TextView introduceText3;

    private OnNoDoubleClickListener clickListener = new OnNoDoubleClickListener() {

        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.btnCancel:
                    finish();
                    break;
                // Bluetooth is checked again at click time; if it is off, the guide just closes
                // without opening pairing.
                case R.id.btnNext:
                    if (BleHelper.getInstance().isBluetoothEnabled()) {
                        openActivity(BluetoothPairingActivity.class);
                    }
                    finish();
                    break;

            }
        }
    };

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // Registers the same listener for both buttons; onSingleClick tells them apart by view id.
        ViewUtil.setOnClickListeners(currentActivity, clickListener, new int[]{R.id.btnNext, R.id.btnCancel});
        TopBar topBar = (TopBar) ViewUtil.findView(currentActivity, R.id.topBar);
        topBar.setTitle("手机蓝牙未打开");
        image = (ImageView) ViewUtil.findView(currentActivity, R.id.image);
        nextButton = (TextView) ViewUtil.findView(currentActivity, R.id.btnNext);
        cancelButton = (TextView) ViewUtil.findView(currentActivity, R.id.btnCancel);
        // The helper is initialised before enableBluetooth uses it. No callback is passed, so the
        // result is not delivered here.
        BleHelper.getInstance().initWrapper(currentActivity);
        BleHelper.getInstance().enableBluetooth(currentActivity, null);
        introduceText1 = (TextView) ViewUtil.findView(currentActivity, R.id.tvIntroduce1);
        introduceText2 = (TextView) ViewUtil.findView(currentActivity, R.id.tvIntroduce2);
        introduceText3 = (TextView) ViewUtil.findView(currentActivity, R.id.tvIntroduce3);
        // The top bar's right action does nothing here.
        topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick() {

            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bluetooth_guide;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LogUtil.info("BLE_TAG", "------------------------------------" + hasFocus);
        // Focus comes back when a dialog or screen above this one closes, so the button follows
        // Bluetooth being switched while this screen was covered. Losing focus changes nothing.
        if (hasFocus) {
            // When Bluetooth is on, Next gets the blue style and is clickable; when it is off,
            // Next gets the gray style and is not clickable, so it cannot be pressed until
            // Bluetooth is enabled.
            if (BleHelper.getInstance().isBluetoothEnabled()) {
                nextButton.setBackgroundResource(R.drawable.shape_corner_blue);
                nextButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                nextButton.setClickable(true);
            } else {
                nextButton.setBackgroundResource(R.drawable.shape_corner_gray);
                nextButton.setTextColor(getResources().getColor(R.color.colorGaryBg));
                nextButton.setClickable(false);
            }
        }
    }
}
