/*
 * Response with a result code and a single string carried in data.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

public class NewComerEntity {
	@SerializedName(value = "resultCode")
	public int resultCode;
    @SerializedName(value = "data")
    public String data;
}
