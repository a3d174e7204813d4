/*
 * Holds the profile fields a QQ login returns and turns them into the shared third-party login
 * request through toRequestEntity.
 */
package com.calretec.action.entity.thirdlogin;

import com.google.gson.annotations.SerializedName;

public class QQLoginResponseEntity {

    @SerializedName(value = "userID")
    public String userId;

    @SerializedName(value = "icon")
    public String icon;

    @SerializedName(value = "expiresIn")
    public String expiresIn;

    @SerializedName(value = "gender")
    public String gender;

    @SerializedName(value = "unionid")
    public String unionId;

    @SerializedName(value = "nickname")
    public String nickname;

    @SerializedName(value = "token")
    public String token;

    @SerializedName(value = "openid")
    public String openId;

    /**
     * Platform code "3" is carried into the request's thirdType.
     */
    public String thirdType = "3";

    public ThirdLoginRequestEntity toRequestEntity() {
        // unionId fills both thirdId and unionId, and expiresIn goes into the refreshToken slot,
        // following the constructor's positional order.
        return new ThirdLoginRequestEntity(gender, userId, unionId, expiresIn, nickname, token, icon, thirdType, unionId, openId);
    }
}
