/*
 * Same shape as LoginResponse: inherited resultCode and remarks, plus a public User bound to the
 * data key.
 */
package com.calretec.action.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.User;

public class ThridLoginResult extends ResponseResult {
    @Expose
    @SerializedName(value = "data")
    public User user;

    public User getUser() {
        return user;
    }
}
