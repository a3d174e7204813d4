/*
 * Gson model of a reply with an integer resultCode and an untyped data value, which Gson fills
 * with whatever structure the JSON holds.
 */
package com.calretec.action.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TopicResponseResult {
    @Expose
    @SerializedName(value = "resultCode")
    private int resultCode;
    @Expose
    @SerializedName(value = "data")
    public Object data;

    public Object getData() {
        return data;
    }

    public int getResultCode() {
        return resultCode;
    }
}
