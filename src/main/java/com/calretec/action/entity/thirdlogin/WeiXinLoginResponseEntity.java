/*
 * Holds the fields a WeChat login returns and turns them into the shared third-party login request
 * through toRequestEntity.
 */
package com.calretec.action.entity.thirdlogin;

import com.google.gson.annotations.SerializedName;

public class WeiXinLoginResponseEntity {

    @SerializedName(value = "nickname")
    public String nickname;

    @SerializedName(value = "icon")
    public String icon;

    @SerializedName(value = "expiresIn")
    public String expiresIn;

    @SerializedName(value = "gender")
    public String gender;

    @SerializedName(value = "unionid")
    public String unionId;

    @SerializedName(value = "token")
    public String token;

    @SerializedName(value = "openid")
    public String openId;

    /**
     * Platform code "2" goes into the request's thirdType.
     */
    public String thirdType = "2";

    public ThirdLoginRequestEntity toRequestEntity() {
        // unionId becomes uid and openId becomes thirdId, and both are also kept in their own
        // fields; expiresIn fills the refreshToken slot.
        return new ThirdLoginRequestEntity(gender, unionId, openId, expiresIn, nickname, token, icon, thirdType, unionId, openId);
    }
}
