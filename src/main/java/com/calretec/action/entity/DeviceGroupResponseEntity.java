/*
 * Gson model whose data list describes device models: model name, image, introduction text, uuid
 * and an integer read from the key isSupportBluetooth.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseResponseEntity;

import java.util.List;

public class DeviceGroupResponseEntity extends BaseResponseEntity {


    @SerializedName("data")
    public List<DataEntity> data;

    public static class DataEntity {

        @SerializedName("model")
        public String model;


        @SerializedName("image")
        public String image;

        @SerializedName("introduce")
        public String introduce;

        @SerializedName("uuid")
        public String uuid;

        @SerializedName("isSupportBluetooth")
        public int supportBluetooth;

    }
}
