package com.calretec.action.entity.search;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * count is sent separately from data and need not equal its size; data may be null.
 */
public class CloudMenuEntityList {
    @SerializedName(value = "resultCode")
    public int resultCode;

    @SerializedName(value = "count")
    public int count;

    @SerializedName(value = "data")
    public List<CloudMenuEntity> data;

    public static class CloudMenuEntity{
        @SerializedName(value = "id")
        public int id;

        /**
         * Annotations map snake_case keys to camelCase; missing numbers default to 0.
         */
        @SerializedName(value = "cook_nums")
        public int cookNums;

        @SerializedName(value = "menu_name")
        public String menuName;

        @SerializedName(value = "author")
        public String author;

        @SerializedName(value = "browse_num")
        public int browseNum;

        @SerializedName(value = "pictureUrl")
        public String pictureUrl;
    }
}
