/*
 * Plain serializable holder for a Sina account's login result: the token, its secret and expiry,
 * and profile fields. All of them are kept as strings and read or written through getters and
 * setters.
 */
package com.calretec.action.entity;

import java.io.Serializable;

public class SinaUser implements Serializable {

	/**
	 * Public and without accessors, unlike every other field, and left out of toString below.
	 */
	public String accessToken; // token

	private String token; // token

	/**
	 * Held as text, so callers must parse it before comparing it with a time.
	 */
	private String expiresIn; // 过期时间

	private String userGender; // 用户性别

	private String tokenSecret; // tokenSecret

	private String userIcon; // 用户头像地址

	private String userId; // 用户id

	private String userName; // 用户昵称

	public String getExpiresIn() {
		return expiresIn;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public String getUserGender() {
		return userGender;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setExpiresIn(String expiresIn) {
		this.expiresIn = expiresIn;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}

	public void setUserGender(String userGender) {
		this.userGender = userGender;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public String toString() {
		// Prints every private field, including tokenSecret, but not the public accessToken; null
		// fields print as 'null' inside the quotes.
		return "SinaUser{" +
				"token='" + token + '\'' +
				", expiresIn='" + expiresIn + '\'' +
				", userGender='" + userGender + '\'' +
				", tokenSecret='" + tokenSecret + '\'' +
				", userIcon='" + userIcon + '\'' +
				", userId='" + userId + '\'' +
				", userName='" + userName + '\'' +
				'}';
	}
}
