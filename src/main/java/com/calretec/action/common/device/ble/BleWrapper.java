package com.calretec.action.common.device.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.calretec.action.util.BinaryUtil;
import com.calretec.action.util.LogUtil;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Bluetooth LE GATT client: LE scan, connection, service discovery, notifications and writes.
 * Every result is reported to its {@link BleWrapperUiCallbacks}.
 */
@SuppressWarnings("deprecation")
public class BleWrapper {

    private static final String TAG = "BLE_TAG";

    /** Client Characteristic Configuration descriptor, written to switch notifications on or off. */
    private static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Activity parent;
    private final BleWrapperUiCallbacks uiCallback;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice bluetoothDevice;
    /** The GATT client of the current device; null before the first connect and after close. */
    public BluetoothGatt bluetoothGatt;
    private BluetoothGattService cachedService;
    private boolean connected = false;

    public BleWrapper(Activity parent, BleWrapperUiCallbacks callback) {
        this.parent = parent;
        this.uiCallback = callback != null ? callback : new BleWrapperUiCallbacks.Null();
    }

    /** True when the phone has a Bluetooth adapter and it is switched on. */
    public boolean isBtEnabled() {
        BluetoothManager manager = (BluetoothManager) parent.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) return false;
        BluetoothAdapter adapter = manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Gets the Bluetooth manager and adapter; false when the phone has none. */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) parent.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) return false;
        }
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        return bluetoothAdapter != null;
    }

    public void startScanning() {
        if (bluetoothAdapter == null && !initialize()) return;
        bluetoothAdapter.startLeScan(deviceFoundCallback);
    }

    public void stopScanning() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(deviceFoundCallback);
        }
    }

    /**
     * Connects to the device with the given Bluetooth address (every caller passes an address).
     * The same device reconnects on its existing GATT client; another device replaces it.
     * The result comes as uiDeviceConnected / uiDeviceDisconnected.
     */
    public boolean sendString(String deviceAddress) {
        if ((bluetoothAdapter == null && !initialize()) || deviceAddress == null
                || !BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            LogUtil.error(TAG, "无效的蓝牙地址: " + deviceAddress);
            return false;
        }
        if (bluetoothGatt != null && bluetoothDevice != null && deviceAddress.equals(bluetoothDevice.getAddress())) {
            return bluetoothGatt.connect();
        }
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            connected = false;
        }
        cachedService = null;
        bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
        bluetoothGatt = bluetoothDevice.connectGatt(parent, false, gattCallback);
        return bluetoothGatt != null;
    }

    /** The disconnection is reported through uiDeviceDisconnected. */
    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
        connected = false;
    }

    /** Stops scanning and releases the GATT client; no more events follow. */
    public void close() {
        stopScanning();
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        bluetoothGatt = null;
        cachedService = null;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public BluetoothGatt getGatt() {
        return bluetoothGatt;
    }

    public BluetoothDevice getDevice() {
        return bluetoothDevice;
    }

    /** The service last passed to {@link #getCharacteristicsForService}. */
    public BluetoothGattService getCachedService() {
        return cachedService;
    }

    /** Remembers the service and reports its characteristics through uiCharacteristicForService. */
    public void getCharacteristicsForService(BluetoothGattService service) {
        if (service == null) return;
        cachedService = service;
        uiCallback.uiCharacteristicForService(bluetoothGatt, bluetoothDevice, service, service.getCharacteristics());
    }

    /**
     * Switches notifications (indications for a characteristic that only indicates) on or off,
     * locally and in the device's client configuration descriptor.
     */
    public void setNotificationForCharacteristic(BluetoothGattCharacteristic ch, boolean enabled) {
        if (bluetoothGatt == null || ch == null) return;
        if (!bluetoothGatt.setCharacteristicNotification(ch, enabled)) {
            LogUtil.warn(TAG, "setCharacteristicNotification failed: " + ch.getUuid());
        }
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
        if (descriptor == null) return;
        byte[] value;
        if (!enabled) {
            value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        } else if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        } else {
            value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        }
        descriptor.setValue(value);
        bluetoothGatt.writeDescriptor(descriptor);
    }

    /** The outcome comes as uiSuccessfulWrite or uiFailedWrite. */
    public void writeDataToCharacteristic(BluetoothGattCharacteristic ch, byte[] dataToWrite) {
        if (ch == null || dataToWrite == null) {
            LogUtil.error(TAG, "没有可写的特征值,发送失败");
            return;
        }
        ch.setValue(dataToWrite);
        if (bluetoothGatt == null || !bluetoothGatt.writeCharacteristic(ch)) {
            uiCallback.uiFailedWrite(bluetoothGatt, bluetoothDevice, ch.getService(), ch, "写入数据失败");
        }
    }

    private final BluetoothAdapter.LeScanCallback deviceFoundCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            uiCallback.uiDeviceFound(device, rssi, scanRecord);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                uiCallback.uiDeviceConnected(gatt, gatt.getDevice());
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                uiCallback.uiDeviceDisconnected(gatt, gatt.getDevice());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                uiCallback.uiAvailableServices(gatt, gatt.getDevice(), gatt.getServices());
            } else {
                LogUtil.error(TAG, "服务发现失败, status = " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                uiCallback.uiSuccessfulWrite(gatt, gatt.getDevice(), ch.getService(), ch, "写入数据成功");
            } else {
                uiCallback.uiFailedWrite(gatt, gatt.getDevice(), ch.getService(), ch, "写入数据失败, status = " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            valueReceived(gatt, ch, ch.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
            valueReceived(gatt, ch, value);
        }
    };

    /**
     * Reads the value the way its characteristic defines it (standard ones from BleDefinedUUIDs;
     * the others give their hex and 0) and reports it.
     */
    private void valueReceived(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
        byte[] raw = value != null ? value : new byte[0];
        UUID uuid = ch.getUuid();
        String strValue;
        int intValue = 0;
        if (uuid.equals(BleDefinedUUIDs.Characteristic.manufacturerName)
                || uuid.equals(BleDefinedUUIDs.Characteristic.modelNumber)
                || uuid.equals(BleDefinedUUIDs.Characteristic.firmwareRevision)) {
            strValue = new String(raw, Charset.forName("UTF-8"));
        } else {
            if (uuid.equals(BleDefinedUUIDs.Characteristic.heartRateMeasurement) && raw.length > 1) {
                // Flags bit 0 set: the rate after the flags is a uint16, otherwise a uint8.
                intValue = (raw[0] & 0x01) != 0 ? uint16(raw, 1) : raw[1] & 0xFF;
            } else if (uuid.equals(BleDefinedUUIDs.Characteristic.appearance)) {
                intValue = uint16(raw, 0);
            } else if ((uuid.equals(BleDefinedUUIDs.Characteristic.batteryLevel)
                    || uuid.equals(BleDefinedUUIDs.Characteristic.bodySensorLocation)) && raw.length > 0) {
                intValue = raw[0] & 0xFF;
            }
            strValue = BinaryUtil.bytesToHexString(raw);
        }
        String timestamp = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
        BluetoothDevice device = gatt.getDevice();
        uiCallback.uiNewValueForCharacteristic(gatt, device, ch.getService(), ch, strValue, intValue, raw, timestamp);
        uiCallback.uiCharacteristicChanged(gatt, device, ch.getService(), ch);
    }

    /** Little-endian uint16 at offset, 0 when the value is too short. */
    private static int uint16(byte[] raw, int offset) {
        if (raw.length < offset + 2) return 0;
        return (raw[offset] & 0xFF) | ((raw[offset + 1] & 0xFF) << 8);
    }
}
