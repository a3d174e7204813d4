/*
 * Shows the product from a successful scan and lets the user add it as a device. It reads the
 * QRCodeResultList that the scanner stored in App.Intent_data, so it may start only after that
 * field is set. The main button sends one of two HttpService add requests, chosen by impType, or
 * asks the user to log in when no user data exists. Both requests share responseCallback, which
 * closes the screen on success or shows the error and keeps the screen open.
 */
package com.calretec.action.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.entity.QRCodeResultList;
import com.calretec.action.entity.base.BaseResponseEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.DrawableUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

public class QRCodeScannerSuccessActivity extends BaseActivity {

    /**
     * Taken from the shared scan result in initContent and used by the click handler and the
     * success log.
     */
    private QRCodeResultList.QRCodeResultEntity resultEntity;
    private OnNoDoubleClickListener clickListener = new OnNoDoubleClickListener() {
        @Override
        public void onSingleClick(View view) {
            // Cancel just closes the screen.
            if (view.getId() == R.id.btnCancel) {
                finish();
            }
            if (view.getId() == R.id.btn) {
                // impType 20020 adds a device with its name, and 40000 adds a label device. Any
                // other type makes the button do nothing.
                switch (resultEntity.impType) {
                    case 20020:
                        if (App.Intent_data.userData != null) {//添加设备
                            // The outer class's super is called here because this code runs inside
                            // an anonymous listener. The loading indicator is hidden again in
                            // responseCallback.
                            QRCodeScannerSuccessActivity.super.showDefaultLoading();
                            // The numeric ids are turned into strings by concatenating them with
                            // "".
                            HttpService.addDevice(resultEntity.ipmId + "", resultEntity.productId + "", resultEntity.ipmName, responseCallback);
                        } else {//跳登录
                            DialogUtil.showConfirmDialog(currentActivity, "请先登录", new DialogUtil.ConfirmCancelInterface.Null() {
                                @Override
                                public void onConfirm() {
                                    openActivity(LoginActivity.class);
                                }
                            });
                        }
                        break;
                    case 40000:
                        if (App.Intent_data.userData != null) {
                            QRCodeScannerSuccessActivity.super.showDefaultLoading();
                            HttpService.addLabelDevice(resultEntity.ipmId + "", resultEntity.productId + "", responseCallback);
                        } else {
                            DialogUtil.showConfirmDialog(currentActivity, "请先登录", new DialogUtil.ConfirmCancelInterface.Null() {
                                @Override
                                public void onConfirm() {
                                    openActivity(LoginActivity.class);
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };
    private HttpUtil.ResponseCallBack responseCallback = new HttpUtil.ResponseCallBack() {
        @Override
        public void onSuccess(String body) {
            // Two checks apply: HttpService.isFailed on the raw body, then isSuccess on the parsed
            // entity. A body that cannot be parsed is reported with an empty message.
            if (HttpService.isFailed(body)) {
                onFailure2(HttpService.getErrorMessage(body));
            } else {
                BaseResponseEntity baseResponseEntity = JsonUtil.fromJson(body, BaseResponseEntity.class);
                if (baseResponseEntity != null && baseResponseEntity.isSuccess()) {
                    hideLoading();
                    finish();
                    ToastUtil.showToast("添加成功");
                    LogUtil.debug("HTTP_TAG", "添加成功 " + resultEntity.ipmId);
                } else {
                    onFailure2(baseResponseEntity == null ? "" : baseResponseEntity.remarks);
                }
            }
        }

        @Override
        public void onFailure2(String errorMsg) {
            // Every failure hides the loading indicator and keeps the screen open, so the user can
            // press the button again.
            hideLoading();
            ToastUtil.showToast(errorMsg);
            LogUtil.debug("HTTP_TAG", errorMsg);
        }
    };

    @Override
    protected void initContent(Bundle savedInstanceState) {
        TopBar topBar = ViewUtil.findView(this, R.id.topBar);
        topBar.setTitle(" ");
        ViewUtil.setOnClickListeners(currentActivity, clickListener, new int[]{R.id.btnCancel, R.id.btn});
        ViewUtil.findView(currentActivity,R.id.btn).setBackground(DrawableUtil.createDefaultDrawable());
        // This shared field is written by the scanner's resultCode 1 branch just before it opens
        // this screen.
        resultEntity = App.Intent_data.qrCodeResultList.data;
        switch (resultEntity.impType) {
            default:
                // impType 20020 shows labelContent, with null turned into an empty string. Every
                // other type shows ipmName.
                ViewUtil.setText(currentActivity, R.id.tv, resultEntity.impType == 20020 ? StringUtil.nullToEmpty(resultEntity.labelContent) : resultEntity.ipmName);
                // ic_no_device is the placeholder shown when the product image is missing.
                ViewUtil.loadImage(resultEntity.ipmUrl, R.mipmap.ic_no_device, false, ViewUtil.findView(currentActivity, R.id.iv));
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_qrcode_scanner_success;
    }
}
