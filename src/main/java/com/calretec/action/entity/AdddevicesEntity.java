/*
 * Gson model of a response listing categories (image, name), each with brands, and each brand with
 * products carrying model, image, uuid, video link and an integer Bluetooth flag. Unlike the
 * entities that extend BaseResponseEntity, it declares its own resultCode and isSuccess.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AdddevicesEntity {

    @SerializedName("resultCode")
    public String resultCode;

    @SerializedName("data")
    public List<DataBean> data;
    public boolean isSuccess() {
        // Prefixing with "" turns a null code into "null", so a missing resultCode gives false
        // instead of an exception; only the exact string "1" succeeds.
        return "1".equals(""+resultCode);
    }


    public static class DataBean {

        @SerializedName("img")
        public String img;

        @SerializedName("name")
        public String name;

        @SerializedName("brandList")
        public List<BrandListBean> brandList;


        public static class BrandListBean {

            @SerializedName("brand")
            public String brand;

            @SerializedName("productList")
            public List<ProductListBean> productList;


            public static class ProductListBean {

                @SerializedName("brand")
                public String brand;

                @SerializedName("image")
                public String image;

                /**
                 * The JSON key isSupportBluetooth is read as an int, not a boolean.
                 */
                @SerializedName("isSupportBluetooth")
                public int supportBluetooth;

                @SerializedName("model")
                public String model;

                @SerializedName("modelNameOut")
                public String modelNameOut;

                @SerializedName("uuid")
                public String uuid;

                @SerializedName("modelOut")
                public String modelOut;

                @SerializedName("videoUrl")
                public String videoUrl;

                public String getProductName() {
                    return productName;
                }

                public void setProductName(String productName) {
                    this.productName = productName;
                }

                public String productName;

            }
        }
    }
}
