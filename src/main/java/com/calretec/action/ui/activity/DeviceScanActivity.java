/*
 * Collects the Wi-Fi name and password that a device will be given, then opens the next scanning
 * screen. On the first window focus after each resume, the name is filled from the phone's current
 * connection and the password from a saved name-to-password map. When no name can be read, dialogs
 * point to the Wi-Fi or location settings. A shared TextWatcher enables Next only for a non-empty
 * name and a password of at least 8 characters, while in Bluetooth mode the focus handler ties the
 * button to the Bluetooth state instead. Pressing Next stores the pair in preferences,
 * App.Intent_data and DeviceScanHelper, opens BluetoothScanningActivity or DeviceScanningActivity,
 * and finishes this screen.
 */
package com.calretec.action.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.device.DeviceScanHelper;
import com.calretec.action.common.device.ble.BleHelper;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.NetUtil;
import com.calretec.action.util.PermissionUtil;
import com.calretec.action.util.SPUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;

import java.util.HashMap;

/**
 * Screen where the user enters the Wi-Fi name and password for DeviceScanHelper before scanning.
 * The next screen depends on App.Intent_data.supportBluetooth and on whether Bluetooth is on.
 */
public class DeviceScanActivity extends BaseActivity {

    private EditText passwordEdit;
    private TextView nextButton;
    private CheckBox passwordCheckBox;
    private EditText ssidEdit;
    /**
     * Set by onResume and cleared by the settings dialogs' buttons. autoFillWifiInfo therefore
     * runs on the first focus after a resume, but not again when one of its own dialogs closes and
     * focus returns.
     */
    private boolean resumed;

    //密码可见与不可见
    private boolean passwordVisible = false;

    /**
     * 打开系统的wifi选择界面
     */
    private void openWifiSettings() {
        Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // Coming back from the settings screen triggers onResume, which sets resumed so the name
        // is read again on the next window focus.
        startActivityForResult(wifiSettingsIntent, 0);
    }

    /**
     * Greys out and disables Next unless both fields are non-empty and the password has at least 8
     * characters. For example, a 7-character password keeps it disabled even when a name is
     * present.
     */
    private void updateNextButtonState() {
        if (TextUtils.isEmpty(passwordEdit.getText()) || TextUtils.isEmpty(ssidEdit.getText()) || passwordEdit.getText().length() < 8) {
            nextButton.setBackgroundResource(R.drawable.shape_corner_gray_fill_white);
            nextButton.setTextColor(getResources().getColor(R.color.colorGaryBg));
            nextButton.setClickable(false);
        } else {
            nextButton.setBackgroundResource(R.drawable.shape_corner_blue_fill_white);
            nextButton.setTextColor(getResources().getColor(R.color.colorPrimary));
            nextButton.setClickable(true);
        }
    }

