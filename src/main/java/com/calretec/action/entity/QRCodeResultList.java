/*
 * Gson shape of a QR code lookup response: a result code and one result object. Its keys mix imp
 * and ipm prefixes, and each maps to the field of the same name. impType and impUser are ints, and
 * the rest are strings.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

public class QRCodeResultList {
	@SerializedName(value = "resultCode")
	public int resultCode;
    @SerializedName(value = "data")
    public QRCodeResultEntity data;

	public static class QRCodeResultEntity {
        @SerializedName(value = "impType")
        public int impType;
		@SerializedName(value = "ipmName")
		public String ipmName;
		@SerializedName(value = "ipmUrl")
		public String ipmUrl;
        @SerializedName(value = "ipmId")
        public String ipmId;
        @SerializedName(value = "impUser")
		public int impUser;
        @SerializedName(value = "productId")
        public String productId;
        /** The label text shown for a device code (type 20020). */
        @SerializedName(value = "labelContent")
        public String labelContent;
	}
}
