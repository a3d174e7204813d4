/*
 * Gson target for the user info reply; data gives family id, phone, name, device and user counts,
 * icon, accountId and shopUserName.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseResponseEntity;

public class UserInfoResponseEntity extends BaseResponseEntity {

    @SerializedName("data")
    public DataEntity data;

    public static class DataEntity {

        @SerializedName("egfamilyid")
        public String egFamilyId;
        @SerializedName("phone")
        public String phone;
        @SerializedName("name")
        public String name;
        /**
         * deviceCount and userCount are ints and read 0 when their keys are absent.
         */
        @SerializedName("deviceCount")
        public int deviceCount;
        @SerializedName("userCount")
        public int userCount;
        @SerializedName("uicon")
        public String uicon;
        @SerializedName("accountId")
        public String accountId;
        @SerializedName("shopUserName")
        public String shopUserName;
    }
}
