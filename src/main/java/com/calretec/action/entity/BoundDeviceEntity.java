/*
 * Gson model of a response whose "data" array becomes deviceList; each DeviceEntity holds a
 * device's identifiers, model and brand fields, dates, state and images. The resultCode shown by
 * toString comes from BaseResponseEntity. DeviceEntity is Serializable, and besides the JSON
 * fields it has statusName, which the getter and setter expose.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseResponseEntity;

import java.io.Serializable;
import java.util.List;

public class BoundDeviceEntity extends BaseResponseEntity {

    @SerializedName("data")
    public List<DeviceEntity> deviceList;

    @Override
    public String toString() {
        return "BoundDeviceEntity{" +
                "resultCode=" + resultCode +
                ", deviceList=" + deviceList +
                '}';
    }

    /**
     * Every field is a String or an int, so Java serialization covers them all. No
     * serialVersionUID is declared, so the JVM computes one from the class shape, and adding or
     * removing fields changes it for forms serialized earlier.
     */
    public static class DeviceEntity implements Serializable {

        @SerializedName("image")
        public String image;

        @SerializedName("did")
        public String did;

        @SerializedName("uuid")
        public String uuid;

        @SerializedName("typeCode")
        public String typeCode;

        @SerializedName("brandCode")
        public String brandCode;

        @SerializedName("mac")
        public String mac;

        @SerializedName("name")
        public String name;

        /**
         * Dates are kept as raw strings; nothing in this class parses them.
         */
        @SerializedName("uLoginDate")
        public String uLoginDate;

        @SerializedName("uCreateDate")
        public String uCreateDate;

        /**
         * dState is an int, while the JSON "status" below is a separate string.
         */
        @SerializedName("dState")
        public int dState;

        @SerializedName("dPackage")
        public String dPackage;

        @SerializedName("wifiversionPackage")
        public String wifiversionPackage;

        @SerializedName("level")
        public int level;

        @SerializedName("dLoginDate")
        public String dLoginDate;

        @SerializedName("dCreateDate")
        public String dCreateDate;

        @SerializedName("relationshipType")
        public int relationshipType;

        @SerializedName("brand")
        public String brand;

        @SerializedName("model")
        public String model;

        @SerializedName("type")
        public String type;

        @SerializedName("modelCode")
        public String modelCode;

        @SerializedName("versionInfo")
        public String versionInfo;

        @SerializedName("lineImage")
        public String lineImage;

        /**
         * The JSON key "status" fills deviceState, not statusName.
         */
        @SerializedName("status")
        public String deviceState;

        @SerializedName("modelNameIn")
        public String modelNameIn;

        @SerializedName("modelNameOut")
        public String modelNameOut;

        @SerializedName("modelOut")
        public String modelOut;


        public String getStatusName() {
            return statusName;
        }

        public void setStatusName(String statusName) {
            this.statusName = statusName;
        }

        public String statusName;


        @Override
        public String toString() {
            // Lists every JSON-mapped field, but not statusName.
            return "DeviceEntity{" +
                    "image='" + image + '\'' +
                    ", did='" + did + '\'' +
                    ", uuid='" + uuid + '\'' +
                    ", typeCode='" + typeCode + '\'' +
                    ", brandCode='" + brandCode + '\'' +
                    ", mac='" + mac + '\'' +
                    ", name='" + name + '\'' +
                    ", uLoginDate='" + uLoginDate + '\'' +
                    ", uCreateDate='" + uCreateDate + '\'' +
                    ", dState=" + dState +
                    ", dPackage='" + dPackage + '\'' +
                    ", wifiversionPackage='" + wifiversionPackage + '\'' +
                    ", level=" + level +
                    ", dLoginDate='" + dLoginDate + '\'' +
                    ", dCreateDate='" + dCreateDate + '\'' +
                    ", relationshipType=" + relationshipType +
                    ", brand='" + brand + '\'' +
                    ", model='" + model + '\'' +
                    ", type='" + type + '\'' +
                    ", modelCode='" + modelCode + '\'' +
                    ", versionInfo='" + versionInfo + '\'' +
                    ", lineImage='" + lineImage + '\'' +
                    ", deviceState='" + deviceState + '\'' +
                    '}';
        }
    }
}
