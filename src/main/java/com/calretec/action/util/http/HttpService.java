package com.calretec.action.util.http;

import com.calretec.action.App;
import com.calretec.action.common.Switcher;
import com.calretec.action.entity.LoginResponseEntity;
import com.calretec.action.util.LogUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 网络请求服务 of the newer screens. Every request goes to the API host (Switcher.apiUrl) or the
 * shop host (Switcher.shopUrl); where the older layer (common.HttpService) sends the same request,
 * the same path is used. Requests of a logged-in user carry key=1 and the session token.
 * Replies are JSON envelopes {resultCode, remarks, data}; resultCode "1" is success.
 */
public final class HttpService {

    private static final String TAG = "HTTP_TAG";

    private HttpService() {
    }

    // ------------------------------------------------------------------ replies

    /**
     * True when a reply cannot be used: blank, not a JSON object, or an envelope whose resultCode
     * is not "1". A reply without resultCode (shop and recipe replies) is left to the caller.
     */
    public static boolean isFailed(String json) {
        JsonObject object = parse(json);
        if (object == null) {
            return true;
        }
        JsonElement code = object.get("resultCode");
        if (code == null || code.isJsonNull()) {
            return false;
        }
        return !code.isJsonPrimitive() || !"1".equals(code.getAsString());
    }

    /**
     * The text to show for a reply isFailed refused: its "data" text, else its "remarks"; for a
     * reply that is no JSON object, a fixed text.
     */
    public static String getErrorMessage(String json) {
        JsonObject object = parse(json);
        if (object == null) {
            return "服务器数据错误";
        }
        JsonElement data = object.get("data");
        if (data != null && data.isJsonPrimitive()) {
            return data.getAsString();
        }
        JsonElement remarks = object.get("remarks");
        if (remarks != null && remarks.isJsonPrimitive()) {
            return remarks.getAsString();
        }
        return "";
    }

