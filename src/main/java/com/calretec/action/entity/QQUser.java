/*
 * Holds login profile fields parsed by Gson: icon, gender, nickname, token, expiry and user id.
 * All are strings, so expiresIn is not a number here.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

public class QQUser {
	@SerializedName(value = "icon")
	public String icon;
	@SerializedName(value = "gender")
	public String gender;
	@SerializedName(value = "nickname")
	public String nickname;
	@SerializedName(value = "token")
	public String token;
	@SerializedName(value = "expiresIn")
	public String expiresIn;
	@SerializedName(value = "userID")
	public String userId;
}
