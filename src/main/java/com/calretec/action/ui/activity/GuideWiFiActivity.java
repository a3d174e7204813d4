/*
 * On every resume it requests the guide for the current device and, once a valid reply arrives,
 * shows the second procedure step's picture and text. Next opens the device scan screen and closes
 * this one, and the top bar's left action closes it too. Failed requests are only logged, leaving
 * the screen as it was.
 */
package com.calretec.action.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.entity.DeviceGuideEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the Wi-Fi connection guide for App.Intent_data.uuid, loaded from the server.
 */
public class GuideWiFiActivity extends BaseActivity {

    private ImageView image;
    private TextView introduceText;

    private OnNoDoubleClickListener clickListener = new OnNoDoubleClickListener() {

        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.btnNext:
                    // Finishing right after opening the scan screen means Back from there does not
                    // return to this guide.
                    openActivity(DeviceScanActivity.class);
                    finish();
                    break;
            }
        }
    };
    /**
     * Replaced by the list from each successful reply, which may be null; the empty list stands
     * until then.
     */
    private List<DeviceGuideEntity.DataBean.ProceduceListBean> procedureList = new ArrayList<>();
    private DeviceGuideEntity guideEntity;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        ViewUtil.setOnClickListeners(currentActivity, clickListener, new int[]{R.id.btnNext});
        TopBar topBar = (TopBar) ViewUtil.findView(currentActivity, R.id.topBar);
        image = (ImageView) ViewUtil.findView(currentActivity, R.id.image);
        introduceText = (TextView) ViewUtil.findView(currentActivity, R.id.tvIntroduce);
        topBar.setTitle("连接向导");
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
        return R.layout.activity_wifi_guide;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running in onResume means the guide is fetched again each time the screen comes back to
        // the front.
        loadGuide();
    }

    /**
     * 显示引导
     */
    private void showGuide(String image, String introduce) {
        // Looks the image view up by id again and loads the step's image value into it.
        ViewUtil.loadImage(image, R.mipmap.ic_no_device, false, R.mipmap.image_loading_bg, R.mipmap.ic_no_device, ViewUtil.findView(currentActivity, R.id.image));
        introduceText.setText(introduce);
    }

    /**
     * wifi连接的说明
     */
    private void loadGuide() {
        HttpService.getDeviceGuide(App.Intent_data.uuid, new HttpUtil.ResponseCallBack() {
            @Override
            public void onSuccess(String res) {
                LogUtil.debug("HTTP_TAG", "++++++++++++++" + res);
                // Both a failed reply and a reply without resultCode 1 end in onFailure2, which
                // only logs, so the previous picture and text remain.
                if (HttpService.isFailed(res)) {
                    this.onFailure2(HttpService.getErrorMessage(res));
                } else {
                    guideEntity = JsonUtil.fromJson(res, DeviceGuideEntity.class);
                    // Appending "" turns resultCode into a string, so the comparison with "1"
                    // works whatever the field's declared type.
                    if (guideEntity != null && "1".equals(guideEntity.resultCode + "")) {
                        procedureList = guideEntity.data.procedureList;
                        // Step index 1 is the one shown, so at least two steps are needed; with a
                        // null list or zero or one step, nothing changes on screen.
                        if (procedureList != null && procedureList.size() > 1) {
                            showGuide(procedureList.get(1).image, procedureList.get(1).introduceMessage);
                        }
                    } else {
                        this.onFailure2("获取设备列表失败");
                    }
                }
            }

            @Override
            public void onFailure2(String e) {
                LogUtil.debug("HTTP_TAG", "获取服务器失败");
            }
        });
    }
}
