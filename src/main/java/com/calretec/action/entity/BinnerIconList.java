/*
 * Gson shape of a banner list response: a result code plus banner entries, each with an image URL
 * and a location string.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BinnerIconList {
	@SerializedName(value = "resultCode")
	public int resultCode;
	@SerializedName(value = "data")
	public List<BinnerIconEntity> data;

	/**
	 * Returns the parsed list as is, which is null when the response had no data key.
	 */
	public List<BinnerIconEntity> getBanners() {
		return data;
	}

	public static class BinnerIconEntity {
        @SerializedName(value = "bannerurl")
		public String bannerUrl;
		@SerializedName(value = "bannerlocation")
		public String bannerLocation;
	}
}
