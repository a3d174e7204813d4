/*
 * Defines fixed UUID constants for GATT characteristics and services: standard ones first, then
 * two custom ones. All share the same base suffix and differ only in their first group.
 */
package com.calretec.action.common.device.ble;

import java.util.UUID;

/**
 * Standard and custom GATT attribute UUIDs.
 */
public class BleDefinedUUIDs {

    public static class Characteristic {
        /**
         * UUID.fromString accepts the upper-case A in customServiceUuid, and the resulting UUID
         * prints in lower case, the same form as BleHelper's lower-cased service prefix check.
         */
        public static final UUID
                heartRateMeasurement = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"),

        manufacturerName = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb"),
                modelNumber = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb"),
                firmwareRevision = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"),
                appearance = UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb"),
                bodySensorLocation = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb"),
                batteryLevel = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"),

        customServiceUuid = UUID.fromString("0000fffA-0000-1000-8000-00805f9b34fb"),
                customCharacteristicUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    }
}
