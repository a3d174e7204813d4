/*
 * Gson model for the newest-firmware reply: resultCode, where 1 means success to
 * DeviceDetailActivity, and data.info, the version text it compares.
 */
package com.calretec.action.activity;

import com.google.gson.annotations.SerializedName;

public class DeviceUpdateVersionEntityWrapper {
    @SerializedName("resultCode")
    public int resultCode;
    @SerializedName("data")
    public DeviceUpdateVersionEntity data;

    //版本号获取
    public static class DeviceUpdateVersionEntity {
        @SerializedName("info")
        public String info;
    }
}
