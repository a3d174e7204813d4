/*
 * Shows a device binding failure, with the message and the visibility of the error type line taken
 * from intent extras. Three buttons let the user watch a help video, give up, or retry. Giving up
 * finishes the add-device and device screens held in App.Intent_data, then disconnects and closes
 * the Bluetooth helper. Retrying opens Bluetooth scanning only when supportBluetooth is 1;
 * otherwise it just finishes.
 */
package com.calretec.action.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.device.ble.BleHelper;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;

public class DeviceBindFailureActivity extends BaseActivity {
  private TextView errorInfoTextView;
  private TextView errorContentTextView;
  /**
   * Shown only when the intent has no extras. If extras exist but lack the error key, it becomes
   * an empty string.
   */
  private String errorMessage = "网络错误";

  /**
   * @param errorType 错误类型
   */
  private void setErrorType(String errorType) {
    errorInfoTextView.setText("（错误类型：" + errorType + "）");
  }

  /**
   * @param errorContent 错误内容
   */
  private void setErrorContent(String errorContent) {
    if (!TextUtils.isEmpty(App.Intent_data.failureHint)) {
      errorContentTextView.setText(errorContent);
    } else {
      errorContentTextView.setText(errorContent);
    }
  }

  private OnNoDoubleClickListener clickListener = new OnNoDoubleClickListener() {
    @Override
    public void onSingleClick(View v) {
      switch (v.getId()) {
        case R.id.look_video:
          // Passes App.Intent_data.videoUrl to the web view screen under the "DEVICE_URL" key.
          openActivityWithExtras(WebViewDeviceHomePagerActivity.class, "DEVICE_URL", App.Intent_data.videoUrl);
          break;
        case R.id.tvLater:
          if (App.Intent_data.addDevicesActivity != null) {
            App.Intent_data.addDevicesActivity.finish();
          }
          if (App.Intent_data.devicesActivity != null) {
            App.Intent_data.devicesActivity.finish();
          }

          LogUtil.debug("-------------------------------- disConnectDevice");
          // The device is disconnected before the helper is closed.
          BleHelper.getInstance().disconnectDevice();
          BleHelper.getInstance().close();
          finish();
          break;
        case R.id.tvTry:
          // Any value other than 1, including 0 for Wi-Fi, simply finishes this screen.
          boolean isBluetoothEnable = App.Intent_data.supportBluetooth == 1;
          if (isBluetoothEnable) { //蓝牙
            openActivity(BluetoothScanningActivity.class);
            finish();
          } else {
            finish();
          }
          break;
      }
    }
  };

  @Override
  protected int getLayoutId() {
    return R.layout.activity_device_bind_failure;
  }

  @Override
  protected void initContent(Bundle savedInstanceState) {
    errorInfoTextView = (TextView) ViewUtil.findView(currentActivity, R.id.tvErrorInfo);
    errorContentTextView = (TextView) ViewUtil.findView(currentActivity, R.id.tvErrorContent);

    if (getIntent() != null && getIntent().getExtras() != null) {
      errorMessage = getIntent().getExtras().getString("BIND_DEVICE_FAILURE_ERROR", "");
      // The type line is visible only when BIND_DEVICE_FAILURE_TYPE is "1". Without extras it
      // keeps the layout's default visibility.
      if ("1".equals(getIntent().getStringExtra("BIND_DEVICE_FAILURE_TYPE"))) {
        errorInfoTextView.setVisibility(View.VISIBLE);
      } else {
        errorInfoTextView.setVisibility(View.GONE);
      }
    }
    // The type label is always the same fixed text, whatever the extras say.
    setErrorType("绑定失败");
    setErrorContent(errorMessage);
    ViewUtil.setOnClickListeners(currentActivity, clickListener, new int[]{R.id.tvLater, R.id.tvTry,
        R.id.look_video});
  }
}
