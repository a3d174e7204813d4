/*
 * Gson shape of a family member list. Each member has an id, a mark, a grade, a name, and an icon
 * from uicon.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FamilyEntityList {
	@SerializedName(value = "resultCode")
	public int resultCode;
    @SerializedName(value = "data")
    public List<FamilyEntity> data;

	public static class FamilyEntity {
		/**
		 * uid is an int here, while FamilyDetailEntity and FamilySearchEntity read uid as a
		 * string.
		 */
		@SerializedName(value = "uid")
		public int uid;
		@SerializedName(value = "eg_family_user_mark")
		public String familyUserMark;
		@SerializedName(value = "eg_family_user_grade")
		public String familyUserGrade;
        @SerializedName(value = "name")
        public String name;
        @SerializedName(value = "uicon")
        public String userIcon;
    }
}
