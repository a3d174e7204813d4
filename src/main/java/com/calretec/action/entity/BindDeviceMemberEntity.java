/*
 * Gson model listing users: each entry maps uicon, name, uid and relationshipType to icon, name
 * and the ints userId and relationshipType.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseResponseEntity;

import java.util.List;

public class BindDeviceMemberEntity extends BaseResponseEntity {

    @SerializedName("data")
    public List<DataBean> data;

    public static class DataBean {

        @SerializedName("uicon")
        public String icon;

        @SerializedName("name")
        public String name;

        @SerializedName("uid")
        public int userId;

        @SerializedName("relationshipType")
        public int relationshipType;

    }


}
