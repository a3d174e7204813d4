/*
 * Gson model of a guide: data holds an ordered list of steps, each with an image, an introduction
 * message and a next message.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseResponseEntity;

import java.util.List;

public class DeviceGuideEntity extends BaseResponseEntity {

    @SerializedName("data")
    public DataBean data;

    public static class DataBean {

        /**
         * The JSON key is spelled proceduceList while the field is procedureList; the annotation
         * links them, so keep the key as it is.
         */
        @SerializedName("proceduceList")
        public List<ProceduceListBean> procedureList;

        public static class ProceduceListBean {

            @SerializedName("image")
            public String image;

            @SerializedName("introduceMessage")
            public String introduceMessage;

            @SerializedName("nextMessage")
            public String nextMessage;


        }
    }
}
