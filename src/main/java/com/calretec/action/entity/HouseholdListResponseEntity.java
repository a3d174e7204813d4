/*
 * Gson target for a reply listing families; each data entry holds a family's name, id, mark, date,
 * icon and edition as strings, plus one int level.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseResponseEntity;

import java.util.List;

public class HouseholdListResponseEntity extends BaseResponseEntity {

    @SerializedName("data")
    public List<DataEntity> data;

    public static class DataEntity {
        @SerializedName("eg_family_name")
        public String egFamilyName;
        @SerializedName("eg_family_id")
        public String egFamilyId;
        @SerializedName("eg_family_mark")
        public String egFamilyMark;
        /**
         * egFamilyUserLevel is the only int in the entry, so it reads 0 when absent, while the
         * string fields read null.
         */
        @SerializedName("eg_family_user_level")
        public int egFamilyUserLevel;
        @SerializedName("eg_family_date")
        public String egFamilyDate;
        @SerializedName("eg_family_icon")
        public String egFamilyIcon;
        @SerializedName("eg_family_edition")
        public String egFamilyEdition;

        @Override
        public String toString() {
            // Writes the fields in an order different from their declaration, starting with
            // egFamilyEdition. The level goes unquoted and every other value is quoted, so a
            // missing string shows as "null".
            final StringBuilder sb = new StringBuilder("{");
            sb.append("\"egFamilyEdition\":\"").append(egFamilyEdition).append('"');
            sb.append(",\"egFamilyMark\":\"").append(egFamilyMark).append('"');
            sb.append(",\"egFamilyId\":\"").append(egFamilyId).append('"');
            sb.append(",\"egFamilyName\":\"").append(egFamilyName).append('"');
            sb.append(",\"egFamilyDate\":\"").append(egFamilyDate).append('"');
            sb.append(",\"egFamilyUserLevel\":").append(egFamilyUserLevel);
            sb.append(",\"egFamilyIcon\":\"").append(egFamilyIcon).append('"');
            sb.append('}');
            return sb.toString();
        }
    }
}
