/*
 * Gson model of an instructions response: named groups, each listing models with their outward
 * model code, display name, image and instruction URL. It does not extend BaseResponseEntity and
 * checks its own resultCode.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceInstructionsEntity {

    @SerializedName("resultCode")
    public String resultCode;

    @SerializedName("data")
    public List<DataBean> data;
    public boolean isSuccess() {
        // A null resultCode becomes "null" and yields false; only the exact string "1" counts as
        // success.
        return "1".equals(""+resultCode);
    }


    public static class DataBean {

        @SerializedName("name")
        public String name;

        @SerializedName("list")
        public List<ListBean> list;

        public static class ListBean {

            @SerializedName("modelOut")
            public String modelOut;

            @SerializedName("modelNameOut")
            public String modelNameOut;

            @SerializedName("img")
            public String img;

            @SerializedName("instructionUrl")
            public String instructionUrl;
        }
    }
}
