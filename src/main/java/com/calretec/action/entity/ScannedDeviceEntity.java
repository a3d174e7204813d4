/*
 * Records a device found by scanning, with its uuid, did, mac and ip, and optionally a detail
 * entry from ScannedDeviceRequestDetailEntity. Equality and hash use only mac, so two entries with
 * the same mac but a different ip or uuid count as one device in sets and maps.
 */
package com.calretec.action.entity;

public class ScannedDeviceEntity {
    public String uuid;
    public String did;
    public String mac;
    public String ip;
    /**
     * The constructor does not set dataEntity, so it stays null until assigned.
     */
    public ScannedDeviceRequestDetailEntity.DataEntity dataEntity;

    public ScannedDeviceEntity(String uuid, String did, String mac, String ip) {
        this.uuid = uuid;
        this.did = did;
        this.mac = mac;
        this.ip = ip;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ScannedDeviceEntity that = (ScannedDeviceEntity) o;

        // Two null macs are equal, and a null mac never equals a non-null one. hashCode returns 0
        // for null to match.
        return mac != null ? mac.equals(that.mac) : that.mac == null;

    }

    @Override
    public int hashCode() {
        return mac != null ? mac.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ScannedDeviceEntity{" +
                "uuid='" + uuid + '\'' +
                ", did='" + did + '\'' +
                ", mac='" + mac + '\'' +
                ", ip='" + ip + '\'' +
                ", dataEntity=" + dataEntity +
                '}';
    }
}
