/*
 * Gson shape of a device-sharing response: a result code plus a list of people, each with a name,
 * a phone and an icon read from the uicon key.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceShareEntityWrapper {
	@SerializedName(value = "resultCode")
	public int resultCode;
    @SerializedName(value = "data")
    public List<DeviceShareEntity> data;

	public static class DeviceShareEntity {
		@SerializedName(value = "name")
		public String name;
        @SerializedName(value = "phone")
        public String phone;
        @SerializedName(value = "uicon")
        public String userIcon;
	}
}
