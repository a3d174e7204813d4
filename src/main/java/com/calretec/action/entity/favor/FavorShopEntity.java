/*
 * Gson mapping of a favourite-shops reply: the boolean-success envelope with a count and rows of
 * id, logo, name and link.
 */
package com.calretec.action.entity.favor;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseShopResponseEntity;

import java.util.List;

public class FavorShopEntity extends BaseShopResponseEntity {

    @SerializedName("sum")
    public int sum;
    @SerializedName("data")
    public List<DataEntity> data;

    public static class DataEntity {
        /**
         * The JSON keys are capitalised, and Gson matches them case by case, so the server's
         * casing must match exactly.
         */
        @SerializedName("Id")
        public String id;
        @SerializedName("Logo")
        public String logo;
        @SerializedName("Name")
        public String name;
        @SerializedName("Url")
        public String url;
    }
}
