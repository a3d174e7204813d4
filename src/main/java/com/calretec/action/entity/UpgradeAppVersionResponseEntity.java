/*
 * Gson target for the app upgrade check; data gives an update URL, upgrade text and server
 * version.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseResponseEntity;

public class UpgradeAppVersionResponseEntity extends BaseResponseEntity {

    @SerializedName("data")
    public UpdateAppVersionEntity data;

    public static class UpdateAppVersionEntity {

        @SerializedName("updateurl")
        public String updateUrl;
        @SerializedName("upgradeinfo")
        public String upgradeInfo;
        /**
         * serverVersion is kept as text, and nothing here parses or compares it.
         */
        @SerializedName("serverVersion")
        public String serverVersion;
    }
}
