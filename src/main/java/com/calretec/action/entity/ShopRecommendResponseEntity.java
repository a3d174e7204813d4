/*
 * Gson target for shop recommendations; data is a list of products, each with image, product,
 * saleprice and productName as strings.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Extends no base class, so Gson reads only the data key from this reply.
 */
public class ShopRecommendResponseEntity {

    @SerializedName("data")
    public List<DataEntity> data;


    public static class DataEntity {

        @SerializedName("image")
        public String image;
        @SerializedName("product")
        public String product;
        @SerializedName("saleprice")
        public String saleprice;
        @SerializedName("productName")
        public String productName;

    }
}
