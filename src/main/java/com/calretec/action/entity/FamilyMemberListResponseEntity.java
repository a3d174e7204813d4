/*
 * Gson target for a reply listing a family's members, with one data entry per member. isTopGrade
 * tests each entry's grade string, and toString renders an entry as a JSON-style object.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseResponseEntity;

import java.util.List;

public class FamilyMemberListResponseEntity extends BaseResponseEntity {

    @SerializedName("data")
    public List<DataEntity> data;

    public static class DataEntity {
        @SerializedName("eg_family_user_card")
        public String egFamilyUserCard;

        @SerializedName("eg_family_user_date")
        public String egFamilyUserDate;

        @SerializedName("eg_family_user_grade")
        public String egFamilyUserGrade;

        /**
         * egFamilyUserLevel is an int while egFamilyUserGrade is a string; they are read from
         * separate keys and neither is derived from the other.
         */
        @SerializedName("eg_family_user_level")
        public int egFamilyUserLevel;

        @SerializedName("eg_family_user_mark")
        public String egFamilyUserMark;

        @SerializedName("name")
        public String name;

        @SerializedName("uicon")
        public String uicon;

        @SerializedName("uid")
        public String uid;

        /**
         * Calls equals on the constant, so a null grade gives false instead of throwing. Only the
         * exact string "T" yields true, so "t" or "T " gives false.
         */
        public boolean isTopGrade() {
            return "T".equals(egFamilyUserGrade);
        }

        @Override
        public String toString() {
            // String fields are wrapped in quotes and the level is written bare. A null string
            // comes out as the word null inside quotes, as in "name":"null".
            final StringBuilder sb = new StringBuilder("{");
            sb.append("\"egFamilyUserCard\":\"").append(egFamilyUserCard).append('"');
            sb.append(",\"egFamilyUserDate\":\"").append(egFamilyUserDate).append('"');
            sb.append(",\"egFamilyUserGrade\":\"").append(egFamilyUserGrade).append('"');
            sb.append(",\"egFamilyUserLevel\":").append(egFamilyUserLevel);
            sb.append(",\"egFamilyUserMark\":\"").append(egFamilyUserMark).append('"');
            sb.append(",\"name\":\"").append(name).append('"');
            sb.append(",\"uicon\":\"").append(uicon).append('"');
            sb.append(",\"uid\":\"").append(uid).append('"');
            sb.append('}');
            return sb.toString();
        }
    }
}
