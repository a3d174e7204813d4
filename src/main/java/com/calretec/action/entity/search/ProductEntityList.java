/*
 * Gson model of a paged product list. The reply's data object carries the total page count and a
 * list of products, each with an id, names, an image and two prices.
 */
package com.calretec.action.entity.search;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 桌面商品列表实体类
 */

public class ProductEntityList {
    @SerializedName(value = "resultCode")
    public int resultCode;

    @SerializedName(value = "data")
    public DataEntity data;

    public static class DataEntity{

        /**
         * This is a page count only; the number of products is the list's size.
         */
        @SerializedName(value = "totalPage")
        public int totalPage;


        @SerializedName(value = "list")
        public List<ProductEntity> list;

        public static class ProductEntity{

            @SerializedName(value = "id")
            public String id;  //商品id

            /**
             * Both prices are kept as strings, so callers must parse them before any arithmetic or
             * comparison.
             */
            @SerializedName(value = "goodsCurrentPrice")
            public String goodsCurrentPrice;

            @SerializedName(value = "imgUrl")
            public String imgUrl; //商品图片

            @SerializedName(value = "goodsPrice")
            public String goodsPrice; //商品价格

            @SerializedName(value = "goodsName")
            public String goodsName; //商品名称

            @SerializedName(value = "secondTitle")
            public String secondTitle; //商品副标题

        }
    }

}
