/*
 * Gson model of a reply that carries an integer resultCode and an integer data value, each bound
 * to its named key.
 */
package com.calretec.action.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CheckResponseResult {
    @Expose
    @SerializedName(value = "resultCode")
    private int resultCode;
    @Expose
    @SerializedName(value = "data")
    public int data;

    public int getData() {
        return data;
    }

    public int getResultCode() {
        return resultCode;
    }
}
