/*
 * Maps one cloud message record from JSON through Gson and also serves as the data payload of
 * JPushMessageEntity. toString gives a JSON-style line, and the nested DeviceStateEntity is a
 * separate small target holding a run-state text.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

public class MqttResponseEntity {

    @SerializedName("ejcloud_message_ext")
    public String ejcloudMessageExt;
    @SerializedName("ejcloud_message_message")
    public String ejcloudMessageMessage;
    /**
     * ejcloudMessageMessageType and ejcloudMessageType come from two different keys and are kept
     * apart. Sender, receiver and the states are ints that read 0 when absent.
     */
    @SerializedName("ejcloud_message_message_type")
    public int ejcloudMessageMessageType;
    @SerializedName("ejcloud_message_message_url")
    public String ejcloudMessageMessageUrl;
    @SerializedName("ejcloud_message_push_date")
    public String ejcloudMessagePushDate;
    @SerializedName("ejcloud_message_receiver")
    public int ejcloudMessageReceiver;
    @SerializedName("ejcloud_message_receiver_state")
    public int ejcloudMessageReceiverState;
    @SerializedName("ejcloud_message_send_state")
    public int ejcloudMessageSendState;
    @SerializedName("ejcloud_message_sender")
    public int ejcloudMessageSender;
    @SerializedName("ejcloud_message_type")
    public int ejcloudMessageType;

    @Override
    public String toString() {
        // Output keys are the Java field names, not the JSON keys, so Gson cannot read this text
        // back into the object. Strings are quoted and ints are bare.
        final StringBuilder sb = new StringBuilder("{");
        sb.append("\"ejcloudMessageExt\":\"").append(ejcloudMessageExt).append('"');
        sb.append(",\"ejcloudMessageMessage\":\"").append(ejcloudMessageMessage).append('"');
        sb.append(",\"ejcloudMessageMessageType\":").append(ejcloudMessageMessageType);
        sb.append(",\"ejcloudMessageMessageUrl\":\"").append(ejcloudMessageMessageUrl).append('"');
        sb.append(",\"ejcloudMessagePushDate\":\"").append(ejcloudMessagePushDate).append('"');
        sb.append(",\"ejcloudMessageReceiver\":").append(ejcloudMessageReceiver);
        sb.append(",\"ejcloudMessageReceiverState\":").append(ejcloudMessageReceiverState);
        sb.append(",\"ejcloudMessageSendState\":").append(ejcloudMessageSendState);
        sb.append(",\"ejcloudMessageSender\":").append(ejcloudMessageSender);
        sb.append(",\"ejcloudMessageType\":").append(ejcloudMessageType);
        sb.append('}');
        return sb.toString();
    }

    /**
     * No field of the outer class refers to DeviceStateEntity, so Gson never fills it while
     * parsing an MqttResponseEntity.
     */
    public static class DeviceStateEntity {
        @SerializedName("runstateText")
        public String runstateText;
    }
}
