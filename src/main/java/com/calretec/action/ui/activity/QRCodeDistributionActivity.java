/*
 * Shows the device identified by a scanned QR code and starts the add-device flow. initContent
 * reads the UUID from the QR_CODE_RESULT_FROM_UUID extra and requests the device info. On success
 * it fills in the image and name; on any failure it shows a placeholder image and a not-found
 * text. The add button needs a logged-in user and loaded device data; it then opens
 * ConnectionGuideActivity and stores the device fields in App.Intent_data for the screens that
 * follow.
 */
package com.calretec.action.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.entity.ScannedDeviceRequestDetailEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.DrawableUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

public class QRCodeDistributionActivity extends BaseActivity {
    private ImageView deviceImageView;
    private TextView deviceNameView;
    private String deviceUuid;

    /**
     * Set only when the info request succeeds and stays null otherwise, so for a logged-in user
     * the add button does nothing until the device data has loaded.
     */
    ScannedDeviceRequestDetailEntity.DataEntity deviceData;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        deviceImageView = (ImageView)ViewUtil.findView(this.currentActivity, R.id.iv);
        deviceNameView = (TextView)ViewUtil.findView(this.currentActivity, R.id.tv);

        ((TopBar) ViewUtil.findView(this.currentActivity, R.id.topBar)).setTitle(" ");
        ViewUtil.findView(this.currentActivity, R.id.btnAdd).setBackground(DrawableUtil.createDefaultDrawable());
        ViewUtil.findView(this.currentActivity, R.id.btnStart).setBackground(DrawableUtil.createDefaultDrawable());
        ViewUtil.setOnClickListeners(currentActivity, clickListener, new int[]{R.id.btnAdd, R.id.btnStart});

        if(getIntent() != null) {
            deviceUuid = getIntent().getStringExtra("QR_CODE_RESULT_FROM_UUID");
            // The loading dialog shows before the request, and both callbacks hide it.
            showDefaultLoading();
            HttpService.getDeviceInfo(deviceUuid, "", new HttpUtil.ResponseCallBack() {
                @Override
                public void onSuccess(String response) {
                    hideLoading();
                    LogUtil.debug("HTTP_TAG", "--------------" + response);
                    // Server-reported failures, unparsable bodies and unsuccessful bodies all go
                    // through onFailure2, so each ends in the same placeholder state. The remarks
                    // text is passed on only when the body parsed.
                    if (HttpService.isFailed(response)) {
                        onFailure2(HttpService.getErrorMessage(response));
                    } else {
                        ScannedDeviceRequestDetailEntity resultEntity = JsonUtil.fromJson(response, ScannedDeviceRequestDetailEntity.class);
                        if (resultEntity != null && resultEntity.isSuccess() && resultEntity.data != null) {
                            ViewUtil.loadImage(resultEntity.data.image, R.mipmap.ic_no_device, false, deviceImageView);
                            deviceNameView.setText(resultEntity.data.modelNameOut);

                            deviceData = resultEntity.data;
                        } else {
                            onFailure2(resultEntity == null ? "" : resultEntity.remarks);
                        }
                    }
                }

                @Override
                public void onFailure2(String errMsg) {
                    hideLoading();
                    LogUtil.debug("HTTP_TAG", "--------------" + errMsg);
                    ViewUtil.loadImage(null, R.mipmap.ic_no_device, false, deviceImageView);
                    deviceNameView.setText("没有找到相关信息");
                }
            });
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_qrcode_distribution;
    }

    private OnNoDoubleClickListener clickListener = new OnNoDoubleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.btnAdd:
                    // With no logged-in user, only a confirm dialog appears; confirming opens
                    // LoginActivity, and no device data is stored.
                    if(App.Intent_data.userData == null) {
                        DialogUtil.showConfirmDialog(currentActivity, "请先登录", new DialogUtil.ConfirmCancelInterface.Null() {
                            @Override
                            public void onConfirm() {
                                openActivity(LoginActivity.class);
                            }
                        });
                    } else {
                        if (deviceData != null) {
                            // startActivity only queues the launch, so the App.Intent_data fields
                            // below are assigned before the new screen's code runs on the main
                            // thread.
                            startActivity(new Intent(currentActivity, ConnectionGuideActivity.class).putExtra("uuid", deviceUuid));
                            App.Intent_data.productId = deviceData.model;
                            App.Intent_data.deviceName = deviceData.modelNameOut;
                            App.Intent_data.uuid = deviceUuid;
                            App.Intent_data.deviceType = deviceData.typeEn;
                        }
                    }
                    break;
                case R.id.btnStart:
                    ToastUtil.showToast("btnStart");
                    break;
            }
        }
    };
}
