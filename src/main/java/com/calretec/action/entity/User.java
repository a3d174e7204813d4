/*
 * Gson model of the signed-in user's profile, with getters that turn missing strings into empty
 * ones. Every field carries @Expose, so it still parses when Gson is built to skip unexposed
 * fields.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.calretec.action.util.DateTimeUtil;

public class User {

	@Expose
	@SerializedName(value = "height")
	public String height; // 身高

	@Expose
	@SerializedName(value = "egfamilyid")
	public long egFamilyId; // 家庭id

	@Expose
	@SerializedName(value = "type")
	public int type; // 用户类型

	@Expose
	@SerializedName(value = "weight")
	public String weight; // 体重

	@Expose
	@SerializedName(value = "contact")
	public String contact; // 联系人

	@Expose
	@SerializedName(value = "sex")
	public int sex; // 性别

	@Expose
	@SerializedName(value = "phone")
	public String phone; // 手机号

	/**
	 * Empty defaults apply only when a key is absent from the JSON; an explicit JSON null still
	 * writes null, which is why several getters check for it.
	 */
	@Expose
	@SerializedName(value = "token")
	public String token = ""; // 用户登录 token


	@Expose
	@SerializedName(value = "isbinding")
	public boolean isBinding; // 是否绑定

	@Expose
	@SerializedName(value = "uicon")
	public String userIcon = ""; // 用户头像

	@Expose
	@SerializedName(value = "name")
	public String name = ""; // 用户昵称

	@Expose
	@SerializedName(value = "nickname")
	public String nickname;


	@Expose
	@SerializedName(value = "birthday")
	public String birthday = ""; // 生日

	@Expose
	@SerializedName(value = "date")
	public String date = "";

	@Expose
	@SerializedName(value = "address")
	public String address = ""; // 地址

	@Expose
	@SerializedName(value = "uid")
	public int uid; // uid

	@Expose
	@SerializedName(value = "topic")
	public String topic = "";


	public String getDate() {
		return date;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name == null ? "" : name;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public String getFormattedBirthday() {
		// A null birthday gives "" without calling DateTimeUtil; any other value, including "",
		// goes to DateTimeUtil.formatDate.
		return birthday == null ? "" : DateTimeUtil.formatDate(birthday);
	}
	public String getUserIcon() {
		return userIcon == null ? "" : userIcon;
	}
	public int getUid() {
		return uid;
	}
	public String getPhone() {
		return phone == null ? "" : phone;
	}
	/**
	 * Unlike the getters above, this returns null as is if the token was set to null.
	 */
	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		// Omits height, weight, egFamilyId, contact, isBinding, nickname, date and topic.
		return "User [uid=" + uid + ",phone=" + phone + ",type=" + type
				+ ",token=" + token + ",uicon=" + userIcon
				+ ",name=" + name+ ",sex=" + sex + ",birthday=" + birthday
				+ ",address=" + address + "]";
	}

}
