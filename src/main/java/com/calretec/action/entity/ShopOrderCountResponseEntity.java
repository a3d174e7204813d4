/*
 * Gson target for a shop reply whose result object carries order counts per state and a
 * payPassWord flag. Keys are capitalized, so WaitPay maps to waitPay.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseShopResponseEntity;

public class ShopOrderCountResponseEntity extends BaseShopResponseEntity {

    @SerializedName("result")
    public ResultEntity result;

    public static class ResultEntity {

        @SerializedName("WaitPay")
        public int waitPay;
        @SerializedName("WaitDelivery")
        public int waitDelivery;
        @SerializedName("WaitReceiving")
        public int waitReceiving;
        @SerializedName("WaitComment")
        public int waitComment;
        @SerializedName("RefundOrders")
        public int refundOrders;
        /**
         * payPassWord is a boolean and reads false when the key is absent.
         */
        @SerializedName("PayPassWord")
        public boolean payPassWord;
    }
}
