/*
 * Gson model of a list reply of user-made recipes. It holds a result code, a count, and entries
 * with id, name, picture, use count, star rating and publish date.
 */
package com.calretec.action.entity.search;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DiyEntityList {
    @SerializedName(value = "resultCode")
    public int resultCode;

    @SerializedName(value = "count")
    public int count;

    @SerializedName(value = "data")
    public List<DiyEntity> data;

    public static class DiyEntity{
        @SerializedName(value = "id")
        public int id;

        @SerializedName(value = "cook_nums")
        public int cookNums; //使用人数

        @SerializedName(value = "pictureUrl")
        public String pictureUrl;


        /**
         * A float, so fractional ratings such as 4.5 parse without loss.
         */
        @SerializedName(value = "star")
        public float star;

        @SerializedName(value = "menu_name")
        public String menuName;

        @SerializedName(value = "publish_date")
        public String publishDate;
    }
}
