/*
 * Shows a device connection guide. On each resume it fetches guide steps for the "uuid" intent
 * extra and displays the first step's image, introduction and checkbox text. The Next button stays
 * disabled until the checkbox is ticked. Next reads App.Intent_data.supportBluetooth: 1 leads to
 * Bluetooth pairing, first asking to enable the adapter if it is off, and 0 leads to the Wi-Fi
 * guide; in both cases this screen finishes. Views are looked up in initContent, so the listeners
 * and the request callback depend on that having run before onResume.
 */
package com.calretec.action.ui.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.device.ble.BleHelper;
import com.calretec.action.entity.DeviceGuideEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.widget.CenterAlignImageSpan;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.PermissionUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备连接引导界面
 */

public class ConnectionGuideActivity extends BaseActivity {
    private LinearLayout rootLayout;
    private ImageView guideImageView;
    private CheckBox checkBox;
    private TextView nextButton;
    /**
     * Always holds the opposite of the checkbox state, as set by the checkbox listener, so true
     * means unchecked. The layout click handler reads it to choose the next state: while it is
     * true, a tap checks the box.
     */
    boolean isAgreed = true;
    private LinearLayout checkboxLayout;
    private DeviceGuideEntity guideEntity;
    private TextView introduceTextView;
    private TextView checkTextView;
    /**
     * Registered in initContent for the back arrow and the Next button only.
     */
    private OnNoDoubleClickListener clickListener = new OnNoDoubleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.iv_top_bar_left:
                    finish();
                    break;
                case R.id.btnNext:
                    //由type 0 1 判断跳转activity
                    if (App.Intent_data.supportBluetooth == 1) {
                        //蓝牙
                        if (BleHelper.getInstance().isBluetoothEnabled()) {
                            openActivity(BluetoothPairingActivity.class);
                            finish();
                        } else {
                            // The wrapper is initialized with this activity before the enable
                            // request. The callback opens pairing only if the adapter really came
                            // on, but it finishes this screen either way, so declining the request
                            // also leaves the guide.
                            BleHelper.getInstance().initWrapper(currentActivity);
                            BleHelper.getInstance().enableBluetooth(currentActivity, new BleHelper.Fun() {
                                @Override
                                public void onReady() {
                                    if (BleHelper.getInstance().isBluetoothEnabled()) {
                                        openActivity(BluetoothPairingActivity.class);
                                    }
                                    finish();
                                }
                            });

                        }
                    } else if (App.Intent_data.supportBluetooth == 0) {
                        //WiFi
                        openActivity(GuideWiFiActivity.class);
                        finish();
                    }
                    break;
            }
        }
    };

    /**
     * Replaced by the list from each successful response; only entry 0 is ever displayed.
     */
    private List<DeviceGuideEntity.DataBean.ProceduceListBean> procedureList = new ArrayList<>();

    /**
     * 显示请求成功之后的内容
     */
    private void showGuideContent(String url, String introduce, String string) {
        // Two spaces are appended so the last one can be covered by the Wi-Fi icon span without
        // hiding real text. For example, "Press key" (9 chars) becomes 11 chars, and the span
        // covers index 10 to 11. The two product types listed below show the padded text with no
        // icon.
        introduce = introduce + "  ";
        ViewUtil.loadImage(url, R.mipmap.ic_no_device, false, R.mipmap.image_loading_bg,
                R.mipmap.ic_no_device,
                ViewUtil.findView(currentActivity, R.id.image));

        LogUtil.debug("HTTP_TAG", "App.Intent_data.introduce ====  " + App.Intent_data.introduce);
        if ("RdrSSs".equals(App.Intent_data.productType) || "epw3Ze".equals(App.Intent_data.productType)) {
            introduceTextView.setText(introduce);
        } else {
            // 创建一个 SpannableString对象
            SpannableString sb = new SpannableString(introduce);
            // 创建一个图片
            Drawable d = getDrawable(R.mipmap.icon_wifi);
            // 设置图片大小
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
            // 创建 ImageSpan
            CenterAlignImageSpan span = new CenterAlignImageSpan(d);
            // 用ImageSpan 对象替换字符串的最后一个字符

            sb.setSpan(span, introduce.length() - 1, introduce.length(), 1);
            introduceTextView.setText(sb);
        }

        // The checkbox text and the Next and checkbox views appear only once guide content has
        // arrived.
        checkTextView.setText(string);
        nextButton.setVisibility(View.VISIBLE);
        checkBox.setVisibility(View.VISIBLE);
    }

    private void runDelayedTask() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 2000L);
    }

    /**
     * Two paths change the agreement. A tap on the surrounding layout calls setChecked, which also
     * fires the checkbox listener. That listener then overwrites isAgreed and sets Next's
     * clickability, background and text colour to match the checked state.
     */
    private void bindCheckListeners() {
        checkboxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAgreed) {
                    isAgreed = !isAgreed == true ? true : false;
                    nextButton.setClickable(true);
                    checkBox.setChecked(true);
                    nextButton.setBackgroundResource(R.drawable.shape_corner_blue);
                    nextButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                } else {

                    isAgreed = isAgreed ? false : true;
                    nextButton.setClickable(false);
                    checkBox.setChecked(false);
                    nextButton.setBackgroundResource(R.drawable.shape_corner_gray);
                    nextButton.setTextColor(getResources().getColor(R.color.colorGaryBg));
                }
            }
        });
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Kept inverted so that the layout handler's "if (isAgreed)" branch means
                // "currently unchecked, so check it".
                isAgreed = !isChecked;

                if (isChecked) {
                    nextButton.setClickable(true);
                    nextButton.setBackgroundResource(R.drawable.shape_corner_blue);
                    nextButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    nextButton.setClickable(false);
                    nextButton.setBackgroundResource(R.drawable.shape_corner_gray);

                    nextButton.setTextColor(getResources().getColor(R.color.colorGaryBg));
                }
            }
        });
    }

    /**
     * Runs from onResume, so the guide is fetched again each time the screen returns to the
     * foreground. Content is shown only for resultCode "1" with a non-empty procedure list. Any
     * other parsed result, or a parse that yields null, hides the root layout and passes the raw
     * JSON to onFailure2. An empty response changes nothing.
     */
    private void requestGuideData() {

        HttpService.getDeviceGuide(getIntent().getStringExtra("uuid"), new HttpUtil.ResponseCallBack() {
            @Override
            public void onSuccess(String json) {

                LogUtil.debug("HTTP_TAG", "++++++++++++++" + json);


                // Only logs here; the parsing below still runs on the same string.
                if (HttpService.isFailed(json)) {

                    LogUtil.debug("HTTP_TAG", "我是非法的json字符串*************************************************");
                }

                if (StringUtil.isNotEmpty(new CharSequence[]{json})) {
                    guideEntity = JsonUtil.fromJson(json, DeviceGuideEntity.class);
                    // Appending "" turns resultCode into a string, so the comparison works
                    // whatever the field's type.
                    if (guideEntity != null && "1".equals(guideEntity.resultCode + "")) {
                        procedureList = guideEntity.data.procedureList;
                        if (procedureList != null && procedureList.size() > 0) {
                            showGuideContent(procedureList.get(0).image, procedureList.get(0).introduceMessage, procedureList.get(0).nextMessage);
                        }
                    } else {
                        rootLayout.setVisibility(View.GONE);
                        onFailure2(json);
                    }
                }
            }

            @Override
            public void onFailure2(String error) {
                // The toast shows the "data" field of the error string through JsonUtil.getString.
                rootLayout.setVisibility(View.GONE);
                LogUtil.debug("HTTP_TAG", "请求失败失败 " + error);
                ToastUtil.showToast(JsonUtil.getString(error, "data"));
            }
        });


    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_connection_guide;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // Permission request code 4 is passed to PermissionUtil before any view is wired.
        PermissionUtil.requestPermission(currentActivity, 4);

        ViewUtil.setOnClickListeners(currentActivity, clickListener,
                new int[]{R.id.btnNext, R.id.iv_top_bar_left});

        // The title comes from App.Intent_data.introduce, not from the fetched guide.
        ViewUtil.setText(currentActivity, R.id.tv_top_title, App.Intent_data.introduce);

        rootLayout = (LinearLayout) ViewUtil.findView(currentActivity, R.id.rootView);
        guideImageView = (ImageView) ViewUtil.findView(currentActivity, R.id.image);
        checkBox = (CheckBox) ViewUtil.findView(currentActivity, R.id.checkbox);
        nextButton = (TextView) ViewUtil.findView(currentActivity, R.id.btnNext);
        checkboxLayout = (LinearLayout) ViewUtil.findView(currentActivity, R.id.checkboxLayout);
        // Next starts unclickable and becomes clickable only after the checkbox is checked.
        nextButton.setClickable(false);
        introduceTextView = (TextView) ViewUtil.findView(currentActivity, R.id.tvIntroduce);
        checkTextView = (TextView) ViewUtil.findView(currentActivity, R.id.checkTv);
        bindCheckListeners();

        runDelayedTask();
    }

    @Override
    protected void onResume() {
        super.onResume();

        requestGuideData();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
