package com.calretec.action.entity;

/**
 * One tile of the home screen's horizontal rows (devices, recipes, shop goods): a picture and a
 * title, plus what the tile opens.
 */
public class HomeFragmentHorizontalScrollViewEntity {

    public String image;
    public String title;

    public HomeFragmentHorizontalScrollViewEntity(String image, String title) {
        this.image = image;
        this.title = title;
    }

    /** A bound device; the no-argument one is the trailing "add device" tile (no did). */
    public static class Device extends HomeFragmentHorizontalScrollViewEntity {
        public String uuid;
        public String did;

        public Device() {
            super(null, null);
        }

        public Device(String image, String title, String uuid, String did) {
            super(image, title);
            this.uuid = uuid;
            this.did = did;
        }
    }

    /** A recommended recipe, opened by its id. */
    public static class Food extends HomeFragmentHorizontalScrollViewEntity {
        public String id;

        public Food(String image, String title, String id) {
            super(image, title);
            this.id = id;
        }
    }

    /** A shop product with its price text, opened at its url. */
    public static class Shop extends HomeFragmentHorizontalScrollViewEntity {
        public String price;
        public String url;

        public Shop(String image, String title, String price, String url) {
            super(image, title);
            this.price = price;
            this.url = url;
        }
    }
}
