/*
 * Gson target for a reply whose data object carries one pluginUrl string; data stays null when the
 * reply has no data key.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseResponseEntity;

public class DevicePlugManageEntity extends BaseResponseEntity {

    @SerializedName("data")
    public DataEntity data;

    public static class DataEntity {

        @SerializedName("pluginUrl")
        public String pluginUrl;
    }
}
