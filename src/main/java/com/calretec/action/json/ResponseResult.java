/*
 * Base Gson model for replies with a string resultCode and remarks; subclasses add their own data
 * field, and toString shows both values.
 */
package com.calretec.action.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseResult {
	@Expose
	@SerializedName(value = "resultCode")
	public String resultCode;
	@Expose
	@SerializedName(value = "remarks")
	public String remarks;

	public String getResultCode() {
		return resultCode;
	}

	public String getRemarks() {
		return remarks;
	}

	@Override
	public String toString() {
		return "ResponseResult{" + "resultCode=" + resultCode + ", remarks='" + remarks + '\'' + '}';
	}
}
