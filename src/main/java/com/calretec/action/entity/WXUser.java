/*
 * Gson model of a WeChat login result: the union and open ids, the token with its expiry, and
 * profile fields, all kept as strings.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

public class WXUser {

    @SerializedName(value = "expiresIn")
    public String expiresIn;

    @SerializedName(value = "unionid")
    public String unionId;

    @SerializedName(value = "icon")
    public String icon;

    @SerializedName(value = "openid")
    public String openId;

    @SerializedName(value = "token")
    public String token;

    @SerializedName(value = "gender")
    public String gender;

    @SerializedName(value = "nickname")
    public String nickname;
}