    private static JsonObject parse(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ account

    /** 登录 with account and password; params as LoginActivity builds them. */
    public static void requestWithParams(Map<String, String> params, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/login", params, callBack);
    }

    /** 第三方登录; params as the third-party login entities build them. */
    public static void sendParams(Map<String, String> params, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/third/thirdlogin", params, callBack);
    }

    /** Texts a registration code to params' phone. */
    public static void requestUrlParams(Map<String, String> params, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/register/checkcode", params, callBack);
    }

    /** 注册 with account, password and the texted code. */
    public static void getWithParams(Map<String, String> params, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/register", params, callBack);
    }

    /** Texts a password-reset code to params' phone. */
    public static void postWithParams(Map<String, String> params, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/resetpassword/checkcode", params, callBack);
    }

    /** 重置登录密码 with phone, new password and the texted code. */
    public static void submitParams(Map<String, String> params, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/resetpassword", params, callBack);
    }

    /** 退出登录; params carry key, type and token. */
    public static void logout(Map<String, String> params, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/loginout", params, callBack);
    }

    /** Binds this install's push channel or registration id to the logged-in user. */
    public static void bindRegistrationId(Map<String, String> params, HttpUtil.ResponseCallBack callBack) {
        LinkedHashMap<String, String> all = HttpRequestBaseMap.toMap("key", "1", "type", "4");
        all.putAll(params);
        post("/calretec/user/loginchannelid", all, callBack);
    }

    /** The logged-in user's profile and counts (devices, households). */
    public static void getUserInfo(HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/info", withToken(), callBack);
    }

    /** 完善信息: saves the edited profile. */
    public static void updateUserInfo(LoginResponseEntity.DataEntity user, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/perfectinfo", withToken(
                "name", user.name,
                "sex", String.valueOf(user.sex),
                "birthday", user.birthday,
                "nickname", user.nickname,
                "contact", user.contact,
                "weight", user.weight,
                "height", user.height), callBack);
    }

    /** Uploads the avatar image at filePath. */
    public static void uploadUserIcon(String filePath, HttpUtil.ResponseCallBack callBack) {
        HttpUtil.getInstance().upload(Switcher.apiUrl + "/calretec/user/uploadavatar",
                withToken("image", "uicon"), "uicon", filePath, callBack);
    }

    /** Checks the login password of account (before changing the bound phone). */
    public static void checkLoginPassword(String account, String password, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/validatePassword", withToken("account", account, "password", password), callBack);
    }

    /** Texts a code to phone for binding it to the account. */
    public static void getVerificationCode(String phone, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/third/checkcodeThird", HttpRequestBaseMap.toMap("key", "1", "phone", phone), callBack);
    }

    /** Binds (or changes) the account's phone, proven by the texted code. */
    public static void changePhone(String phone, String checkCode, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/changephone", withToken("phone", phone, "checkcode", checkCode), callBack);
    }

    /** Binds a phone to a third-party account, proven by the texted code. */
    public static void bindThirdPartyPhone(String phone, String thirdType, String openId, String unionId,
                                           String checkCode, String thirdId, HttpUtil.ResponseCallBack callBack) {
        post("/app/user/third/userbindingphone", withToken("account", phone, "thirdType", thirdType,
                "openId", openId, "unionId", unionId, "checkcode", checkCode, "thirdId", thirdId), callBack);
    }

    /** Asks QQ's OAuth service for the union id of an access token; the reply is JSONP. */
    public static void getQqUnionId(String accessToken, HttpUtil.ResponseCallBack callBack) {
        HttpUtil.getInstance().get("https://graph.qq.com/oauth2.0/me",
                HttpRequestBaseMap.toMap("access_token", accessToken, "unionid", "1"), callBack);
    }

    /** Logs into the shop; its reply's data is the shop session the shop pages' cookie carries. */
    public static void shopLogin(String account, String password) {
        HttpUtil.getInstance().post(Switcher.host("https://portal.partner.example/m/Login"),
                HttpRequestBaseMap.toMap("username", account, "password", password),
                new HttpUtil.ResponseCallBack.Null() {
                    @Override
                    public void onSuccess(String json) {
                        JsonObject reply = parse(json);
                        JsonElement data = reply == null ? null : reply.get("data");
                        if (data != null && data.isJsonPrimitive()) {
                            App.Intent_data.userCookie = data.getAsString();
                        } else {
                            LogUtil.debug(TAG, "shop login refused: " + json);
                        }
                    }
                });
    }

    // ------------------------------------------------------------------ home

    /** Banner images and their links (home carousel and splash ad). */
    public static void getBanners(HttpUtil.ResponseCallBack callBack) {
        get("/menu/query/banner/list", HttpRequestBaseMap.toMap("key", "1", "bannertype", "1"), callBack);
    }

    /** The product catalogue: categories, their brands and products. */
    public static void getHomeInfo(HttpUtil.ResponseCallBack callBack) {
        post("/calretec/device/product/list", withToken(), callBack);
    }

    /** Recommended recipes (home food row). */
    public static void getOrderList(HttpUtil.ResponseCallBack callBack) {
        get("/menu/list", HttpRequestBaseMap.toMap("type", "1"), callBack);
    }

    /** Recommended shop products (home shop row); the reply is a bare JSON array. */
    public static void getAllCategories(HttpUtil.ResponseCallBack callBack) {
        HttpUtil.getInstance().get(Switcher.shopUrl + "/api/product/recommend", null, callBack);
    }

    /** Searches recipes and goods; tabIndex 0 all, 1 recipes, 2 goods. */
    public static void search(String keyword, int tabIndex, int pageIndex, HttpUtil.ResponseCallBack callBack) {
        post("/menu/menu/16/list", HttpRequestBaseMap.toMap("menuName", keyword,
                "type", String.valueOf(tabIndex), "currentPage", String.valueOf(pageIndex)), callBack);
    }

    // ------------------------------------------------------------------ devices

    /** The devices bound to the user. */
    public static void getMyDevices(HttpUtil.ResponseCallBack callBack) {
        post("/calretec/device/list", withToken(), callBack);
    }

    /** Device groups of the user's households. */
    public static void getFamilyAllDevices(HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/family/device/group", withToken(), callBack);
    }

    /** The devices of the user's household. */
    public static void getFamilyMembers(HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/familyDevice/list", withToken(), callBack);
    }

    /** Live state of a device (its last UART payload). */
    public static void getDeviceDetail(String did, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/device/control/get", withToken("did", did), callBack);
    }

    /** Connection guide (steps, images, texts) of a product. */
    public static void getDeviceGuide(String uuid, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/device/guide", withToken("uuid", uuid), callBack);
    }

    /** Product details of a device found while adding it. */
    public static void getDeviceInfo(String uuid, String did, HttpUtil.ResponseCallBack callBack) {
        get("/calretec/user/device/uuid/", withToken("uuid", uuid, "did", did), callBack);
    }

    /** The H5 plug-in (control page) of a product. */
    public static void getDeviceInfoByUuid(String uuid, HttpUtil.ResponseCallBack callBack) {
        post("/iotppm/h5/selectCurrentPlugin", withToken("uuid", uuid), callBack);
    }

    /** 绑定设备 to the user. */
    public static void bindDevice(String uuid, String did, String mac, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/device/bind", withToken("uuid", uuid, "did", did, "mac", mac), callBack);
    }

    /** Adds the device of a scanned device code. */
    public static void addDevice(String deviceId, String productId, String name, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/device/bindr", withToken("deviceId", deviceId, "productId", productId, "comment", name), callBack);
    }

    /** Adds the device of a scanned label code. */
    public static void addLabelDevice(String deviceId, String productId, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/device/label/bind", withToken("deviceId", deviceId, "productId", productId), callBack);
    }

    /** 修改设备名称. */
    public static void renameDevice(String did, String name, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/device/comment/update", withToken("did", did, "name", name), callBack);
    }

    /** 解绑设备 from the user. */
    public static void unbindDevice(String did, HttpUtil.ResponseCallBack callBack) {
        get("/calretec/user/device/unbind", withToken("did", did), callBack);
    }

    /** The users a device is bound to. */
    public static void getBindDeviceMembers(String did, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/device/user/list/query", withToken("deviceId", did), callBack);
    }

    /** Removes another user's binding of a device. */
    public static void deleteBindDeviceMember(String did, String userId, HttpUtil.ResponseCallBack callBack) {
        get("/calretec/user/device/unbind", withToken("did", did, "userId", userId), callBack);
    }

    /** Succeeds when the user may share the device. */
    public static void getDeviceShare(String did, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/device/share/check", withToken("did", did), callBack);
    }

    /** The content of the device's share QR code. */
    public static void getDeviceShareCode(String did, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/code/deviceStringCode", withToken("did", did, "uid", App.Intent_data.userId), callBack);
    }

    /** Succeeds when a newer firmware of module exists for the device. */
    public static void getPluginConfig(String did, String module, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/device/firmware/check", withToken("did", did, "module", module), callBack);
    }

    /** Starts a firmware upgrade of module; the reply's "sign" names the upgrade. */
    public static void upgradeFirmware(String uuid, String did, String module, HttpUtil.ResponseCallBack callBack) {
        post("/sap/device/upgrade", withToken("uuid", uuid, "did", did, "module", module), callBack);
    }

    /** Accepts an upgrade the server offered (MQTT 21008). */
    public static void upgradeDevice(String familyId, String did, String pluginModel, HttpUtil.ResponseCallBack callBack) {
        post("/sap/device/upgrade", withToken("egfamilyid", familyId, "did", did, "module", pluginModel), callBack);
    }

    /** Result of the firmware upgrade named sign; data.versionAfter is the version now running. */
    public static void signIn(String sign, HttpUtil.ResponseCallBack callBack) {
        post("/sap/device/upgrade/result", withToken("sign", sign), callBack);
    }

    /** Electronic manuals by category. */
    public static void getInstructionList(HttpUtil.ResponseCallBack callBack) {
        post("/calretec/device/instruction/list", withToken(), callBack);
    }

    // ------------------------------------------------------------------ households

    public static void getHouseholdList(HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/family/list", withToken(), callBack);
    }

    /** Members of a household. */
    public static void getFamilyDetail(String familyId, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/family/userList", withToken("egfamilyid", familyId), callBack);
    }

    public static void getFamilyMemberDetail(String familyId, String userId, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/family/queryMember", withToken("egfamilyid", familyId, "uid", userId), callBack);
    }

    /** Removes a member from a household, or leaves it when userId is the user's own. */
    public static void removeFamilyMember(String familyId, String userId, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/family/removeMember", withToken("egfamilyid", familyId, "userId", userId), callBack);
    }

    /** Makes userId the administrator of the household. */
    public static void transferMaster(String familyId, String userId, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/family/transfer", withToken("egfamilyid", familyId, "userId", userId), callBack);
    }

    public static void updateMemoName(String memoName, String familyId, String userId, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/family/updateMemo", withToken("egfamilyid", familyId, "userId", userId, "memo", memoName), callBack);
    }

    /** Renames the household the user administers. */
    public static void renameFamily(String name, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/family/update", withToken("name", name), callBack);
    }

    /** Accounts matching key. */
    public static void searchAccount(String key, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/search", HttpRequestBaseMap.toMap("key", key, "token", App.Intent_data.token), callBack);
    }

    /** Sends userId an invitation (message 40001) to join the household. */
    public static void inviteFamilyMember(String userId, String familyId, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/message", withToken("receiver", userId, "ext", familyId, "type", "40001", "messagetype", "1"), callBack);
    }

    /** Joins userId to the household (an accepted invitation). */
    public static void joinFamily(String familyId, String userId, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/family/createEgFamilyUser", withToken("userId", userId, "egfamilyid", familyId), callBack);
    }

    /** The content of the household's invitation QR code. */
    public static void getHouseholdQrCode(String familyId, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/code/createCodeEgFamily", withToken("egfamilyid", familyId), callBack);
    }

    // ------------------------------------------------------------------ messages, favourites, shop

    public static void getMessageList(int pageIndex, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/message/selectlist", withToken("curPage", String.valueOf(pageIndex), "rowSize", "10"), callBack);
    }

    public static void markMessageRead(String messageId, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/message/read", withToken("messageId", messageId), callBack);
    }

    /** The user's favourite recipes. */
    public static void getCollectionList(int pageIndex, HttpUtil.ResponseCallBack callBack) {
        post("/menu/menu/16/user/share/list", withToken("criteria", "collection",
                "currentPage", String.valueOf(pageIndex)), callBack);
    }

    /** Removes a recipe from the favourites. */
    public static void getRecipeDetail(String id, HttpUtil.ResponseCallBack callBack) {
        post("/menu/menu/16/user/collection/delete", withToken("id", id), callBack);
    }

    /** The user's favourite products. */
    public static void getShopUserOrders(int pageIndex, HttpUtil.ResponseCallBack callBack) {
        shopPost("/api/member/favorite/products", shopUser("pageNo", String.valueOf(pageIndex)), callBack);
    }

    /** Removes a product from the favourites. */
    public static void getProductInfo(String id, HttpUtil.ResponseCallBack callBack) {
        shopPost("/api/member/favorite/products/delete", shopUser("id", id), callBack);
    }

    /** The user's favourite shops. */
    public static void getShopOrders(int pageIndex, HttpUtil.ResponseCallBack callBack) {
        shopPost("/api/member/favorite/shops", shopUser("pageNo", String.valueOf(pageIndex)), callBack);
    }

    /** Removes a shop from the favourites. */
    public static void getShopInfo(String id, HttpUtil.ResponseCallBack callBack) {
        shopPost("/api/member/favorite/shops/delete", shopUser("id", id), callBack);
    }

    /** Order counts per state and whether a pay password is set, for the shop user userName. */
    public static void getShopOrderCount(String userName, HttpUtil.ResponseCallBack callBack) {
        shopPost("/api/member/orderCount", HttpRequestBaseMap.toMap("userName", userName), callBack);
    }

    /** Texts a code for resetting the pay password. */
    public static void checkPhone(String phone, HttpUtil.ResponseCallBack callBack) {
        shopPost("/api/member/payPassword/code", shopUser("phone", phone), callBack);
    }

    /** 重置支付密码, proven by the texted code. */
    public static void resetPassword(String phone, String checkCode, String password, HttpUtil.ResponseCallBack callBack) {
        shopPost("/api/member/payPassword/reset",
                shopUser("phone", phone, "code", checkCode, "password", password), callBack);
    }

    // ------------------------------------------------------------------ app

    /** The newest app version. */
    public static void checkAppVersion(HttpUtil.ResponseCallBack callBack) {
        get("/webapp/AppUpdate/update.json", null, callBack);
    }

    public static void uploadFeedbackImage(String feedbackId, String filePath, HttpUtil.ResponseCallBack callBack) {
        HttpUtil.getInstance().upload(Switcher.apiUrl + "/calretec/user/opinion/imgUpload",
                withToken("image", "uicon", "feedbackId", feedbackId), "uicon", filePath, callBack);
    }

    public static void submitFeedbackReply(String feedbackId, String text, HttpUtil.ResponseCallBack callBack) {
        post("/calretec/user/opinion", withToken("opinion", text, "feedbackId", feedbackId), callBack);
    }

    // ------------------------------------------------------------------ helpers

    /** key=1 and the session token, then the given pairs. */
    private static LinkedHashMap<String, String> withToken(String... keyValuePairs) {
        LinkedHashMap<String, String> params = HttpRequestBaseMap.toMap("key", "1", "token", App.Intent_data.token);
        params.putAll(HttpRequestBaseMap.toMap(keyValuePairs));
        return params;
    }

    private static void post(String path, Map<String, String> params, HttpUtil.ResponseCallBack callBack) {
        HttpUtil.getInstance().post(Switcher.apiUrl + path, params, callBack);
    }

    private static void get(String path, Map<String, String> params, HttpUtil.ResponseCallBack callBack) {
        HttpUtil.getInstance().get(Switcher.apiUrl + path, params, callBack);
    }

    /** Shop requests name the shop user, not the app token: userName, then the given pairs. */
    private static LinkedHashMap<String, String> shopUser(String... keyValuePairs) {
        LinkedHashMap<String, String> params = HttpRequestBaseMap.toMap("userName", App.Intent_data.shopLoginUserName);
        params.putAll(HttpRequestBaseMap.toMap(keyValuePairs));
        return params;
    }

    private static void shopPost(String path, Map<String, String> params, HttpUtil.ResponseCallBack callBack) {
        HttpUtil.getInstance().post(Switcher.shopUrl + path, params, callBack);
    }
}
