/*
 * One row of a home screen list: a type tag, a title, and up to four lists holding goods, banners,
 * food recommendations and devices. Every field starts null, and nothing here ties a list to a
 * type. Readers must null-check whichever list they use.
 */
package com.calretec.action.entity;

import java.util.List;

public class HomeItem {

    /**
     * Stays null until setType is called, and getType returns it as stored.
     */
    private ItemType type;
    private String title;
    private List<ShopDeviceEntityList.ShopGoods.ListGoods> goods;
    private List<BinnerIconList.BinnerIconEntity> binnerIcons;
    private List<FoodRecommendList.FoodRecommend> recommends;
    private List<DeviceEntityList.DeviceEntity> devices;

    public List<ShopDeviceEntityList.ShopGoods.ListGoods> getGoods() {
        return goods;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setGoods(List<ShopDeviceEntityList.ShopGoods.ListGoods> goods) {
        this.goods = goods;
    }

    public List<BinnerIconList.BinnerIconEntity> getBinnerIcons() {
        return binnerIcons;
    }

    public void setBinnerIcons(List<BinnerIconList.BinnerIconEntity> binnerIcons) {
        this.binnerIcons = binnerIcons;
    }

    public List<FoodRecommendList.FoodRecommend> getRecommends() {
        return recommends;
    }

    public void setRecommends(List<FoodRecommendList.FoodRecommend> recommends) {
        this.recommends = recommends;
    }

    public List<DeviceEntityList.DeviceEntity> getDevices() {
        return devices;
    }

    public void setDevices(List<DeviceEntityList.DeviceEntity> devices) {
        this.devices = devices;
    }

    public ItemType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /** Row kind; getValue() is the view type HomeAdapter switches on (0 to 5, 3 has no view). */
    public enum ItemType {
        /**
         * Each value equals the constant's declaration index, e.g. SHOP_SLIDE is declared third
         * and has value 2.
         */
        DEVICE(0), TAG(1), SHOP_SLIDE(2), NONE(3), HEAD_SHOW(4), FOOD_RECOMMEND(5);

        /**
         * Fixed at construction, so a type's number never changes at runtime.
         */
        private final int value;

        ItemType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
