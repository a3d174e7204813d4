/*
 * Gson model whose data list pairs a banner URL with a location string, read from the lowercase
 * keys bannerurl and bannerlocation.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseResponseEntity;

import java.util.List;

public class BannerResponseEntity extends BaseResponseEntity {

    @SerializedName("data")
    public List<DataEntity> data;

    public static class DataEntity {

        @SerializedName("bannerurl")
        public String bannerUrl;

        @SerializedName("bannerlocation")
        public String bannerLocation;
    }


}
