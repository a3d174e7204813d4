/*
 * Gate screen before ConnectDevice. The next button checks that the phone's current Wi-Fi SSID
 * contains "eg_uAP_" and, if so, starts ConnectDevice with the "ssid" and "pwd" extras this screen
 * received. Otherwise it shows a toast asking the user to join the device hotspot. Views are found
 * in initViews and listeners are bound on the first resume.
 */
package com.calretec.action.activity;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.WifiAdmin;

public class ConnectDeviceHotspot extends BaseActivity {

    private ImageView backImage, helpImage;
    private Button nextButton;
    /**
     * Home network credentials, passed on unchanged to ConnectDevice.
     */
    private String ssid, pwd;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent;
            switch (view.getId()) {
                case R.id.connectdevice_image_back:
                    finish();
                    break;
                case R.id.connectdevice_help:
                    intent = new Intent(ConnectDeviceHotspot.this, com.calretec.action.ui.activity.UserGuideActivity.class);
                    startActivity(intent);
                    break;
                case R.id.connectdevice_btn_next:
                    // The check runs on each tap, so a hotspot joined while this screen is open is
                    // seen on the next press.
                    if (isDeviceHotspot()) {
                        intent = new Intent(ConnectDeviceHotspot.this, ConnectDevice.class);
                        intent.putExtra("ssid", ssid);
                        intent.putExtra("pwd", pwd);
                        startActivity(intent);
                    } else {
                        ToastUtil.showToast("请连接设备热点");
                    }
                    break;
                default:
                    break;
            }
        }

        // Reads a fresh WifiInfo on each call and matches the prefix anywhere in the SSID, not
        // only at its start.
        private boolean isDeviceHotspot() {
            WifiAdmin wifiAdmin = new WifiAdmin(ConnectDeviceHotspot.this);
            WifiInfo wifiInfo = wifiAdmin.getWifiInfo();
            String ssid = wifiInfo.getSSID();
            if (ssid.contains("eg_uAP_")) {
                return true;
            }
            return false;
        }
    };

    private void bindClickListeners() {
        backImage.setOnClickListener(clickListener);
        helpImage.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_connect_device_hotspot;
    }

    @Override
    protected void initViews() {
        // A missing extra leaves the field null, yet ConnectDevice needs both values when it
        // builds its payload.
        ssid = getIntent().getStringExtra("ssid");
        pwd = getIntent().getStringExtra("pwd");
        backImage = (ImageView) findViewById(R.id.connectdevice_image_back);
        helpImage = (ImageView) findViewById(R.id.connectdevice_help);
        nextButton = (Button) findViewById(R.id.connectdevice_btn_next);
    }

    @Override
    protected void onFirstResume() {
        // Listeners are attached only after initViews has looked up the views they go on.
        bindClickListeners();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature is requested before super.onCreate, and the activity stays in the
        // application's list until onDestroy removes it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        EJYApplication application = (EJYApplication) getApplication();
        application.activities.add(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EJYApplication application = (EJYApplication) getApplication();
        application.activities.remove(this);
    }

}
