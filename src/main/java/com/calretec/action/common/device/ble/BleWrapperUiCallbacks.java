/*
 * Declares the events a BleWrapper reports, roughly in the order a session produces them: scan
 * results, connection, service discovery, the characteristics of a chosen service, incoming values
 * and write outcomes. A listener implements the interface or extends Null. BleWrapper also falls
 * back to Null when it is given no callback, so each event always has a receiver.
 */
package com.calretec.action.common.device.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * Events of a {@link BleWrapper}. They are called on the thread the Bluetooth stack reports on,
 * which need not be the UI thread.
 */
public interface BleWrapperUiCallbacks {

    /** A device answered the LE scan. */
    void uiDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * Called on STATE_CONNECTED after isConnected() already returns true. Service discovery is
     * started right after this returns, so uiAvailableServices comes later on success.
     */
    void uiDeviceConnected(BluetoothGatt gatt, BluetoothDevice device);

    /**
     * Called on STATE_DISCONNECTED, after disconnect() or a lost link. The GATT client stays open,
     * so a later sendString with the same address reconnects on it. After close(), nothing more is
     * reported.
     */
    void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device);

    /** Service discovery finished; services is the device's whole list. */
    void uiAvailableServices(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services);

    /** Answer to {@link BleWrapper#getCharacteristicsForService}. */
    void uiCharacteristicForService(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                    List<BluetoothGattCharacteristic> chars);

    void uiCharacteristicsDetails(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                  BluetoothGattCharacteristic characteristic);

    /** A value arrived on a characteristic (notification or indication). */
    void uiNewValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                     BluetoothGattCharacteristic ch, String strValue, int intValue,
                                     byte[] rawValue, String timestamp);

    /** The device changed a characteristic; called after uiNewValueForCharacteristic. */
    void uiCharacteristicChanged(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                 BluetoothGattCharacteristic ch);

    /**
     * Reported from onCharacteristicWrite only when the status is GATT_SUCCESS. It confirms that
     * the stack finished the write, not merely that the write was queued.
     */
    void uiSuccessfulWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                           BluetoothGattCharacteristic ch, String message);

    /**
     * Also called at once, on the caller's thread, when writeDataToCharacteristic has no GATT
     * client or writeCharacteristic returns false. In that case gatt may be null and the message
     * carries no status.
     */
    void uiFailedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                       BluetoothGattCharacteristic ch, String message);

    /** Does nothing on every event; extend it and override the events you need. */
    class Null implements BleWrapperUiCallbacks {
        @Override
        public void uiDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        }

        @Override
        public void uiDeviceConnected(BluetoothGatt gatt, BluetoothDevice device) {
        }

        @Override
        public void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device) {
        }

        /**
         * Only a successful discovery reaches this event. A failed one is only logged, so a
         * connection may never produce it.
         */
        @Override
        public void uiAvailableServices(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services) {
        }

        @Override
        public void uiCharacteristicForService(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                               List<BluetoothGattCharacteristic> chars) {
        }

        @Override
        public void uiCharacteristicsDetails(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                             BluetoothGattCharacteristic characteristic) {
        }

        /**
         * rawValue is never null here, because an absent value arrives as an empty array. strValue
         * is then the hex of an empty array (or an empty string for text characteristics) and
         * intValue is 0.
         */
        @Override
        public void uiNewValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                                BluetoothGattCharacteristic ch, String strValue, int intValue,
                                                byte[] rawValue, String timestamp) {
        }

        @Override
        public void uiCharacteristicChanged(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                            BluetoothGattCharacteristic ch) {
        }

        @Override
        public void uiSuccessfulWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                      BluetoothGattCharacteristic ch, String message) {
        }

        @Override
        public void uiFailedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                  BluetoothGattCharacteristic ch, String message) {
        }
    }
}
