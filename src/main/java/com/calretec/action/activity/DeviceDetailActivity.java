/*
 * Shows one selected device's details and lets the user rename it, upgrade its firmware, open its
 * share screen or unbind it. The device is read from SharedVariable.selectedDevice on every
 * onResume. That fills the rows that bindRow set up once in initViews, and each action in onClick
 * first needs that device to be set. Renaming and unbinding call HttpService and update the screen
 * or close it on result code 1. Firmware upgrade runs a version check, a confirmation dialog and a
 * push request, while progressHandler animates a progress dialog and closes it on timeout or on
 * the push result.
 */
package com.calretec.action.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.BaseHandler;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.common.SharedVariable;
import com.calretec.action.entity.DeviceEntityList;
import com.calretec.action.json.ResponseResult;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.LoginResult;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ValueUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBar;

public class DeviceDetailActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private NetworkImageView deviceImage;
    private TextView titleText, contentText, row0Text, row1Text, row2Text, row3Text, row4Text, row5Text, row6Text, row7Text;
    /**
     * Holds the device last read in onResume; it stays null until SharedVariable.selectedDevice
     * has been set, and while it is null every click only shows an error toast.
     */
    private DeviceEntityList.DeviceEntity device;

    /**
     * 升级,设备进度条
     */
    private AlertDialog updateDialog;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Percent shown in the upgrade dialog; it starts at 10 for the first upgrade and is reset to 0
     * after each timeout or result, so later dialogs start from 0.
     */
    private int progress = 10;
    /**
     * Start of the current upgrade run, read by isTimeout; it is reset just before the first
     * message 1 is sent and again whenever a run ends.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Message 1 advances the bar one step every 10 ms until the 10 s timeout. Message 2 means the
     * push upgrade succeeded and message 3 means it failed; both end the loop and close
     * updateDialog, so they assume the upgrade dialog was created first.
     */
    private Handler progressHandler = new BaseHandler(this) {
        @Override
        public void processMessage(Message msg, int callbackID) {
            switch (msg.what) {
                case 1: {
                    // Once more than 10 s have passed, no further message 1 is queued, so the loop
                    // stops here and the same result dialog as message 2 is shown.
                    if (isTimeout(startTime)) {
                        startTime = System.currentTimeMillis();//改变状态
                        progress = 0;
                        updateDialog.dismiss();
                        DialogUtil.showUpgradeResultDialog(DeviceDetailActivity.this, new DialogUtil.DialogConfirmInterface() {
                            @Override
                            public void onConfirmed() {
                            }
                        });
                    } else {
                        // Capped at 99 so only a result or the timeout ends the run; from 10 it
                        // takes 89 steps, roughly 0.9 s at 10 ms each, and then holds at 99.
                        if (progress < 99) {
                            progress++;
                            progressBar.incrementProgressBy(1);
                        }
                        // Re-queuing keeps the loop alive; cases 2 and 3 remove any pending
                        // message 1 to stop it.
                        progressHandler.sendEmptyMessageDelayed(1, 10);
                        progressText.setText(progress + "%");
                    }
                    break;
                }
                case 2: { //推送升级成功
                    progressHandler.removeMessages(1);
                    startTime = System.currentTimeMillis();//改变状态
                    progress = 0;
                    updateDialog.dismiss();
                    DialogUtil.showUpgradeResultDialog(DeviceDetailActivity.this, new DialogUtil.DialogConfirmInterface() {
                        @Override
                        public void onConfirmed() {
                        }
                    });
                    break;
                }
                case 3: {
                    progressHandler.removeMessages(1);
                    startTime = System.currentTimeMillis();//改变状态
                    progress = 0;
                    updateDialog.dismiss();
                    ToastUtil.showToast("固件升级失败,请重试");
                    break;
                }
                default:
                    break;
            }
        }
    };


    private boolean isTimeout(long time) {
        long now = System.currentTimeMillis();
        // Strictly greater than 10000 ms: with time 0, a now of 10000 gives false and 10001 gives
        // true.
        return now - time > 10000;
    }

    /**
     * 绑定行数据
     */
    private TextView bindRow(int rlID, int labelID, String text) {
        // Sets the row's left label from a string resource and its right value, and returns the
        // right TextView so onResume can set it later. The ids checked below must match the
        // onClick cases, since clicks are told apart by view id.
        RelativeLayout rl = (RelativeLayout) ViewUtil.findView(this, rlID);
        TextView tvLeft = (TextView) ViewUtil.findView(rl, R.id.tvLeft);
        tvLeft.setText(labelID);
        TextView tvRight = (TextView) ViewUtil.findView(rl, R.id.tvRight);
        tvRight.setText(text);
        if (rl.getId() == R.id.rl5) { //点击升级
            // View.setBackground exists from API 16, so older systems keep the row's default
            // background but still get the click listener and the arrow.
            if (Build.VERSION.SDK_INT >= 16) {
                rl.setBackground(ValueUtil.getDrawable(R.drawable.selector_self_common_list));
            }
            rl.setOnClickListener(this); // 点击升级
            ViewUtil.findView(rl, R.id.ivRight).setVisibility(View.VISIBLE);//显示右键
        }
        if (rl.getId() == R.id.rl7) {
            rl.setOnClickListener(this); // 点击设备分享
            ViewUtil.findView(rl, R.id.ivRight).setVisibility(View.VISIBLE);//显示右键
        }
        if (rl.getId() == R.id.rl7) {
            ViewUtil.findView(rl, R.id.dividerLine).setVisibility(View.GONE);
        } // 隐藏分割线
        return tvRight;
    }

    /**
     * Opens the screen with no extras; the device to show must already be in
     * SharedVariable.selectedDevice.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, DeviceDetailActivity.class));
    }

    /*
    解绑设备
     */
    private void unbindDevice() {
        // Runs only for a logged-in user; otherwise the call does nothing and gives no feedback.
        if (LoginResult.getInstance(DeviceDetailActivity.this).isLoggedIn()) {
            super.showDefaultProgress();
            // Sends the login user id, the device did, and the login user's uid and egFamilyId,
            // each turned into a string.
            HttpService.getInstance(DeviceDetailActivity.this).unbindDevice(EJYApplication.getInstance().getLoginUserId(), device.did + "",
                    EJYApplication.getInstance().getLoginUser().uid + "", EJYApplication.getInstance().getLoginUser().egFamilyId + "",
                    new HttpUtil.ResponseResultHandler<ResponseResult>() {
                        @Override
                        public void onResult(boolean success, ResponseResult obj) {
                            // The progress is closed first so it goes away on every outcome.
                            DeviceDetailActivity.super.dismissProgress();
                            if (null != obj) {
                                // Only result code 1 counts as success and closes this screen; any
                                // other code, or a null response, shows the failure toast.
                                switch (Integer.parseInt(obj.getResultCode())) {
                                    case 1: {
                                        ToastUtil.showToast("解除设备成功");
                                        LogUtil.debug(HttpUtil.class.getSimpleName(), "解除设备成功");
                                        finish();
                                        break;
                                    }
                                    default: {
                                        ToastUtil.showToast("解除设备失败");
                                        LogUtil.debug(HttpUtil.class.getSimpleName(), "解除设备失败");
                                    }
                                }
                            } else {
                                LogUtil.debug(HttpUtil.class.getSimpleName(), "null == obj");
                                ToastUtil.showToast("解除设备失败");
                            }
                        }
                    });
        }
    }

    /**
     * 修改设备名称
     */
    private void editDeviceName() {
        // Opens a name dialog pre-filled with the shown title; the rename is sent only when a
        // device is loaded, and the title changes only after the server answers code 1.
        DialogUtil.showDeviceNameInputDialog(this, titleText.getText().toString(), new DialogUtil.DialogConfirmEditInterface() {
            @Override
            public void onTextConfirmed(final String text) {
                if (null != device) {
                    DeviceDetailActivity.super.showDefaultProgress();
                    HttpService.getInstance(DeviceDetailActivity.this).updateDeviceName(device.did + "", text,
                            new HttpUtil.ResponseResultHandler<ResponseResult>() {
                                @Override
                                public void onResult(boolean success, ResponseResult obj) {
                                    DeviceDetailActivity.super.dismissProgress();
                                    if (null != obj && 1 == Integer.parseInt(obj.getResultCode())) {
                                        titleText.setText(text);
                                        device.name = text; // onResume refills the screen from this device
                                        ToastUtil.showToast("保存设备信息成功");
                                    } else {
                                        ToastUtil.showToast("保存设备信息失败,请重试.");
                                        LogUtil.debug(HttpUtil.class.getSimpleName(), null == obj ? "null == obj " : obj.getRemarks());
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Maps null, an empty string or the literal text null in any case, such as NULL, to a single
     * space; any other value is returned unchanged.
     */
    public String valueOrBlank(String input) {
        if (input == null || input.length() == 0 || "null".equalsIgnoreCase(input)) {
            return " ";
        } else {
            return input;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_detail;
    }

    @Override
    protected void initViews() {
        TopBar topBar = (TopBar) ViewUtil.findView(this, R.id.topBar);
        topBar.setTopBarTitle(R.string.device_detail_title);

        deviceImage = (NetworkImageView) ViewUtil.findView(this, R.id.ivLeft);
        titleText = (TextView) ViewUtil.findView(this, R.id.tvTitle);
        contentText = (TextView) ViewUtil.findView(this, R.id.tvContent);
        // Rows start blank; onResume fills the returned TextViews once a device is available.
        row0Text = bindRow(R.id.rl0, R.string.device_detail_left_title_0, "");
        row1Text = bindRow(R.id.rl1, R.string.device_detail_left_title_1, "");
        row2Text = bindRow(R.id.rl2, R.string.device_detail_left_title_2, "");
        row3Text = bindRow(R.id.rl3, R.string.device_detail_left_title_3, "");
        row4Text = bindRow(R.id.rl4, R.string.device_detail_left_title_4, "");
        row5Text = bindRow(R.id.rl5, R.string.device_detail_left_title_5, "");
        row6Text = bindRow(R.id.rl6, R.string.device_detail_left_title_6, "");
        row7Text = bindRow(R.id.rl7, R.string.device_detail_left_title_7, "");

        // Both listeners are this activity, so onClick tells them apart by view id.
        ViewUtil.findView(this, R.id.tvTitle).setOnClickListener(this); // 编辑设备名称
        ViewUtil.findView(this, R.id.btnUnBind).setOnClickListener(this); // 解除设备绑定
    }

    @Override
    protected void onFirstResume() {
    }

    /**
     * 点击事件集合
     */
    @Override
    public void onClick(View view) {
        if (null == device) {
            ToastUtil.showToast("设备信息错误,请检查设备状态!");
        } else {
            switch (view.getId()) {
                case R.id.tvTitle: {
                    editDeviceName();
                    break;
                }
                case R.id.rl5: { // 设备升级
                    // An empty versionInfo stops here before any request, since the version
                    // comparison below needs it.
                    if (TextUtils.isEmpty(device.versionInfo)) {
                        ToastUtil.showToast("设备版本异常,无法升级");
                    } else {
                        //检查设备的最新版本
                        super.showDefaultProgress();
                        // Asks for the newest firmware for the device's brand, type and model
                        // codes; the reply is parsed into DeviceUpdateVersionEntityWrapper.
                        HttpService.getInstance(DeviceDetailActivity.this).getDeviceVersion(device.brandCode + "", device.typeCode + "", device.modelCode + "",
                                new HttpUtil.ResponseResultHandler<DeviceUpdateVersionEntityWrapper>() {
                                    @Override
                                    public void onResult(boolean success, DeviceUpdateVersionEntityWrapper obj) {
                                        DeviceDetailActivity.super.dismissProgress();
                                        if (null != obj && 1 == obj.resultCode) {
                                            // Versions are compared as text ignoring case, so v1.2
                                            // and V1.2 count as equal; any difference, older or
                                            // newer, offers the upgrade.
                                            boolean isNew = device.versionInfo.equalsIgnoreCase(obj.data.info);
                                            if (!isNew) {
                                                DialogUtil.showFirmwareUpgradeDialog(DeviceDetailActivity.this, new DialogUtil.DialogConfirmInterface() {
                                                    @Override
                                                    public void onConfirmed() {
                                                        // A new dialog is built for each confirmation and
                                                        // kept in updateDialog, which the handler's messages
                                                        // 2 and 3 dismiss.
                                                        updateDialog = new AlertDialog.Builder(DeviceDetailActivity.this).create();
                                                        updateDialog.show();
                                                        final Window window = updateDialog.getWindow();
                                                        window.setContentView(R.layout.dialog_update_progress);
                                                        window.setBackgroundDrawableResource(R.color.transparent);
                                                        // Both buttons only dismiss the dialog; queued
                                                        // progress messages and the push request go on.
                                                        ViewUtil.findView(window, R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                updateDialog.dismiss();
                                                            }
                                                        });
                                                        ViewUtil.findView(window, R.id.tvOK).setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                updateDialog.dismiss();
                                                            }
                                                        });
                                                        progressBar = (ProgressBar) ViewUtil.findView(window, R.id.progressBar);
                                                        progressText = (TextView) ViewUtil.findView(window, R.id.tvProgress);
                                                        // Syncs the bar with the counter: 10 on the first
                                                        // upgrade, 0 after an earlier run.
                                                        progressBar.setProgress(progress);
                                                        // Reset here so the 10 s timeout counts from this
                                                        // upgrade, not from when the activity was built.
                                                        startTime = System.currentTimeMillis();
                                                        progressHandler.sendEmptyMessage(1);
                                                        // Asks the server to push the upgrade to the device;
                                                        // code 1 is passed to the handler as message 2, and
                                                        // anything else, including a null result, as message
                                                        // 3.
                                                        HttpService.getInstance(DeviceDetailActivity.this).pushDeviceUp(device.did + "", new HttpUtil.ResponseResultHandler<ResponseResult>() {
                                                            @Override
                                                            public void onResult(boolean success, ResponseResult result) {
                                                                if (null != result && Integer.parseInt(result.resultCode) == 1) {//操作成功
                                                                    progressHandler.sendEmptyMessage(2);
                                                                } else {
                                                                    progressHandler.sendEmptyMessage(3);
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            } else {
                                                ToastUtil.showToast("设备版本已经是最新的啦!");
                                            }
                                        } else {
                                            LogUtil.debug(HttpUtil.class.getSimpleName(), null == obj ? "obj == null " : obj.resultCode);
                                            ToastUtil.showToast("设备版本异常,无法升级");
                                        }
                                    }
                                });
                    }
                    break;
                }
                case R.id.rl7: {
                    // The share screen is the newer twin (ui.activity.DeviceShareActivity), which takes
                    // the did as an extra; the older copy read these two values.
                    SharedVariable.deviceId = device.did + ""; //设备ID
                    // The role value is kept for the share screen; DeviceShareActivity in this
                    // package shows the QR code only when it is 1.
                    SharedVariable.distributionSeconds = device.relationshipType; //user角色
                    startActivity(new Intent(context, com.calretec.action.ui.activity.DeviceShareActivity.class).putExtra("SHARE_DEVICE_QR_CODE_DID", device.did));
                    break;
                }
                case R.id.btnUnBind: { // 解除设备绑定
                    // Unbinding happens only after the user confirms.
                    DialogUtil.showWidthAdjustedConfirmDialog(context, "提示", "确认解除绑定设备?", new DialogUtil.DialogConfirmInterface() {
                        @Override
                        public void onConfirmed() {
                            unbindDevice();
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity adds itself to the application's activities list here and removes itself in
        // onDestroy, so the list follows this screen's lifetime.
        context = this;
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((EJYApplication) getApplication()).activities.remove(this);
    }

    @Override
    protected void onResume() {
        // Refreshes from SharedVariable.selectedDevice on every resume, so returning from another
        // screen shows current values; if it is null, device and the rows keep what they had.
        super.onResume();
        //把设备数据加载
        if (null != SharedVariable.selectedDevice) {
            //读取选中设备的信息
            device = SharedVariable.selectedDevice;
            row0Text.setText(valueOrBlank(device.brand) + "");
            row1Text.setText(valueOrBlank(device.type) + "");
            row2Text.setText(valueOrBlank(device.model) + "");
            row3Text.setText(valueOrBlank(device.did) + "");
            row4Text.setText(valueOrBlank(device.uuid) + "");
            row5Text.setText(valueOrBlank(device.versionInfo) + "");

            // The role number is shown raw, and the name and creation date are not passed through
            // valueOrBlank.
            row6Text.setText(device.relationshipType + "");
            titleText.setText(device.name);
            contentText.setText("加入时间: " + device.createDate);
            // The image is loaded from device.image through the application's shared Volley image
            // loader.
            deviceImage.setImageUrl(device.image, EJYApplication.getInstance().imageLoader);
        }
    }
}
