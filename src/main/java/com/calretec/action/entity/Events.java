/*
 * Groups small message types passed within the app. One is a Gson shape for a push payload. The
 * others carry state for login, for logout sync, and for download progress. The push payload nests
 * its fields under a data key, each read from a key prefixed ejcloud_message_. DownloadEvent ties
 * a progress figure and a state to an item by uuid.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

public class Events {
    /**
     * Outer wrapper, so a push body of the form {"data": {...}} parses in one step.
     */
    public static class JPushMessage {
        @SerializedName(value = "data")
        public JPushMessageEntity data;

        public static class JPushMessageEntity {
            @SerializedName(value = "ejcloud_message_sender")
            public int ejcloudMessageSender;
            @SerializedName(value = "ejcloud_message_receiver")
            public int ejcloudMessageReceiver;
            @SerializedName(value = "ejcloud_message_push_date")
            public String ejcloudMessagePushDate;
            @SerializedName(value = "ejcloud_message_type")
            public int ejcloudMessageType;
            @SerializedName(value = "ejcloud_message_message")
            public String ejcloudMessageMessage;
            @SerializedName(value = "ejcloud_message_message_url")
            public String ejcloudMessageMessageUrl;
            @SerializedName(value = "ejcloud_message_message_type")
            public int ejcloudMessageMessageType;
            @SerializedName(value = "ejcloud_message_send_state")
            public int ejcloudMessageSendState;
            @SerializedName(value = "ejcloud_message_receiver_state")
            public int ejcloudMessageReceiverState;
            @SerializedName(value = "ejcloud_message_ext")
            public String ejcloudMessageExt;

            /**
             * Builds a one-line dump of every field for logging. String fields are quoted and
             * numbers are not.
             */
            @Override
            public String toString() {
                return "JPushMessageEntity{"
                        + "ejcloudMessageSender=" + ejcloudMessageSender
                        + ", ejcloudMessageReceiver=" + ejcloudMessageReceiver
                        + ", ejcloudMessagePushDate='" + ejcloudMessagePushDate + '\''
                        + ", ejcloudMessageType=" + ejcloudMessageType
                        + ", ejcloudMessageMessage='" + ejcloudMessageMessage + '\''
                        + ", ejcloudMessageMessageUrl='" + ejcloudMessageMessageUrl + '\''
                        + ", ejcloudMessageMessageType=" + ejcloudMessageMessageType
                        + ", ejcloudMessageSendState=" + ejcloudMessageSendState
                        + ", ejcloudMessageReceiverState=" + ejcloudMessageReceiverState
                        + ", ejcloud_message_ext='" + ejcloudMessageExt + '\''
                        + '}';
            }
        }
    }

    /**
     * Mutable carrier for one int state, which stays 0 until setState is called.
     */
    public static class LoginEvent {
        private int state;

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }
    }

    /**
     * Same shape as LoginEvent but a separate type, so receivers that dispatch on type can tell
     * the two apart.
     */
    public static class ExitLogoutSynEvent {
        private int state;

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }
    }

    public static class DownloadEvent {
        public String uuid;
        public int progress;
        public int state;

        /**
         * Leaves progress at 0, for state changes that carry no progress figure.
         */
        public DownloadEvent(String uuid, int state) {
            this.uuid = uuid;
            this.state = state;
        }

        public DownloadEvent(String uuid, int progress, int state) {
            this.uuid = uuid;
            this.progress = progress;
            this.state = state;
        }
    }

}
