/*
 * Gson model holding a device's current run state as display text.
 */
package com.calretec.action.entity.search;

import com.google.gson.annotations.SerializedName;

/**
 * 桌面智能设备状态
 */
public class DeviceState {

    @SerializedName(value = "runstateText")
    public String runStateText;
}
