/*
 * The stub's account, device and recipe paths copy a private backend, so nothing here can be
 * checked against it; only the two public services it imitates are commented below.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend (accounts, devices, banners, recipes, shop), JDK only, state in
 * memory, seeded from data.json (path in the system property stubserver.data, default
 * stubs/server/data.json). It answers the paths of both request layers (common.HttpService and
 * util.http.HttpService); SMS codes it would text are written to System.out. Other GETs are web
 * pages the app opens: they get a plain HTML page. Paths under /img/ get a generated PNG.
 */
public final class StubServer {

    private static final String OK = "1";
    private static final String FAIL = "0";

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    /** Seed data as read; lists that never change are served from it. */
    private final JsonObject seed;
    private final Map<String, JsonObject> accounts = new LinkedHashMap<String, JsonObject>();
    private final Map<String, String> accountByToken = new HashMap<String, String>();
    /** Codes texted, by purpose + ":" + phone. */
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final List<JsonObject> devices = new ArrayList<JsonObject>();
    private int nextUid = 1;
    // --- feedback by feedbackId, and its pictures by the path they are served under
    private final Map<String, JsonObject> feedback = new LinkedHashMap<String, JsonObject>();
    private final Map<String, byte[]> feedbackPictures = new HashMap<String, byte[]>();
    /** Images uploaded (avatars), by the path they are served at. */
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();

