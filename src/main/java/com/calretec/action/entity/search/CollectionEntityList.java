/*
 * Gson model of a list reply of collected recipes. It holds a result code and a count, and for
 * each entry its id, name, collection count, share value, picture and two dates.
 */
package com.calretec.action.entity.search;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CollectionEntityList {
    @SerializedName(value = "resultCode")
    public int resultCode;

    @SerializedName(value = "count")
    public int count;

    @SerializedName(value = "data")
    public List<CollectionEntity> data;

    public static class CollectionEntity{
        @SerializedName(value = "id")
        public int id;

        @SerializedName(value = "collection_num")
        public int collectionNum;

        @SerializedName(value = "menu_name")
        public String menuName;

        /**
         * Both dates stay as raw strings; nothing here parses or checks their format.
         */
        @SerializedName(value = "create_date")
        public String createDate;

        @SerializedName(value = "share")
        public int share;

        @SerializedName(value = "pictureUrl")
        public String pictureUrl;

        @SerializedName(value = "publish_date")
        public String publishDate;
    }
}
