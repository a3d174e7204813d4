/*
 * Gson target for a recipe recommendation reply; data wraps a list whose entries give a recipe id,
 * title and cover image.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseRecipeResponseEntity;

import java.util.List;

public class FoodRecommendResponseEntity extends BaseRecipeResponseEntity {

    @SerializedName("data")
    public DataEntity data;

    public static class DataEntity {

        @SerializedName("list")
        public List<ListEntity> list;

        public static class ListEntity {

            @SerializedName("id")
            public int id;

            @SerializedName("title")
            public String title;

            /**
             * The JSON key is all lowercase coverimg while the field is coverImg; the annotation
             * bridges the two spellings.
             */
            @SerializedName("coverimg")
            public String coverImg;
        }
    }
}
