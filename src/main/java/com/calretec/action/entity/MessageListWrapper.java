/*
 * Gson shape of a message response with two data levels. The outer data holds a total count and an
 * inner data array of messages. Each message takes its receiver, push date, type, text and ext
 * from keys prefixed ejcloud_message_.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessageListWrapper {
	@SerializedName(value = "resultCode")
	public int resultCode;
	@SerializedName(value = "data")
	public MessageList data;

	public static class MessageList {
		/**
		 * Taken from the server as given, not computed from the size of the messages list.
		 */
		@SerializedName(value = "count")
		public int count;
		@SerializedName(value = "data")
		public List<MessageEntity> messages;

		public static class MessageEntity {
			@SerializedName(value = "ejcloud_message_receiver")
			public int receiver;
			@SerializedName(value = "ejcloud_message_push_date")
			public String pushDate;
			@SerializedName(value = "ejcloud_message_type")
			public int type;
			@SerializedName(value = "ejcloud_message_message")
			public String message;
			@SerializedName(value = "ejcloud_message_ext")
			public String ext;
		}
	}
}