    @SuppressWarnings("unchecked")
    private void autoFillWifiInfo() {
        String ssid = NetUtil.getWifiInfo().getSSID();
        LogUtil.debug("HTTP_TAG", "-------------获取当前连接的wifi名称 " + ssid);
        LogUtil.debug("HTTP_TAG", "-------------获取当前连接的wifi信道 " + AppUtil.getWifiChannel());
        // An empty name, the placeholder text or the system's <unknown ssid> value all count as no
        // name. Wi-Fi being off is checked first, then location services, and only when both are
        // on is the user just asked to type the name.
        if (StringUtil.isEmpty(ssid) || "正在获取当前连接的wifi".equals(ssid) || "<unknown ssid>".equals(ssid)) {
            if (!NetUtil.isWifiEnabled(currentActivity)) {
                DialogUtil.showConfirmDialog(currentActivity, null, "手机WIFI未打开，无法发现WIFI设备", null, "去打开", new DialogUtil.ConfirmCancelInterface.Null() {
                    @Override
                    public void onConfirm() {
                        super.onConfirm();
                        openWifiSettings();
                        // Clearing resumed keeps the focus that returns after this dialog from
                        // running the fill again.
                        resumed = false;
                    }

                    @Override
                    public void onCancel() {
                        super.onCancel();
                        resumed = false;
                    }
                });

            } else if (!AppUtil.isLocationEnabled(currentActivity)) {
                DialogUtil.showConfirmDialog(currentActivity, "定位功能未打开", "请为本应用打开定位服务，否则将无法完成配网！", null, "去打开", new DialogUtil.ConfirmCancelInterface.Null() {
                    @Override
                    public void onConfirm() {
                        super.onConfirm();
                        // Cleared before leaving for the location settings, so the dialog closing
                        // does not re-run the fill; onResume sets it again on return.
                        resumed = false;
                        Intent toSetting = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(toSetting, 0);
                    }

                    @Override
                    public void onCancel() {
                        super.onCancel();
                        resumed = false;
                        ToastUtil.showToast("未获取wifi账号，请手动输入");
                    }
                });
            } else {
                ssidEdit.setText("");
                ToastUtil.showToast("未获取wifi账号，请手动输入");
            }

            // Runs right after the dialog is shown, not after the user answers it, so the name
            // field is already empty whichever button is pressed.
            ssidEdit.setText("");
        } else {
            // Drops the first and last character, so a quoted name such as "Home" becomes Home
            // before it is shown and used as the lookup key.
            String ssidFormatted = ssid.substring(1, ssid.length() - 1);
            ssidEdit.setText(StringUtil.nullToEmpty(ssidFormatted));
            // The map is the one the Next button writes to, keyed by name. A known network gets
            // its saved password back, and an unknown one leaves the password field untouched.
            HashMap<String, String> wifiConfig = SPUtil.getMap("WIFI_MAP", String.class);
            if (wifiConfig != null && wifiConfig.containsKey(ssidFormatted)) {
                String password = wifiConfig.get(ssidFormatted);
                passwordEdit.setText(StringUtil.nullToEmpty(password));
            }
        }

        // Puts the cursor after the last character of whatever name ended up in the field.
        ssidEdit.setSelection(ssidEdit.length());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_scan;
    }

