/*
 * Gson target for an account search reply; data lists each match with icon, phone, name, uid and
 * level.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseResponseEntity;

import java.util.List;

public class SearchAccountResponseEntity extends BaseResponseEntity {

    @SerializedName("data")
    public List<DataEntity> data;

    public static class DataEntity {

        @SerializedName("uicon")
        public String uicon;

        @SerializedName("phone")
        public String phone;

        @SerializedName("name")
        public String name;

        /**
         * uid is an int here, while LoginResponseEntity keeps uid as a String.
         */
        @SerializedName("uid")
        public int uid;

        @SerializedName("eg_family_user_level")
        public int egFamilyUserLevel;
    }
}
