/*
 * Gson target for a message list reply; data carries an int rows and a dataList of message
 * records, each with id, sender, receiver, receiver state, type, text, ext and push date.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseResponseEntity;

import java.util.List;

public class MessageListWrapperEntity2 extends BaseResponseEntity {

    @SerializedName("data")
    public DataBean data;

    public static class DataBean {
        /**
         * rows is read from its own key, and nothing here checks it against dataList.size().
         */
        @SerializedName("rows")
        public int rows;
        @SerializedName("dataList")
        public List<DataListBean> dataList;

        public static class DataListBean {
            /**
             * Keys share the ejcloud_message_ prefix with MqttResponseEntity, but this record has
             * no message_url, send_state or message_message_type keys.
             */
            @SerializedName("ejcloud_message_id")
            public String ejcloudMessageId;
            @SerializedName("ejcloud_message_sender")
            public int ejcloudMessageSender;
            @SerializedName("ejcloud_message_receiver")
            public int ejcloudMessageReceiver;
            @SerializedName("ejcloud_message_receiver_state")
            public int ejcloudMessageReceiverState;
            @SerializedName("ejcloud_message_type")
            public int ejcloudMessageType;
            @SerializedName("ejcloud_message_message")
            public String ejcloudMessageMessage;
            @SerializedName("ejcloud_message_ext")
            public String ejcloudMessageExt;
            @SerializedName("ejcloud_message_push_date")
            public String ejcloudMessagePushDate;
        }
    }
}
