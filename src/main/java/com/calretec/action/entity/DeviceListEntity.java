package com.calretec.action.entity;

/**
 * A Bluetooth device in the pairing lists: one saved in the device table (BleDevicesDao) or one
 * found by a scan. Two entries are the same device when their addresses match.
 */
public class DeviceListEntity {

    public int icon;
    public String deviceName;
    public String deviceAddress;

    public DeviceListEntity() {
    }

    public DeviceListEntity(int icon, String deviceName, String deviceAddress) {
        this.icon = icon;
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceListEntity)) return false;
        String other = ((DeviceListEntity) o).deviceAddress;
        return deviceAddress == null ? other == null : deviceAddress.equals(other);
    }

    @Override
    public int hashCode() {
        return deviceAddress == null ? 0 : deviceAddress.hashCode();
    }

    @Override
    public String toString() {
        return "{\"deviceName\":\"" + deviceName + "\",\"deviceAddress\":\"" + deviceAddress + "\"}";
    }
}
