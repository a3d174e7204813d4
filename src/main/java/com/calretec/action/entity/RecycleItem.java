/*
 * Display model for one goods card: an image URL, a list of head image tags, a tag, a title, a
 * price text, an original price, a detail link and a badge. Prices are kept as preformatted
 * strings. Each field stays null, or 0 for id, until its setter runs.
 */
package com.calretec.action.entity;

import java.util.List;

public class RecycleItem {

    private int id;
    private String imageUrl;
    /**
     * Stored as given, so later changes to the caller's list show through getHeadImgTags.
     */
    private List<ShopHeadImgTag> headImgTags;
    private String tag;
    private String title;
    private String priceText;
    private String originalPrice;
    private String detailUrl;
    private String badge;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setHeadImgTags(List<ShopHeadImgTag> headImgTags) {
        this.headImgTags = headImgTags;
    }

    public String getPriceText() {
        return priceText;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(String originalPrice) {
        this.originalPrice = originalPrice;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<ShopHeadImgTag> getHeadImgTags() {
        return headImgTags;
    }
}
