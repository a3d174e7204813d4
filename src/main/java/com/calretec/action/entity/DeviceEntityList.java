/*
 * Gson shape of a device list response: a result code and a list of devices. Each device maps
 * server keys to fields, with some keys renamed, such as uCreateDate to createDate and dState to
 * deviceState.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceEntityList {
	@SerializedName(value = "resultCode")
	public int resultCode;
    @SerializedName(value = "data")
    public List<DeviceEntity> data;

	/**
	 * Keys missing from the JSON leave the string fields null and the two int fields 0.
	 */
	public static class DeviceEntity {
        @SerializedName(value = "image")
		public String image;
        @SerializedName(value = "did")
		public String did;
        @SerializedName(value = "name")
		public String name;
        @SerializedName(value = "uCreateDate")
		public String createDate;
        @SerializedName(value = "dState")
		public int deviceState;
        @SerializedName(value = "relationshipType")
        public int relationshipType;
        @SerializedName(value = "brand")
        public String brand;
        @SerializedName(value = "model")
        public String model;
        @SerializedName(value = "type")
        public String type;
		@SerializedName(value = "uuid")
		public String uuid;
		@SerializedName(value = "typeCode")
		public String typeCode;
		@SerializedName(value = "brandCode")
		public String brandCode;
		@SerializedName(value = "modelCode")
		public String modelCode;
		@SerializedName(value = "versionInfo")
		public String versionInfo;
		/**
		 * This field has no SerializedName, so Gson reads it from a JSON key named extraInfo.
		 */
		public String extraInfo;
    }
}
