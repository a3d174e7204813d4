/*
 * Gson-mapped reply envelope in which the server gives success as a boolean, with a message
 * alongside.
 */
package com.calretec.action.entity.base;

import com.google.gson.annotations.SerializedName;

public class BaseShopResponseEntity extends BaseEntity {

    @SerializedName(value = "success")
    public boolean success;

    @SerializedName(value = "msg")
    public String message;
}
