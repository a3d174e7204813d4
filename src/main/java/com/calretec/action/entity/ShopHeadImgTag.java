/*
 * Single-string holder for a shop header image's tag, read and written through a getter and
 * setter.
 */
package com.calretec.action.entity;

public class ShopHeadImgTag {
    private String tag;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