    /**
     * Attached to the password and name fields, so each keystroke in either re-evaluates the Next
     * button.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            updateNextButtonState();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LogUtil.debug("HTTP_TAG", "------------onWindowFocusChanged = " + hasFocus);
        // In Bluetooth mode (supportBluetooth 1) the Bluetooth state decides the Next button,
        // overriding the text-based state. Mode 0 leaves the button as updateNextButtonState set
        // it.
        if (hasFocus) {
            if (App.Intent_data.supportBluetooth == 1) {
                if (BleHelper.getInstance().isBluetoothEnabled()) {
                    nextButton.setBackgroundResource(R.drawable.shape_corner_blue_fill_white);
                    nextButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                    nextButton.setClickable(true);

                } else {
                    nextButton.setBackgroundResource(R.drawable.shape_corner_gray_fill_white);
                    nextButton.setTextColor(getResources().getColor(R.color.colorGaryBg));
                    nextButton.setClickable(false);

                }
            } else if (App.Intent_data.supportBluetooth == 0) {
            }

            // The fill runs only while resumed is still set (see that field), not on every focus
            // gain.
            if (resumed) {
                autoFillWifiInfo();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onDestroy() {
        // Cleared only if the shared reference still points at this instance, so destroying an
        // older screen does not wipe out a newer one registered in initContent.
        if (App.Intent_data.scanActivity == this) {
            App.Intent_data.scanActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 10001 matches the request made from requestLocationPermission's dialog. Only the first
        // result, coarse location, is checked, and a denial or an empty result array sends the
        // user to this app's system details page.
        if (requestCode == 10001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogUtil.debug("定位权限已允许");

            } else {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //判断是否需要动态弹出系统提示是否允许使用定位
    private void requestLocationPermission() {
        // Runtime permissions exist from Android 6.0, so nothing is asked below it. The dialog
        // shows only while coarse location is missing, and confirming requests both coarse and
        // fine location under code 10001.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                DialogUtil.showConfirmDialog(currentActivity, "定位权限未打开", "请为本应用打开定位权限，否则将无法完成配网！", new DialogUtil.ConfirmCancelInterface() {
                    @Override
                    public void onConfirm() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 10001);

                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {

        PermissionUtil.requestPermission(currentActivity, 6);
        PermissionUtil.requestPermission(currentActivity, 7);
        requestLocationPermission();

        // The instance is stored in App.Intent_data.scanActivity, and onDestroy clears it again.
        App.Intent_data.scanActivity = DeviceScanActivity.this;
        ((TopBar) ViewUtil.findView(currentActivity, R.id.topBar)).setTitle("设置网络");
        passwordEdit = ViewUtil.findView(this, R.id.etPassword);
        ssidEdit = ViewUtil.findView(this, R.id.tvSSID);
        nextButton = ViewUtil.findView(this, R.id.btnNext);
        passwordCheckBox = ViewUtil.findView(this, R.id.checkbox);

        // Starts hidden, matching passwordVisible being false and the box being unchecked.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Sets the starting Next state before the watchers are attached; the watchers only react
        // to later text changes.
        updateNextButtonState();

        passwordEdit.addTextChangedListener(textWatcher);
        ssidEdit.addTextChangedListener(textWatcher);

        passwordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Moves the cursor back to the end of the password after the input type switch.
                passwordEdit.setSelection(ViewUtil.getText(passwordEdit).length());
            }
        });


        ViewUtil.setOnClickListeners(currentActivity, clickListener, R.id.llCheckBox, R.id.btnNext, R.id.btnChooseOtherNetWork);
    }

    private OnNoDoubleClickListener clickListener = new OnNoDoubleClickListener() {
        @Override
        public void onSingleClick(View view) {
            switch (view.getId()) {
                case R.id.llCheckBox:
                    passwordVisible = !passwordVisible;
                    passwordCheckBox.setChecked(passwordVisible);
                    break;
                case R.id.btnChooseOtherNetWork:
                    openWifiSettings();
                    break;
                case R.id.btnNext:
                    String ssid = ssidEdit.getText().toString();
                    String password = passwordEdit.getText().toString();
                    // Checks the text as typed. The pair is then saved untrimmed to the preference
                    // map and App.Intent_data, but trimmed for DeviceScanHelper.
                    if (StringUtil.isBlank(ssid) || StringUtil.isBlank(password)) {
                        ToastUtil.showToast("wifi 名称和密码不能为空!");
                        return;
                    }
                    //再一次存放在数据中去
                    SPUtil.putToMap("WIFI_MAP", ssid, password);
                    App.Intent_data.wifiSsid = ssid;
                    App.Intent_data.wifiPassword = password;

                    // Only DeviceScanHelper gets trimmed values. For example, " pass1234 " keeps
                    // its spaces in the map and App.Intent_data but reaches saveWifi as pass1234.
                    DeviceScanHelper.getInstance().saveWifi(ssid.trim(), password.trim());
                    // Bluetooth scanning opens only when Bluetooth is on and the mode is 1. With
                    // Bluetooth off, the AP screen always opens; with Bluetooth on and a mode
                    // other than 0 or 1, no screen opens but this one still finishes.
                    if (BleHelper.getInstance().isBluetoothEnabled()) {
                        if (App.Intent_data.supportBluetooth == 1) {
                            //有蓝牙进行蓝牙扫描
                            openActivity(BluetoothScanningActivity.class);
                        } else if (App.Intent_data.supportBluetooth == 0) {
                            //AP扫描界面(没有蓝牙)
                            openActivity(DeviceScanningActivity.class);
                        }
                    } else {
                        //AP扫描界面(没有蓝牙)
                        openActivity(DeviceScanningActivity.class);
                    }

                    // Runs in every case that passes the blank check, so going back from the next
                    // screen does not return here.
                    finish();
                    break;
            }
        }
    };
}
