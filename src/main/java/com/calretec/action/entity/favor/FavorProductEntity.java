/*
 * Gson mapping of a favourite-products reply: the boolean-success envelope plus a count and a list
 * of product rows, filled from capitalised JSON keys.
 */
package com.calretec.action.entity.favor;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseShopResponseEntity;

import java.util.List;

public class FavorProductEntity extends BaseShopResponseEntity {

    /**
     * Taken as sent; nothing here ties it to the size of data.
     */
    @SerializedName("sum")
    public int sum;
    @SerializedName("data")
    public List<DataEntity> data;

    public static class DataEntity {
        @SerializedName("Id")
        public String id;
        @SerializedName("Image")
        public String image;
        @SerializedName("ProductName")
        public String productName;
        @SerializedName("Url")
        public String url;
        /**
         * Kept as text exactly as the server sends it; no numeric parsing happens here.
         */
        @SerializedName("SalePrice")
        public String salePrice;
        @SerializedName("Evaluation")
        public int evaluation;
    }
}
