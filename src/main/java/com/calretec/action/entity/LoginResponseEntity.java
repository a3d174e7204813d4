/*
 * Gson target for the login reply; data carries the account's profile, token, family id and
 * binding flag. accountId has no annotation, so Gson would match it only to a JSON key spelled
 * exactly accountId. toString lists the profile as a JSON-style object keyed by the JSON names.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.entity.base.BaseResponseEntity;

public class LoginResponseEntity extends BaseResponseEntity {

    @SerializedName("data")
    public DataEntity data;

    public static class DataEntity {
        @SerializedName("address")
        public String address;
        @SerializedName("age")
        public int age;
        @SerializedName("birthday")
        public String birthday;
        @SerializedName("contact")
        public String contact;
        @SerializedName("date")
        public String date;
        /**
         * The JSON key egfamilyid is all lowercase while the field is egFamilyId;
         * UserInfoResponseEntity reads the same key.
         */
        @SerializedName("egfamilyid")
        public String egFamilyId;
        @SerializedName("height")
        public String height;
        @SerializedName("name")
        public String name;
        @SerializedName("nickname")
        public String nickname;
        @SerializedName("phone")
        public String phone;
        /**
         * relationshipType, sex, state and type are ints that read 0 when their keys are absent,
         * so 0 cannot tell a missing value from a sent one.
         */
        @SerializedName("relationshipType")
        public int relationshipType;
        @SerializedName("sex")
        public int sex;
        @SerializedName("state")
        public int state;
        @SerializedName("token")
        public String token;
        @SerializedName("type")
        public int type;
        @SerializedName("uicon")
        public String uicon;
        @SerializedName("uid")
        public String uid;
        /**
         * isbinding maps to a boolean, so a missing key reads as false.
         */
        @SerializedName("isbinding")
        public boolean isBinding;
        @SerializedName("weight")
        public String weight;
        /** Filled from the user-info reply (SelfFragment), not by the login reply. */
        public String accountId;

        @Override
        public String toString() {
            // Writes every annotated field in declaration order except isBinding, which comes
            // after weight and is quoted like a string, as in "isbinding":"true". accountId is not
            // written at all.
            final StringBuilder sb = new StringBuilder("{");
            sb.append("\"address\":\"").append(address).append('"');
            sb.append(",\"age\":").append(age);
            sb.append(",\"birthday\":\"").append(birthday).append('"');
            sb.append(",\"contact\":\"").append(contact).append('"');
            sb.append(",\"date\":\"").append(date).append('"');
            sb.append(",\"egfamilyid\":\"").append(egFamilyId).append('"');
            sb.append(",\"height\":\"").append(height).append('"');
            sb.append(",\"name\":\"").append(name).append('"');
            sb.append(",\"nickname\":\"").append(nickname).append('"');
            sb.append(",\"phone\":\"").append(phone).append('"');
            sb.append(",\"relationshipType\":").append(relationshipType);
            sb.append(",\"sex\":").append(sex);
            sb.append(",\"state\":").append(state);
            sb.append(",\"token\":\"").append(token).append('"');
            sb.append(",\"type\":").append(type);
            sb.append(",\"uicon\":\"").append(uicon).append('"');
            sb.append(",\"uid\":\"").append(uid).append('"');
            sb.append(",\"weight\":\"").append(weight).append('"');
            sb.append(",\"isbinding\":\"").append(isBinding).append('"');
            sb.append('}');
            return sb.toString();
        }
    }
}
