/*
 * Shared request shape for third-party login: the QQ, WeChat and Weibo response entities build it
 * through the ten-argument constructor, and toParamMap flattens it into ordered string parameters.
 * channelId and type keep their defaults because neither constructor sets them. The map also picks
 * up the MQTT topic held in App.Intent_data at the moment it is built, so that topic must already
 * be set by then.
 */
package com.calretec.action.entity.thirdlogin;

import com.calretec.action.App;

import java.util.LinkedHashMap;

public class ThirdLoginRequestEntity {

    public String gender;
    public String uid; //用户的第三方用户ID
    /**
     * Default channel; neither constructor changes it.
     */
    public String channelId = "1";
    public String thirdId; //第三方平台用户ID
    public String refreshToken;
    public String username;
    public String accessToken;
    /**
     * Fixed at "3" unless a caller overwrites it; separate from thirdType, which names the
     * platform.
     */
    public String type = "3";
    public String icon;

    public String thirdType;

    public String unionId;

    public String openId;

    public ThirdLoginRequestEntity() {
    }

    /**
     * All ten arguments are strings matched by position, so swapping two still compiles; callers
     * must keep this exact order.
     */
    public ThirdLoginRequestEntity(String gender, String uid, String thirdId, String refreshToken, String username, String accessToken, String icon, String thirdType, String unionId, String openId) {
        this.gender = gender;
        this.uid = uid;
        this.thirdId = thirdId;
        this.refreshToken = refreshToken;
        this.username = username;
        this.accessToken = accessToken;
        this.icon = icon;
        this.thirdType = thirdType;
        this.unionId = unionId;
        this.openId = openId;
    }

    /**
     * LinkedHashMap keeps insertion order, so parameters come out in the order put below; null
     * fields are stored as null values.
     */
    public LinkedHashMap<String, String> toParamMap() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("gender", gender);
        params.put("uid", uid);
        params.put("channelId", channelId);
        params.put("thirdId", thirdId);
        params.put("refreshToken", refreshToken);
        params.put("username", username);
        params.put("accessToken", accessToken);
        params.put("type", type);
        params.put("thirdType", thirdType);
        params.put("icon", icon);
        // Read from shared app state at call time; a topic not yet set goes in as null.
        params.put("mqttTopic", App.Intent_data.topic);
        params.put("unionId", unionId);
        params.put("openId", openId);
        return params;
    }

    @Override
    public String toString() {
        // Leaves out thirdType and the MQTT topic, so it does not mirror toParamMap exactly.
        final StringBuilder sb = new StringBuilder("{");
        sb.append("\"gender\":\"").append(gender).append('\"');
        sb.append(",\"uid\":\"").append(uid).append('\"');
        sb.append(",\"channelId\":\"").append(channelId).append('\"');
        sb.append(",\"thirdId\":\"").append(thirdId).append('\"');
        sb.append(",\"refreshToken\":\"").append(refreshToken).append('\"');
        sb.append(",\"username\":\"").append(username).append('\"');
        sb.append(",\"accessToken\":\"").append(accessToken).append('\"');
        sb.append(",\"type\":\"").append(type).append('\"');
        sb.append(",\"icon\":\"").append(icon).append('\"');
        sb.append(",\"unionId\":\"").append(unionId).append('\"');
        sb.append(",\"openId\":\"").append(openId).append('\"');
        sb.append('}');
        return sb.toString();
    }
}
