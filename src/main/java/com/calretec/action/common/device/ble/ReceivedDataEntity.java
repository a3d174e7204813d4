package com.calretec.action.common.device.ble;

import java.io.Serializable;

/**
 * One value received on a characteristic, as reported by
 * {@link BleWrapperUiCallbacks#uiNewValueForCharacteristic}; sent as the "BLE_RECEIVED_DATA" extra.
 */
public class ReceivedDataEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Text form of the value: the string for text characteristics, hex for the others. */
    public String strValue;
    /** Number read from the value (0 when it has none). */
    public int intValue;
    /** The bytes as received. */
    public byte[] rawValue;
    /** Time of reception, "HH:mm:ss.SSS". */
    public String timestamp;

    public ReceivedDataEntity(String strValue, int intValue, byte[] rawValue, String timestamp) {
        this.strValue = strValue;
        this.intValue = intValue;
        this.rawValue = rawValue;
        this.timestamp = timestamp;
    }
}
