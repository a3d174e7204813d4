/*
 * Gson reply for an app update check: a result code, plus the server and last forced version
 * strings, an update URL and upgrade notes.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

/**
 * 更新app
 */
public class UpdateAppVersionEntityWrapper {
    @SerializedName(value = "resultCode")
    public int resultCode;

    @SerializedName(value = "data")
    public UpdateAppVersionEntity data;

    public static class UpdateAppVersionEntity{
        @SerializedName(value = "serverVersion")
        public String serverVersion;

        @SerializedName(value = "lastForceVersion")
        public String lastForceVersion;

        /**
         * The lower-case JSON keys in the annotations, not the Java names, drive parsing, so these
         * fields can be renamed freely.
         */
        @SerializedName(value = "updateurl")
        public String updateUrl;

        @SerializedName(value = "upgradeinfo")
        public String upgradeInfo;
    }
}
