package com.calretec.action.common;

import android.content.IntentFilter;

import com.calretec.action.http.CommonConfig;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 常量. Web pages the app opens, local broadcast actions, plug-in folder and device names.
 * Every host goes through {@link Switcher#host(String)}.
 */
public interface Constant {

    /** Web pages opened in the app's WebViews. */
    final class Url {
        /** Shop mobile site; its host is also the domain of the shop cookie. */
        public static final String HOME = Switcher.shopUrl;
        public static final String SHOP_HOME = HOME + "/index";
        public static final String PAY_RESULT = HOME + "/pay/result";
        public static final String ORDER_ALL = HOME + "/member/orders";
        public static final String ORDER_PAYING = ORDER_ALL + "?orderStatus=1";
        public static final String ORDER_SENDING = ORDER_ALL + "?orderStatus=2";
        public static final String ORDER_RECEIVING = ORDER_ALL + "?orderStatus=3";
        public static final String ORDER_COMMENTING = ORDER_ALL + "?orderStatus=5";
        public static final String ORDER_AFTER_SALE = HOME + "/member/orderRefund";
        public static final String ASSET = HOME + "/member/capital";
        public static final String COUPON = HOME + "/member/coupons";
        public static final String CAMPAIGN = HOME + "/member/distribution";
        public static final String GROUP_BUY = HOME + "/member/fightGroup";
        public static final String ADDRESS_MANAGER = HOME + "/member/shippingAddress";

        public static final String agreement = Switcher.webUrl + "/agreement.html";
        public static final String HELP_AND_FEEDBACK = Switcher.webUrl + "/help/index.html";
        /** Host of the H5 plug-in pages (/plug/IOTRecipe/html/...). */
        public static final String H5_HOST = Switcher.apiUrl;
        /** A recipe id and "&rootType=2" are appended. */
        public static final String recipeDetailUrl = H5_HOST
                + "/plug/IOTRecipe/html/IOTRecipeDetail.html?type=detail&menuID=";
        public static final String CLOUD_RECIPES_HOME = Switcher.recipeUrl + "/recipe/index.html";
        /** A recipe id and "?rootType=2" are appended. */
        public static final String FOOD_DETAIL = Switcher.recipeUrl + "/recipe/detail/";
        /** Scanned texts starting with this are device codes; the scanner appends "&as=1" and reads the JSON. */
        public static final String NEW_QR_CODE_URL = Switcher.webUrl + "/qr?";
        /** Device pages whose URL contains this draw their own title bar. */
        public static final String HIDE_TOP_BAR_PAGE = "/plug/IOTRecipe/";

        private Url() {
        }
    }

    /** Values of the older MQTT client. */
    final class URL {
        /** MQTT client id of the older client: "user-" + token. */
        public static String apiVersion = "";

        private URL() {
        }
    }

    /** Local broadcast actions. */
    final class ACTION {
        /** Every local broadcast action a receiver of the app listens for. */
        public static final IntentFilter INTENT_FILTER = filter(
                "MQTT_MESSAGE_ARRIVED",
                "J_PUSH_NOTIFICATION_RECEIVED_TYPE_30001",
                "SCANNING",
                "STOP_SCAN",
                "FOUND_DEVICE",
                "DISTRIBUTION_FINISH",
                "DISTRIBUTION_COUNT_DOWN_SECOND",
                "BLE_DEVICE_FOUND",
                "BLE_DEVICE_CONNECTED",
                "BLE_DEVICE_DISCONNECTED",
                "BLE_RECEIVED_DATA",
                "BLE_SEND_SUCCESSFUL",
                "BLE_SEND_FAILED");

        private static IntentFilter filter(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            return filter;
        }

        private ACTION() {
        }
    }

    /** Downloaded H5 plug-ins. */
    final class Plug {
        /** Folder the plug-in zips are downloaded to and unpacked in, ending with a separator. */
        public static final String plugDir = CommonConfig.APP_DIR + "plug" + File.separator;

        private Plug() {
        }
    }

    final class DEVICE_INFO {
        /** Product name by product key (uuid), as the device screens name them. */
        public static final Map<String, String> deviceNames;

        static {
            Map<String, String> names = new HashMap<String, String>();
            names.put("XBNPJ", "牛排机");
            names.put("ogN1u7", "牛排机");
            names.put("jVEl1C", "牛排机");
            names.put("POOvcN", "面包机");
            names.put("W9oyhL", "面包机");
            names.put("KR6v6n", "电开关");
            names.put("3YbwyU", "壁挂炉");
            names.put("BrJugz", "电烤箱");
            deviceNames = Collections.unmodifiableMap(names);
        }

        private DEVICE_INFO() {
        }
    }
}
