/*
 * Shows two lists, one of devices stored in BleDevicesDao under Intent_data.deviceName and one of
 * devices found by a fresh BLE scan whose name equals Intent_data.model, and starts a connection
 * when a row is tapped. Scanning and connecting go through the BleHelper singleton, and results
 * come back as broadcasts to bleReceiver: found devices are added to the scan list, and a
 * connection after a tap stores the address and opens GuideWiFiActivity. The flags
 * canSelectDevice, deviceClicked, firstConnect and activityStopped are shared by the row click
 * handlers, the receiver and the lifecycle methods. onStart and onResume tear down any connection
 * and rescan, while onStop and onDestroy stop the scan and unregister the receiver.
 */
package com.calretec.action.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calretec.action.App.Intent_data;
import com.calretec.action.R;
import com.calretec.action.R.id;
import com.calretec.action.common.CommonAdapter;
import com.calretec.action.common.CommonViewHolder;
import com.calretec.action.common.device.ble.BleHelper;
import com.calretec.action.db.BleDevicesDao;
import com.calretec.action.entity.DeviceListEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshBase;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshListView;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.BroadcastUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.DialogUtil.ConfirmCancelInterface;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.PermissionUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class BluetoothPairingActivity extends BaseActivity {

    /**
     * Plain list holding stored devices; the scan results go into refreshListView instead.
     */
    ListView pairedListView;
    //进度条
    private ProgressBar pageLoadingBar;
    private ProgressBar loadingBar;
    //title
    private TextView titleView;
    //刷新按钮
    private ImageView refreshIcon;
    /**
     * Set by every row tap and cleared by each disconnect broadcast and by onStart; the receiver
     * reacts to connect and disconnect events only while this is true.
     */
    private boolean deviceClicked;
    private PullToRefreshListView refreshListView;//可以刷新的View
    /**
     * Created by the disconnect handler and dismissed through dismissWaringDialog in onStart and
     * after the first successful connection.
     */
    private AlertDialog waringDialog;
    /**
     * 扫描列表最近一次绑定的位置
     */
    private int selectedPosition;

    /**
     * Handles the exit and refresh buttons of the title bar; the refresh branch runs the same
     * rescan steps as pull-to-refresh, except that it does not end a pull gesture.
     */
    private OnNoDoubleClickListener noDoubleClickListener = new OnNoDoubleClickListener() {

        @Override
        public void onSingleClick(View view) {
            switch (view.getId()) {
                case id.ivExit:
                    finish();
                    break;
                case id.ivRefresh:
                    //刷新，扫描所有可见蓝牙
                    BleHelper.getInstance().initWrapper(currentActivity);
                    BleHelper.getInstance().enableBluetooth(currentActivity, null);
                    BleHelper.getInstance().startScan(currentActivity);
                    // The old results are cleared and the adapter is set again, so the list shows
                    // empty until new BLE_DEVICE_FOUND broadcasts arrive.
                    scannedDevices.clear();
                    refreshListView.setAdapter(scannedAdapter);
                    setLoadingState(true);
                    // Only switches the spinner back to the refresh icon after 60000 ms; it does
                    // not call stopScan.
                    stopScanAfterTimeout();
                    break;
            }
        }
    };
    /**
     * Replaced by a new list from the DAO in initContent and onResume, so pairedAdapter must get
     * each new reference through setItems, because convert and the click handlers read this field
     * directly.
     */
    private List<DeviceListEntity> pairedDevices = new ArrayList<>();

    /**
     * Each row shows name and address, a delete button, and a hidden connecting label that appears
     * while a connection attempt is pending.
     */
    private CommonAdapter<DeviceListEntity> pairedAdapter = new CommonAdapter<DeviceListEntity>(currentActivity, pairedDevices, R.layout.adapter_list_view_bluetooth_scanned_device) {
        @Override
        public void convert(final CommonViewHolder holder, final int position, final DeviceListEntity entity) {
            // Reads the field list by position rather than the entity argument; both match only
            // while the adapter was last given the current field list.
            holder.setText2(id.tvName, pairedDevices.get(position).deviceName);
            holder.setText2(R.id.tvStatus, pairedDevices.get(position).deviceAddress);
            ViewUtil.loadImage("", R.mipmap.ic_no_device, false, R.mipmap.image_loading_bg, R.mipmap.ic_no_device, ViewUtil.findView(holder.getView(), id.imageViewLeft));
            //删除已配对设备
            holder.setOnClickListener2(R.id.btnDelete, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any open connection is dropped before the record is deleted, so the row
                    // being removed is not left connected.
                    if(BleHelper.getInstance().isConnected()) {
                        LogUtil.debug("-------------------------------- disConnectDevice");
                        BleHelper.getInstance().disconnectDevice();
                    }
                    BleDevicesDao.getInstance().deleteDevice(entity);
                    // Runs with the deleted entity's name and address after the delete; what it
                    // changes is decided inside BleDevicesDao.
                    BleDevicesDao.getInstance().updateDeviceName(entity.deviceName,entity.deviceAddress);
                    // Removes by the bound position, then rebinds so the remaining rows get new
                    // positions for their handlers.
                    pairedDevices.remove(position);
                    pairedAdapter.setItems(pairedDevices);
                }
            });
            //点击配对设备
            holder.setText2(id.tv_ing, "");

            holder.setOnClickListener2(id.rootView, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Marked before the lock check, so a tap made while another attempt is pending
                    // still lets the receiver act on the next connect or disconnect broadcast.
                    deviceClicked = true;
                    // canSelectDevice works as a lock shared with scannedAdapter: a tap starts an
                    // attempt only while it is true, and the attempt sets it to false.
                    if(canSelectDevice) {
                        if (BleHelper.getInstance().isConnected()) {
                           LogUtil.debug("-------------------------------- disConnectDevice");
                            BleHelper.getInstance().disconnectDevice();
                        }
                        holder.setVisibility2(id.tv_ing, View.VISIBLE);
                        holder.setVisibility2(id.btnDelete, View.GONE);
                        // BleHelper is reset and re-initialised before the row's address is passed
                        // to sendString, so each attempt starts from a fresh helper state.
                        BleHelper.getInstance().resetInstance();
                        BleHelper.getInstance().initWrapper(currentActivity);
                        BleHelper.getInstance().enableBluetooth(currentActivity, null);
                        BleHelper.getInstance().sendString(pairedDevices.get(position).deviceAddress);
                        canSelectDevice = !canSelectDevice;
                    }
                        // The release timer is posted on every tap while Bluetooth is enabled,
                        // even when the lock blocked this tap; after a first tap and a second one
                        // within 2 s, the first timer to fire releases the lock and the later one
                        // finds it true and does nothing.
                        if (BleHelper.getInstance().isBluetoothEnabled()) {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (!canSelectDevice) {
                                        holder.setVisibility2(id.tv_ing, View.GONE);
                                        holder.setVisibility2(id.btnDelete, View.VISIBLE);
                                        // canSelectDevice is false here because of the check
                                        // above, so the ternary sets it to true and the next tap
                                        // may start a new attempt.
                                        canSelectDevice = canSelectDevice ? false : true;
                                        showDefaultLoading();
                                    }
                                }
                            }, 2000);
                        }
                }
            });
        }
    };
    /**
     * Filled only by onDeviceFound and cleared at each rescan.
     */
    private List<DeviceListEntity> scannedDevices = new ArrayList<>();
    /**
     * A single flag for both adapters, so only one connection attempt runs at a time across the
     * two lists.
     */
    boolean canSelectDevice=true;
    private CommonAdapter<DeviceListEntity> scannedAdapter = new CommonAdapter<DeviceListEntity>(currentActivity, scannedDevices, R.layout.adapter_list_view_bluetooth_scanned_device) {
        @Override
        public void convert(final CommonViewHolder holder, final int position, DeviceListEntity entity) {
            // Overwritten on every bind, so it holds the last row the list view built and not the
            // last row tapped.
            selectedPosition = position;
            // Every scanned row shows Intent_data.deviceName as its title; the entity's own name
            // matched Intent_data.model when it was added.
            holder.setText2(id.tvName, Intent_data.deviceName);
            holder.setText2(id.tvStatus, entity.deviceAddress);
            ViewUtil.loadImage("", R.mipmap.ic_no_device, false, R.mipmap.image_loading_bg, R.mipmap.ic_no_device, ViewUtil.findView(holder.getView(), id.imageViewLeft));
            // Scanned rows are not stored yet, so they get no delete button.
            holder.setVisibility2(id.btnDelete, View.GONE);
            holder.setVisibility2(id.btnDelete, View.GONE);
            holder.setText2(id.tv_ing, "");
            //点击配对设备
            holder.setOnClickListener2(id.rootView, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    deviceClicked = true;
                    if(canSelectDevice) {
                        holder.setVisibility2(R.id.tv_ing, View.VISIBLE);
                        BleHelper.getInstance().resetInstance();
                        BleHelper.getInstance().initWrapper(currentActivity);
                        // When BleHelper calls onReady, this screen finishes and opens a new
                        // instance of itself, which then runs initContent again from the start.
                        BleHelper.getInstance().enableBluetooth(currentActivity, new BleHelper.Fun() {
                            @Override
                            public void onReady() {
                                finish();
                                openActivity(BluetoothPairingActivity.class);
                            }
                        });
                        BleHelper.getInstance().sendString(scannedDevices.get(position).deviceAddress);
                        // Takes the shared lock exactly as the paired list does; the 2000 ms timer
                        // below releases it if no connection has ended the attempt.
                        canSelectDevice = !canSelectDevice;
                    }
                        if (BleHelper.getInstance().isBluetoothEnabled()) {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (!canSelectDevice) {
                                        holder.setVisibility2(R.id.tv_ing, View.GONE);
                                        canSelectDevice = canSelectDevice ? false : true;
                                        showDefaultLoading();
                                    }
                                }
                            }, 2000);
                        }
                }
            });
        }
    };
    /**
     * Makes a connection open GuideWiFiActivity only once per visible period; onStart sets it back
     * to true.
     */
    private boolean firstConnect = true;
    /**
     * True between onStop and the next onStart, and set again in onDestroy; while it is true a
     * disconnect broadcast shows no dialog.
     */
    private boolean activityStopped = false;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_bluetooth_pairing;
    }


    @Override
    protected void initContent(Bundle savedInstanceState) {

        PermissionUtil.requestPermission(currentActivity, 4);
        // Publishes this instance in a static field; onDestroy clears it only if it still points
        // here, so a newer instance opened by onReady is not cleared by the old one.
        Intent_data.pairingActivity=this;
        // Registered here and again in each onResume; onStop and onDestroy both unregister it.
        BroadcastUtil.registerReceiver(bleReceiver);

        // Any earlier connection and helper state is dropped before the helper is set up again for
        // scanning.
        BleHelper.getInstance().disconnectDevice();
        BleHelper.getInstance().close();
        BleHelper.getInstance().initWrapper(currentActivity);
        BleHelper.getInstance().enableBluetooth(currentActivity, null);
        pageLoadingBar = (ProgressBar) ViewUtil.findView(currentActivity, R.id.pbLoading);
        pageLoadingBar.setVisibility(View.INVISIBLE);

        loadingBar = (ProgressBar) ViewUtil.findView(currentActivity, R.id.Loading);
        refreshIcon = (ImageView) ViewUtil.findView(currentActivity, id.ivRefresh);
        refreshIcon.setVisibility(View.INVISIBLE);

        titleView = (TextView) ViewUtil.findView(currentActivity, id.tv_top_title);
        titleView.setText("");

        ViewUtil.setOnClickListeners(currentActivity, noDoubleClickListener, new int[]{id.ivExit, id.ivRefresh});

        // 弹出获取地理位置权限
        requestLocationPermission();

        // paired devices
        pairedDevices = BleDevicesDao.getInstance().queryDevicesByName(Intent_data.deviceName);

        // scanned devices
        refreshListView = (PullToRefreshListView) ViewUtil.findView(currentActivity, id.listViewing);

        // Pull-to-refresh restarts the scan with an empty list, and refreshListDelayed ends the
        // pull gesture 2 s later.
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                BleHelper.getInstance().initWrapper(currentActivity);
                        BleHelper.getInstance().enableBluetooth(currentActivity, null);
                        BleHelper.getInstance().startScan(currentActivity);
                        // empty list, starting a new scan
                        scannedDevices.clear();
                        refreshListView.setAdapter(scannedAdapter);
                        setLoadingState(true);
                        stopScanAfterTimeout();
                        refreshListDelayed();
                    }

        });

        pairedListView = (ListView) ViewUtil.findView(currentActivity, id.listViewed);

        // Must come after the DAO query above, since that query replaced the list the adapter was
        // built with.
        pairedAdapter.setItems(pairedDevices);

        refreshListView.setAdapter(scannedAdapter);
        pairedListView.setAdapter(pairedAdapter);

        // hide the loading indicator after 60 seconds
        stopScanAfterTimeout();
        // Asks the user to enable system location services if they are off, and does nothing
        // otherwise.
        promptLocationService();

    }


    /**
     * Keeps the spinner and the refresh icon exclusive: true shows the spinner and hides the icon,
     * false does the reverse.
     */
    public void setLoadingState(boolean isLoading) {
        if (isLoading) {
            loadingBar.setVisibility(View.VISIBLE);
            refreshIcon.setVisibility(View.INVISIBLE);
        } else {
            loadingBar.clearAnimation();
            loadingBar.setVisibility(View.INVISIBLE);
            refreshIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles each BLE_DEVICE_FOUND broadcast by wrapping the device in a DeviceListEntity and
     * keeping it only if its name matches the expected model.
     */
    private void onDeviceFound(BluetoothDevice device) {
        LogUtil.debug("", "扫描到的设备地址  ====>" + "Address=[" + device.getAddress() + "]" + "===>扫描到的设备名字=[" + device.getName() + "]");
        // A device with no name is titled "Unknown Device", so it is kept only when
        // Intent_data.model equals that same text.
        String title = StringUtil.defaultIfEmpty(device.getName(), "Unknown Device");
        DeviceListEntity dev = new DeviceListEntity(R.mipmap.ic_launcher, title, device.getAddress());
        LogUtil.debug("", "" + dev.deviceName);
        LogUtil.debug("", "App.Intent_data.modle==========" + Intent_data.model);
        // Duplicates are detected with contains, which relies on how DeviceListEntity defines
        // equals; a device reported again is not added twice when equals treats the two entities
        // as equal.
        if (dev.deviceName.equals(Intent_data.model) && !scannedDevices.contains(dev)) {
            scannedDevices.add(dev);
            scannedAdapter.setItems(scannedDevices);
        }
    }

    /**
     * Each call posts its own 60000 ms timer, so several rescans in a row leave several pending
     * timers, and the earliest one can hide the spinner of a later scan.
     */
    private void stopScanAfterTimeout() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                setLoadingState(false);
            }
        }, 60000);
    }


    /**
     * Ends the pull-to-refresh animation 2000 ms after a pull, no matter whether any device was
     * found.
     */
    private void refreshListDelayed() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                refreshListView.onRefreshComplete();
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        // The static reference is cleared before super.onDestroy so no other code reaches this
        // instance through it while it is being destroyed.
        if (Intent_data.pairingActivity == this) {
            Intent_data.pairingActivity = null;
        }
        super.onDestroy();
        // Marked stopped so that a disconnect broadcast arriving before unregistration shows no
        // dialog.
        activityStopped = true;
        LogUtil.debug("", "onDestroy()...........");
        BleHelper.getInstance().stopScan(currentActivity);
        BroadcastUtil.unregisterReceiver(bleReceiver);
    }

    /**
     * Handles the location request made with code 10001: a grant starts the scan and a refusal
     * opens this app's system details page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 10001) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogUtil.debug("定位权限已允许");
                BleHelper.getInstance().startScan(currentActivity);
            } else {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivity(intent);
            }
        } else {
            // Any code other than 10001 goes to the base class; the check below runs after it, so
            // code 0 both reaches super and starts a full rescan.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (requestCode == 0) {
            BleHelper.getInstance().initWrapper(currentActivity);
            BleHelper.getInstance().enableBluetooth(currentActivity, null);
            BleHelper.getInstance().startScan(currentActivity);
            scannedDevices.clear();
            refreshListView.setAdapter(scannedAdapter);
            setLoadingState(true);
            stopScanAfterTimeout();
        }
    }

    /**
     * Each return to the foreground drops any connection, rebuilds the helper, rescans and reloads
     * the stored devices from the database.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BroadcastUtil.registerReceiver(bleReceiver);
        if (BleHelper.getInstance().isConnected()) {
            LogUtil.debug("", "-------------------------------- disConnectDevice");

            BleHelper.getInstance().disconnectDevice();
        }

        // Runs even after the conditional disconnect above, and close follows, so the helper
        // starts from a closed state whether or not it was connected.
        BleHelper.getInstance().disconnectDevice();
        BleHelper.getInstance().close();
        BleHelper.getInstance().initWrapper(currentActivity);

        // Below Android M no runtime grant is needed, so the scan starts right away; from M on it
        // starts only once coarse location is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            BleHelper.getInstance().startScan(currentActivity);
        }
        // The list is cleared and the spinner shown even when the scan was skipped for lack of
        // permission, and the 60 s timer then hides the spinner.
        scannedDevices.clear();
        refreshListView.setAdapter(scannedAdapter);
        setLoadingState(true);
        stopScanAfterTimeout();
        pairedDevices = BleDevicesDao.getInstance().queryDevicesByName(Intent_data.deviceName);
        pairedAdapter.setItems(pairedDevices);
        pairedListView.setAdapter(pairedAdapter);
    }

    /**
     * Resets the per-visit flags, so a tap or connection from an earlier visit is not acted on
     * after the user comes back.
     */
    @Override
    public void onStart() {
        super.onStart();
        hideLoading();
        // Any disconnect dialog left from before is closed so it does not cover the list on
        // return.
        dismissWaringDialog();
        firstConnect = true;
        deviceClicked = false;
        activityStopped = false;
        if (BleHelper.getInstance().isConnected()) {
            LogUtil.debug("-------------------------------- disConnectDevice");
            BleHelper.getInstance().disconnectDevice();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            BleHelper.getInstance().startScan(currentActivity);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Marked before unregistering, so a late disconnect broadcast is ignored rather than
        // showing a dialog.
        activityStopped = true;
        BleHelper.getInstance().stopScan(currentActivity);
        LogUtil.debug("", "onStop()...........");
        BroadcastUtil.unregisterReceiver(bleReceiver);

    }

    /**
     * Only on Android M and later without coarse location does it show a dialog; confirming
     * requests the permission with code 10001 and cancelling closes this screen.
     */
    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //权限还没有授予
            DialogUtil.showConfirmDialog(currentActivity,
                    "",
                    "请在 设置-应用管理-" + currentActivity.getString(R.string.app_name) + "",
                    new ConfirmCancelInterface() {
                        @Override
                        public void onConfirm() {
                            //申请定位权限
                            ActivityCompat.requestPermissions(currentActivity,
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 10001);
                            // The rescan starts right after the permission request is sent,
                            // without waiting for the result; onRequestPermissionsResult starts it
                            // again if permission is granted.
                            BleHelper.getInstance().initWrapper(currentActivity);
                            BleHelper.getInstance().enableBluetooth(currentActivity, null);
                            BleHelper.getInstance().startScan(currentActivity);
                            // empty list, starting a new scan
                            scannedDevices.clear();
                            refreshListView.setAdapter(scannedAdapter);
                            setLoadingState(true);
                            stopScanAfterTimeout();
                        }

                        @Override
                        public void onCancel() {
                            finish();
                        }
                    });
        }
    }

    /**
     * Safe to call repeatedly; the field is set to null so the next call does nothing.
     */
    private void dismissWaringDialog() {
        if (waringDialog != null) {
            waringDialog.dismiss();
            waringDialog = null;
        }
    }

    /**
     * 蓝牙广播监听
     */
    private BroadcastReceiver bleReceiver = new BroadcastReceiver() {

        // Each action is checked with its own if, so one intent is matched against all three
        // action names in turn.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                ToastUtil.showToast("");
                return;
            }
            // A disconnect shows the retry dialog only while the screen is visible and a row was
            // tapped, after a 3000 ms delay.
            if ("BLE_DEVICE_DISCONNECTED".equals(intent.getAction())) {
                LogUtil.debug("", "");
                if (activityStopped) {
                    if (deviceClicked) {

                    }
                } else {
                    if (deviceClicked) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (currentActivity != null)
                                    hideLoading();
                                if (currentActivity != null) {
                                    waringDialog = new AlertDialog.Builder(currentActivity).create();
                                    // The dialog is shown only while the activity is not
                                    // finishing, and the window is set up after show, since
                                    // AlertDialog installs its own layout when first shown.
                                    if (!isFinishing()) {
                                        waringDialog.show();
                                    }
                                    Window window = waringDialog.getWindow();
                                    window.setContentView(R.layout.dialog_waring_two_line);
                                    window.setBackgroundDrawableResource(R.color.transparent);
                                    waringDialog.setCanceledOnTouchOutside(false);
                                    ViewUtil.setText(window, R.id.tvTitle, StringUtil.defaultIfEmpty("", ""));
                                    ViewUtil.setText(window, R.id.tvOK, StringUtil.defaultIfEmpty("", ""));
                                    ViewUtil.findView(window, R.id.tvFirstContent).setVisibility(View.GONE);
                                    ViewUtil.setText((TextView) ViewUtil.findView(window, R.id.tvSecondContent), "");
                                    ViewUtil.findView(window, R.id.tvOK).setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // OK closes the dialog and runs the same rescan steps
                                            // as pull-to-refresh.
                                            waringDialog.dismiss();
                                            BleHelper.getInstance().initWrapper(currentActivity);
                                            BleHelper.getInstance().enableBluetooth(currentActivity, null);
                                            BleHelper.getInstance().startScan(currentActivity);
                                            scannedDevices.clear();
                                            refreshListView.setAdapter(scannedAdapter);
                                            setLoadingState(true);
                                            stopScanAfterTimeout();
                                            refreshListDelayed();
                                        }
                                    });
                                }
                            }
                        }, 3000);
                    }
                }

                // Cleared after every disconnect broadcast, so a later disconnect without a new
                // tap shows no dialog.
                deviceClicked = false;
                LogUtil.debug("wang", "0");

            }
            if ("BLE_DEVICE_FOUND".equals(intent.getAction())) {
                // The found device is carried in an extra whose key equals the action name.
                onDeviceFound((BluetoothDevice) intent.getParcelableExtra("BLE_DEVICE_FOUND"));
            }
            if ("BLE_DEVICE_CONNECTED".equals(intent.getAction())) {
                LogUtil.debug("", "");
                // Connections not started by a tap on this screen are ignored.
                if (deviceClicked) {
                    LogUtil.debug("wang", "1");
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            hideLoading();
                        }
                    }, 2000);
                    // firstConnect is true here, so negating it sets it to false and only the
                    // first connection after onStart opens GuideWiFiActivity.
                    if (firstConnect) {
                        firstConnect = !firstConnect;
                        openActivity(GuideWiFiActivity.class);
                        dismissWaringDialog();
                    }

                    setLoadingState(false);
                    BleHelper.getInstance().stopScan(currentActivity);
                    BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("BLE_DEVICE_CONNECTED");
                    String title = Intent_data.deviceName;
                    if (title != null && title.length() <= 0) {
                    }
                    // Saves the connected address under the current Intent_data.deviceName, so the
                    // device appears in the stored list the next time onResume queries it.
                    BleDevicesDao.getInstance().insertDevice(title, device.getAddress());

                    LogUtil.debug("", "" + device.getAddress());

                }
            }
        }
    };

    /**
     * 弹出提示开启定位服务
     */
    private void promptLocationService() {
        // Only when location services are off; confirming opens the system location settings with
        // request code 0.
        if (!AppUtil.isLocationEnabled(currentActivity)) {
            DialogUtil.showConfirmDialog(currentActivity, "", "为了能更精准的获取到你的蓝牙设备，建议你在系统设置中开启定位服务", null, "", new ConfirmCancelInterface.Null() {
                @Override
                public void onConfirm() {
                    super.onConfirm();
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 0);
                }

                @Override
                public void onCancel() {
                    super.onCancel();
                }
            });
        }
    }
}
