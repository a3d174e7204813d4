/*
 * Holds one snapshot of a device's operating state as plain ints, filled by Gson from a JSON
 * object whose keys match the field names exactly. Every field is public and mutable, and nothing
 * here checks ranges. A key absent from the JSON leaves its field at 0, which looks the same as a
 * 0 that was actually sent. toString writes all fields back out in declaration order as a
 * JSON-style object of bare numbers.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

public class DeviceOperatorEntity {
    @SerializedName("version22")
    public int version22;

    @SerializedName("alert")
    public int alert;

    @SerializedName("status")
    public int status;

    @SerializedName("childLock")
    public int childLock;

    @SerializedName("over")
    public int over;

    @SerializedName("losePower")
    public int losePower;

    @SerializedName("menuType")
    public int menuType;

    @SerializedName("situationId")
    public int situationId;

    /**
     * menuIdH and menuIdL arrive as two separate ints, and this class never combines them, so any
     * reader needing a single value must join them itself.
     */
    @SerializedName("menuIdH")
    public int menuIdH;

    @SerializedName("menuIdL")
    public int menuIdL;

    /**
     * haveStartMinuteH pairs with haveStartMinute, which has no L suffix, unlike the up and down
     * time pairs, so match these keys exactly when editing them.
     */
    @SerializedName("haveStartMinuteH")
    public int haveStartMinuteH;

    @SerializedName("haveStartMinute")
    public int haveStartMinute;

    @SerializedName("haveStartSecond")
    public int haveStartSecond;

    @SerializedName("upSwitch")
    public int upSwitch;

    @SerializedName("upTemperature")
    public int upTemperature;

    @SerializedName("downSwitch")
    public int downSwitch;

    @SerializedName("downTemperature")
    public int downTemperature;

    @SerializedName("stepCount")
    public int stepCount;

    @SerializedName("stepId")
    public int stepId;

    /**
     * Every duration is stored as separate minute and second ints, and nothing here normalises
     * them: a second value of 75 stays 75 rather than rolling into the minutes.
     */
    @SerializedName("warmupTimeMinute")
    public int warmupTimeMinute;

    @SerializedName("warmupTimeSecond")
    public int warmupTimeSecond;

    @SerializedName("upTimeSetMinute")
    public int upTimeSetMinute;

    @SerializedName("upTimeSetSecond")
    public int upTimeSetSecond;

    /**
     * upTimeMinuteH/L, and downTimeMinuteH/L below, stay as separate ints just like the menu id
     * pair.
     */
    @SerializedName("upTimeMinuteH")
    public int upTimeMinuteH;

    @SerializedName("upTimeMinuteL")
    public int upTimeMinuteL;

    @SerializedName("upTimeSecond")
    public int upTimeSecond;

    @SerializedName("downTimeSetMinute")
    public int downTimeSetMinute;

    @SerializedName("downTimeSetSecond")
    public int downTimeSetSecond;

    @SerializedName("downTimeMinuteH")
    public int downTimeMinuteH;

    @SerializedName("downTimeMinuteL")
    public int downTimeMinuteL;

    @SerializedName("downTimeSecond")
    public int downTimeSecond;

    @SerializedName("upRemainTimeMinute")
    public int upRemainTimeMinute;

    @SerializedName("upRemainTimeSecond")
    public int upRemainTimeSecond;

    @SerializedName("downRemainTimeMinute")
    public int downRemainTimeMinute;

    @SerializedName("downRemainTimeSecond")
    public int downRemainTimeSecond;

    @Override
    public String toString() {
        // Builds the text by hand instead of through Gson, so a field added above appears here
        // only if a matching append line is added too. The first key has no leading comma and each
        // later one does.
        final StringBuilder sb = new StringBuilder("{");
        sb.append("\"version22\":").append(version22);
        sb.append(",\"alert\":").append(alert);
        sb.append(",\"status\":").append(status);
        sb.append(",\"childLock\":").append(childLock);
        sb.append(",\"over\":").append(over);
        sb.append(",\"losePower\":").append(losePower);
        sb.append(",\"menuType\":").append(menuType);
        sb.append(",\"situationId\":").append(situationId);
        sb.append(",\"menuIdH\":").append(menuIdH);
        sb.append(",\"menuIdL\":").append(menuIdL);
        sb.append(",\"haveStartMinuteH\":").append(haveStartMinuteH);
        sb.append(",\"haveStartMinute\":").append(haveStartMinute);
        sb.append(",\"haveStartSecond\":").append(haveStartSecond);
        sb.append(",\"upSwitch\":").append(upSwitch);
        sb.append(",\"upTemperature\":").append(upTemperature);
        sb.append(",\"downSwitch\":").append(downSwitch);
        sb.append(",\"downTemperature\":").append(downTemperature);
        sb.append(",\"stepCount\":").append(stepCount);
        sb.append(",\"stepId\":").append(stepId);
        sb.append(",\"warmupTimeMinute\":").append(warmupTimeMinute);
        sb.append(",\"warmupTimeSecond\":").append(warmupTimeSecond);
        sb.append(",\"upTimeSetMinute\":").append(upTimeSetMinute);
        sb.append(",\"upTimeSetSecond\":").append(upTimeSetSecond);
        sb.append(",\"upTimeMinuteH\":").append(upTimeMinuteH);
        sb.append(",\"upTimeMinuteL\":").append(upTimeMinuteL);
        sb.append(",\"upTimeSecond\":").append(upTimeSecond);
        sb.append(",\"downTimeSetMinute\":").append(downTimeSetMinute);
        sb.append(",\"downTimeSetSecond\":").append(downTimeSetSecond);
        sb.append(",\"downTimeMinuteH\":").append(downTimeMinuteH);
        sb.append(",\"downTimeMinuteL\":").append(downTimeMinuteL);
        sb.append(",\"downTimeSecond\":").append(downTimeSecond);
        sb.append(",\"upRemainTimeMinute\":").append(upRemainTimeMinute);
        sb.append(",\"upRemainTimeSecond\":").append(upRemainTimeSecond);
        sb.append(",\"downRemainTimeMinute\":").append(downRemainTimeMinute);
        sb.append(",\"downRemainTimeSecond\":").append(downRemainTimeSecond);
        sb.append('}');
        return sb.toString();
    }
}
