/*
 * Gson model of the hot search reply: a result code and a list of entries, each holding one search
 * term.
 */
package com.calretec.action.entity.search;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 搜索
 */
public class HotSearchEntityList {

    @SerializedName(value = "data")
    public List<HotSearchEntity> data;

    @SerializedName(value = "resultCode")
    public int resultCode;

    public static class HotSearchEntity{
        @SerializedName(value = "ej_hsname")
        public String hotSearchName; //热门搜索

    }
}
