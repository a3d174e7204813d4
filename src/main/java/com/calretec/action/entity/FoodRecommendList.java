/*
 * Gson shape of a recommended recipe list. Each entry has an int id, a name from menu_name, and a
 * picture URL.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FoodRecommendList {
	@SerializedName(value = "resultCode")
	public int resultCode;
    @SerializedName(value = "data")
    public List<FoodRecommend> data;

	public static class FoodRecommend {
		@SerializedName(value = "id")
		public int id;
		@SerializedName(value = "menu_name")
		public String menuName;
		@SerializedName(value = "pictureUrl")
		public String pictureUrl;
	}
}
