/*
 * Gson target for a QR code result: string code and descript, plus data whose type string and
 * idparame object carry a uuid.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

public class NewQRCodeResultList {

    @SerializedName("code")
    public String code;
    /**
     * code is a String here, so compare it as text.
     */
    @SerializedName("data")
    public dataEntuty data;
    @SerializedName("descript")
    public String descript;

    public static class dataEntuty {

        @SerializedName("idparame")
        public IdparameEntity idparame;
        @SerializedName("type")
        public String type;

        public static class IdparameEntity {

            @SerializedName("uuid")
            public String uuid;

        }
    }
}
