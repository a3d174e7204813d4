/*
 * Gson target for the detail reply on one family member; data holds the profile, with sex as an
 * int and everything else as strings.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseResponseEntity;

public class FamilyMemberDetailInfoResponseEntity extends BaseResponseEntity { //home家庭成员详情

    @SerializedName("data")
    public DataEntity data;

    public static class DataEntity {

        @SerializedName("uicon")
        public String uicon;

        /**
         * height and weight stay as strings, so numeric use needs parsing by the caller, who must
         * also handle null when a key is absent.
         */
        @SerializedName("height")
        public String height;

        @SerializedName("eg_family_user_card")
        public String egFamilyUserCard;

        @SerializedName("sex")
        public int sex;

        @SerializedName("birthday")
        public String birthday;

        @SerializedName("weight")
        public String weight;

        @SerializedName("contact")
        public String contact;
    }
}
