/*
 * Wraps a push payload whose data key holds a single MqttResponseEntity message.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

public class JPushMessageEntity {

    @SerializedName("data")
    public MqttResponseEntity data;

}
