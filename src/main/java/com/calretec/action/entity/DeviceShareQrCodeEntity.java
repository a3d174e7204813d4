/*
 * Response with a result code and one string payload in data.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

public class DeviceShareQrCodeEntity {
	@SerializedName(value = "resultCode")
	public int resultCode;
    @SerializedName(value = "data")
    public String data;
}
