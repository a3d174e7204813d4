/*
 * Gson target for a reply whose data object carries a single id, kept as a String.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseResponseEntity;

public class TopicEntity extends BaseResponseEntity {

    @SerializedName("data")
    public DataEntity data;

    public static class DataEntity {

        @SerializedName("id")
        public String id;
    }
}
