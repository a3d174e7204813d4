/*
 * Serves only as a namespace for the nested goods type, and the outer classes hold no fields.
 * ListGoods keeps its prices and image URL as strings mapped from JSON.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

public class ShopDeviceEntityList {
	public static class ShopGoods {
		public static class ListGoods {
            @SerializedName(value = "goodsPrice")
            public String goodsPrice;
            @SerializedName(value = "goodsCurrentPrice")
            public String goodsCurrentPrice;
            @SerializedName(value = "imgUrl")
            public String imgUrl;
            /**
             * This field has no SerializedName, so Gson maps it to a JSON key named goodsName.
             */
            public String goodsName;

            public ListGoods(String goodsPrice, String goodsCurrentPrice, String imgUrl, String goodsName) {
                this.goodsPrice = goodsPrice;
                this.goodsCurrentPrice = goodsCurrentPrice;
                this.imgUrl = imgUrl;
                this.goodsName = goodsName;
            }
        }
	}
}
