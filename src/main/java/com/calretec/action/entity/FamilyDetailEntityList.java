/*
 * Gson shape of one family member's profile response: a result code and a single detail object,
 * not a list. Height, weight and birthday arrive as strings, sex as an int, and the icon comes
 * from uicon.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

public class FamilyDetailEntityList {
	@SerializedName(value = "resultCode")
	public int resultCode;
    @SerializedName(value = "data")
    public FamilyDetailEntity data;

	public static class FamilyDetailEntity {
		@SerializedName(value = "uid")
		public String uid;
        @SerializedName(value = "name")
        public String name;
		@SerializedName(value = "nickName")
		public String nickName;
		@SerializedName(value = "sex")
        public int sex;
        @SerializedName(value = "birthday")
        public String birthday;
        @SerializedName(value = "uicon")
        public String userIcon;
        @SerializedName(value = "height")
        public String height;
        @SerializedName(value = "weight")
        public String weight;
        @SerializedName(value = "contact")
        public String contact;
		/**
		 * Read from eg_family_user_mark, the same key FamilyEntity reads into its familyUserMark.
		 */
		@SerializedName(value = "eg_family_user_mark")
		public String familyUserMark;
	}
}
