/*
 * Wraps a BleWrapper in a process-wide helper that scans, picks the characteristics to write to
 * and listen on, and reports device, data and write events to the app as local broadcasts. Calls
 * that reach the device go through the wrapper that initWrapper creates, so initWrapper runs
 * first. After connection, the wrapper's callbacks walk services, then characteristics. The first
 * service with a 0000fff prefix is explored, a write-capable characteristic is stored as the send
 * target, and notify characteristics get notifications switched on. Outgoing data is paced through
 * Handlers at 100 ms steps and split when longer than 20 bytes; close tears the wrapper down and
 * replaces the singleton.
 */
package com.calretec.action.common.device.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.calretec.action.App;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.util.BinaryUtil;
import com.calretec.action.util.CollectionUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.LogUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class BleHelper {

    /**
     * Null until initWrapper runs. close reads its bluetoothGatt field directly.
     */
    public BleWrapper wrapper;

    /**
     * Set in uiCharacteristicForService to a characteristic whose properties are exactly write,
     * write-without-response, or both. sendPacket writes every outgoing packet to it, and if a
     * service lists several such characteristics, the last one wins.
     */
    BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * Holds the last value passed to setScanning.
     */
    public boolean scanning = false;
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /********* singleton ********/
    private static class Holder {
        /**
         * Not final, so resetInstance can replace it.
         */
        private static BleHelper instance = new BleHelper();
    }

    public static BleHelper getInstance() {
        return Holder.instance;
    }

    /********** end singleton*************/

    private void setScanning(final BaseActivity activity, BleWrapper bleWrapper, boolean scanning) {
        // start/stop scanning
        if (scanning) {
            bleWrapper.startScanning();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            bleWrapper.stopScanning();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
        this.scanning = scanning;
    }

    // 发送数据
    private void sendPacket(byte[] packet) {
        // The connection is checked first, so a null packet on a dropped link still reports
        // BLE_DEVICE_DISCONNECTED rather than the empty-packet error.
        if (!isConnected()) {
            LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(new Intent("BLE_DEVICE_DISCONNECTED"));
            LogUtil.error("BLE_TAG", "连接已断开,发送失败!");
            return;
        } else if (packet == null) {
            LogUtil.error("BLE_TAG", "数据包为空,发送失败");
            return;
        }

        final byte[] sendPacket = packet;


        LogUtil.debug("BLE_TAG", "发送的数据包: " + BinaryUtil.formatBytes(sendPacket));
        wrapper.writeDataToCharacteristic(notifyCharacteristic, sendPacket);
    }

    public void enableBluetooth(final Activity activity, final Fun onReady) {
        // Precondition: initWrapper has run, as wrapper is used here without a null check.
        if (!wrapper.isBtEnabled()) {
            LogUtil.debug("BLE_TAG", "打开蓝牙的对话框");
            DialogUtil.showConfirmDialog(activity, "示例APP想要打开蓝牙，是否允许？", new DialogUtil.ConfirmCancelInterface() {
                @Override
                public void onConfirm() {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Request code 1; the result is not read here. Instead, isBtEnabled is polled
                    // once 2000 ms later, and onReady runs only if Bluetooth is on by then.
                    activity.startActivityForResult(intent, 1);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (wrapper.isBtEnabled() && onReady != null) {
                                onReady.onReady();
                            }
                        }
                    }, 2000);
                }

                @Override
                public void onCancel() {
                    // Cancelling still calls onReady, so the caller carries on with Bluetooth off.
                    if (onReady != null) onReady.onReady();
                }
            });
        } else {
            LogUtil.debug("BLE_TAG", "蓝牙已打开!");
            // When Bluetooth is already on, onReady is not called; the wrapper is initialised and
            // the result is only logged.
            LogUtil.debug("初始化是否完成: " + wrapper.initialize());
        }
    }

    public void startScan(final BaseActivity activity) {
        if (wrapper == null || !wrapper.isBtEnabled()) {
            return;
        }
        setScanning(activity, wrapper, true);

        // Scanning stops after 60000 ms. A second startScan inside that window does not cancel the
        // first timer, so the scan stops at the earlier deadline.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (wrapper != null) {
                    setScanning(activity, wrapper, false);
                }
            }
        }, 60000);
    }

    public void sendString(String string) {
        if (wrapper != null) {
            wrapper.sendString(string);
        }
    }

    /**
     * Packet i is sent i * 100 ms after this call. For packets of 10, 25 and 5 bytes, the first
     * goes at 0 ms, the second is split at 100 ms with its chunks leaving at 100, 200, ... ms, and
     * the third goes at 200 ms.
     */
    public void sendPackets(final byte[]... packets) {
        for (int i = 0; i < packets.length; i++) {
            final int index = i;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 超过20字节需要切割
                    if (packets[index].length <= 20) {
                        sendPacket(packets[index]);
                    } else {
                        byte[][] packages = BinaryUtil.splitIntoChunks(packets[index]);
                        LogUtil.debug("发送的数据包: " + BinaryUtil.formatBytes(packets[index]));

                        // Chunks are scheduled 100 ms apart from the moment this runnable runs,
                        // and any chunk still over 20 bytes is split again by the same rule.
                        sendPackets(packages);
                    }
                }
            }, i * 100);
        }
    }

    /**
     * Calls BluetoothGatt's hidden refresh method by reflection. It returns false for a null gatt
     * or when any exception is caught.
     */
    public boolean refreshGatt(BluetoothGatt gatt) {
        boolean result = false;
        if (gatt != null) {
            Method localMethod;
            try {
                // getMethod throws NoSuchMethodException when refresh is absent, and the catch
                // turns that into a false result.
                localMethod = gatt.getClass().getMethod("refresh");
                if (localMethod != null) {
                    // invoke returns the boxed boolean from refresh, so the cast unboxes it.
                    result = (Boolean) localMethod.invoke(gatt);
                }
            } catch (Exception e) {
                LogUtil.error("BLE_TAG", "==========An exception occured while refreshing device");
            }
        } else {
            LogUtil.error("BLE_TAG", "mBluetoothGatt == null");
        }

        return result;
    }

    public void stopScan(BaseActivity activity) {
        if (wrapper == null || !wrapper.isBtEnabled()) {
            return;
        }

        setScanning(activity, wrapper, false);
    }

    /**
     * True only when the system BluetoothManager and its adapter both exist and the adapter is
     * enabled. It reads the system service directly, so unlike enableBluetooth it does not need
     * the wrapper.
     */
    public boolean isBluetoothEnabled() {
        boolean bluetoothConnected = false;

        Context context = App.getContext();
        BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        if (mBluetoothManager == null) {
            bluetoothConnected = false;
        } else {
            BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                bluetoothConnected = false;
            } else {
                if (!mBluetoothAdapter.isEnabled()) {
                    bluetoothConnected = false;
                } else {
                    bluetoothConnected = true;
                }
            }
        }
        return bluetoothConnected;
    }

    public void initWrapper(final BaseActivity activity) {
        // Callbacks not overridden below come from BleWrapperUiCallbacks.Null. Each override
        // either sends a local broadcast or makes a further wrapper call.
        wrapper = new BleWrapper(activity, new BleWrapperUiCallbacks.Null() {

            @Override
            public void uiDeviceFound(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (device != null) {
                    Intent it = new Intent();
                    it.setAction("BLE_DEVICE_FOUND");
                    // BluetoothDevice is Parcelable, so it travels as an intent extra whose key
                    // matches the action name.
                    it.putExtra("BLE_DEVICE_FOUND", device);
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(it);
                }
            }

            // 连接成功时调用
            @Override
            public void uiDeviceConnected(BluetoothGatt gatt, final BluetoothDevice device) {
                if (device != null && !TextUtils.isEmpty(device.getAddress())) {
                    LogUtil.debug("BLE_TAG", "连接的设备为: " + device.getAddress() + "===>name = [" + device.getName() + "]");

                    Intent it = new Intent();
                    it.setAction("BLE_DEVICE_CONNECTED");
                    it.putExtra("BLE_DEVICE_CONNECTED", device);
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(it);
                    // Stored only after the broadcast and only when the device has a non-empty
                    // address.
                    App.Intent_data.bleAddress = device.getAddress();
                }
            }

            // 在指定Characteristic上收到数据时调用
            @Override
            public void uiNewValueForCharacteristic(final BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, final BluetoothGattCharacteristic ch, final String strValue,
                          final int intValue, final byte[] rawValue, final String timestamp) {
                LogUtil.error("BLE_TAG", "==========================" + (notifyCharacteristic == null ? "null" : notifyCharacteristic.getUuid().toString()));
                LogUtil.debug("收到数据  strValue ==>" + strValue + "<==" + "intValue ==>" + intValue + "<==" + "intValue ==>" + Arrays.toString(rawValue) + "<==" + "timestamp ==>" + timestamp + "<==");
                LogUtil.debug("收到数据1  ----------------" + BinaryUtil.bytesToHexString(rawValue) + "---");
                LogUtil.debug("收到数据2  ----------------" + BinaryUtil.bytesToString(rawValue) + "---");
                // Byte index 3 being 32 or 33 only adds a log line; the length check keeps the
                // index in range.
                if (rawValue.length > 3 && BinaryUtil.unsignedByteToInt(rawValue[3]) == 32) {
                    LogUtil.verbose("BLE_TAG", "收到数据 -----" + BinaryUtil.formatBytes(ch.getValue()));
                }

                if (rawValue.length > 3 && BinaryUtil.unsignedByteToInt(rawValue[3]) == 33) {
                    LogUtil.verbose("BLE_TAG", "---------" + ch.getUuid() + "------" + BinaryUtil.formatBytes(ch.getValue()));
                }
                // Every received value is broadcast, whatever its byte 3 holds.
                ReceivedDataEntity receivedDataEntity = new ReceivedDataEntity(strValue, intValue, rawValue, timestamp);

                Intent it = new Intent();
                it.setAction("BLE_RECEIVED_DATA");
                it.putExtra("BLE_RECEIVED_DATA", receivedDataEntity);
                LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(it);
            }

            @Override
            public void uiCharacteristicChanged(final BluetoothGatt gatt, final BluetoothDevice device,
                                                   final BluetoothGattService service, final BluetoothGattCharacteristic ch) {
                super.uiCharacteristicChanged(gatt, device, service, ch);
            }

            // 判断所有特征 判断是否支持开启指定通道的消息通知
            @Override
            public void uiCharacteristicForService(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, List<BluetoothGattCharacteristic> ch) {

                for (BluetoothGattCharacteristic c : ch) {
                    int charaProp = c.getProperties();
                    // Matches exact property masks, not single bits. With
                    // PROPERTY_WRITE_NO_RESPONSE 4 and PROPERTY_WRITE 8, a mask of 12 takes the
                    // write branch, while 10 (write plus read) falls to default.
                    switch (charaProp) {
                        case BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE:
                        case BluetoothGattCharacteristic.PROPERTY_WRITE:
                        case BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE:

                            notifyCharacteristic = c;
                            LogUtil.debug("BLE_TAG", c.getUuid().toString() + "  " + charaProp + "===> Characteristic supports notification");
                            break;
                        case BluetoothGattCharacteristic.PROPERTY_NOTIFY:
                        case BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE:

                            // Passes the wrapper's own gatt, device and cached service instead of
                            // this callback's arguments; the override below uses only c.
                            uiCharacteristicsDetails(wrapper.getGatt(), wrapper.getDevice(), wrapper.getCachedService(), c);
                            LogUtil.debug("BLE_TAG", c.getUuid().toString() + "  " + charaProp + "===> Characteristic supports notification");

                            break;
                        default:
                            LogUtil.error("BLE_TAG", c.getUuid().toString() + "  " + charaProp + "-------------- other property   BluetoothGattCharacteristic");
                            break;
                    }
                }
            }

            @Override
            public void uiDeviceDisconnected(BluetoothGatt gatt, final BluetoothDevice device) {
                if (device != null) {
                    // Unlike the other broadcasts here, the disconnect broadcast is posted to the
                    // activity's UI thread before sending.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.error("BLE_TAG","蓝牙已经断开连接了!  ====>Address = " + device.getAddress());
                            Intent it = new Intent();
                            it.setAction("BLE_DEVICE_DISCONNECTED");
                            it.putExtra("BLE_DEVICE_DISCONNECTED", device);
                            LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(it);
                        }
                    });
                }
            }

            @Override
            public void uiCharacteristicsDetails(BluetoothGatt gatt, final BluetoothDevice device,
                                                       final BluetoothGattService service, final BluetoothGattCharacteristic ch) {
                LogUtil.verbose("BLE_TAG", "uiCharacteristicsDetails");
                // Reached for notify characteristics selected in uiCharacteristicForService; it
                // switches notifications on through the wrapper.
                wrapper.setNotificationForCharacteristic(ch, true);
            }

            @Override
            public void uiAvailableServices(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services) {
                if (!CollectionUtil.isEmpty(services)) {
                    for (BluetoothGattService service : services) {
                        // Only the first service whose lower-cased UUID begins with 0000fff has
                        // its characteristics requested; the break skips the rest.
                        if (service.getUuid().toString().toLowerCase().startsWith("0000fff")) {
                            wrapper.getCharacteristicsForService(service);
                            break;
                        }
                    }
                } else {
                    LogUtil.warn("BLE_TAG", "services list is empty");
                }
            }

            @Override
            public void uiFailedWrite(final BluetoothGatt gatt, final BluetoothDevice device,
                                                       final BluetoothGattService service, final BluetoothGattCharacteristic ch, final String message) {
                // ch.getValue() gives the bytes stored on the characteristic, and receivers get
                // the same bytes in the extra.
                LogUtil.error("BLE_TAG", "发送数据失败!  " + BinaryUtil.formatBytes(ch.getValue()));

                Intent it = new Intent();
                it.setAction("BLE_SEND_FAILED");
                it.putExtra("BLE_SEND_FAILED", ch.getValue());
                LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(it);
            }

            // 写入数据(sendPacket)成功后调用
            @Override
            public void uiSuccessfulWrite(final BluetoothGatt gatt, final BluetoothDevice device,
                                                       final BluetoothGattService service, final BluetoothGattCharacteristic ch, final String message) {
                LogUtil.verbose("BLE_TAG", "发送数据成功!  " + BinaryUtil.formatBytes(ch.getValue()));

                Intent it = new Intent();
                it.setAction("BLE_SEND_SUCCESSFUL");
                it.putExtra("BLE_SEND_SUCCESSFUL", ch.getValue());
                LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(it);
            }
        });
    }

    public boolean isConnected() {
        return wrapper != null && wrapper.isConnected();
    }

    public void disconnectDevice() {
        if (wrapper != null) {
            // The wrapper stays assigned here, unlike close, which also resets the singleton.
            wrapper.disconnect();
            LogUtil.debug("BLE_TAG","-------------------------------- disConnectDevice");
        }
    }

    public void resetInstance() {
        LogUtil.debug("BLE_TAG","======resetInstance");
        // Later getInstance calls return a fresh helper with a null wrapper, while references
        // taken earlier still point at the old one.
        Holder.instance = null;
        Holder.instance = new BleHelper();
    }

    public void close() {
        if (wrapper != null) {
            if (wrapper.bluetoothGatt != null) {
                // The cache refresh runs on the gatt before wrapper.close, and its result is only
                // logged.
                LogUtil.debug("BLE_TAG", "-------------------refreshDeviceCache == " + refreshGatt(wrapper.bluetoothGatt));
            }
            wrapper.close();
        }
        this.resetInstance();
        LogUtil.debug("BLE_TAG","====== mBleWrapper.close !");
    }

    /**
     * Callback that enableBluetooth runs once Bluetooth is ready or the prompt is cancelled.
     */
    public interface Fun {
        void onReady();
    }
}
