/*
 * Gson shape of a family group list. Each group's fields come from keys prefixed eg_family_. The
 * id is an int, and the mark, icon and name are strings.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FamilyGroupEntityList {
	@SerializedName(value = "resultCode")
	public int resultCode;
    @SerializedName(value = "data")
    public List<FamilyGroupEntity> data;

	public static class FamilyGroupEntity {
		@SerializedName(value = "eg_family_mark")
		public String familyMark;
		@SerializedName(value = "eg_family_icon")
		public String familyIcon;
		@SerializedName(value = "eg_family_id")
		public int familyId;
        @SerializedName(value = "eg_family_name")
        public String familyName;
    }
}
