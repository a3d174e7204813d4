/*
 * Gson shape of a list of device privilege entries. Each entry links a device record id (efdid)
 * and a grade to a family id, and carries the device's name, model and image.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PrivilegeManagementEntityList {
	@SerializedName(value = "resultCode")
	public int resultCode;
    @SerializedName(value = "data")
    public List<PrivilegeManagementEntity> data;

	public static class PrivilegeManagementEntity {
        @SerializedName(value = "efdid")
        public int efdId;
        @SerializedName(value = "by_device_grade")
        public int byDeviceGrade;
        /**
         * Parsed as a long here, while FamilyGroupEntity reads eg_family_id as an int.
         */
        @SerializedName(value = "eg_family_id")
        public long familyId;
        @SerializedName(value = "eg_family_device_name")
        public String familyDeviceName;
        @SerializedName(value = "eg_family_device_model")
        public String familyDeviceModel;
        @SerializedName(value = "image")
        public String image;
    }
}
