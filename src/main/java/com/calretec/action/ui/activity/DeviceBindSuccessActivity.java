/*
 * Confirms a successful bind. It shows the default name, MAC address and image from intent extras.
 * A dialog lets the user rename the device through the rename service. OK finishes the add-device,
 * device, scan and pairing screens held in App.Intent_data, then disconnects and closes the
 * Bluetooth helper. deviceName holds the last confirmed name: it changes only after the server
 * accepts a rename, and it serves both as the dialog's starting text and as the value that an
 * unchanged entry is compared against.
 */
package com.calretec.action.ui.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.device.ble.BleHelper;
import com.calretec.action.entity.base.BaseResponseEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.listener.OnTextWatcher;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

public class DeviceBindSuccessActivity extends BaseActivity {
  private TextView titleTextView;
  /**
   * Starts as "" so the rename comparison and the dialog prefill never see null, even without
   * extras.
   */
  private String deviceName = "";
  private String imageUrl;
  private String deviceId;
  private String macAddress;
  private OnNoDoubleClickListener clickListener = new OnNoDoubleClickListener() {
    @Override
    public void onSingleClick(View v) {
      switch (v.getId()) {
        case R.id.vg:
          showRenameDialog();
          break;
        case R.id.tvOK:
          if (App.Intent_data.addDevicesActivity != null) {
            App.Intent_data.addDevicesActivity.finish();
          }
          if (App.Intent_data.devicesActivity != null) {
            App.Intent_data.devicesActivity.finish();
          }
          if (App.Intent_data.scanActivity != null) {
            App.Intent_data.scanActivity.finish();
          }
          if (App.Intent_data.pairingActivity != null) {
            App.Intent_data.pairingActivity.finish();
          }
          BleHelper.getInstance().disconnectDevice();
          BleHelper.getInstance().close();
          finish();
          break;
      }
    }
  };

  /**
   * 设备重命名
   */
  private void renameDevice(final String deviceName) {
    // An unchanged name reports success with no request. This check comes before the id check, so
    // it succeeds even when deviceId is empty.
    if (deviceName.equals(this.deviceName)) {
      ToastUtil.showToast("修改设备名称成功");
    } else if (StringUtil.isEmpty((CharSequence) deviceId)) {
      ToastUtil.showToast("修改设备名称失败.设备id为空");
    } else {
      // Both the success branch and onFailure2 hide this loading indicator.
      showDefaultLoading();
      HttpService.renameDevice(deviceId, deviceName, new HttpUtil.ResponseCallBack() {
        @Override
        public void onSuccess(String json) {
          // The failure text comes from getErrorMessage when isFailed matches. Otherwise it comes
          // from the entity's remarks, or is empty when parsing returned null.
          if (HttpService.isFailed(json)) {
            onFailure2(HttpService.getErrorMessage(json));
          } else {
            BaseResponseEntity entity = JsonUtil.fromJson(json, BaseResponseEntity.class);
            if (entity != null && entity.isSuccess()) {
              hideLoading();
              ToastUtil.showToast("修改设备名称成功");
              // Updated only after the server confirms, so a failed rename keeps the old name for
              // the next dialog.
              DeviceBindSuccessActivity.this.deviceName = deviceName;
              titleTextView.setText(deviceName);
            } else {
              onFailure2(entity == null ? "" : entity.remarks);
            }
          }
        }

        @Override
        public void onFailure2(String error) {
          hideLoading();
          ToastUtil.showToast("修改设备名称失败 " + error);
        }
      });
    }
  }

  private void showRenameDialog() {
    // The dialog is shown before its window content is set. AlertDialog builds its own layout when
    // first shown, and that would replace a custom view set any earlier.
    AlertDialog dialog = new AlertDialog.Builder(currentActivity).create();
    dialog.show();
    Window window = dialog.getWindow();
    window.setContentView(R.layout.dialog_edit_text);
    window.setBackgroundDrawableResource(R.color.transparent);
    // Clearing these flags lets the EditText in the custom layout take focus and receive the soft
    // keyboard, which SOFT_INPUT_STATE_VISIBLE then opens.
    window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    window.setBackgroundDrawableResource(R.color.transparent);
    ViewUtil.setText(window, R.id.tvTitle, "设备名称");
    final EditText text = (EditText) ViewUtil.findView(window, R.id.etContent);
    ViewUtil.setText(text, (CharSequence) deviceName);
    text.setHint("设置设备名称");
    // Names are capped at 32 characters as they are typed.
    text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});

    ViewUtil.findView(window, R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    final TextView okButton = (TextView) ViewUtil.findView(window, R.id.tvOK);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The dialog closes right away; the rename result is reported only by toast.
        renameDevice(ViewUtil.getText((TextView) text));
        dialog.dismiss();
      }
    });
    // OK is enabled only while the text is non-empty. The watcher runs only on edits, so OK keeps
    // its layout state until the text first changes.
    text.addTextChangedListener(new OnTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        String s1 = ViewUtil.getText((TextView) text);
        boolean isOK = StringUtil.isNotEmpty(new CharSequence[]{s1});
        okButton.setFocusable(isOK);
        okButton.setEnabled(isOK);
        // ARGB colours: opaque blue when enabled, opaque light grey when disabled.
        okButton.setTextColor(isOK ? 0xFF3CADFF : 0xFFCCCCCC);
      }
    });
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_device_bind_success;
  }

  @Override
  protected void initContent(Bundle savedInstanceState) {
    titleTextView = (TextView) ViewUtil.findView(currentActivity, R.id.tvTitle);
    if (getIntent() != null && getIntent().getExtras() != null) {
      // Each missing key falls back to "", except that without any extras imageUrl stays null.
      deviceName = getIntent().getExtras().getString("BIND_DEVICE_SUCCESS_DEFAULT_NAME", "");
      deviceId = getIntent().getExtras().getString("BIND_DEVICE_SUCCESS_DID", "");
      imageUrl = getIntent().getExtras().getString("BIND_DEVICE_SUCCESS_IMAGE_URL", "");
      macAddress = getIntent().getExtras().getString("BIND_DEVICE_SUCCESS_MAC", "");
      titleTextView.setText(deviceName);
      ViewUtil.setText(currentActivity, R.id.tvContent, macAddress);
    }
    ViewUtil.loadImage(imageUrl, R.mipmap.ic_no_device, false,
        ViewUtil.findView(currentActivity, R.id.imageViewLeft));
    // This tvOK is looked up in the activity; the dialog's tvOK is looked up in the dialog's own
    // window, so the two do not clash.
    ViewUtil.setOnClickListeners(currentActivity, clickListener, new int[]{R.id.vg, R.id.tvOK});
  }
}
