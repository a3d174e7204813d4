/*
 * Gson reply after an avatar upload; the whole payload is one string.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

/**
 * 上传图片成功后响应
 */
public class UploadAvatarSuccessResponse{
    @SerializedName(value = "data")
    public String data;
}
