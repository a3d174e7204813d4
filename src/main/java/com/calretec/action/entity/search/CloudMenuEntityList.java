/*
 * Gson models for cloud recipe search replies in two shapes. The outer class reads an older flat
 * list of recipes with a result code and a count. SearchResult reads the newer reply, whose data
 * object is a DataEntity holding a total and mixed recipe and goods items.
 */
package com.calretec.action.entity.search;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CloudMenuEntityList {
    @SerializedName(value = "resultCode")
    public int resultCode;

    @SerializedName(value = "count")
    public int count;

    @SerializedName(value = "data")
    public List<CloudMenuEntity> data;

    /**
     * One recipe in the flat list; snake_case JSON keys such as cook_nums map to camelCase fields.
     */
    public static class CloudMenuEntity{
        @SerializedName(value = "id")
        public int id;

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

    /**
     * The newer search reply (SearchDetailCloudMenuFragment): {"code":1,"data":{"total":n,
     * "itemList":[...]}}, holding recipes (type "1") and goods (type "2").
     */
    public static class SearchResult {
        @SerializedName(value = "code")
        public int code;

        @SerializedName(value = "data")
        public DataEntity data;
    }

    /**
     * Declared beside SearchResult rather than inside it, yet in this file only SearchResult.data
     * refers to it.
     */
    public static class DataEntity {
        /**
         * Read apart from itemList, so a caller must not assume total equals the list's size.
         */
        @SerializedName(value = "total")
        public int total;

        @SerializedName(value = "itemList")
        public List<ItemListEntity> itemList;

        public static class ItemListEntity {
            @SerializedName(value = "title")
            public String title;

            @SerializedName(value = "image")
            public String image;

            /** "1" recipe, "2" goods. */
            @SerializedName(value = "type")
            public String type;

            /** A recipe's description, or a product's price. */
            @SerializedName(value = "content")
            public String content;

            /** How many cooked the recipe, or how many of the product sold. */
            @SerializedName(value = "count")
            public int count;

            @SerializedName(value = "url")
            public String url;
        }
    }
}
