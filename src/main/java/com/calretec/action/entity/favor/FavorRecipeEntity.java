/*
 * Gson mapping of a favourite-recipes reply: the code-based envelope (0 means success) wraps a
 * data object holding a total and a list of recipe rows with their counters and author nickname.
 */
package com.calretec.action.entity.favor;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseRecipeResponseEntity;

import java.util.List;

public class FavorRecipeEntity extends BaseRecipeResponseEntity {

    @SerializedName(value = "data")
    public DataEntity data;

    public static class DataEntity {
        /**
         * Taken as sent; nothing here checks it against the size of list.
         */
        @SerializedName(value = "total")
        public int total;
        @SerializedName(value = "list")
        public List<ListEntity> list;

        public static class ListEntity {
            @SerializedName(value = "id")
            public String id;
            @SerializedName(value = "title")
            public String title;
            @SerializedName(value = "coverimg")
            public String coverImg;
            /**
             * Tags arrive as one string and are not split here.
             */
            @SerializedName(value = "tags")
            public String tags;
            @SerializedName(value = "readCount")
            public int readCount;
            @SerializedName(value = "collectCount")
            public int collectCount;
            /**
             * The JSON key is spelled "cookiedCount", and Gson fills this field only when the
             * server uses that exact spelling.
             */
            @SerializedName(value = "cookiedCount")
            public int cookiedCount;
            @SerializedName(value = "nickname")
            public String nickname;
        }
    }
}
