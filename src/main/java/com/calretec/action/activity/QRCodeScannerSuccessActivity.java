/*
 * Shows the item from the last successful service lookup and lets the user confirm or cancel it.
 * initViews reads the reply the scanner stored in SharedVariable.qrCodeResult, so the screen must
 * only be started after that value is set. Its impType chooses the title and which HttpService
 * call runs on confirm. Each call shows a progress indicator, then toasts the outcome and closes
 * the screen.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.common.SharedVariable;
import com.calretec.action.entity.QRCodeResultList;
import com.calretec.action.json.ResponseResult;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBar;

public class QRCodeScannerSuccessActivity extends BaseActivity implements View.OnClickListener {

    public static void startSuccessScreen(Context context){
        Intent intent =new Intent(context,QRCodeScannerSuccessActivity.class);
        context.startActivity(intent);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_qrcode_scanner_success;
    }

    private HttpService httpService;
    @Override
    protected void initViews() {
        // Reads the entity the scanner stored just before starting this screen. Types other than
        // the two cases below keep the generic success title.
        httpService = HttpService.getInstance(this);
        ((TopBar)ViewUtil.findView(this,R.id.topBar)).setTopBarTitle(R.string.scan_success_title);
        resultEntity = SharedVariable.qrCodeResult.data;
        switch (resultEntity.impType) {
            case 20020://设备
                ((TopBar) ViewUtil.findView(this, R.id.topBar)).setTopBarTitle("添加设备");
                break;
            case 40000://家庭用户
                ((TopBar) ViewUtil.findView(this, R.id.topBar)).setTopBarTitle("邀请加入家庭");
                break;
        }
        ((TextView) ViewUtil.findView(this, R.id.tv)).setText(resultEntity.ipmName);
        ViewUtil.loadImage((NetworkImageView)ViewUtil.findView(this,R.id.iv),resultEntity.ipmUrl);
        ViewUtil.findView(this,R.id.btn).setOnClickListener(this);
        ViewUtil.findView(this,R.id.btnCancel).setOnClickListener(this);

    }

    @Override
    protected void onFirstResume() {

    }

    private QRCodeResultList.QRCodeResultEntity resultEntity;
    @Override
    public void onClick(View v) {
        // Cancel closes the screen. The confirm button acts only for the two listed impType values
        // and does nothing for any other.
        if(v.getId()==R.id.btnCancel)
            finish();
        if(v.getId()==R.id.btn) {
            switch (resultEntity.impType) {
                case 20020://设备
                    super.showDefaultProgress();
                    // Ids are made into strings by concatenating them with an empty string. The
                    // reply's resultCode is a string parsed as an integer, and only 1 counts as
                    // success. A null reply or any other code shows a failure toast, with the
                    // server's remarks when a reply exists. The screen finishes in every case.
                    httpService.bindDeviceWithComment("" + resultEntity.impUser, "" + resultEntity.ipmId, resultEntity.ipmName, new HttpUtil.ResponseResultHandler<ResponseResult>() {
                        @Override
                        public void onResult(boolean isSuccess, ResponseResult obj) {
                            QRCodeScannerSuccessActivity.super.dismissProgress();
                            if (obj != null && 1 == Integer.parseInt(obj.resultCode)) {
                                ToastUtil.showToast("添加成功");
                                LogUtil.debug("HttpUtil", "添加成功 " + resultEntity.impUser);
                            } else {

                                if (obj == null)
                                    ToastUtil.showToast("添加失败.");
                                else
                                    ToastUtil.showToast("添加失败: " + obj.getRemarks());
                                LogUtil.debug("HttpUtil", "添加失败: " + (obj == null ? "obj == null" : " obj.getRemarks() =" + obj.getRemarks()));
                            }
                            finish();
                        }
                    });
                    break;
                case 40000://家庭用户
                    super.showDefaultProgress();
                    // Same flow as the first case, but the call takes no name argument.
                    httpService.createFamilyUser("" + resultEntity.impUser, "" + resultEntity.ipmId, new HttpUtil.ResponseResultHandler<ResponseResult>() {
                        @Override
                        public void onResult(boolean isSuccess, ResponseResult obj) {
                            QRCodeScannerSuccessActivity.super.dismissProgress();
                            if (obj != null && 1 == Integer.parseInt(obj.resultCode)) {
                                ToastUtil.showToast("添加成功");
                                LogUtil.debug("HttpUtil", "添加成功 " + resultEntity.impUser);
                            } else {

                                if (obj == null)
                                    ToastUtil.showToast("添加失败.");
                                else
                                    ToastUtil.showToast("添加失败: " + obj.getRemarks());
                                LogUtil.debug("HttpUtil", "添加失败: " + (obj == null ? "obj == null" : " obj.getRemarks() =" + obj.getRemarks()));
                            }
                            finish();
                        }
                    });

                    break;
            }
        }
    }

    /**
     * Registration in the application's activities list lasts from onCreate until onDestroy.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((EJYApplication)getApplication()).activities.add(this);
    }
    protected void onDestroy() {
        super.onDestroy();
        ((EJYApplication)getApplication()).activities.remove(this);
    }
}
