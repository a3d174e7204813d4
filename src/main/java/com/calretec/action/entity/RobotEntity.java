/*
 * Robot card data. The constructor sets the display fields: icon URL, name and state. resultCode
 * and data are mapped for Gson, and the icon is read from the cicon key.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

public class RobotEntity {
	@SerializedName(value = "resultCode")
	public int resultCode;
    @SerializedName(value = "data")
    public String data;
    @SerializedName(value = "cicon")
    public String iconUrl;
    @SerializedName(value = "name")
    public String name;
    @SerializedName(value = "state")
    public String state;

    public RobotEntity(String iconUrl, String name, String state) {
        this.iconUrl = iconUrl;
        this.name = name;
        this.state = state;
    }
}
