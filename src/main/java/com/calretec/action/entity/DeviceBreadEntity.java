/*
 * Gson target of UartProtocolManger.parseBread. Its 21 field names match, one to one, the key list
 * in breadToJson, and each field holds one byte's unsigned value as a decimal string from "0" to
 * "255". The spellings remianMinute and currentTemprature are shared by breadToJson's keys and
 * these annotations, so renaming only one side leaves the field null.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

public class DeviceBreadEntity {


    @SerializedName("alert")
    public String alert;

    @SerializedName("allTimeHour")
    public String allTimeHour;

    @SerializedName("allTimeMinute")
    public String allTimeMinute;

    @SerializedName("applicationHour")
    public String applicationHour;

    @SerializedName("applicationMinute")
    public String applicationMinute;

    @SerializedName("remainHour")
    public String remainHour;

    @SerializedName("remianMinute")
    public String remianMinute;

    @SerializedName("temperatureType")
    public String temperatureType;

    @SerializedName("currentTemprature")
    public String currentTemprature;

    @SerializedName("status")
    public String status;

    @SerializedName("stirType")
    public String stirType;

    @SerializedName("fruit")
    public String fruit;

    @SerializedName("stepId")
    public String stepId;

    @SerializedName("stepName")
    public String stepName;

    @SerializedName("menuType")
    public String menuType;

    @SerializedName("weightSign")
    public String weightSign;

    @SerializedName("over")
    public String over;

    @SerializedName("colorSign")
    public String colorSign;

    /**
     * menuIdH and menuIdL come from two adjacent bytes and stay two separate strings; nothing here
     * combines them.
     */
    @SerializedName("menuIdH")
    public String menuIdH;

    @SerializedName("menuIdL")
    public String menuIdL;

    @SerializedName("keepwarmSign")
    public String keepwarmSign;

    /**
     * Prints all 21 fields in the same order as the bytes in the frame.
     */
    @Override
    public String toString() {
        return "DeviceBreadEntity{" +
                "alert='" + alert + '\'' +
                ", allTimeHour='" + allTimeHour + '\'' +
                ", allTimeMinute='" + allTimeMinute + '\'' +
                ", applicationHour='" + applicationHour + '\'' +
                ", applicationMinute='" + applicationMinute + '\'' +
                ", remainHour='" + remainHour + '\'' +
                ", remianMinute='" + remianMinute + '\'' +
                ", temperatureType='" + temperatureType + '\'' +
                ", currentTemprature='" + currentTemprature + '\'' +
                ", status='" + status + '\'' +
                ", stirType='" + stirType + '\'' +
                ", fruit='" + fruit + '\'' +
                ", stepId='" + stepId + '\'' +
                ", stepName='" + stepName + '\'' +
                ", menuType='" + menuType + '\'' +
                ", weightSign='" + weightSign + '\'' +
                ", over='" + over + '\'' +
                ", colorSign='" + colorSign + '\'' +
                ", menuIdH='" + menuIdH + '\'' +
                ", menuIdL='" + menuIdL + '\'' +
                ", keepwarmSign='" + keepwarmSign + '\'' +
                '}';
    }
}
