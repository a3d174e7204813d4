/*
 * Gson-mapped reply envelope with a numeric code and a message; the reply counts as successful
 * only when the code is exactly 0.
 */
package com.calretec.action.entity.base;

import com.google.gson.annotations.SerializedName;

public class BaseRecipeResponseEntity extends BaseEntity {

    @SerializedName(value = "code")
    public int code;

    @SerializedName(value = "msg")
    public String message;

    public boolean isSuccess() {
        return code == 0;
    }
}