    private StubServer(int port, JsonObject seed) throws IOException {
        this.seed = seed;
        for (JsonElement e : array(seed, "accounts")) {
            addAccount(e.getAsJsonObject().deepCopy());
        }
        for (JsonElement e : array(seed, "devices")) {
            devices.add(e.getAsJsonObject().deepCopy());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    /** Starts on port (0 = a free port) with the data file named by stubserver.data. */
    public static StubServer start(int port) throws IOException {
        Path data = Paths.get(System.getProperty("stubserver.data", "stubs/server/data.json"));
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(data), StandardCharsets.UTF_8))
                .getAsJsonObject();
        StubServer server = new StubServer(port, seed);
        server.http.start();
        log("listening on http://127.0.0.1:" + server.port() + " (data " + data.toAbsolutePath() + ")");
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** args[0]: port (default 18080). */
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            log(ex.getRequestMethod() + " " + path);
            JsonElement reply;
            synchronized (this) {
                reply = api(ex, path, p);
            }
            if (reply != null) {
                send(ex, 200, "application/json; charset=UTF-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            // --- the release's APK and the feedback pictures kept
            } else if (path.equals(str(obj(seed, "appUpdate"), "updateurl"))) {
                send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(Paths.get(str(obj(seed, "appUpdate"), "apk"))));
            } else if (feedbackPictures.containsKey(path)) {
                send(ex, 200, "image/png", feedbackPictures.get(path));
            } else if (path.equals("/oauth2.0/me")) { // QQ's sign-in: who a token belongs to
                send(ex, 200, "text/plain; charset=UTF-8", qqMe(p).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/webapp/plugin/") && path.endsWith(".zip") && pluginZip(path) != null) { // a device page plug-in's package
                send(ex, 200, "application/zip", pluginZip(path));
            } else if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", uploads.containsKey(path) ? uploads.get(path) : image(path));
            // --- a manual the app opens as a PDF document
            } else if (path.endsWith(".pdf")) {
                send(ex, 200, "application/pdf", pdf(2));
            } else if (isApiPath(path) || !"GET".equals(ex.getRequestMethod())) {
                send(ex, 404, "application/json; charset=UTF-8",
                        gson.toJson(fail("未实现: " + path)).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "text/html; charset=UTF-8", page(path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            log("error: " + e);
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The reply to an API path, or null when path is not one this server answers. */
    private JsonElement api(HttpExchange ex, String path, Map<String, String> p) {
        if (path.startsWith("/m-wap/favour/") || path.startsWith("/recipe/favour/")) { // 收藏 links of the pages
            return favourFromPage(ex, path);
        }
        // --- the older recipe layer (common.HttpService): hot words, its search, history, favourites
        JsonObject older = olderRecipes(ex, path, p);
        if (older != null) {
            return older;
        }
        switch (path) {
            // account
            case "/calretec/user/token/init":
                return topicReply();
            case "/calretec/user/register/checkcode":
                return sendCode("register", p.get("phone"), false);
            case "/calretec/user/resetpassword/checkcode":
                return sendCode("reset", p.get("phone"), true);
            case "/calretec/user/register":
                return register(p);
            case "/calretec/user/resetpassword":
                return resetPassword(p);
            case "/calretec/user/login":
                return login(ex, p);
            case "/calretec/user/loginout":
                return logout(p);
            case "/calretec/user/loginchannelid":
                return bindChannel(p);
            case "/calretec/user/info":
                return userInfo(ex, p);
            // home
            case "/menu/query/banner/list":
                return ok(absolute(ex, array(seed, "banners").deepCopy(), "bannerurl", "bannerlocation"));
            case "/calretec/device/product/list":
                return catalogue(ex);
            case "/menu/list":
                return recipes(ex);
            case "/m-wap/api/product/recommend":
                return absolute(ex, array(seed, "shopProducts").deepCopy(), "image", "product");
            // devices
            case "/calretec/device/list":
                return myDevices(ex, p);
            case "/calretec/device/control/get":
                return deviceState(p);
            // --- adding a device over Wi-Fi
            case "/calretec/device/guide":
                return deviceGuide(ex, p);
            // --- devices in use (page plug-in, rename, members, unbind, share, firmware)
            // --- the older device detail (firmware by product codes, upgrade)
            case "/calretec/user/device/version/get":
                return productFirmware(p);
            case "/calretec/push/device/up":
                return upgrade(p);
            // --- app update, feedback
            case "/webapp/AppUpdate/update.json":
                return appUpdate(ex);
            case "/calretec/user/opinion":
                return feedbackText(p);
            case "/calretec/user/opinion/imgUpload":
                return feedbackPicture(ex);
            case "/iotppm/h5/selectCurrentPlugin":
                return plugin(ex, p);
            // --- messages, push, search, favourites, manuals
            case "/calretec/message/selectlist":
                return messageList(p);
            case "/calretec/message/read":
                return markRead(p);
            case "/v3/push":
                return push(ex);
            case "/menu/menu/16/list":
                return search(ex, p);
            case "/menu/menu/16/user/share/list":
                return favouriteRecipes(ex, p);
            case "/menu/menu/16/user/collection/add":
                return favourRecipe(p, true);
            case "/menu/menu/16/user/collection/delete":
                return favourRecipe(p, false);
            case "/m-wap/api/member/favorite/products":
                return favouriteShopItems(ex, p, "products");
            case "/m-wap/api/member/favorite/shops":
                return favouriteShopItems(ex, p, "shops");
            case "/m-wap/api/member/favorite/products/add":
                return favourShopItem(ex, p, "products", true);
            case "/m-wap/api/member/favorite/products/delete":
                return favourShopItem(ex, p, "products", false);
            case "/m-wap/api/member/favorite/shops/add":
                return favourShopItem(ex, p, "shops", true);
            case "/m-wap/api/member/favorite/shops/delete":
                return favourShopItem(ex, p, "shops", false);
            case "/calretec/device/instruction/list":
                return instructions(ex);
            case "/calretec/user/device/comment/update":
                return renameDevice(p);
            case "/calretec/user/device/unbind":
                return unbindDevice(p);
            case "/calretec/device/user/list/query":
                return deviceMembers(ex, p);
            case "/calretec/device/share/check":
                return shareCheck(p);
            case "/calretec/code/deviceStringCode":
                return shareCode(ex, p);
            case "/calretec/device/firmware/check":
                return firmwareCheck(p);
            case "/sap/device/upgrade":
                return upgrade(p);
            case "/sap/device/upgrade/result":
                return upgradeResult(p);
            case "/stub/device/report":
                return report(p);
            case "/stub/firmware/release":
                return release(p);
            case "/resource/comm/albums":
                return dcaList("albums", p.get("type"));
            case "/resource/comm/tracks":
                return dcaList("tracks", p.get("albumId"));
            case "/store/product/skill/list":
                return skills(p);
            // shop
            case "/m/Login":
                return shopLogin(p);
            case "/m-wap/api/member/orderCount":
                return orderCount(p);
            // --- accounts
            case "/calretec/user/third/thirdlogin":
                return thirdLogin(ex, p);
            case "/calretec/user/validatePassword":
                return validatePassword(p);
            case "/calretec/user/changepassword":
                return changePassword(p);
            case "/calretec/user/third/checkcodeThird":
                return sendCode("bind", p.get("phone"), accounts.containsKey(p.get("phone")));
            case "/calretec/user/changephone":
            case "/app/user/third/userbindingphone":
                return bindPhone(p);
            case "/calretec/user/perfectinfo":
                return perfectInfo(p);
            case "/calretec/user/uploadavatar":
                return uploadAvatar(ex);
            case "/m-wap/api/member/payPassword/code":
            case "/m-wap/api/member/payPassword/reset":
                return payPassword(path.endsWith("code"), p);
            // --- end of accounts
            // --- households (both request layers)
            case "/calretec/user/family/list":
                return households(p);
            case "/calretec/user/family/userList":
                return familyMembers(ex, p);
            case "/calretec/user/family/queryMember":
                return familyMember(ex, p);
            case "/calretec/user/family/update":
                return renameFamily(p);
            case "/calretec/user/family/updateMemo":
                return memoName(p);
            case "/calretec/user/family/transfer":
                return transferAdmin(p);
            case "/calretec/user/family/removeMember":
                return removeMember(p);
            case "/calretec/user/family/createEgFamilyUser":
                return joinFamily(p);
            case "/calretec/user/search":
                return searchAccounts(ex, p);
            case "/calretec/message":
                return invite(p);
            case "/calretec/code/createCodeEgFamily":
                return familyCode(ex, p);
            case "/calretec/user/familyDevice/list":
                return familyDevices(ex, p);
            case "/calretec/user/family/device/group":
                return deviceGroups(ex, p);
            case "/calretec/user/familyDevice/update":
                return deviceGrade(p);
            // --- what a scanned code adds, codes on labels, adding by code
            case "/calretec/code/device":
                return shareCodeResult(ex, p);
            case "/qr":
                return labelCode(p);
            case "/calretec/user/device/uuid/":
                return productDetail(ex, p);
            case "/calretec/user/device/bindr":
                return addSharedDevice(p);
            case "/calretec/user/device/label/bind":
                return joinByCode(p);
            // --- binding a device that reported its MAC over Bluetooth LE
            case "/calretec/user/device/bind": // a device that is no Bluetooth one came over Wi-Fi
                return bleDevice(p.get("did")) != null ? bindBleDevice(p) : bindDevice(p);
            default:
                // --- a household invitation code, as its QR code holds it
                return path.startsWith(FAMILY_CODE) ? familyCodeResult(path.substring(FAMILY_CODE.length())) : null;
        }
    }

    private static boolean isApiPath(String path) {
        return path.startsWith("/calretec/") || path.startsWith("/menu/") || path.startsWith("/sap/")
                || path.startsWith("/iotppm/") || path.startsWith("/app/") || path.startsWith("/webapp/AppUpdate/")
                || path.startsWith("/m-wap/api/") || path.startsWith("/oauth2.0/") || path.startsWith("/m/")
                || path.startsWith("/meishiwang/");
    }

    // ------------------------------------------------------------------ account

    private JsonObject topicReply() {
        JsonObject data = new JsonObject();
        data.addProperty("id", "u/s/" + hex(8));
        return ok(data);
    }

    /** Texts (logs) a 6-digit code; mustExist: the phone must (reset) or must not (register) have an account. */
    private JsonObject sendCode(String purpose, String phone, boolean mustExist) {
        if (!isPhone(phone)) {
            return fail("手机号格式不正确");
        }
        if (mustExist != accounts.containsKey(phone)) {
            return fail(mustExist ? "该手机号未注册" : "该手机号已注册");
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        smsCodes.put(purpose + ":" + phone, code);
        log("SMS to " + phone + ": 您的验证码是 " + code);
        return ok("短信发送成功");
    }

    /** Checks and uses up a texted code. */
    private boolean takeCode(String purpose, String phone, String code) {
        String sent = smsCodes.get(purpose + ":" + phone);
        if (sent == null || !sent.equals(code)) {
            return false;
        }
        smsCodes.remove(purpose + ":" + phone);
        return true;
    }

    private JsonObject register(Map<String, String> p) {
        String phone = p.get("account");
        String password = p.get("password");
        if (!isPhone(phone)) {
            return fail("手机号格式不正确");
        }
        if (accounts.containsKey(phone)) {
            return fail("该手机号已注册");
        }
        if (password == null || password.length() < 6) {
            return fail("密码格式不正确");
        }
        if (!takeCode("register", phone, p.get("checkcode"))) {
            return fail("验证码错误");
        }
        JsonObject account = new JsonObject();
        account.addProperty("account", phone);
        account.addProperty("password", password);
        account.addProperty("phone", phone);
        addAccount(account);
        log("registered " + phone);
        return ok("注册成功");
    }

    private JsonObject resetPassword(Map<String, String> p) {
        String phone = p.get("phone");
        JsonObject account = accounts.get(phone);
        if (account == null) {
            return fail("该手机号未注册");
        }
        if (!takeCode("reset", phone, p.get("checkcode"))) {
            return fail("验证码错误");
        }
        account.addProperty("password", p.get("password"));
        return ok("重置密码成功");
    }

    private JsonObject login(HttpExchange ex, Map<String, String> p) {
        JsonObject account = accounts.get(p.get("account"));
        if (account == null) {
            return fail("账号不存在");
        }
        if (!str(account, "password").equals(p.get("password"))) {
            return fail("密码错误");
        }
        kickOut(account, p.get("mqttTopic"));
        String token = hex(16);
        accountByToken.put(token, str(account, "account"));
        if (p.containsKey("mqttTopic")) {
            account.addProperty("topic", p.get("mqttTopic"));
        }
        log("login " + str(account, "account"));
        JsonObject data = profile(ex, account);
        data.addProperty("token", token);
        return ok(data);
    }

    // --- accounts (kick-out, phone binding, profile, passwords, third-party login)

    /** A login of account from another session (topic) ends its sessions: 10001 to the old topic. */
    private void kickOut(JsonObject account, String topic) {
        String old = str(account, "topic");
        if (old.isEmpty() || old.equals(topic) || !accountByToken.values().removeIf(str(account, "account")::equals)) {
            return;
        }
        JsonObject message = new JsonObject();
        message.addProperty("ejcloud_message_type", 10001);
        message.addProperty("ejcloud_message_message", "您的账号已在别处登录,请重新登录");
        message.addProperty("ejcloud_message_receiver", account.get("uid").getAsInt());
        MqttPublisher.publish(old, gson.toJson(message));
    }

    /** Finds or makes the account of a third-party identity ("wx_"/"qq_"/"sina_" + id); it has no phone until one is bound. */
    private JsonObject thirdLogin(HttpExchange ex, Map<String, String> p) {
        String third = p.get("thirdType") + ":" + p.get("thirdId");
        if (p.get("thirdId") == null || p.get("thirdId").isEmpty()) {
            return fail("授权失败");
        }
        JsonObject account = null;
        for (JsonObject a : accounts.values()) {
            if (third.equals(str(a, "third"))) {
                account = a;
            }
        }
        if (account == null) {
            account = new JsonObject();
            account.addProperty("account", "third_" + p.get("thirdType") + "_" + p.get("thirdId"));
            account.addProperty("phone", "");
            account.addProperty("third", third);
            account.addProperty("nickname", p.get("username") == null ? "" : p.get("username"));
            account.addProperty("uicon", p.get("icon") == null ? "" : p.get("icon"));
            account.addProperty("password", "");
            addAccount(account);
            log("third-party account " + third);
        }
        p.put("password", str(account, "password"));
        p.put("account", str(account, "account"));
        return login(ex, p);
    }

    private JsonObject validatePassword(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        return str(account, "password").equals(p.get("password")) ? ok("密码正确") : fail("密码错误");
    }

    private JsonObject changePassword(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        if (!str(account, "password").equals(p.get("password"))) {
            return fail("原密码错误");
        }
        account.addProperty("password", p.get("newpassword"));
        return ok("修改密码成功");
    }

    /**
     * Binds the texted phone to the logged-in account, which is then logged in by that phone. A
     * third-party account whose phone already has an account joins it (isNewUser false); one that
     * gets a new phone gets the phone's last 8 digits as password (isNewUser true).
     */
    private JsonObject bindPhone(Map<String, String> p) {
        JsonObject account = user(p);
        String phone = p.containsKey("phone") ? p.get("phone") : p.get("account");
        if (account == null) {
            return notLoggedIn();
        }
        if (!takeCode("bind", phone, p.get("checkcode"))) {
            return fail("验证码错误");
        }
        JsonObject owner = accounts.get(phone);
        boolean newUser = owner == null;
        if (owner != null && (!str(account, "third").isEmpty() && str(owner, "third").isEmpty())) {
            owner.addProperty("third", str(account, "third"));
            accounts.remove(str(account, "account"));
            accountByToken.put(p.get("token"), phone);
            account = owner;
        } else if (owner != null) {
            return fail("该手机号已注册");
        } else {
            accounts.remove(str(account, "account"));
            if (str(account, "password").isEmpty()) {
                account.addProperty("password", phone.substring(phone.length() - 8));
            }
            account.addProperty("account", phone);
            account.addProperty("phone", phone);
            accounts.put(phone, account);
            accountByToken.replaceAll((token, name) -> token.equals(p.get("token")) ? phone : name);
        }
        log("bound phone " + phone + " to uid " + account.get("uid"));
        JsonObject data = new JsonObject();
        data.addProperty("mobile", phone);
        data.addProperty("account", phone);
        data.addProperty("userId", account.get("uid").getAsString());
        JsonObject reply = ok(data);
        reply.addProperty("isNewUser", newUser);
        return reply;
    }

    private JsonObject perfectInfo(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        for (String key : new String[]{"name", "nickname", "birthday", "contact", "weight", "height"}) {
            if (p.containsKey(key)) {
                account.addProperty(key, p.get(key));
            }
        }
        if (p.containsKey("sex")) {
            account.addProperty("sex", Integer.parseInt(p.get("sex")));
        }
        return ok("保存成功");
    }

    /** A multipart upload: the form fields and the image; data is the avatar's new URL path. */
    private JsonObject uploadAvatar(HttpExchange ex) {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String body;
        try {
            body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Map<String, String> p = new HashMap<String, String>();
        byte[] image = null;
        for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) {
                continue;
            }
            String content = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
            if (part.substring(0, head).contains("filename=")) {
                image = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                p.put(part.substring(name + 6, part.indexOf('"', name + 6)), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        if (image == null || image.length == 0) {
            return fail("没有图片");
        }
        String path = "/img/avatar-" + account.get("uid").getAsString() + "-" + hex(4) + ".png";
        uploads.put(path, image);
        account.addProperty("uicon", path);
        return ok(absolute(ex, path));
    }

    /** The shop's pay password of the shop user (userName): a code texted to its phone, then the reset. */
    private JsonObject payPassword(boolean code, Map<String, String> p) {
        JsonObject account = accounts.get(p.get("userName"));
        JsonObject reply = new JsonObject();
        String phone = p.get("phone");
        String refusal = account == null ? "用户不存在" : !str(account, "phone").equals(phone) ? "手机号与账号不符"
                : code ? null : !takeCode("pay", phone, p.get("code")) ? "验证码错误"
                : p.get("password") == null || !p.get("password").matches("\\d{6}") ? "支付密码为6位数字" : null;
        if (refusal == null && code) {
            sendCode("pay", phone, true);
        } else if (refusal == null) {
            account.addProperty("payPassword", p.get("password"));
        }
        reply.addProperty("success", refusal == null);
        reply.addProperty("msg", refusal != null ? refusal : code ? "验证码已发送" : "支付密码重置成功");
        return reply;
    }

    /** QQ's OAuth "me": the openid and unionid of an access token (its user before the dot), as JSONP. */
    private String qqMe(Map<String, String> p) {
        String token = String.valueOf(p.get("access_token"));
        if (!token.contains(".")) {
            return "callback( {\"error\":100016,\"error_description\":\"access token check failed\"} );";
        }
        // The openid is simply the part of access_token before its first dot, so any dotted string
        // yields an openid; QQ's own oauth2.0/me looks the token up among those it issued and
        // fails for one it does not know. This stub also always adds a unionid (U plus the openid)
        // and a fixed client_id "stub".
        String openId = token.substring(0, token.indexOf('.'));
        return "callback( {\"client_id\":\"stub\",\"openid\":\"" + openId + "\",\"unionid\":\"U" + openId + "\"} );";
    }

    // --- end of accounts

    private JsonObject logout(Map<String, String> p) {
        String account = accountByToken.remove(p.get("token"));
        if (account != null) {
            log("logout " + account);
        }
        return ok("退出登录成功");
    }

    private JsonObject bindChannel(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        for (String key : new String[]{"channelId", "registrationId", "mqttTopic"}) {
            if (p.containsKey(key)) {
                account.addProperty(key, p.get(key));
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", str(account, "topic"));
        return ok(data);
    }

    /** Profile of the logged-in user with the counts the "mine" tab shows. */
    private JsonObject userInfo(HttpExchange ex, Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        JsonObject data = profile(ex, account);
        data.addProperty("deviceCount", devicesOf(str(account, "account")).size());
        data.addProperty("householdCount", 1);
        data.addProperty("userCount", 1);
        data.addProperty("accountId", data.get("uid").getAsString());
        data.addProperty("shopUserName", str(account, "account"));
        return ok(data);
    }

    /** The user fields both layers read (json keys of LoginResponseEntity and User). */
    private JsonObject profile(HttpExchange ex, JsonObject account) {
        JsonObject data = new JsonObject();
        data.addProperty("uid", account.get("uid").getAsInt());
        data.addProperty("account", str(account, "account"));
        data.addProperty("phone", str(account, "phone"));
        data.addProperty("isbinding", !str(account, "phone").isEmpty());
        data.addProperty("name", str(account, "name"));
        data.addProperty("nickname", str(account, "nickname"));
        data.addProperty("sex", account.has("sex") ? account.get("sex").getAsInt() : 0);
        data.addProperty("birthday", str(account, "birthday"));
        data.addProperty("height", str(account, "height"));
        data.addProperty("weight", str(account, "weight"));
        data.addProperty("contact", str(account, "contact"));
        data.addProperty("address", str(account, "address"));
        data.addProperty("uicon", absolute(ex, str(account, "uicon")));
        data.addProperty("egfamilyid", account.get("egfamilyid").getAsLong());
        data.addProperty("relationshipType", 1);
        data.addProperty("type", 4);
        data.addProperty("state", 1);
        data.addProperty("topic", str(account, "topic"));
        return data;
    }

    private void addAccount(JsonObject account) {
        int uid = account.has("uid") ? account.get("uid").getAsInt() : nextUid;
        nextUid = Math.max(nextUid, uid + 1);
        account.addProperty("uid", uid);
        if (!account.has("egfamilyid")) {
            account.addProperty("egfamilyid", 1000 + uid);
        }
        if (!account.has("phone")) {
            account.addProperty("phone", str(account, "account"));
        }
        if (!account.has("nickname")) {
            account.addProperty("nickname", str(account, "account"));
        }
        accounts.put(str(account, "account"), account);
    }

    /** The account of the request's token, or null. */
    private JsonObject user(Map<String, String> p) {
        String account = accountByToken.get(p.get("token"));
        return account == null ? null : accounts.get(account);
    }

    // ------------------------------------------------------------------ home

    private JsonObject catalogue(HttpExchange ex) {
        JsonArray categories = array(seed, "products").deepCopy();
        for (JsonElement c : categories) {
            JsonObject category = c.getAsJsonObject();
            category.addProperty("img", absolute(ex, str(category, "img")));
            for (JsonElement b : array(category, "brandList")) {
                absolute(ex, array(b.getAsJsonObject(), "productList"), "image");
            }
        }
        return ok(categories);
    }

    /** Recipe service envelope: code 0 is success. */
    private JsonObject recipes(HttpExchange ex) {
        JsonObject data = new JsonObject();
        data.add("list", absolute(ex, array(seed, "recipes").deepCopy(), "coverimg"));
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.addProperty("msg", "");
        reply.add("data", data);
        return reply;
    }

    // ------------------------------------------------------------------ devices

    private JsonObject myDevices(HttpExchange ex, Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        JsonArray list = new JsonArray();
        for (JsonObject device : devicesOf(str(account, "account"))) {
            JsonObject d = device.deepCopy();
            d.remove("owner");
            d.remove("payload");
            String payload = str(device, "payload"); // its last state, as the households' device list tells it
            d.addProperty("status", "1".equals(payload) ? "在线" : "7".equals(payload) ? "升级中" : "离线");
            d.addProperty("image", absolute(ex, str(device, "image")));
            d.addProperty("lineImage", absolute(ex, str(device, "lineImage")));
            for (String key : new String[]{"brand", "type", "model"}) { // the product's codes
                d.addProperty(key + "Code", str(device, key));
            }
            list.add(d);
        }
        return ok(list);
    }

    /** Last state the device reported: payload "1" online, "9" offline, "7" upgrading, or a UART frame. */
    private JsonObject deviceState(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        for (JsonObject device : devicesOf(str(account, "account"))) {
            if (str(device, "did").equals(p.get("did"))) {
                JsonObject uart = new JsonObject();
                uart.addProperty("uuid", str(device, "uuid"));
                uart.addProperty("payload", str(device, "payload"));
                JsonObject data = new JsonObject();
                data.addProperty("did", str(device, "did"));
                data.add("uart", uart);
                return ok(data);
            }
        }
        return fail("设备不存在");
    }

    private List<JsonObject> devicesOf(String account) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject device : devices) {
            if (account.equals(str(device, "owner"))) {
                list.add(device);
            }
        }
        return list;
    }

    // --- adding a device over Wi-Fi

    /** The connection guide of a product: the seed's steps, the same for every product. */
    private JsonObject deviceGuide(HttpExchange ex, Map<String, String> p) {
        if (product(p.get("uuid")) == null) {
            return fail("产品不存在");
        }
        JsonObject data = new JsonObject();
        data.add("proceduceList", absolute(ex, array(seed, "deviceGuide").deepCopy(), "image"));
        return ok(data);
    }

    /** Binds an activated device (seed "factoryDevices") to the user, unless another account holds it. */
    private JsonObject bindDevice(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        String did = didOf(p.get("did"));
        JsonObject made = null;
        for (JsonElement e : array(seed, "factoryDevices")) {
            JsonObject d = e.getAsJsonObject();
            if (str(d, "did").equals(did) && str(d, "uuid").equals(p.get("uuid"))) {
                made = d;
            }
        }
        JsonObject product = product(p.get("uuid"));
        if (made == null || product == null) {
            return fail("设备未激活，请联系客服");
        }
        JsonObject bound = deviceByDid(did);
        if (bound != null && !str(bound, "owner").equals(str(account, "account"))) {
            return fail("该设备已被其他账号绑定");
        }
        if (bound == null) {
            bound = new JsonObject();
            bound.addProperty("owner", str(account, "account"));
            bound.addProperty("did", did);
            bound.addProperty("uuid", str(made, "uuid"));
            bound.addProperty("mac", p.containsKey("mac") ? p.get("mac") : str(made, "mac"));
            bound.addProperty("name", "");
            for (String key : new String[]{"brand", "model", "modelNameOut", "image"}) {
                bound.addProperty(key, str(product, key));
            }
            bound.addProperty("type", str(product, "type_ch"));
            bound.addProperty("lineImage", "/img/line-" + str(made, "uuid") + ".png");
            bound.addProperty("dState", 1);
            bound.addProperty("level", 1);
            bound.addProperty("relationshipType", 1);
            bound.addProperty("versionInfo", "1.0.0");
            bound.addProperty("payload", "1");
            bound.addProperty("uCreateDate", now()); // when it was bound to this user
            devices.add(bound);
            log("bound device " + did + " (" + str(made, "uuid") + ") to " + str(account, "account"));
        }
        JsonObject data = new JsonObject();
        data.addProperty("did", did);
        return ok(data);
    }

    private JsonObject deviceByDid(String did) {
        for (JsonObject device : devices) {
            if (str(device, "did").equals(did)) {
                return device;
            }
        }
        return null;
    }

    /** A device reports its id as 6 bytes in hex, low byte first; the server's id is that number. */
    static String didOf(String did) {
        if (did == null || !did.matches("[0-9A-Fa-f]{12}")) {
            return did == null ? "" : did;
        }
        long id = 0;
        for (int i = 5; i >= 0; i--) {
            id = id << 8 | Integer.parseInt(did.substring(2 * i, 2 * i + 2), 16);
        }
        return String.valueOf(id);
    }

    // --- devices in use. A device bound to several users has one record per user (owner);
    // relationshipType 1 is its admin, 2 a member. State changes are pushed to every bound user's
    // MQTT topic: 20010 state, 21007 upgrade done, 21008 new firmware.

    /** Share codes handed out, code -> did. */
    private final Map<String, String> shareCodes = new HashMap<String, String>();
    /** How long an upgraded device takes to report online again after its 21007. */
    private static final long ONLINE_AFTER_UPGRADE_MS = 3000L;
    /** Firmware upgrades started, sign -> {did, versionBefore}. */
    private final Map<String, JsonObject> upgrades = new HashMap<String, JsonObject>();

    /** The record of did bound to the request's user, or null. */
    private JsonObject record(Map<String, String> p, String did) {
        JsonObject account = user(p);
        if (account != null) {
            for (JsonObject device : devicesOf(str(account, "account"))) {
                if (str(device, "did").equals(did)) {
                    return device;
                }
            }
        }
        return null;
    }

    private List<JsonObject> recordsOf(String did) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject device : devices) {
            if (str(device, "did").equals(did)) {
                list.add(device);
            }
        }
        return list;
    }

    private JsonObject plugin(HttpExchange ex, Map<String, String> p) {
        if (p.containsKey("token") && user(p) == null) { // the older layer asks by uuid alone
            return notLoggedIn();
        }
        String uuid = p.get("uuid");
        for (JsonObject device : devices) {
            if (str(device, "uuid").equals(uuid)) {
                JsonObject data = new JsonObject();
                data.addProperty("pluginUrl", absolute(ex, "/webapp/plugin/" + uuid + "/index.html"));
                data.addProperty("uuid", uuid); // the key the older layer keeps the plug-in under
                return ok(data);
            }
        }
        return fail("插件不存在");
    }

    private JsonObject renameDevice(Map<String, String> p) {
        JsonObject device = record(p, didOf(p.get("did")));
        if (device == null) {
            return user(p) == null ? notLoggedIn() : fail("设备不存在");
        }
        device.addProperty("name", p.containsKey("name") ? p.get("name") : p.containsKey("comment") ? p.get("comment") : "");
        return ok("修改成功");
    }

    /** Unbinds the user's own record, or with userId (admin only) that member's record. */
    private JsonObject unbindDevice(Map<String, String> p) {
        JsonObject device = record(p, p.get("did"));
        if (device == null) {
            return user(p) == null ? notLoggedIn() : fail("设备不存在");
        }
        String userId = p.get("userId");
        if (userId == null || userId.isEmpty() || userId.equals(user(p).get("uid").getAsString())) {
            devices.remove(device);
            return ok("解绑成功");
        }
        if (device.get("relationshipType").getAsInt() != 1) {
            return fail("无权限删除成员");
        }
        for (JsonObject other : recordsOf(p.get("did"))) {
            JsonObject member = accounts.get(str(other, "owner"));
            if (member != null && userId.equals(member.get("uid").getAsString())) {
                devices.remove(other);
                return ok("删除成功");
            }
        }
        return fail("成员不存在");
    }

    private JsonObject deviceMembers(HttpExchange ex, Map<String, String> p) {
        if (record(p, p.get("deviceId")) == null) {
            return user(p) == null ? notLoggedIn() : fail("设备不存在");
        }
        JsonArray list = new JsonArray();
        for (JsonObject device : recordsOf(p.get("deviceId"))) {
            JsonObject account = accounts.get(str(device, "owner"));
            JsonObject member = new JsonObject();
            member.addProperty("uid", account.get("uid").getAsInt());
            member.addProperty("name", str(account, "nickname"));
            member.addProperty("uicon", absolute(ex, str(account, "uicon")));
            member.addProperty("relationshipType", device.get("relationshipType").getAsInt());
            list.add(member);
        }
        return ok(list);
    }

    private JsonObject shareCheck(Map<String, String> p) {
        JsonObject device = record(p, p.get("did"));
        return device != null && device.get("relationshipType").getAsInt() == 1 ? ok("可以分享") : fail("无分享权限");
    }

    /** The share QR's text: a link that binds the device to whoever opens it with the code. */
    private JsonObject shareCode(HttpExchange ex, Map<String, String> p) {
        JsonObject device = record(p, p.get("did"));
        if (device == null || device.get("relationshipType").getAsInt() != 1) {
            return fail("无分享权限");
        }
        String code = hex(8);
        shareCodes.put(code, str(device, "did"));
        return ok(absolute(ex, "/calretec/code/device?code=" + code));
    }

    /** The newest firmware of the device's product, when it is newer than the device's. */
    private String newerFirmware(JsonObject device) {
        JsonObject firmware = obj(seed, "firmware");
        String latest = firmware != null && firmware.has(str(device, "uuid")) ? str(firmware, str(device, "uuid")) : "";
        return latest.isEmpty() || latest.equals(str(device, "versionInfo")) ? null : latest;
    }

    private JsonObject firmwareCheck(Map<String, String> p) {
        JsonObject device = record(p, p.get("did"));
        if (device == null) {
            return user(p) == null ? notLoggedIn() : fail("设备不存在");
        }
        String latest = newerFirmware(device);
        if (latest == null) {
            return fail("已是最新版本");
        }
        JsonObject data = new JsonObject();
        data.addProperty("version", latest);
        return ok(data);
    }

    /** Starts an upgrade: the device reports 7 (upgrading), after stubserver.upgradeMs the new version and 1. */
    private JsonObject upgrade(Map<String, String> p) {
        final JsonObject device = record(p, p.get("did"));
        if (device == null) {
            return user(p) == null ? notLoggedIn() : fail("设备不存在");
        }
        final String latest = newerFirmware(device);
        if (latest == null) {
            return fail("已是最新版本");
        }
        final String did = str(device, "did");
        final String sign = hex(8);
        JsonObject upgrade = new JsonObject();
        upgrade.addProperty("did", did);
        upgrade.addProperty("versionBefore", str(device, "versionInfo"));
        upgrades.put(sign, upgrade);
        setState(did, "7");
        final long delay = Long.getLong("stubserver.upgradeMs", 5000L);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (StubServer.this) {
                    for (JsonObject d : recordsOf(did)) {
                        d.addProperty("versionInfo", latest);
                    }
                    JsonObject ext = new JsonObject();
                    ext.addProperty("did", did);
                    ext.addProperty("versionAfter", latest);
                    push(did, 21007, Integer.parseInt(did), "设备固件已升级到 " + latest, ext.toString());
                }
                try {
                    Thread.sleep(ONLINE_AFTER_UPGRADE_MS); // the device restarts, then reports online
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (StubServer.this) {
                    setState(did, "1");
                }
            }
        });
        JsonObject reply = ok("设备开始升级");
        reply.addProperty("remarks", "设备开始升级");
        reply.addProperty("sign", sign);
        return reply;
    }

    private JsonObject upgradeResult(Map<String, String> p) {
        JsonObject upgrade = upgrades.get(p.get("sign"));
        if (upgrade == null || user(p) == null) {
            return fail("升级记录不存在");
        }
        JsonObject data = upgrade.deepCopy();
        List<JsonObject> records = recordsOf(str(upgrade, "did"));
        data.addProperty("versionAfter", records.isEmpty() ? "" : str(records.get(0), "versionInfo"));
        return ok(data);
    }

    /** A device reports its state (payload "1", "9", "7" or a UART frame in hex). */
    private JsonObject report(Map<String, String> p) {
        if (recordsOf(p.get("did")).isEmpty()) {
            return fail("设备不存在");
        }
        setState(p.get("did"), p.containsKey("payload") ? p.get("payload") : "");
        return ok("已上报");
    }

    /** A new firmware of product uuid is out: each admin of such a device is asked to upgrade (21008). */
    private JsonObject release(Map<String, String> p) {
        JsonObject firmware = obj(seed, "firmware");
        if (firmware == null) {
            firmware = new JsonObject();
            seed.add("firmware", firmware);
        }
        firmware.addProperty(p.get("uuid"), p.get("version"));
        int asked = 0;
        for (JsonObject device : new ArrayList<JsonObject>(devices)) {
            JsonObject admin = accounts.get(str(device, "owner"));
            if (str(device, "uuid").equals(p.get("uuid")) && device.get("relationshipType").getAsInt() == 1
                    && newerFirmware(device) != null && admin != null) {
                JsonObject ext = new JsonObject();
                ext.addProperty("did", str(device, "did"));
                ext.addProperty("pluginModel", "mcu");
                String name = str(device, "name").isEmpty() ? str(device, "modelNameOut") : str(device, "name");
                publish(admin, 21008, admin.get("egfamilyid").getAsInt(),
                        "设备" + name + "有新固件 " + p.get("version") + "，是否升级？", ext.toString());
                asked++;
            }
        }
        return ok(asked);
    }

    private void setState(String did, String payload) {
        for (JsonObject device : recordsOf(did)) {
            device.addProperty("payload", payload);
            device.addProperty("dState", "7".equals(payload) ? 7 : "9".equals(payload) ? 0 : 1);
        }
        push(did, 20010, Integer.parseInt(did), payload, "");
    }

    /** Sends one message to every user bound to did. */
    private void push(String did, int type, int sender, String message, String ext) {
        for (JsonObject device : recordsOf(did)) {
            JsonObject account = accounts.get(str(device, "owner"));
            if (account != null) {
                publish(account, type, sender, message, ext);
            }
        }
    }

    /** One MQTT message in the app's ejcloud_message_* form to the account's topic. */
    private void publish(JsonObject account, int type, int sender, String message, String ext) {
        String topic = str(account, "topic").isEmpty() ? str(account, "mqttTopic") : str(account, "topic");
        if (topic.isEmpty()) {
            return;
        }
        JsonObject m = new JsonObject();
        m.addProperty("ejcloud_message_type", type);
        m.addProperty("ejcloud_message_sender", sender);
        m.addProperty("ejcloud_message_receiver", account.get("uid").getAsInt());
        m.addProperty("ejcloud_message_message", message);
        m.addProperty("ejcloud_message_ext", ext);
        MqttPublisher.publish(topic, gson.toJson(m));
    }

    /** Voice-service content: seed dcaAlbums by type, dcaTracks by album id, in its {code, result} envelope. */
    private JsonObject dcaList(String kind, String key) {
        JsonObject byKey = obj(seed, "albums".equals(kind) ? "dcaAlbums" : "dcaTracks");
        JsonObject result = new JsonObject();
        result.add(kind, byKey != null && key != null && byKey.has(key) ? byKey.get(key).deepCopy() : new JsonArray());
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.addProperty("msg", "");
        reply.add("result", result);
        return reply;
    }

    /** Skills of a voice product (seed dcaSkills by product id). */
    private JsonObject skills(Map<String, String> p) {
        JsonObject bySkill = obj(seed, "dcaSkills");
        JsonObject reply = new JsonObject();
        reply.addProperty("productId", p.get("productId"));
        reply.add("skills", bySkill != null && bySkill.has(p.get("productId")) ? bySkill.get(p.get("productId")).deepCopy() : new JsonArray());
        return reply;
    }
    // --- end of devices in use

    // ------------------------------------------------------------------ households

    /** Path of household invitation codes: createCodeEgFamily hands out this path + a code. */
    private static final String FAMILY_CODE = "/calretec/code/family/";
    /** Households by id (id, name, mark, date); an account's own household is made when first needed. */
    private final Map<String, JsonObject> families = new LinkedHashMap<String, JsonObject>();
    /** Members by household id: uid, grade ("T" the administrator, "F" a member), card (memo name), date. */
    private final Map<String, List<JsonObject>> members = new HashMap<String, List<JsonObject>>();
    /** Invitations not taken up yet: household id + ":" + uid of the invitee. */
    private final java.util.Set<String> invitations = new java.util.HashSet<String>();
    /** Messages to users (the ejcloud_message_* keys of the app's message list), oldest first. */
    private final List<JsonObject> messages = new ArrayList<JsonObject>();
    /** Invitation codes: code -> {household id, uid of the member who made it}. */
    private final Map<String, String[]> familyCodes = new HashMap<String, String[]>();
    /** Device rights of members: household id + ":" + uid + ":" + did -> grade 1..3. */
    private final Map<String, Integer> deviceGrades = new HashMap<String, Integer>();

    /** The households the user is a member of (the own one first). */
    private JsonObject households(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        family(str(account, "egfamilyid"));
        JsonArray list = new JsonArray();
        for (JsonObject f : families.values()) {
            JsonObject me = member(str(f, "id"), uid(account));
            if (me != null) {
                JsonObject h = new JsonObject();
                h.addProperty("eg_family_id", f.get("id").getAsLong());
                h.addProperty("eg_family_name", str(f, "name"));
                h.addProperty("eg_family_mark", str(f, "mark"));
                h.addProperty("eg_family_icon", "");
                h.addProperty("eg_family_user_level", 1);
                h.addProperty("eg_family_date", str(f, "date"));
                h.addProperty("eg_family_edition", "1");
                list.add(h);
            }
        }
        return ok(list);
    }

    private JsonObject familyMembers(HttpExchange ex, Map<String, String> p) {
        JsonObject account = user(p);
        JsonObject refused = familyRefusal(account, p.get("egfamilyid"));
        if (refused != null) {
            return refused;
        }
        JsonArray list = new JsonArray();
        for (JsonObject m : members.get(p.get("egfamilyid"))) {
            JsonObject who = account(m.get("uid").getAsInt());
            JsonObject e = new JsonObject();
            e.addProperty("uid", m.get("uid").getAsInt());
            e.addProperty("name", displayName(who));
            e.addProperty("uicon", absolute(ex, str(who, "uicon")));
            e.addProperty("eg_family_user_grade", str(m, "grade"));
            e.addProperty("eg_family_user_level", 1);
            e.addProperty("eg_family_user_card", str(m, "card"));
            e.addProperty("eg_family_user_mark", str(m, "card"));
            e.addProperty("eg_family_user_date", str(m, "date"));
            list.add(e);
        }
        return ok(list);
    }

    private JsonObject familyMember(HttpExchange ex, Map<String, String> p) {
        JsonObject account = user(p);
        JsonObject refused = familyRefusal(account, p.get("egfamilyid"));
        if (refused != null) {
            return refused;
        }
        JsonObject m = member(p.get("egfamilyid"), num(p.get("uid")));
        if (m == null) {
            return fail("该用户不是家庭成员");
        }
        JsonObject who = account(m.get("uid").getAsInt());
        JsonObject data = new JsonObject();
        data.addProperty("uid", String.valueOf(uid(who)));
        data.addProperty("name", displayName(who));
        data.addProperty("nickName", str(who, "nickname"));
        data.addProperty("sex", who.has("sex") ? who.get("sex").getAsInt() : 0);
        data.addProperty("birthday", str(who, "birthday"));
        data.addProperty("uicon", absolute(ex, str(who, "uicon")));
        data.addProperty("height", str(who, "height"));
        data.addProperty("weight", str(who, "weight"));
        data.addProperty("contact", str(who, "contact").isEmpty() ? str(who, "phone") : str(who, "contact"));
        data.addProperty("eg_family_user_card", str(m, "card"));
        data.addProperty("eg_family_user_mark", str(m, "card"));
        return ok(data);
    }

    /** Renames the user's own household; only its administrator may. */
    private JsonObject renameFamily(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        String name = p.get("name") == null ? "" : p.get("name").trim();
        if (name.isEmpty()) {
            return fail("家庭名称不能为空");
        }
        JsonObject f = family(str(account, "egfamilyid"));
        if (!"T".equals(str(member(str(f, "id"), uid(account)), "grade"))) {
            return fail("不是管理员,不能修改家庭名称");
        }
        f.addProperty("name", name);
        return ok("家庭名称修改成功");
    }

    private JsonObject memoName(Map<String, String> p) {
        JsonObject account = user(p);
        JsonObject refused = familyRefusal(account, p.get("egfamilyid"));
        if (refused != null) {
            return refused;
        }
        JsonObject m = member(p.get("egfamilyid"), num(p.get("userId")));
        if (m == null) {
            return fail("该用户不是家庭成员");
        }
        m.addProperty("card", p.get("memo") == null ? "" : p.get("memo"));
        return ok("保存成功");
    }

    /** The administrator hands the household to another member. */
    private JsonObject transferAdmin(Map<String, String> p) {
        JsonObject account = user(p);
        JsonObject refused = familyRefusal(account, p.get("egfamilyid"));
        if (refused != null) {
            return refused;
        }
        JsonObject me = member(p.get("egfamilyid"), uid(account));
        JsonObject m = member(p.get("egfamilyid"), num(p.get("userId")));
        if (!"T".equals(str(me, "grade"))) {
            return fail("不是管理员");
        }
        if (m == null || m == me) {
            return fail("该用户不是家庭成员");
        }
        me.addProperty("grade", "F");
        m.addProperty("grade", "T");
        return ok("提升管理员成功");
    }

    /** The administrator removes a member, or a member (not the administrator) leaves. */
    private JsonObject removeMember(Map<String, String> p) {
        JsonObject account = user(p);
        String id = p.get("egfamilyid");
        JsonObject refused = familyRefusal(account, id);
        if (refused != null) {
            return refused;
        }
        JsonObject me = member(id, uid(account));
        JsonObject m = member(id, num(p.get("userId")));
        if (m == null) {
            return fail("该用户不是家庭成员");
        }
        if (m == me ? "T".equals(str(me, "grade")) : !"T".equals(str(me, "grade"))) {
            return fail(m == me ? "管理员不能退出家庭" : "不是管理员,不能移除家庭成员");
        }
        members.get(id).remove(m);
        deviceGrades.keySet().removeIf(k -> k.startsWith(id + ":" + m.get("uid").getAsInt() + ":"));
        log((m == me ? "left " : "removed from ") + id + ": " + m.get("uid"));
        return ok(m == me ? "退出家庭成功" : "移除家庭成员成功");
    }

    /**
     * The user of the token joins household egfamilyid: invited to it, or vouched for by userId,
     * a member (the sender of the invitation, the maker of the scanned code).
     */
    private JsonObject joinFamily(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        String id = p.get("egfamilyid");
        if (family(id) == null) {
            return fail("家庭不存在");
        }
        if (member(id, uid(account)) != null) {
            return fail("已经是该家庭成员");
        }
        if (!invitations.remove(id + ":" + uid(account)) && member(id, num(p.get("userId"))) == null) {
            return fail("没有收到该家庭的邀请");
        }
        members.get(id).add(newMember(uid(account), "F"));
        log("joined " + id + ": " + str(account, "account"));
        return ok("加入家庭成功");
    }

    /** Accounts whose account, phone or name holds key, with their standing in the user's own household. */
    private JsonObject searchAccounts(HttpExchange ex, Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        String key = p.get("key") == null ? "" : p.get("key").trim();
        if (key.isEmpty()) {
            return fail("请输入搜索内容");
        }
        String own = str(family(str(account, "egfamilyid")), "id");
        JsonArray list = new JsonArray();
        for (JsonObject a : accounts.values()) {
            if (a != account && (str(a, "account") + "\n" + str(a, "phone") + "\n" + displayName(a)).contains(key)) {
                JsonObject e = new JsonObject();
                e.addProperty("uid", uid(a));
                e.addProperty("name", displayName(a));
                e.addProperty("phone", str(a, "phone"));
                e.addProperty("uicon", absolute(ex, str(a, "uicon")));
                e.addProperty("sex", a.has("sex") ? a.get("sex").getAsInt() : 0);
                e.addProperty("eg_family_user_level", member(own, uid(a)) != null ? 1
                        : invitations.contains(own + ":" + uid(a)) ? 2 : 0);
                list.add(e);
            }
        }
        return ok(list);
    }

    /**
     * An invitation (message type 40000 or 40001) from a member to the account receiver to join
     * household ext: kept as a message of type 40000 and published to the invitee as MQTT 40001.
     */
    private JsonObject invite(Map<String, String> p) {
        JsonObject account = user(p);
        String id = p.get("ext");
        JsonObject refused = familyRefusal(account, id);
        if (refused != null) {
            return refused;
        }
        if (!"40000".equals(p.get("type")) && !"40001".equals(p.get("type"))) {
            return fail("不支持的消息类型");
        }
        JsonObject invitee = account(num(p.get("receiver")));
        if (invitee == null) {
            return fail("用户不存在");
        }
        if (member(id, uid(invitee)) != null) {
            return fail("该用户已是家庭成员");
        }
        invitations.add(id + ":" + uid(invitee));
        String text = p.containsKey("message") ? p.get("message") : str(family(id), "name") + "邀请您加入家庭";
        JsonObject message = new JsonObject();
        message.addProperty("ejcloud_message_id", String.valueOf(nextMessageId++));
        message.addProperty("ejcloud_message_sender", uid(account));
        message.addProperty("ejcloud_message_receiver", uid(invitee));
        message.addProperty("ejcloud_message_receiver_state", 0);
        message.addProperty("ejcloud_message_type", 40000);
        message.addProperty("ejcloud_message_message", text);
        message.addProperty("ejcloud_message_ext", id);
        message.addProperty("ejcloud_message_push_date", now());
        messages.add(message);
        JsonObject push = message.deepCopy();
        push.addProperty("ejcloud_message_type", 40001);
        if (!str(invitee, "topic").isEmpty()) {
            MqttPublisher.publish(str(invitee, "topic"), gson.toJson(push));
        }
        log("invited " + str(invitee, "account") + " to " + id);
        return ok("发送邀请成功");
    }

    /** A household invitation code: a URL of this server that a scanner opens. */
    private JsonObject familyCode(HttpExchange ex, Map<String, String> p) {
        JsonObject account = user(p);
        JsonObject refused = familyRefusal(account, p.get("egfamilyid"));
        if (refused != null) {
            return refused;
        }
        String code = hex(8);
        familyCodes.put(code, new String[]{p.get("egfamilyid"), String.valueOf(uid(account))});
        return ok(absolute(ex, FAMILY_CODE + code));
    }

    /** What a scanned invitation code stands for (the keys of the app's QR code result). */
    private JsonObject familyCodeResult(String code) {
        String[] c = familyCodes.get(code);
        if (c == null || family(c[0]) == null) {
            return expiredCode();
        }
        JsonObject data = new JsonObject();
        data.addProperty("impType", 40000);
        data.addProperty("ipmId", c[0]);
        data.addProperty("ipmName", str(family(c[0]), "name"));
        data.addProperty("impUser", num(c[1]));
        return ok(data);
    }

    /** The devices of a household's members, with the rights of member userId (default: the user). */
    private JsonObject familyDevices(HttpExchange ex, Map<String, String> p) {
        JsonObject account = user(p);
        String id = p.containsKey("egfamilyid") || account == null ? p.get("egfamilyid") : str(account, "egfamilyid");
        JsonObject refused = familyRefusal(account, id);
        if (refused != null) {
            return refused;
        }
        int viewer = p.containsKey("userId") ? num(p.get("userId")) : uid(account);
        JsonArray list = new JsonArray();
        for (JsonObject d : familyDeviceList(id)) {
            String payload = str(d, "payload");
            JsonObject e = new JsonObject();
            e.addProperty("efdid", num(str(d, "did")));
            e.addProperty("did", str(d, "did"));
            e.addProperty("uuid", str(d, "uuid"));
            e.addProperty("image", absolute(ex, str(d, "image")));
            e.addProperty("eg_family_id", Long.parseLong(id));
            e.addProperty("eg_family_device_name", str(d, "name").isEmpty() ? str(d, "modelNameOut") : str(d, "name"));
            e.addProperty("eg_family_device_model", str(d, "model"));
            e.addProperty("by_device_grade", deviceGrades.getOrDefault(id + ":" + viewer + ":" + str(d, "did"), 1));
            e.addProperty("status", "1".equals(payload) ? "在线" : "7".equals(payload) ? "升级中" : "离线");
            list.add(e);
        }
        return ok(list);
    }

    /** The kinds of device (products) in the households the user is a member of, one entry each. */
    private JsonObject deviceGroups(HttpExchange ex, Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        family(str(account, "egfamilyid"));
        Map<String, JsonObject> groups = new LinkedHashMap<String, JsonObject>();
        for (JsonObject f : families.values()) {
            for (JsonObject d : member(str(f, "id"), uid(account)) == null ? new ArrayList<JsonObject>() : familyDeviceList(str(f, "id"))) {
                JsonObject product = product(str(d, "uuid"));
                if (product != null && !groups.containsKey(str(d, "uuid"))) {
                    JsonObject g = new JsonObject();
                    g.addProperty("uuid", str(d, "uuid"));
                    g.addProperty("model", str(product, "model"));
                    g.addProperty("image", absolute(ex, str(product, "image")));
                    g.addProperty("introduce", str(product, "type_ch"));
                    g.addProperty("isSupportBluetooth", product.get("isSupportBluetooth").getAsInt());
                    groups.put(str(d, "uuid"), g);
                }
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject g : groups.values()) {
            list.add(g);
        }
        return ok(list);
    }

    /** The administrator sets the rights (1..3) of member userId on household device efdid. */
    private JsonObject deviceGrade(Map<String, String> p) {
        JsonObject account = user(p);
        String id = p.get("egfamilyid");
        JsonObject refused = familyRefusal(account, id);
        if (refused != null) {
            return refused;
        }
        if (!"T".equals(str(member(id, uid(account)), "grade"))) {
            return fail("不是管理员");
        }
        if (member(id, num(p.get("userId"))) == null) {
            return fail("该用户不是家庭成员");
        }
        int grade = num(p.get("devicegrade"));
        if (grade < 1 || grade > 3) {
            return fail("权限等级错误");
        }
        for (JsonObject d : familyDeviceList(id)) {
            if (str(d, "did").equals(p.get("efdid"))) {
                deviceGrades.put(id + ":" + num(p.get("userId")) + ":" + str(d, "did"), grade);
                return ok("修改成功");
            }
        }
        return fail("设备不存在");
    }

    /** Null when the user may act in household id, else the refusal. */
    private JsonObject familyRefusal(JsonObject account, String id) {
        if (account == null) {
            return notLoggedIn();
        }
        if (family(id) == null) {
            return fail("家庭不存在");
        }
        return member(id, uid(account)) == null ? fail("不是该家庭成员") : null;
    }

    /** Household id, made on first use when it is an account's own household; null when there is none. */
    private JsonObject family(String id) {
        JsonObject f = id == null ? null : families.get(id);
        for (JsonObject a : f != null || id == null ? new ArrayList<JsonObject>() : accounts.values()) {
            if (str(a, "egfamilyid").equals(id)) {
                f = new JsonObject();
                f.addProperty("id", a.get("egfamilyid").getAsLong());
                f.addProperty("name", displayName(a) + "的家");
                f.addProperty("mark", "");
                f.addProperty("date", now());
                families.put(id, f);
                List<JsonObject> list = new ArrayList<JsonObject>();
                list.add(newMember(uid(a), "T"));
                members.put(id, list);
                break;
            }
        }
        return f;
    }

    private JsonObject member(String familyId, int uid) {
        for (JsonObject m : familyId == null || !members.containsKey(familyId) ? new ArrayList<JsonObject>() : members.get(familyId)) {
            if (m.get("uid").getAsInt() == uid) {
                return m;
            }
        }
        return null;
    }

    private JsonObject newMember(int uid, String grade) {
        JsonObject m = new JsonObject();
        m.addProperty("uid", uid);
        m.addProperty("grade", grade);
        m.addProperty("card", "");
        m.addProperty("date", now());
        return m;
    }

    private List<JsonObject> familyDeviceList(String id) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject m : members.get(id)) {
            list.addAll(devicesOf(str(account(m.get("uid").getAsInt()), "account")));
        }
        return list;
    }

    private JsonObject account(int uid) {
        for (JsonObject a : accounts.values()) {
            if (uid(a) == uid) {
                return a;
            }
        }
        return null;
    }

    private static int uid(JsonObject account) {
        return account.get("uid").getAsInt();
    }

    private static String displayName(JsonObject account) {
        return str(account, "name").isEmpty() ? str(account, "nickname") : str(account, "name");
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    // ------------------------------------------------------------------ shop

    /** Shop login with the app account; data is the shop session (the shop cookie's value). */
    private JsonObject shopLogin(Map<String, String> p) {
        JsonObject account = accounts.get(p.get("username"));
        boolean ok = account != null && str(account, "password").equals(p.get("password"));
        JsonObject reply = new JsonObject();
        reply.addProperty("success", ok);
        reply.addProperty("msg", ok ? "登录成功" : "用户名或密码错误");
        if (ok) {
            reply.addProperty("data", hex(16));
            shopSessions.put(reply.get("data").getAsString(), account); // the shop cookie names the user
        }
        return reply;
    }

    private JsonObject orderCount(Map<String, String> p) {
        JsonObject reply = new JsonObject();
        String userName = p.get("userName");
        JsonObject counts = obj(obj(seed, "orderCounts"), userName);
        counts = counts == null ? null : counts.deepCopy();
        if (counts == null && userName != null && accounts.containsKey(userName)) {
            counts = new JsonObject();
            for (String key : new String[]{"WaitPay", "WaitDelivery", "WaitReceiving", "WaitComment", "RefundOrders"}) {
                counts.addProperty(key, 0);
            }
            counts.addProperty("PayPassWord", false);
        }
        if (counts != null && userName != null && accounts.containsKey(userName) && accounts.get(userName).has("payPassword")) {
            counts.addProperty("PayPassWord", true); // set with /payPassword/reset
        }
        reply.addProperty("success", counts != null);
        reply.addProperty("msg", counts != null ? "" : "用户不存在");
        if (counts != null) {
            reply.add("result", counts);
        }
        return reply;
    }

    // --- messages, push, search, favourites, manuals
    // Messages (seed "messages", then the household invitations);
    // favourites by account (seed "favorites"): recipe ids, shop product ids, shop ids.

    private Map<String, JsonObject> favourites;
    private int nextMessageId = 1;

    private void loadMessagesAndFavourites() {
        if (favourites != null) {
            return;
        }
        for (JsonElement e : array(seed, "messages")) {
            JsonObject m = e.getAsJsonObject();
            addMessage(m.get("receiver").getAsInt(), m.get("sender").getAsInt(), m.get("type").getAsInt(),
                    str(m, "message"), str(m, "ext"), str(m, "date"));
        }
        favourites = new HashMap<String, JsonObject>();
        JsonObject seeded = obj(seed, "favorites");
        if (seeded != null) {
            for (Map.Entry<String, JsonElement> e : seeded.entrySet()) {
                favourites.put(e.getKey(), e.getValue().getAsJsonObject().deepCopy());
            }
        }
    }

    private JsonObject addMessage(int receiver, int sender, int type, String text, String ext, String date) {
        JsonObject m = new JsonObject();
        m.addProperty("ejcloud_message_id", String.valueOf(nextMessageId++));
        m.addProperty("ejcloud_message_sender", sender);
        m.addProperty("ejcloud_message_receiver", receiver);
        m.addProperty("ejcloud_message_receiver_state", 2);
        m.addProperty("ejcloud_message_type", type);
        m.addProperty("ejcloud_message_message", text);
        m.addProperty("ejcloud_message_ext", ext);
        m.addProperty("ejcloud_message_push_date", date.isEmpty()
                ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()) : date);
        messages.add(m);
        return m;
    }

    /** The user's messages, newest first, page curPage of rowSize rows; rows is the total. */
    private JsonObject messageList(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        loadMessagesAndFavourites();
        List<JsonObject> mine = new ArrayList<JsonObject>();
        for (JsonObject m : messages) {
            if (m.get("ejcloud_message_receiver").getAsInt() == account.get("uid").getAsInt()) {
                mine.add(0, m);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("rows", mine.size());
        data.add("dataList", page(mine, p.get("curPage"), p.get("rowSize")));
        return ok(data);
    }

    private JsonObject markRead(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        loadMessagesAndFavourites();
        for (JsonObject m : messages) {
            if (str(m, "ejcloud_message_id").equals(p.get("messageId"))
                    && m.get("ejcloud_message_receiver").getAsInt() == account.get("uid").getAsInt()) {
                m.addProperty("ejcloud_message_receiver_state", 1);
                return ok("已读");
            }
        }
        return fail("消息不存在");
    }

    /** A message from the user to the account with uid receiver (an invitation: type 40001, ext the family). */
    /**
     * Push API (JSON body {audience: "all" | {registration_id: [...]}, notification: {alert,
     * android: {extras}}}): each bound registration id named gets the notification on the broker
     * topic jpush/ID, where the app's JPush stand-in listens.
     */
    private JsonObject push(HttpExchange ex) {
        JsonObject body;
        try {
            // No Authorization header is read, so the body is handled whoever sends it; JPush's v3
            // push API requires HTTP Basic credentials made of the app key and master secret.
            // JPush also answers with sendno and msg_id, not with this server's resultCode
            // envelope holding the count of notifications published.
            body = JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            return fail("请求格式错误");
        }
        List<String> ids = new ArrayList<String>();
        JsonElement audience = body.get("audience");
        for (JsonObject account : accounts.values()) {
            String id = str(account, "registrationId").isEmpty() ? str(account, "channelId") : str(account, "registrationId");
            if (!id.isEmpty() && (audience == null || audience.isJsonPrimitive()
                    || array(audience.getAsJsonObject(), "registration_id").contains(new com.google.gson.JsonPrimitive(id)))) {
                ids.add(id);
            }
        }
        JsonObject notification = obj(body, "notification");
        int sent = 0;
        for (String id : ids) {
            if (notification != null && MqttPublisher.publish("jpush/" + id, gson.toJson(notification))) {
                sent++;
            }
        }
        return ok(sent);
    }

    /** Recipes (tab 1) and shop products (tab 2), or both (tab 0), whose name holds menuName; 10 a page. */
    private JsonObject search(HttpExchange ex, Map<String, String> p) {
        String word = p.containsKey("menuName") ? p.get("menuName") : "";
        String tab = p.containsKey("type") ? p.get("type") : "0";
        List<JsonObject> found = new ArrayList<JsonObject>();
        if (!"2".equals(tab)) {
            for (JsonElement e : array(seed, "recipes")) {
                JsonObject r = e.getAsJsonObject();
                if (str(r, "title").contains(word)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("title", str(r, "title"));
                    item.addProperty("image", absolute(ex, str(r, "coverimg")));
                    item.addProperty("type", "1");
                    item.addProperty("content", str(r, "tags"));
                    item.addProperty("count", r.has("cooked") ? r.get("cooked").getAsInt() : 0);
                    item.addProperty("url", absolute(ex, "/recipe/detail/" + str(r, "id")));
                    found.add(item);
                }
            }
        }
        if (!"1".equals(tab)) {
            for (JsonElement e : array(seed, "shopProducts")) {
                JsonObject g = e.getAsJsonObject();
                if (str(g, "productName").contains(word)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("title", str(g, "productName"));
                    item.addProperty("image", absolute(ex, str(g, "image")));
                    item.addProperty("type", "2");
                    item.addProperty("content", str(g, "saleprice"));
                    item.addProperty("count", g.has("sold") ? g.get("sold").getAsInt() : 0);
                    item.addProperty("url", absolute(ex, str(g, "product")));
                    found.add(item);
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", found.size());
        data.add("itemList", page(found, p.get("currentPage"), "10"));
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 1);
        reply.add("data", data);
        return reply;
    }

    private JsonArray favouredIds(String account, String kind) {
        loadMessagesAndFavourites();
        JsonObject mine = favourites.get(account);
        if (mine == null) {
            mine = new JsonObject();
            favourites.put(account, mine);
        }
        if (!mine.has(kind)) {
            mine.add(kind, new JsonArray());
        }
        return mine.getAsJsonArray(kind);
    }

    /** Recipe service envelope (code 0 success) with the user's favourite recipes. */
    private JsonObject favouriteRecipes(HttpExchange ex, Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return recipeReply(1, "登录已失效,请重新登录", null);
        }
        JsonArray ids = favouredIds(str(account, "account"), "recipes");
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : array(seed, "recipes")) {
            JsonObject r = e.getAsJsonObject();
            if (ids.contains(r.get("id"))) {
                JsonObject item = new JsonObject();
                item.addProperty("id", str(r, "id"));
                item.addProperty("title", str(r, "title"));
                item.addProperty("coverimg", absolute(ex, str(r, "coverimg")));
                item.addProperty("tags", str(r, "tags"));
                item.addProperty("nickname", str(r, "author"));
                item.addProperty("cookiedCount", r.has("cooked") ? r.get("cooked").getAsInt() : 0);
                list.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", list.size());
        data.add("list", page(list, p.get("currentPage"), "10"));
        return recipeReply(0, "", data);
    }

    /** Adds (the recipe page's 收藏) or removes a favourite recipe. */
    private JsonObject favourRecipe(Map<String, String> p, boolean add) {
        JsonObject account = user(p);
        if (account == null) {
            return recipeReply(1, "登录已失效,请重新登录", null);
        }
        JsonArray ids = favouredIds(str(account, "account"), "recipes");
        for (JsonElement e : array(seed, "recipes")) {
            JsonElement id = e.getAsJsonObject().get("id");
            if (id.getAsString().equals(p.get("id"))) {
                if (add && !ids.contains(id)) {
                    ids.add(id);
                } else if (!add && !ids.remove(id)) {
                    return recipeReply(1, "未收藏", null);
                }
                return recipeReply(0, add ? "收藏成功" : "删除成功", null);
            }
        }
        return recipeReply(1, "食谱不存在", null);
    }

    private static JsonObject recipeReply(int code, String msg, JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    /** The account a shop userName (phone or account) names, or null. */
    private JsonObject shopAccount(String userName) {
        for (JsonObject account : accounts.values()) {
            if (str(account, "account").equals(userName) || str(account, "phone").equals(userName)) {
                return account;
            }
        }
        return null;
    }

    /** Shop envelope {success, msg, sum, data} with the user's favourite products or shops. */
    private JsonObject favouriteShopItems(HttpExchange ex, Map<String, String> p, String kind) {
        JsonObject account = shopAccount(p.get("userName"));
        JsonObject reply = new JsonObject();
        reply.addProperty("success", account != null);
        reply.addProperty("msg", account != null ? "" : "用户不存在");
        if (account == null) {
            return reply;
        }
        JsonArray ids = favouredIds(str(account, "account"), kind);
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject item : shopItems(ex, kind)) {
            if (ids.contains(item.get("Id"))) {
                list.add(item);
            }
        }
        reply.addProperty("sum", list.size());
        reply.add("data", page(list, p.get("pageNo"), "10"));
        return reply;
    }

    /** Products (id: the last part of the product page path) or shops (seed "shops") as the shop lists them; Url is a path of the shop site. */
    private List<JsonObject> shopItems(HttpExchange ex, String kind) {
        List<JsonObject> items = new ArrayList<JsonObject>();
        if ("products".equals(kind)) {
            for (JsonElement e : array(seed, "shopProducts")) {
                JsonObject g = e.getAsJsonObject();
                String url = str(g, "product");
                JsonObject item = new JsonObject();
                item.addProperty("Id", url.substring(url.lastIndexOf('/') + 1));
                item.addProperty("Image", absolute(ex, str(g, "image")));
                item.addProperty("ProductName", str(g, "productName"));
                item.addProperty("Url", url.startsWith("/m-wap") ? url.substring("/m-wap".length()) : url);
                item.addProperty("SalePrice", str(g, "saleprice"));
                items.add(item);
            }
        } else {
            for (JsonElement e : array(seed, "shops")) {
                JsonObject s = e.getAsJsonObject().deepCopy();
                s.addProperty("Logo", absolute(ex, str(s, "Logo")));
                items.add(s);
            }
        }
        return items;
    }

    /** Adds (the shop page's 收藏) or removes a favourite product or shop. */
    private JsonObject favourShopItem(HttpExchange ex, Map<String, String> p, String kind, boolean add) {
        JsonObject account = shopAccount(p.get("userName"));
        JsonObject reply = new JsonObject();
        String msg = "用户不存在";
        if (account != null) {
            JsonArray ids = favouredIds(str(account, "account"), kind);
            msg = "不存在";
            for (JsonObject item : shopItems(ex, kind)) {
                JsonElement id = item.get("Id");
                if (id.getAsString().equals(p.get("id"))) {
                    if (add && !ids.contains(id)) {
                        ids.add(id);
                    }
                    msg = add || ids.remove(id) ? "" : "未收藏";
                }
            }
        }
        reply.addProperty("success", msg.isEmpty());
        reply.addProperty("msg", msg.isEmpty() ? "成功" : msg);
        return reply;
    }

    /** Electronic manuals: per catalogue category its products with their manual page. */
    private JsonObject instructions(HttpExchange ex) {
        JsonArray list = new JsonArray();
        for (JsonElement c : array(seed, "products")) {
            JsonObject category = new JsonObject();
            category.addProperty("name", str(c.getAsJsonObject(), "name"));
            JsonArray models = new JsonArray();
            for (JsonElement b : array(c.getAsJsonObject(), "brandList")) {
                for (JsonElement e : array(b.getAsJsonObject(), "productList")) {
                    JsonObject product = e.getAsJsonObject();
                    JsonObject m = new JsonObject();
                    m.addProperty("modelOut", str(product, "modelOut"));
                    m.addProperty("modelNameOut", str(product, "modelNameOut"));
                    m.addProperty("img", absolute(ex, str(product, "image")));
                    m.addProperty("instructionUrl", absolute(ex, "/manual/" + str(product, "model") + ".html"));
                    models.add(m);
                }
            }
            category.add("list", models);
            list.add(category);
        }
        return ok(list);
    }

    /** Shop sessions (the EGY-User cookie the app sets for the shop site) and their accounts. */
    private final Map<String, JsonObject> shopSessions = new HashMap<String, JsonObject>();

    /**
     * The 收藏 link of a recipe, product or shop page (/recipe/favour/ID, /m-wap/favour/product/ID,
     * /m-wap/favour/shop/ID), followed with the shop session cookie: adds the favourite.
     */
    private JsonObject favourFromPage(HttpExchange ex, String path) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        JsonObject account = null;
        for (String c : cookie == null ? new String[0] : cookie.split(";\\s*")) {
            if (c.startsWith("EGY-User=")) {
                account = shopSessions.get(c.substring("EGY-User=".length()));
            }
        }
        if (account == null) {
            return fail("请先登录");
        }
        String[] parts = path.split("/");
        String id = parts[parts.length - 1];
        Map<String, String> p = new HashMap<String, String>();
        p.put("id", id);
        if (path.startsWith("/recipe/")) {
            for (Map.Entry<String, String> t : accountByToken.entrySet()) {
                if (t.getValue().equals(str(account, "account"))) {
                    p.put("token", t.getKey());
                }
            }
            JsonObject r = favourRecipe(p, true);
            return r.get("code").getAsInt() == 0 ? ok(str(r, "msg")) : fail(str(r, "msg"));
        }
        p.put("userName", str(account, "account"));
        JsonObject r = favourShopItem(ex, p, "product".equals(parts[3]) ? "products" : "shops", true);
        return r.get("success").getAsBoolean() ? ok("收藏成功") : fail(str(r, "msg"));
    }

    /** Page pageNo (1-based, default 1) of size rows (default 10) of list. */
    private static JsonArray page(List<JsonObject> list, String pageNo, String size) {
        int rows = size == null || size.isEmpty() ? 10 : Integer.parseInt(size);
        int from = ((pageNo == null || pageNo.isEmpty() ? 1 : Integer.parseInt(pageNo)) - 1) * rows;
        JsonArray out = new JsonArray();
        for (int i = Math.max(from, 0); i < list.size() && i < from + rows; i++) {
            out.add(list.get(i));
        }
        return out;
    }
    // --- end of messages, push, search, favourites, manuals


    // --- QR codes. The device share codes (/calretec/code/device?code=) and the household
    // invitation codes (/calretec/code/family/CODE) are scanned (GET) for what they add; the app then adds
    // it with addDevice (bindr) or, for type 40000, addLabelDevice (label/bind).

    /** What a device share code adds (QRCodeResultList, type 20020); 20022 for a code not handed out. */
    private JsonObject shareCodeResult(HttpExchange ex, Map<String, String> p) {
        String did = shareCodes.get(p.get("code"));
        JsonObject admin = null;
        for (JsonObject device : did == null ? new ArrayList<JsonObject>() : recordsOf(did)) {
            if (device.get("relationshipType").getAsInt() == 1) {
                admin = device;
            }
        }
        if (admin == null) {
            return expiredCode();
        }
        JsonObject sharer = accounts.get(str(admin, "owner"));
        String name = str(admin, "name").isEmpty() ? str(admin, "modelNameOut") : str(admin, "name");
        JsonObject data = new JsonObject();
        data.addProperty("impType", 20020);
        data.addProperty("ipmId", did);
        data.addProperty("ipmName", name);
        data.addProperty("ipmUrl", absolute(ex, str(admin, "image")));
        data.addProperty("impUser", uid(sharer));
        data.addProperty("productId", str(admin, "uuid"));
        data.addProperty("labelContent", str(sharer, "nickname") + "分享的设备: " + name);
        return ok(data);
    }

    /** A code not handed out (or gone): 20022, and no data (its data is an object when there is one). */
    private static JsonObject expiredCode() {
        JsonObject reply = new JsonObject();
        reply.addProperty("resultCode", "20022");
        reply.addProperty("remarks", "二维码已失效");
        return reply;
    }

    /** Binds a device to the user as a member (relationshipType 2) when a share code of it was handed out. */
    private JsonObject addSharedDevice(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        String did = p.get("deviceId");
        if (!shareCodes.containsValue(did) || recordsOf(did).isEmpty()) {
            return fail("该二维码已过期,请重新扫描");
        }
        if (record(p, did) != null) {
            return fail("该设备已添加");
        }
        JsonObject device = recordsOf(did).get(0).deepCopy();
        device.addProperty("owner", str(account, "account"));
        device.addProperty("relationshipType", 2);
        if (p.get("comment") != null && !p.get("comment").isEmpty()) {
            device.addProperty("name", p.get("comment"));
        }
        device.addProperty("uCreateDate", now()); // when it was bound to this user
        devices.add(device);
        log("device " + did + " shared with " + str(account, "account"));
        return ok("添加成功");
    }

    /** Type 40000 (a household code): joins the household deviceId names when a code of it was handed out. */
    private JsonObject joinByCode(Map<String, String> p) {
        for (String[] code : familyCodes.values()) {
            if (code[0].equals(p.get("deviceId"))) {
                Map<String, String> join = new HashMap<String, String>(p);
                join.put("egfamilyid", code[0]);
                join.put("userId", code[1]);
                JsonObject reply = joinFamily(join);
                return OK.equals(str(reply, "resultCode")) ? ok("添加成功") : reply;
            }
        }
        return user(p) == null ? notLoggedIn() : fail("该二维码已过期,请重新扫描");
    }

    /** A code printed on a device or goods label (Constant.Url.NEW_QR_CODE_URL + "id=..."): its type and uuid. */
    private JsonObject labelCode(Map<String, String> p) {
        String id = p.get("id");
        JsonObject result = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject idparame = new JsonObject();
        if (product(id) != null) {
            data.addProperty("type", "uuid");
            idparame.addProperty("uuid", id);
        } else if (!recordsOf(id).isEmpty()) {
            data.addProperty("type", "sb");
            idparame.addProperty("uuid", str(recordsOf(id).get(0), "uuid"));
        } else {
            for (JsonElement goods : array(seed, "shopProducts")) {
                if (str(goods.getAsJsonObject(), "product").endsWith("/" + id)) {
                    data.addProperty("type", "sp");
                }
            }
        }
        if (data.has("type")) {
            result.addProperty("code", "0");
            data.add("idparame", idparame);
            result.add("data", data);
        } else {
            result.addProperty("code", "1");
            result.addProperty("descript", "二维码不存在");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("result", gson.toJson(result));
        return reply;
    }

    /** The catalogue entry of a product uuid (with its category name as type_ch), or null. */
    private JsonObject product(String uuid) {
        for (JsonElement c : array(seed, "products")) {
            for (JsonElement b : array(c.getAsJsonObject(), "brandList")) {
                for (JsonElement e : array(b.getAsJsonObject(), "productList")) {
                    if (str(e.getAsJsonObject(), "uuid").equals(uuid)) {
                        JsonObject found = e.getAsJsonObject().deepCopy();
                        found.addProperty("type_ch", str(c.getAsJsonObject(), "name"));
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /** ScannedDeviceRequestDetailEntity of a product uuid (and a device did when given). */
    private JsonObject productDetail(HttpExchange ex, Map<String, String> p) {
        JsonObject product = product(p.get("uuid"));
        if (product == null) {
            return fail("没有找到相关信息");
        }
        JsonObject data = new JsonObject();
        data.addProperty("model", str(product, "uuid"));
        data.addProperty("modelNameOut", str(product, "modelNameOut"));
        data.addProperty("brand_ch", str(product, "brand"));
        data.addProperty("type_ch", str(product, "type_ch"));
        data.addProperty("type_en", str(product, "uuid"));
        data.addProperty("image", absolute(ex, str(product, "image")));
        data.addProperty("isSupportBluetooth", product.get("isSupportBluetooth").getAsInt());
        data.addProperty("did", p.get("did") == null ? "" : p.get("did"));
        JsonObject made = bleDevice(p.get("did")); // a device known by the MAC it reported
        if (made != null) {
            data.addProperty("did", str(made, "did"));
            data.addProperty("mac", str(made, "mac"));
        }
        // "0" when the device is bound to an account (username), as the older add-device list reads it
        JsonObject bound = deviceByDid(didOf(p.get("did")));
        data.addProperty("flag", bound != null ? "0" : "1");
        data.addProperty("username", bound != null ? str(bound, "owner") : "");
        return ok(data);
    }
    // --- end of QR codes

    // --- devices made (seed "bleDevices") that report their MAC over Bluetooth LE, and their binding

    /** The made device whose MAC (hex, with or without colons) or did is given, or null. */
    private JsonObject bleDevice(String id) {
        for (JsonElement e : array(seed, "bleDevices")) {
            JsonObject made = e.getAsJsonObject();
            if (id != null && (str(made, "did").equals(id) || str(made, "mac").replace(":", "").equalsIgnoreCase(id))) {
                return made;
            }
        }
        return null;
    }

    /** Binds a made device of that product to the user, as admin when nobody else has it. */
    private JsonObject bindBleDevice(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        JsonObject made = bleDevice(p.get("did"));
        if (made == null || !str(made, "uuid").equals(p.get("uuid")) || !str(made, "mac").equals(p.get("mac"))) {
            return fail("设备不存在");
        }
        if (record(p, p.get("did")) != null) {
            return fail("该设备已绑定");
        }
        for (JsonObject other : recordsOf(p.get("did"))) {
            if (other.get("relationshipType").getAsInt() == 1) {
                return fail("该设备已被其他用户绑定");
            }
        }
        JsonObject device = made.deepCopy();
        device.addProperty("owner", str(account, "account"));
        device.addProperty("relationshipType", 1);
        device.addProperty("uCreateDate", now()); // when it was bound to this user
        devices.add(device);
        log("device " + p.get("did") + " bound to " + str(account, "account"));
        return ok("绑定成功");
    }
    // --- end of Bluetooth LE binding

    // ------------------------------------------------------------------ app update, feedback

    /**
     * The release on offer (seed "appUpdate"); the system property stubserver.appVersion, when set,
     * names the version offered instead.
     */
    private JsonObject appUpdate(HttpExchange ex) {
        JsonObject release = obj(seed, "appUpdate");
        JsonObject data = new JsonObject();
        data.addProperty("serverVersion", System.getProperty("stubserver.appVersion", str(release, "serverVersion")));
        data.addProperty("upgradeinfo", str(release, "upgradeinfo"));
        data.addProperty("updateurl", absolute(ex, str(release, "updateurl")));
        return ok(data);
    }

    /** The feedback of feedbackId by account, made on first use. */
    private JsonObject feedbackOf(String feedbackId, JsonObject account) {
        JsonObject f = feedback.get(feedbackId);
        if (f == null) {
            f = new JsonObject();
            f.addProperty("account", str(account, "account"));
            f.add("pictures", new JsonArray());
            feedback.put(feedbackId, f);
        }
        return f;
    }

    private JsonObject feedbackText(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        String text = p.get("opinion");
        if (text == null || text.trim().isEmpty()) {
            return fail("反馈内容不能为空");
        }
        JsonObject f = feedbackOf(p.get("feedbackId"), account);
        f.addProperty("opinion", text);
        log("feedback " + p.get("feedbackId") + " from " + str(account, "account") + ": " + f);
        return ok("反馈成功");
    }

    /** A multipart upload: form fields key, token, feedbackId and the picture in the part "uicon". */
    private JsonObject feedbackPicture(HttpExchange ex) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        byte[] picture = null;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return fail("上传格式错误");
        }
        byte[] body;
        try {
            body = readAll(ex.getRequestBody());
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        byte[] boundary = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        for (int at = indexOf(body, boundary, 0); at >= 0; ) {
            int next = indexOf(body, boundary, at + boundary.length);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            String headers = new String(body, at, headerEnd - at, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            int n = headers.indexOf("name=\"");
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            if (headers.contains("filename=")) {
                picture = content;
            } else {
                p.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        if (picture == null || picture.length == 0) {
            return fail("图片不能为空");
        }
        JsonArray pictures = feedbackOf(p.get("feedbackId"), account).getAsJsonArray("pictures");
        String path = "/feedback/" + p.get("feedbackId") + "/" + (pictures.size() + 1) + ".png";
        feedbackPictures.put(path, picture);
        pictures.add(path);
        log("feedback " + p.get("feedbackId") + " from " + str(account, "account") + ": picture " + path + " (" + picture.length + " bytes)");
        return ok(absolute(ex, path));
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = from; i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (in[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ pages and images

    // --- the older device detail, plug-in packages

    /** The newest firmware of the user's product with these codes (as the device list gives them). */
    private JsonObject productFirmware(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        for (JsonObject device : devicesOf(str(account, "account"))) {
            if (str(device, "brand").equals(p.get("brand")) && str(device, "type").equals(p.get("type"))
                    && str(device, "model").equals(p.get("model"))) {
                String latest = newerFirmware(device);
                JsonObject data = new JsonObject();
                data.addProperty("info", latest == null ? str(device, "versionInfo") : latest);
                return ok(data);
            }
        }
        return fail("产品不存在");
    }

    /** /webapp/plugin/UUID.zip of a bound product: a zip holding UUID/index.html, its plug-in page. */
    private byte[] pluginZip(String path) {
        String uuid = path.substring("/webapp/plugin/".length(), path.length() - ".zip".length());
        boolean bound = false;
        synchronized (this) {
            for (JsonObject device : devices) {
                bound |= str(device, "uuid").equals(uuid);
            }
        }
        if (!bound) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            zip.putNextEntry(new java.util.zip.ZipEntry(uuid + "/index.html"));
            zip.write(page("/webapp/plugin/" + uuid + "/index.html").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private String page(String path) {
        JsonObject pages = obj(seed, "pages");
        String title = pages != null && pages.has(path) ? pages.get(path).getAsString() : path;
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head>"
                + "<body><h1>" + html(title) + "</h1><p>" + html(path) + "</p></body></html>";
    }

    // --- a PDF document of blank A4 pages, with its cross-reference table
    private static byte[] pdf(int pages) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        for (int i = 0; i < pages; i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >>");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int start = out.length();
        out.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A 64x64 PNG in a colour taken from the path, so each image looks different. */
    private static byte[] image(String path) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(path.hashCode() & 0xFFFFFF).brighter().getRGB();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // --- the older recipe layer (common.HttpService). Its replies are {resultCode, count,
    // data:[rows with snake_case keys]}. It shares two paths with the newer layer and tells itself
    // apart by its request: its search sends no "type", its favourites list sends "pageSize".
    // Hot words rank the words searched (seed "hotSearch": word -> times searched before); the
    // history is what each account viewed (seed "recipeHistory"); recipe facts from "recipeDetails".

    private Map<String, Integer> searchCounts;

    /** The older layer's reply to path, or null when the path or request is not the older layer's. */
    private synchronized JsonObject olderRecipes(HttpExchange ex, String path, Map<String, String> p) {
        if (searchCounts == null) {
            searchCounts = new HashMap<String, Integer>();
            JsonObject hot = obj(seed, "hotSearch");
            if (hot != null) {
                for (Map.Entry<String, JsonElement> e : hot.entrySet()) {
                    searchCounts.put(e.getKey(), e.getValue().getAsInt());
                }
            }
        }
        String word = p.containsKey("menuName") ? p.get("menuName").trim() : "";
        if ("/menu/menu/16/list".equals(path) && !word.isEmpty() && (p.get("currentPage") == null || "1".equals(p.get("currentPage")))) {
            Integer n = searchCounts.get(word);
            searchCounts.put(word, n == null ? 1 : n + 1);
        }
        if ("/menu/query/menu/hotsearch".equals(path)) {
            List<Map.Entry<String, Integer>> ranked = new ArrayList<Map.Entry<String, Integer>>(searchCounts.entrySet());
            ranked.sort((a, b) -> b.getValue() - a.getValue());
            JsonArray words = new JsonArray();
            for (int i = 0; i < ranked.size() && i < 8; i++) {
                JsonObject w = new JsonObject();
                w.addProperty("ej_hsname", ranked.get(i).getKey());
                words.add(w);
            }
            return ok(words);
        }
        List<JsonObject> rows = new ArrayList<JsonObject>();
        if ("/menu/menu/16/list".equals(path) && !p.containsKey("type")) {
            for (JsonElement e : array(seed, "recipes")) {
                if (str(e.getAsJsonObject(), "title").contains(word)) {
                    rows.add(olderRecipeRow(ex, e.getAsJsonObject()));
                }
            }
            return olderPage(rows, p.get("currentPage"), "10");
        }
        if ("/menu/menu/16/user/share/list".equals(path) && p.containsKey("pageSize")) {
            JsonObject account = user(p);
            if (account == null) {
                return olderRefusal("登录已失效,请重新登录");
            }
            JsonArray ids = favouredIds(str(account, "account"), "recipes");
            for (JsonElement e : array(seed, "recipes")) {
                if (ids.contains(e.getAsJsonObject().get("id"))) {
                    rows.add(olderRecipeRow(ex, e.getAsJsonObject()));
                }
            }
            return olderPage(rows, p.get("currentPage"), p.get("pageSize"));
        }
        if ("/menu/menu/16/user/history/list".equals(path)) {
            JsonObject account = user(p);
            if (account == null) {
                return olderRefusal("登录已失效,请重新登录");
            }
            JsonObject history = obj(seed, "recipeHistory");
            for (JsonElement v : array(history, str(account, "account"))) {
                for (JsonElement e : array(seed, "recipes")) {
                    if (e.getAsJsonObject().get("id").equals(v.getAsJsonObject().get("id"))) {
                        JsonObject row = olderRecipeRow(ex, e.getAsJsonObject());
                        row.addProperty("create_date", str(v.getAsJsonObject(), "date"));
                        rows.add(row);
                    }
                }
            }
            return olderPage(rows, p.get("currentPage"), p.get("pageSize"));
        }
        return null;
    }

    private JsonObject olderRecipeRow(HttpExchange ex, JsonObject recipe) {
        loadMessagesAndFavourites();
        JsonObject facts = obj(obj(seed, "recipeDetails"), str(recipe, "id"));
        JsonObject row = facts == null ? new JsonObject() : facts.deepCopy();
        row.add("id", recipe.get("id"));
        row.addProperty("menu_name", str(recipe, "title"));
        row.addProperty("pictureUrl", absolute(ex, str(recipe, "coverimg")));
        int favoured = 0;
        for (JsonObject mine : favourites.values()) {
            favoured += array(mine, "recipes").contains(recipe.get("id")) ? 1 : 0;
        }
        row.addProperty("collection_num", favoured);
        return row;
    }

    /** The older layer reads data as its rows, so a refusal carries none. */
    private static JsonObject olderRefusal(String reason) {
        JsonObject reply = fail(reason);
        reply.remove("data");
        return reply;
    }

    private static JsonObject olderPage(List<JsonObject> rows, String pageNo, String size) {
        JsonObject reply = ok(page(rows, pageNo, size));
        reply.addProperty("count", rows.size());
        return reply;
    }
    // --- end of the older recipe layer


    // ------------------------------------------------------------------ helpers

    private static JsonObject ok(Object data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("resultCode", OK);
        reply.addProperty("remarks", "成功");
        if (data instanceof JsonElement) {
            reply.add("data", (JsonElement) data);
        } else {
            reply.addProperty("data", String.valueOf(data));
        }
        return reply;
    }

    /** A refusal: the reason is both the remarks and the data, which the two layers show. */
    private static JsonObject fail(String reason) {
        JsonObject reply = new JsonObject();
        reply.addProperty("resultCode", FAIL);
        reply.addProperty("remarks", reason);
        reply.addProperty("data", reason);
        return reply;
    }

    private static JsonObject notLoggedIn() {
        return fail("登录已失效,请重新登录");
    }

    /** Query string and form body parameters. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        decode(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            decode(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void decode(String query, Map<String, String> into) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A path of this server ("/img/...") made into a full URL as the client reached the server. */
    private static String absolute(HttpExchange ex, String value) {
        if (value == null || !value.startsWith("/")) {
            return value;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + value;
    }

    /** Makes the keys' path values in list's objects full URLs; returns list. */
    private static JsonArray absolute(HttpExchange ex, JsonArray list, String... keys) {
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            for (String key : keys) {
                if (o.has(key)) {
                    o.addProperty(key, absolute(ex, o.get(key).getAsString()));
                }
            }
        }
        return list;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o != null && key != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static boolean isPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void log(String line) {
        System.out.println("[stub-server] " + line);
    }
}
