/*
 * Gson reply to a third-party account binding. On top of the ResponseResult fields, it carries
 * whether a new user was created and that user's mobile, account and id.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.json.ResponseResult;

public class ThirdbindinguserEntity extends ResponseResult {

    @SerializedName(value = "isNewUser")
    public boolean newUser;

    @SerializedName(value = "data")
    public DataBean data;

    public static class DataBean {
        @SerializedName(value = "mobile")
        public String mobile;
        @SerializedName(value = "account")
        public String account;
        @SerializedName(value = "userId")
        public String userId;
    }
}
