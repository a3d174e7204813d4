/*
 * Gson-mapped reply envelope whose string resultCode signals success only when it equals "1";
 * remarks carries the server's text.
 */
package com.calretec.action.entity.base;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseResponseEntity extends BaseEntity {

    @Expose
    @SerializedName(value = "resultCode")
    public String resultCode;

    @Expose
    @SerializedName(value = "remarks")
    public String remarks;

    public boolean isSuccess() {
        // A null resultCode turns into the text "null" here and so counts as failure.
        return "1".equals("" + resultCode);
    }
}
