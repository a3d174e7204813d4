/*
 * Flat goods entry with an image, a product and two prices, all strings. The price keys are the
 * lowercase originalprice and saleprice.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

public class ShopDeviceEntityList2 {
	@SerializedName(value = "image")
    public String image;
	@SerializedName(value = "product")
	public String product;
	@SerializedName(value = "originalprice")
    public String originalPrice;
	@SerializedName(value = "saleprice")
	public String salePrice;
}
