/*
 * Gson model of a login reply: the inherited resultCode and remarks, plus a User read from the
 * data key.
 */
package com.calretec.action.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.User;

public class LoginResponse extends ResponseResult {
    @Expose
    @SerializedName(value = "data")
    private User user;

    public User getUser() {
        return user;
    }
}
