/*
 * Gson target for the detail reply on a scanned device; data gives flag, username, type_ch,
 * type_en, model, brand_ch, image, modelNameOut, a Bluetooth support int, mac and did.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseResponseEntity;

public class ScannedDeviceRequestDetailEntity extends BaseResponseEntity {

    @SerializedName("data")
    public DataEntity data;

    public static class DataEntity {

        @SerializedName("flag")
        public String flag;
        @SerializedName("username")
        public String username;
        @SerializedName("type_ch")
        public String typeCh;
        @SerializedName("model")
        public String model;
        @SerializedName("brand_ch")
        public String brandCh;
        @SerializedName("image")
        public String image;
        @SerializedName("modelNameOut")
        public String modelNameOut;
        @SerializedName("type_en")
        public String typeEn;
        /**
         * isSupportBluetooth is an int, not a boolean, and reads 0 when the key is absent.
         */
        @SerializedName("isSupportBluetooth")
        public int isSupportBluetooth;
        @SerializedName("mac")
        public String mac;
        @SerializedName("did")
        public String did;

        @Override
        public String toString() {
            // Writes only flag, username, typeCh, model, brandCh, image and typeEn. modelNameOut,
            // isSupportBluetooth, mac and did are left out, so this text, and the text
            // ScannedDeviceEntity embeds, never shows them.
            final StringBuilder sb = new StringBuilder("DataEntity{");
            sb.append("flag='").append(flag).append('\'');
            sb.append(", username='").append(username).append('\'');
            sb.append(", typeCh='").append(typeCh).append('\'');
            sb.append(", model='").append(model).append('\'');
            sb.append(", brandCh='").append(brandCh).append('\'');
            sb.append(", image='").append(image).append('\'');
            sb.append(", typeEn='").append(typeEn).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
