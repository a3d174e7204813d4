/*
 * Gson target for a reply listing the devices in one family; data is a list whose entries hold
 * name, image, status, uuid and did, all as strings.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseResponseEntity;

import java.util.List;

public class FamilyDeviceEntity extends BaseResponseEntity { //拿家庭列表下的设备

    @SerializedName("data")
    public List<DataEntity> data;

    public static class DataEntity {
        @SerializedName("eg_family_device_name")
        public String egFamilyDeviceName;

        @SerializedName("image")
        public String image;

        /**
         * status is a String here, unlike the int status in DeviceOperatorEntity, so compare it as
         * text.
         */
        @SerializedName("status")
        public String status;

        @SerializedName("uuid")
        public String uuid;

        @SerializedName("did")
        public String did;

    }
}
