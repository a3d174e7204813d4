/*
 * Holds the fields a Sina Weibo login returns, renders them as a JSON-like string for logging or
 * display, and converts them into the shared third-party login request. Unlike the QQ and WeChat
 * entities it implements Serializable, so an instance can be put into an Intent or Bundle as a
 * whole. Only a subset of the fields reaches the request; counts, secrets and the profile link
 * stay here.
 */
package com.calretec.action.entity.thirdlogin;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SinaWeiBoLoginResponseEntity implements Serializable{

    @SerializedName(value = "secretType")
    public String secretType;

    @SerializedName(value = "icon")
    public String icon;

    @SerializedName(value = "snsregat")
    public String snsregat;

    @SerializedName(value = "gender")
    public String gender;

    @SerializedName(value = "expiresIn")
    public String expiresIn;

    @SerializedName(value = "nickname")
    public String nickname;

    @SerializedName(value = "shareCount")
    public String shareCount;

    @SerializedName(value = "refresh_token")
    public String refreshToken;

    @SerializedName(value = "secret")
    public String secret;

    /**
     * The only numeric field; toString writes it without quotes.
     */
    @SerializedName(value = "expiresTime")
    public long expiresTime;

    @SerializedName(value = "followerCount")
    public String followerCount;

    @SerializedName(value = "resume")
    public String resume;

    @SerializedName(value = "token")
    public String token;

    @SerializedName(value = "favouriteCount")
    public String favouriteCount;

    @SerializedName(value = "snsUserUrl")
    public String snsUserUrl;

    @SerializedName(value = "userID")
    public String userID;

    /**
     * Platform code "4" identifies this source in the request's thirdType.
     */
    public String thirdType = "4";

    @Override
    public String toString() {
        // Values are appended without escaping, and a null field shows up as the quoted text
        // "null".
        final StringBuilder sb = new StringBuilder("{");
        sb.append("\"userID\":\"").append(userID).append('\"');
        sb.append(",\"icon\":\"").append(icon).append('\"');
        // No quotes because expiresTime is a long.
        sb.append(",\"expiresTime\":").append(expiresTime);
        sb.append(",\"resume\":\"").append(resume).append('\"');
        sb.append(",\"token\":\"").append(token).append('\"');
        sb.append(",\"nickname\":\"").append(nickname).append('\"');
        sb.append(",\"secretType\":\"").append(secretType).append('\"');
        sb.append(",\"gender\":\"").append(gender).append('\"');
        sb.append(",\"snsregat\":\"").append(snsregat).append('\"');
        sb.append(",\"shareCount\":\"").append(shareCount).append('\"');
        sb.append(",\"refreshToken\":\"").append(refreshToken).append('\"');
        sb.append(",\"snsUserUrl\":\"").append(snsUserUrl).append('\"');
        sb.append(",\"secret\":\"").append(secret).append('\"');
        sb.append(",\"favouriteCount\":\"").append(favouriteCount).append('\"');
        sb.append(",\"followerCount\":\"").append(followerCount).append('\"');
        sb.append(",\"expiresIn\":\"").append(expiresIn).append('\"');
        sb.append('}');
        return sb.toString();
    }

    /**
     * userID serves as uid, thirdId and unionId alike, expiresIn goes into the refreshToken slot,
     * and openId is sent as an empty string because no openid is read for this platform.
     */
    public ThirdLoginRequestEntity parse2RequestEntity() {
        return new ThirdLoginRequestEntity(gender, userID, userID, expiresIn, nickname, token, icon, thirdType, userID, "");
    }
}
