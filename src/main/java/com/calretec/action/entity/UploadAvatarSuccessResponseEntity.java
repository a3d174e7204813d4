/*
 * Gson target for the avatar upload reply, where data is a single string rather than an object.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseResponseEntity;

public class UploadAvatarSuccessResponseEntity extends BaseResponseEntity {

    @SerializedName("data")
    public String data;
}
