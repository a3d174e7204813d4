/*
 * Gson shape of a recipe history list: a result code and entries whose snake_case keys map to
 * camelCase fields. Counts, flags and versions arrive as ints, and dates and text as strings.
 * Missing keys leave nulls and zeros. toString dumps every field for logging.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HistoryEntityList {
	@SerializedName(value = "resultCode")
	public int resultCode;
    @SerializedName(value = "data")
    public List<HistoryEntity> data;

	public static class HistoryEntity {
		@SerializedName(value = "id")
		public int id;
		@SerializedName(value = "share")
		public int share;
        @SerializedName(value = "menu_name")
        public String menuName;
        @SerializedName(value = "pictureUrl")
        public String pictureUrl;
        /**
         * Read from the key spelled menue_xplain. This differs from the menu_explain key read into
         * menuExplain below, and both are kept.
         */
        @SerializedName(value = "menue_xplain")
        public String menuXplain;
        /**
         * createDate and publishDate are both kept as raw strings, and no date parsing happens
         * here.
         */
        @SerializedName(value = "create_date")
        public String createDate;
		@SerializedName(value = "collection_num")
		public int collectionNum;
		@SerializedName(value = "browse_num")
        public int browseNum;
        @SerializedName(value = "menu_state")
        public int menuState;
		@SerializedName(value = "menu_explain")
		public String menuExplain;
		@SerializedName(value = "author")
		public String author;
        @SerializedName(value = "priority")
        public int priority;
        @SerializedName(value = "notice")
        public String notice;
		@SerializedName(value = "publish_date")
		public String publishDate;
		@SerializedName(value = "cook_nums")
		public int cookNums;
		@SerializedName(value = "menu_version")
		public int menuVersion;
		@SerializedName(value = "menu_diy")
		public int menuDiy;
        @SerializedName(value = "star")
        public int star;

        /**
         * String fields are wrapped in single quotes, so an empty value prints as '' and a null
         * one as 'null'.
         */
        @Override
        public String toString() {
            return "HistoryEntity{" +
                    "id=" + id +
                    ", share=" + share +
                    ", menuName='" + menuName + '\'' +
                    ", pictureUrl='" + pictureUrl + '\'' +
                    ", menueXplain='" + menuXplain + '\'' +
                    ", createDate='" + createDate + '\'' +
                    ", collectionNum=" + collectionNum +
                    ", browseNum=" + browseNum +
                    ", menuState=" + menuState +
                    ", menuExplain='" + menuExplain + '\'' +
                    ", author='" + author + '\'' +
                    ", priority=" + priority +
                    ", notice='" + notice + '\'' +
                    ", publishDate='" + publishDate + '\'' +
                    ", cookNums=" + cookNums +
                    ", menuVersion=" + menuVersion +
                    ", menuDiy=" + menuDiy +
                    ", star='" + star + '\'' +
                    '}';
        }
    }
}
