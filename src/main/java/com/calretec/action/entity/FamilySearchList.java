/*
 * Gson shape of user search results. Every field is parsed as a string, including uid and sex, and
 * the icon comes from the uicon key.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FamilySearchList {
	@SerializedName(value = "resultCode")
	public int resultCode;
    @SerializedName(value = "data")
    public List<FamilySearchEntity> data;

	public static class FamilySearchEntity {
		@SerializedName(value = "uid")
		public String uid;
		@SerializedName(value = "name")
		public String name;
		@SerializedName(value = "phone")
		public String phone;
		@SerializedName(value = "uicon")
		public String userIcon;
        @SerializedName(value = "sex")
        public String sex;
	}
}
